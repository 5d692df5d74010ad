/*
 * Shows one current value in kA as a text field, with an optional legend and units, and binds it
 * to a UserData entry. The entry index is baseIndex + programOffset × program number, and the
 * program comes either from the argument or from Upt.userProgramSelect[location]. The stored
 * integer is in 10^-3 kA divided by a scale factor read from a second register. So showScaledValue
 * multiplies by that factor, while putValue and validateUserInput divide by it with rounding. The
 * offsets and the tab position are copied from Upt when the cell is built. The grayout and hide
 * flags are consumed once by setGrayout and setHide.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

// generic class for rows of text boxes in parameter pane
class CurrentParamCell {
	JLabel legend = new JLabel();
	JLabel units = new JLabel();
	JPanel panel;
	boolean locked = false;
	/**
	 * location is the index of the last parameter tab when the cell is built, and it selects which
	 * userProgramSelect entry gives the program number.
	 */
	int location;
	int dataBias, programOffset, baseIndex;
	/**
	 * A pending flag applies to the next setGrayout or setHide call only and is then cleared, so
	 * the call after that restores the normal look.
	 */
	boolean grayoutPending = false;
	boolean hidePending = false;
	boolean readOnly = false;
	int scaleFactorReg;
	JTextField textBox;
	public int graph = -1; // default no graph
	public String attributes = "?";
	public int functionNumber = -1;
	String formatString;
	/**
	 * oldValue holds the last displayed text, and a rejected entry puts it back into the field.
	 */
	String oldValue;
	int scope = 0; // default lower level
	/**
	 * value holds the stored integer before scaling, while scaledValue holds value × scale factor,
	 * which is the current in 10^-3 kA.
	 */
	int value = 0; // actual value goes here
	int scaledValue = 0; // value in kA*10^-3
	
	CurrentParamCell(String s, int sfReg, String attr) {
		attributes = attr;
		scaleFactorReg = sfReg;
		legend.setText(s);
		legend.setFont(SelsaVan.font);
		units.setText(" kA");
		units.setFont(SelsaVan.font);
		panel = new JPanel(new GridLayout(1,0));
		panel.add(legend);
		textBox = new JTextField("0");
		textBox.setHorizontalAlignment(JTextField.RIGHT);
		textBox.setFont(SelsaVan.font);
		textBox.setPreferredSize(new Dimension(80, 20));
		textBox.setMinimumSize(new Dimension(50, 20));
		textBox.setToolTipText("0..." + "60" + units.getText());		
		// Any "R" anywhere in the attribute string makes the field read-only.
		if (attributes.contains("R")) {
			textBox.setEditable(false);
			textBox.setBorder(BorderFactory.createEtchedBorder());
			readOnly = true;
		}
		else {
			textBox.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			textBox.setBackground(Color.WHITE);
		}		
		panel.add(textBox);
		panel.add(units);
		location = Upt.parameterPane.getTabCount() - 1;
		dataBias = Upt.dataBias;
		programOffset = Upt.programOffset;
		baseIndex = Upt.dataIndex;
		formatString = new String();
	}
	
	/**
	 * This variant has no legend or units in its panel, but the tooltip still ends with the units
	 * label text " kA".
	 */
	CurrentParamCell(int sfReg, String attr) {
		attributes = attr;
		scaleFactorReg = sfReg;
		panel = new JPanel();
		textBox = new JTextField("0");
		textBox.setHorizontalAlignment(JTextField.RIGHT);
		textBox.setFont(SelsaVan.font);
		textBox.setPreferredSize(new Dimension(80, 20));
		textBox.setMinimumSize(new Dimension(50, 20));
		textBox.setToolTipText("0..." + "60" + units.getText());	
		if (attributes.contains("R")) {
			textBox.setEditable(false);
			textBox.setBorder(BorderFactory.createEtchedBorder());
			readOnly = true;
		}
		else {
			textBox.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			textBox.setBackground(Color.WHITE);
		}		
		panel.add(textBox);
		location = Upt.parameterPane.getTabCount() - 1;
		dataBias = Upt.dataBias;
		programOffset = Upt.programOffset;
		baseIndex = Upt.dataIndex;
		formatString = new String();
	}
	
	// get scale factor as integer
	int getScaleFactor() {
		// A stored 0, or any value above 9, falls back to a factor of 1, and so does a register
		// that is not allocated.
		int val = 1;
		if (UserData.isAllocated(scaleFactorReg)) {
			val = UserData.var[scaleFactorReg].value;
			if (val == 0 || val > 9) val = 1;
		}
		return val;
	}
	
	// Show value with automatic scaling
	// Input is value in scaled integer units
	void showScaledValue(int current) {
		String s = "";
		int sf = getScaleFactor();
		int max = 60 * sf;
		textBox.setToolTipText("0..." + max + "kA");
		value = current;
		current = current * sf;
		scaledValue = current;
		if (current < 0) {
			current = -current;
			s = "-";
		}
		// three different displays
		if (current < 1000) s = s.concat(String.format("0.%03d", current));
		else if (current < 10000) s = s.concat(String.format("%1d.%02d", current / 1000, (current % 1000) / 10));
		else s = s.concat(String.format("%3d.%1d", current / 1000, (current % 1000) / 100));
		textBox.setText(s);
		oldValue = s;
	}

	
	// put value (scaled integer eg 15000 for 15 kA) to write to data structure
	void putValue(int v) {
		int index;
		int sf = getScaleFactor();
		// Adding sf/2 before dividing rounds half up: with sf = 2, an input of 15000 is stored as
		// (15000 + 1) / 2 = 7500.
		v = (v + sf/2) / sf; // correct for rounding (value now in x10^-3)
		index = baseIndex +
			programOffset * Upt.userProgramSelect[location].getVal();
		if (UserData.var[index].putData(v)) {
			showScaledValue(v);
			ScreenCell.showChange(index);
		}
	}
	
	// get float value of current as float
	float getFloatValue() {
		int sf = getScaleFactor();
		float f = value;
		// Example: value 7500 with sf = 2 gives 7500 × 2 / 1000 = 15.0 kA.
		f = f * sf / 1000;
		return f;
	}
	
	///////////// loadValue; get new value /////////////
	void loadValue(int prog) {
		int index;
		int newVal;

		index = baseIndex + (prog * programOffset);	
		if (UserData.isAllocated(index)) {
			newVal = UserData.var[index].getData();
			// The display is refreshed only when the stored data differs from the value already
			// shown.
			if (newVal != value) {
				showScaledValue(newVal);
				value = newVal;
			}
		}
		else {
			// The unallocated index is shown in hexadecimal.
			JOptionPane.showMessageDialog(new JFrame(), 
					"Index not allocated:" + Integer.toString(index, 16), 
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	// Validate new entry of floating point number
	// If received, write new value in x10e-3 (eg 15000 represents 15 kA)
	void validateUserInput() {
		int index;
		int sf = getScaleFactor();
		int max = 60 * sf;
		
		index = baseIndex + (programOffset * Upt.userProgramSelect[location].getVal());
		// get new value from text field
		String s = textBox.getText();
		try {
			// The entry is read in kA and converted to 10^-3 kA, where intValue truncates the
			// fraction, so "15.5" becomes 15500. It is then checked against 60 × sf × 1000 before
			// being divided by sf.
			Float x = Float.parseFloat(s);
			x = x * 1000;
			max = max * 1000; // scale limit
			int newIntVal = x.intValue();
			if (newIntVal > max) {
				SelsaVan.errorDialog("Number must be in the range " + textBox.getToolTipText() + 
						"\n");
				textBox.setText(oldValue);				
			}
			else {
				// Example with sf = 2: an entry of "70" gives 70000, which is within 120000, and
				// is stored as (70000 + 1) / 2 = 35000.
				newIntVal = (newIntVal + sf/2) / sf; // correct for rounding
				if (UserData.var[index].putData(newIntVal)) {
					showScaledValue(newIntVal);
					ScreenCell.showChange(index);				
				}
			}
		}
		catch(NumberFormatException nfe) {
			JOptionPane.showMessageDialog(null, "Error in input: " + s, " ", 
					JOptionPane.ERROR_MESSAGE);
			textBox.setText(oldValue);
		}
	}
	
	void setVisibility(boolean visible) {
		if (visible == false) {
			panel.setVisible (false);
			textBox.setVisible (false);
		}
		else {
			panel.setVisible (true);
			textBox.setVisible (true);
		}
	}
	
	/**
	 * When no grayout is pending, the field is enabled only if the current user's scope is at most
	 * this cell's scope, which defaults to 0.
	 */
	void setGrayout() {
		if (grayoutPending) {
			legend.setForeground(Color.lightGray);
			units.setForeground(Color.lightGray);
			textBox.setForeground(Color.lightGray);
			textBox.setEnabled(false);
			grayoutPending = false;
		}
		else {
			legend.setForeground(Color.black);
			units.setForeground(Color.black);
			textBox.setForeground(Color.black);	
			if (SelsaVan.users.scope <= scope)
				textBox.setEnabled(true);
			else textBox.setEnabled(false);
		}
	}
	/**
	 * hidePending hides the row once, and the next call shows it again.
	 */
	void setHide() {
		if (hidePending) {
			setVisibility(false);
			hidePending = false;
		}
		else setVisibility(true);
	}
}
