/*
 * Wraps one or two JLabels in a single-row GridLayout panel. The constructors differ in alignment
 * and in whether a second label is added inside its own nested panel.
 */
package selsavan;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class LabelBox {
	JLabel legend;
	JLabel legend2;
	JPanel panel;
	JPanel panel2;

	LabelBox(String s, Font font) {
		legend = new JLabel(s);
		legend.setFont(font);
		panel = new JPanel(new GridLayout(1, 0));
		panel.add(legend);
	}

	LabelBox(String s, String h, Font font) {
		legend = new JLabel(s, SwingConstants.LEFT);
		legend.setFont(font);
		// Only the first letter of h counts: R aligns right, C centres, and anything else keeps
		// left alignment.
		if (h.startsWith("R")) {
			legend.setHorizontalAlignment(SwingConstants.RIGHT);
		} else if (h.startsWith("C")) {
			legend.setHorizontalAlignment(SwingConstants.CENTER);
		}
		panel = new JPanel(new GridLayout(1, 0));
		panel.add(legend);
	}

	LabelBox(String s, Font font, String s2, Font font2) {
		legend = new JLabel(s);
		legend.setFont(font);
		legend2 = new JLabel(s2);
		legend2.setFont(font2);
		panel = new JPanel(new GridLayout(1, 0));
		panel.add(legend);
		panel2 = new JPanel();
		panel2.add(legend2);
		panel.add(panel2);
	}
}
