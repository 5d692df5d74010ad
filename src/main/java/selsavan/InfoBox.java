package selsavan;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/*
Infoboxes are used for display only.  They cannot be interrogated for their value.  Contrast this
with infocells, which both display and accept values.
*/

class InfoBox{
	JLabel legend;
	JTextField text;
	JPanel panel;

	InfoBox(String s, Font h, Font t){
		legend=new JLabel(s);
		legend.setFont(h);
		// Shows "?" until the first setValue. It is neither editable nor focusable, so only code
		// changes it.
		text=new JTextField("?");
		text.setFont(t);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setBackground(Color.white);
		text.setEditable(false);
		text.setFocusable(false);
		text.setBorder(BorderFactory.createLineBorder(Color.gray));
		// A single row, so the legend and the value each get half the width.
		panel=new JPanel(new GridLayout(1,0));
		panel.add(legend);
		panel.add(text);
	}

	void setValue(String s){
		text.setText(s);
	}
}
