/*
 * Holds only an empty JPanel, used to fill a blank grid slot.
 */
package selsavan;

import javax.swing.JPanel;

class NullCell {
	JPanel panel;

	NullCell() {
		panel = new JPanel();
	}
}
