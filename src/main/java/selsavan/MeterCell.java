/*
 * Displays one register value in a read-only field beside its legend and units, with a Log check
 * box when the attributes contain L. The first constructor builds a metric/imperial cell whose
 * value is scaled by other UserData registers. The second builds a cell that shows either an
 * integer or a value divided by a divisor register. setValue and loadValue both go through
 * toString(int), which picks the scheme from newFormat. setUnits, setHide and setGrayout change
 * only display state.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class MeterCell {
	public JLabel legend;
	public JLabel units;
	public JTextField text;
	public JPanel panel;
	public JCheckBox cb;
	public boolean floatType;
	public int baseIndex;
	public int divisorIndex;
	public int location;
	public String attributes = "?";

	int scaleRegImperial;
	int scaleRegMetricHi;
	int scaleRegMetricLo;
	String dims;
	String dimsMetric;
	String dimsImperial;
	boolean metric;
	String formatMetric;
	String formatImperial;
	boolean nonDimensional = false;
	boolean newFormat;
	boolean hidePending = false;

	/**
	 * sfMh, sfMl and sfI are UserData indexes of scale registers, not scale values.
	 */
	MeterCell(String s,
					String dM, String dI,
					String fM, String fI,
					int sfMh, int sfMl, int sfI,
					String attr) {
		attributes = attr;
		newFormat = true;
		units = new JLabel();
		units.setFont(SelsaVan.fontS);
		dimsMetric = dM;
		dimsImperial = dI;
		formatMetric = fM;
		formatImperial = fI;
		// Called only after units and dimsMetric are set, because setMetric writes the units label
		// from them.
		setMetric();
		scaleRegImperial = sfI;
		scaleRegMetricHi = sfMh;
		scaleRegMetricLo = sfMl;
		// A zero in any of the three indexes makes the cell non-dimensional, and toString then
		// ignores all three registers.
		if (sfI == 0 || sfMh == 0 || sfMl == 0) {
			nonDimensional = true;
		}
		legend = new JLabel(" " + s, SwingConstants.LEFT);
		legend.setFont(SelsaVan.fontS);
		JPanel legendPanel = new JPanel(new GridLayout(0, 1));
		legendPanel.add(legend);
		legendPanel.add(units);
		text = new JTextField();
		text.setFont(SelsaVan.fontL);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setForeground(Color.RED);
		text.setBackground(Color.DARK_GRAY);
		text.setBorder(BorderFactory.createLoweredBevelBorder());
		text.setEditable(false);
		cb = new JCheckBox("Log");
		cb.setSelected(true);
		panel = new JPanel(new GridLayout(1, 3));
		panel.setPreferredSize(new Dimension(200, 25));
		panel.setMaximumSize(new Dimension(200, 25));
		panel.add(text);
		panel.add(legendPanel);
		if (attributes.contains("L"))
			panel.add(cb);
		location = Upt.parameterPane.getTabCount() - 1;
		// The value register is taken from Upt.dataIndex as it stands at construction.
		baseIndex = Upt.dataIndex;

		if (attributes.contains("G"))
			text.setBackground(Color.LIGHT_GRAY);
	}

	MeterCell(int index, int divIndex, String type, String leg, String uni, String attr) {
		newFormat = false;
		attributes = attr;
		location = Upt.parameterPane.getTabCount() - 1;
		baseIndex = index;
		divisorIndex = divIndex;
		if (type.startsWith("I")) {
			floatType = false;
		} else {
			floatType = true;
		}
		legend = new JLabel(" " + leg, SwingConstants.LEFT);
		legend.setFont(SelsaVan.fontS);
		units = new JLabel(" " + uni, SwingConstants.LEFT);
		units.setFont(SelsaVan.fontS);
		text = new JTextField("0");
		text.setForeground(Color.RED);
		text.setBackground(Color.DARK_GRAY);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setFont(SelsaVan.fontL);
		text.setEditable(false);
		text.setBorder(BorderFactory.createLoweredBevelBorder());
		JPanel legendPanel = new JPanel(new GridLayout(0, 1));
		legendPanel.add(legend);
		legendPanel.add(units);
		cb = new JCheckBox("Log");
		cb.setSelected(true);
		panel = new JPanel(new GridLayout(1, 3));
		panel.setPreferredSize(new Dimension(200, 25));
		panel.setMaximumSize(new Dimension(200, 25));
		panel.add(text);
		panel.add(legendPanel);
		if (attributes.contains("L"))
			panel.add(cb);
	}

	void setValue(int val) {
		text.setText(toString(val));
	}

	String toString(int v) {
		if (newFormat) {
			float sf = 1;
			Float regData = 1.0F * v;
			if (metric) {
				if (nonDimensional == false) {
					// The metric scale is hi*100 + lo from two registers. With hi 2 and lo 50 the
					// scale is 250, so v 500 shows as 500*100/250 = 200. A non-dimensional cell or
					// a zero scale uses 100, which shows v unchanged.
					int data = UserData.var[scaleRegMetricHi].getData();
					data = data * 100;
					data += UserData.var[scaleRegMetricLo].getData();
					sf = data;
				} else {
					sf = 100.0F;
				}
				if(sf == 0.0F){
					sf = 100.0F;
				}
				Float x = (regData * 100) / sf;
				return String.format(formatMetric, x);
			} else {
				// Imperial divides v directly by the register value; a non-dimensional cell or a
				// zero value divides by 1.
				if (nonDimensional == false) {
					int data = UserData.var[scaleRegImperial].getData();
					sf = 1.0F * data;
				}

				if(sf == 0.0F){
					sf = 1.0F;
				}
				Float x = regData / sf;
				return String.format(formatImperial, x);
			}
		} else {
			String s;
			if (floatType == false) {
				s = Integer.toString(v);
			} else {
				float value = v;
				int divisor = 1;
				// The divisor comes from the register's value field; an unallocated register or a
				// zero divisor falls back to 1.
				if (UserData.isAllocated(divisorIndex)) {
					divisor = UserData.var[divisorIndex].value;
				}
				if (divisor == 0) {
					divisor = 1;
				}
				value /= divisor;
				// The padding leaves enough characters to cut: 0.25 gives "0.250", 3.5 gives
				// "3.50", 12.5 gives "12.5", and 1234.5 gives "1234".
				s = Float.toString(value) + "0000";
				if (value < 1) {
					s = s.substring(0, 5);
				} else if (value < 100) {
					s = s.substring(0, 4);
				} else {
					s = s.substring(0, s.indexOf("."));
				}
			}
			return s;
		}
	}

	void loadValue() {
		// Reports the unallocated index in hexadecimal instead of showing a value.
		if (UserData.isAllocated(baseIndex) == false) {
			JOptionPane.showMessageDialog(new JFrame(),
					"Index not allocated:" + Integer.toString(baseIndex, 16),
					"Error", JOptionPane.ERROR_MESSAGE);
		} else {
			setValue(UserData.var[baseIndex].getData());
		}
	}

	String getHeader() {
		return legend.getText();
	}

	String getUnits() {
		return units.getText();
	}

	void setMetric() {
		metric = true;
		dims = " " + dimsMetric;
		units.setText(dims);
	}

	void setImperial() {
		metric = false;
		dims = " " + dimsImperial;
		units.setText(dims);
	}

	void setUnits(int units) {
		if (newFormat) {
			// Only 1 selects imperial and any other code selects metric. Cells built with the
			// second constructor ignore the call.
			if (units == 1) {
				setImperial();
			} else {
				setMetric();
			}
		}
	}

	void setVisibility(boolean visible) {
		if (visible == false)
			panel.setVisible(false);
		else
			panel.setVisible(true);
	}

	/**
	 * Returns true when this call hid the cell. The pending flag is cleared, so the next call
	 * shows the cell again.
	 */
	boolean setHide() {
		if (hidePending) {
			setVisibility(false);
			hidePending = false;
			return true;
		} else {
			setVisibility(true);
			return false;
		}
	}

	/**
	 * The false branch restores red on dark gray, which replaces the light gray background that
	 * the G attribute gives.
	 */
	void setGrayout(boolean grayoutPending) {
		if (grayoutPending) {
			legend.setForeground(Color.lightGray);
			units.setForeground(Color.lightGray);
			text.setForeground(Color.gray);
			text.setBackground(Color.lightGray);
		} else {
			legend.setForeground(Color.black);
			units.setForeground(Color.black);
			text.setForeground(Color.RED);
			text.setBackground(Color.DARK_GRAY);
		}
	}
}
