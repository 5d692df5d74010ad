/*
 * Shows one editable machine parameter as a single row made of a caption, a right-aligned text
 * field and a units label, and keeps a per-program history of raw integer values.
 * validateUserInput turns typed text into a raw value by multiplying it by a scale factor read
 * from ServoHMI.servoInputRegisterTable. setDimensionedValue does the reverse: it divides a stored
 * raw value by that factor and shows the result. setMetric and setImperial choose which units,
 * format and scale registers those two methods use.
 */
package selsavan;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class UserParamBox
{
	JLabel legend;
	JLabel units;
	JTextField text;
	JPanel	panel;
	int	scaleRegImperial;	// address of imperial scaling reg
	int	scaleRegMetricHi;	// address of metric scaling reg high digits
	int	scaleRegMetricLo;	// address of metric scaling reg low digits
	/**
	 * Last accepted text in the field, put back when new input fails to parse.
	 */
	String oldValue;
	String dims;
	String dimsMetric;
	String dimsImperial;
	boolean metric;
	String formatMetric;
	String formatImperial;
	boolean nonDimensional = false;
	
	static final int MAX_INDEX = 64;	// max number of histories
	/**
	 * Raw scaled values indexed by program number; only setValue and setDimensionedValue check the
	 * index against the array length.
	 */
	int [] value = new int [MAX_INDEX];	// value history

	boolean locked = false;

	UserParamBox(String legendText, String dimsImperialIn, String dimsMetricIn, Font font,
			int scaleRegImperialIn, int scaleRegMetricHiIn, int scaleRegMetricLoIn,
			String formatImperialIn, String formatMetricIn)
	{
		units = new JLabel ();
		units.setFont(font);
		dimsMetric = dimsMetricIn;
		dimsImperial = dimsImperialIn;
		formatMetric = formatMetricIn;
		formatImperial = formatImperialIn;
		setMetric();
		// Both the field and oldValue start as zero in the metric format, because the metric units
		// are selected just above.
		oldValue = String.format(formatMetricIn, 0.0F);
		scaleRegImperial = scaleRegImperialIn;
		scaleRegMetricHi = scaleRegMetricHiIn;
		scaleRegMetricLo = scaleRegMetricLoIn;

		legend = new JLabel (legendText);
		legend.setFont(font);

		text = new JTextField (oldValue);
		text.setFont(font);
		text.setHorizontalAlignment (JTextField.RIGHT);
		text.setBackground (Color.white);
		text.setBorder (BorderFactory.createLoweredBevelBorder ());

		panel = new JPanel (new GridLayout (1, 0));
	    panel.add (legend);
	    panel.add (text);
	    panel.add (units);
	    
	    for (int i=0; i<MAX_INDEX; i++)
	    	value[i] = 0;	// initialize value history
	}
	
	/**
	 * Builds only the caption and units labels, so text stays null and the scale registers stay
	 * zero.
	 */
	UserParamBox()
	{
		legend = new JLabel ();
		units = new JLabel ();
		panel = new JPanel (new GridLayout (1, 0));
	    panel.add (legend);
	    panel.add (units);
	}
	
	void setEditable(boolean e)
	{
		text.setEditable(e);
		text.setFocusable(e);
		if (!e)
			text.setForeground(Color.GRAY);
		else
			text.setForeground(Color.BLACK);
	}
	
	void setMetric() { metric=true; dims=dimsMetric; units.setText(dims); }
	void setImperial() { metric=false; dims=dimsImperial; units.setText(dims); }
	
	/**
	 * The program index must be below MAX_INDEX. On success the field shows the value in the
	 * current format, and value[program] gets the scaled result.
	 */
	void validateUserInput(int program)
	{
		float sf = 1.0F;	// scale factor
		if (!nonDimensional)
		{
			if (metric)
			{
				// The metric factor is stored as high digits times 100 plus low digits, then
				// divided by 100. For example, high 12 and low 34 give 1234, which is 12.34.
				Object scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricHi, 1);
				int data = Integer.parseInt(scaleValue.toString());
				data *= 100;
				scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricLo, 1);
				data += Integer.parseInt(scaleValue.toString());
				sf = data; sf /= 100.0F;
			}
			else
			{
				Object scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegImperial, 1);
				sf = Float.parseFloat(scaleValue.toString());
			}
		}
	
		String s = text.getText();
		try
		{
			Float x = Float.parseFloat(s);
			if (metric)
				s = String.format(formatMetric, x);
			else
				s = String.format(formatImperial, x);
		    text.setText(s);
		    oldValue = text.getText();
		    // Continuing the example, an entry of 2.0 becomes 24.68, and intValue truncates it to
		    // 24.
		    x = x * sf;
		    locked = true;
		    value[program] = x.intValue();
		}
		catch (NumberFormatException nfe)
		{
			// On bad input the previous text comes back and value is left unchanged.
			JOptionPane.showMessageDialog(new JFrame(), "Error in input: " + s, " ",
					JOptionPane.ERROR_MESSAGE);
			text.setText(oldValue);
		}
	}
	
	void setValue(int val, int program)
	{
		if (program < value.length)
		    value[program] = val;
	}
	
	void setDimensionedValue(int program)
	{
		if (program >= value.length)
			return;
		float sf = 1.0F;
		if (metric)
		{
			if (!nonDimensional)
			{
				Object scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricHi, 1);
				int data = Integer.parseInt(scaleValue.toString());
				data *= 100;
				scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricLo, 1);
				data += Integer.parseInt(scaleValue.toString());
				// The factor stays in hundredths here, and the *100 below makes up for it. For
				// example, 24*100/1234 is about 1.94.
				sf = data;
			}
			else
				sf = 100.0F;
			// A zero factor falls back to 100, or to 1 in the imperial branch, so the division
			// cannot divide by zero.
			if (sf == 0) sf = 100.0F;
			Float x = value[program]*100.0F / sf;
			String newVal = String.format(formatMetric, x);
			text.setText(newVal);
			oldValue = text.getText();
		}
		else
		{
			if (!nonDimensional)
			{
				Object scaleValue = ServoHMI.servoInputRegisterTable.getValueAt(scaleRegImperial, 1);
				int data = Integer.parseInt(scaleValue.toString());
				sf = data;
			}
			if (sf == 0) sf = 1.0F;
			Float x = value[program] / sf;
			String newVal = String.format(formatImperial, x);
			text.setText(newVal);
			oldValue = text.getText();
		}
	}
}
