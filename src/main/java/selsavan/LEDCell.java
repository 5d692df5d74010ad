/*
 * Shows one status bit as an LED icon with a text legend in a left-aligned panel. The constructor
 * reads colour and inversion letters from arg[3] and up to eight legends from arg[4] onward.
 * setState then reads UserData at controlIndex to choose the legend, and at baseIndex with mask to
 * switch the LED. Callers set the grayout and hide flags, and one call to setGrayout or setHide
 * consumes each flag.
 */
package selsavan;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class LEDCell {
	JPanel panel;
	JLabel led;
	Icon offIcon;
	Icon onIcon;
	/**
	 * Logical value last given to putVal, not the icon shown; with invert set the two are
	 * opposite.
	 */
	boolean state = false;
	static final int MAXLEGENDS = 8;
	String legend[] = new String[MAXLEGENDS];
	int location;
	int baseIndex;
	int mask;
	int controlIndex = 0;
	boolean grayoutPending = false;
	boolean hidePending = false;
	boolean invert = false;

	static Image redled =
			Toolkit.getDefaultToolkit().getImage("Images/redled.gif");
	static ImageIcon redledIcon = new ImageIcon(redled);

	static Image greenled =
			Toolkit.getDefaultToolkit().getImage("Images/greenled.gif");
	static ImageIcon greenledIcon = new ImageIcon(greenled);

	static Image yellowled =
			Toolkit.getDefaultToolkit().getImage("Images/yellowled.gif");
	static ImageIcon yellowledIcon = new ImageIcon(yellowled);

	static Image ledoff =
			Toolkit.getDefaultToolkit().getImage("Images/ledoff.gif");
	static ImageIcon ledoffIcon = new ImageIcon(ledoff);

	/**
	 * arg needs at least five entries, because arg[4] is read for legend 0 even when len is 4 or
	 * less.
	 */
	LEDCell(int index, int msk, int ctrl, int len, String arg[]) {
		offIcon = ledoffIcon;

		if (arg[3].contains("Y"))
			onIcon = yellowledIcon;
		else if (arg[3].contains("G"))
			onIcon = greenledIcon;
		else
			onIcon = redledIcon;

		if (arg[3].contains("I"))
			invert = true;

		// Example: len 6 gives two legends, arg[4] and arg[5], and slots 2 to 7 repeat arg[5]. A
		// missing or empty legend repeats the one before it, and each legend is cut to 12
		// characters.
		int legends = len - 4;
		for (int i = 0; i < MAXLEGENDS; i++) {
			if (i >= legends && i > 0) {
				legend[i] = legend[i - 1];
			} else {
				legend[i] = arg[4 + i];
			}

			if (legend[i].length() > 12)
				legend[i] = legend[i].substring(0, 12);

			if (legend[i].length() == 0 && i > 0)
				legend[i] = legend[i - 1];
		}

		led = new JLabel(legend[0]);
		led.setFont(SelsaVan.fontS);
		led.setIcon(onIcon);
		panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(led);
		// Index of the last tab of Upt.parameterPane at the time this cell is built.
		location = Upt.parameterPane.getTabCount() - 1;
		baseIndex = index;
		mask = msk;
		controlIndex = ctrl;
	}

	boolean getVal() {
		return state;
	}

	void putVal(boolean newState) {
		if (newState == true) {
			if (invert == false) {
				led.setIcon(onIcon);
			} else {
				led.setIcon(offIcon);
			}
		} else {
			if (invert == false) {
				led.setIcon(offIcon);
			} else {
				led.setIcon(onIcon);
			}
		}

		state = newState;
	}

	void setState() {
		if (UserData.isAllocated(controlIndex)) {
			int i = UserData.var[controlIndex].getData();
			// A control value outside 0..7 leaves the current legend text unchanged.
			if (i >= 0 && i < MAXLEGENDS)
				led.setText(legend[i]);
		}
		if (UserData.var[baseIndex].getData(mask) != 0)
			putVal(true);
		else
			putVal(false);
	}

	void setVisibility(boolean visible) {
		if (visible == false)
			panel.setVisible(false);
		else
			panel.setVisible(true);
	}

	void setGrayout() {
		// The flag is cleared here, so a second call without setting it again turns the text back
		// to black.
		if (grayoutPending) {
			led.setForeground(Color.lightGray);
			grayoutPending = false;
		} else {
			led.setForeground(Color.black);
		}
	}

	void setHide() {
		if (hidePending) {
			setVisibility(false);
			hidePending = false;
		} else {
			setVisibility(true);
		}
	}
}
