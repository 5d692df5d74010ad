/*
 * Builds a small Swing panel holding a go button, tagged with a tab and a program number. The
 * first constructor puts a label before the button; the second gives the panel a raised border
 * instead.
 */
package selsavan;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class GoToCell {
	JLabel legend;
	JPanel panel;
	/**
	 * Stays -1 unless a constructor supplies a value.
	 */
	int linkedTab = -1;
	int linkedProg = -1;
	JButton linkButton;
	int scope = 0;
	
	GoToCell (String legendString, String hint, int tab, int prog) {
		linkedTab = tab;
		linkedProg = prog;
		legend = new JLabel(legendString);
		legend.setFont(SelsaVan.font);
		panel = new JPanel(new GridLayout(1, 0));
		panel.add(legend);
		legend.setText(legendString);
		// No listener is attached here; the stored tab and program numbers are read back through
		// getTab and getProg.
		linkButton = new JButton(Upt.goIcon);
		linkButton.setToolTipText(hint);
		linkButton.setFocusable(false);
		panel.add(linkButton);
	}
	
	GoToCell (String hint, int tab, int prog) {
		linkedTab = tab;
		linkedProg = prog;
		panel = new JPanel(new GridLayout(1, 0));
		panel.setBorder(BorderFactory.createRaisedBevelBorder());
		linkButton = new JButton(Upt.goIcon);
		linkButton.setToolTipText(hint);
		linkButton.setFocusable(false);
		panel.add(linkButton);
	}
	
	int getTab () {
		return linkedTab;
	}
	
	int getProg () {
		return linkedProg;
	}
	
	
	void setVisibility(boolean vis) {
		if (vis == false)
			panel.setVisible(false);
		else
			panel.setVisible(true);
	}
}
