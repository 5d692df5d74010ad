/*
 * Builds one numeric field for a parameter tab and moves its value between the spinner and the
 * per-program table in UserData. Each constructor copies the tab position and the current bias,
 * offset and index settings from Upt, so a cell must be built right after its tab is added and
 * those settings are made. Stored values are integer step counts: for a float cell, a stored n
 * shows as (n + dataBias) * increment, and for an integer cell as n + dataBias. update writes the
 * spinner into the slot of the program selected on the cell's tab, loadValue reads a program's
 * slot into the spinner, and getPrintableValue formats a slot without touching the widgets.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

class SpinnerCell
{
	JLabel legend = new JLabel();
	JLabel units = new JLabel();
	/**
	 * Size of one stored step for float cells; integer cells keep 1, which also gives them the
	 * whole-number text format.
	 */
	float increment = 1;
	/**
	 * Allowed range in displayed step units with the bias still included; loadValue subtracts
	 * dataBias to get the stored range.
	 */
	int minInt, maxInt;
	/**
	 * maxFloat is one increment above the spinner's top and is the upper limit that
	 * putIntegerValue checks.
	 */
	float minFloat, maxFloat;
	JPanel panel;
	JSpinner sp;
    SpinnerNumberModel sm;
	boolean locked=false;
	boolean floatType=false;
	int location;		// this is the parameter pane index
	int dataBias;		// see UPT argument "BIAS"
	int programOffset;	// see UPT argument "OFFSET"
	int baseIndex;		// see UPT argument "INDEX"
	/**
	 * One-shot requests that setGrayout and setHide read and then clear.
	 */
	boolean grayoutPending=false;
	boolean hidePending=false;
	/**
	 * Set by an "R" attribute; the panel then shows textBox instead of the spinner, so the value
	 * cannot be edited.
	 */
	boolean readOnly=false;

	JTextField textBox;

	// graph widget type; -1 when not a graph
	public int graph=-1;

	/**
	 * Attribute letters tested with contains: "R" makes the cell read-only, and on integer cells
	 * "T" replaces the units label with a link button.
	 */
	public String attributes="?";

	public int functionNumber=-1;

	/**
	 * printf pattern for textBox, chosen in makeTextBox from the increment.
	 */
	String formatString;
	/**
	 * The spinner is enabled only while SelsaVan.users.scope is at most this value; see
	 * setGrayout.
	 */
	int scope=0;
	public int linkedTab=-1;
	JButton linkButton;		// only used for cells with the "T" attribute
	final static int SF=3;

	// fully specified
	SpinnerCell(String s, String u, float min, float max, float inc, String attr)
	{
		attributes=attr;
		minFloat = min; maxFloat = max + inc;
		if(attributes.contains("R"))readOnly=true;
		floatType=true; increment=inc;
		// Step counts are rounded by adding half a step before truncating: min 0.5 and increment
		// 0.1 give (0.5 + 0.05) / 0.1 = 5.5, so minInt is 5. maxInt is taken from max, not from
		// maxFloat.
		Float f=(minFloat + increment/2)/increment; minInt=f.intValue();
		f=(max + increment/2)/increment; maxInt=f.intValue();
		legend.setText(s);
		legend.setFont(SelsaVan.font);
		units.setText(" " + u);
		units.setFont(SelsaVan.font);

		// The model starts at min; sm and sp must exist before setFormat and makeTextBox, which
		// read and change them.
		sm = new SpinnerNumberModel(min, min, max, inc);
		sp = new JSpinner(sm);
		sp.setFont(SelsaVan.font);
		sp.setToolTipText(minFloat+"..."+max+units.getText());
		setFormat(inc);
		int w=50;
		sp.setMinimumSize(new Dimension(w,20)); w+=30;
		sp.setPreferredSize(new Dimension(w,20));

		panel = new JPanel(new GridLayout(1,0));
		panel.add(legend);
		makeTextBox();
		if(readOnly)panel.add(textBox);
		else panel.add(sp);
		panel.add(units);

		// readback some user upt stuff
		location=Upt.parameterPane.getTabCount()-1;
		// These settings are copied once, so later changes in Upt do not reach this cell; location
		// is the index of the most recently added tab.
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}

	// As above, but no label
	SpinnerCell(float min, float max, float inc, String attr)
	{
		// Same conversion as the labelled float constructor, but units stays empty, so the tooltip
		// has no units, and the panel uses its default layout with neither legend nor units.
		minFloat = min; maxFloat = max + inc;
		attributes=attr;
		if(attributes.contains("R"))readOnly=true;
		floatType=true; increment=inc;
		Float f=(minFloat + increment/2)/increment; minInt=f.intValue();
		f=(max + increment/2)/increment; maxInt=f.intValue();

		sm = new SpinnerNumberModel(min, min, max, inc);
		sp = new JSpinner(sm);
		sp.setFont(SelsaVan.font);
		sp.setToolTipText(minFloat+"..."+max+units.getText());
		setFormat(inc);
		int w=50;
		sp.setMinimumSize(new Dimension(w,20)); w+=30;
		sp.setPreferredSize(new Dimension(w,20));

		panel = new JPanel();
		
		makeTextBox();
		if(readOnly)panel.add(textBox);
		else panel.add(sp);

		// readback some user upt stuff
		location=Upt.parameterPane.getTabCount()-1;
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}

	// as above, but no floats
	SpinnerCell(String s, String u, int min, int max, String attr)
	{
		// Integer cells keep floatType false and increment 1, so minInt and maxInt are the
		// spinner's own bounds.
		minInt=min;maxInt=max;
		attributes=attr;
		if(attributes.contains("R"))readOnly=true;

		legend.setText(s);
		legend.setFont(SelsaVan.font);
		units.setText(" " + u);
		units.setFont(SelsaVan.font);

		sm = new SpinnerNumberModel(min,min,max,1);
		sp = new JSpinner(sm);
		sp.setFont(SelsaVan.font);
		// With "T" the units text becomes the link button's tooltip, so it is left out of the
		// range tooltip.
		if(attributes.contains("T"))
			sp.setToolTipText(minInt+"..."+maxInt);
		else
			sp.setToolTipText(minInt+"..."+maxInt+units.getText());

		panel = new JPanel(new GridLayout(1,0));
		int w = 50;
		sp.setMinimumSize(new Dimension(w,20));
		w += 30;
		sp.setPreferredSize(new Dimension(w,20));

		panel.add(legend);
		makeTextBox();
		if(readOnly)panel.add(textBox);
		else panel.add(sp);

		if(attributes.contains("T"))
		{
			linkButton=new JButton(Upt.goIcon);
			linkButton.setToolTipText(u);
			linkButton.setFocusable(false);
			// The one-row grid pairs the button with an empty panel, so the button fills only half
			// of its column.
			JPanel linkPanel=new JPanel(new GridLayout(1,0));
			linkPanel.add(linkButton);
			linkPanel.add(new JPanel());
			panel.add(linkPanel);
		}
		else panel.add(units);

		// readback some user upt stuff
		location=Upt.parameterPane.getTabCount()-1;
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}

	// no label
	SpinnerCell(int min, int max, String attr)
	{
		// The legend gets a font and empty text but is never added to this panel.
		legend.setFont(SelsaVan.font);
		legend.setText("");
		minInt=min;maxInt=max;
		attributes=attr;
		if(attributes.contains("R"))readOnly=true;
		sm = new SpinnerNumberModel(min,min,max,1);
		sp = new JSpinner(sm);
		sp.setFont(SelsaVan.font);
		sp.setToolTipText(minInt+"..."+maxInt+units.getText());

		int w = 50;
		sp.setMinimumSize(new Dimension(w,20));
		w += 30;
		sp.setPreferredSize(new Dimension(w,20));

		panel = new JPanel();
		makeTextBox();
		if(readOnly)panel.add(textBox);
		else panel.add(sp);

		// readback some user upt stuff
		location=Upt.parameterPane.getTabCount()-1;
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}

	/**
	 * Builds the read-only display used by "R" cells and picks formatString by step size:
	 * increment 0.05 gives "%1.2f", 0.5 gives "%1.1f", and 1 or more gives "%1.0f". It must run
	 * after sm exists, because the box starts with the model's value.
	 */
	void makeTextBox()
	{
		textBox = new JTextField("0");
		textBox.setHorizontalAlignment(JTextField.RIGHT);
		textBox.setFont(SelsaVan.font);
		textBox.setBorder(BorderFactory.createEtchedBorder());
		textBox.setEditable(false);
		textBox.setPreferredSize(new Dimension(80,20));
		textBox.setMinimumSize(new Dimension(50,20));
		if(increment>=1)
			formatString="%1.0f";
		else if(increment>=0.1)
			formatString="%1.1f";
		else if(increment>=0.01)
			formatString="%1.2f";
		else
			formatString="%1.3f";

		textBox.setText(sm.getValue().toString());
	}

	float getFloatValue()
	{
		return sm.getNumber().floatValue();
	}

	int getIntegerValue()
	{
		// For a float cell with value 2.5, increment 0.1 and dataBias 10: (2.5 + 0.05) / 0.1 =
		// 25.5, truncated to 25, minus 10 gives 15.
		if(floatType)
		{
			Float f=(sm.getNumber().floatValue()+increment/2)/increment;
			return f.intValue()-dataBias;
		}
		else
			return sm.getNumber().intValue()-dataBias;
	}

	// integer value without the data bias removed
	int getDisplayedIntegerValue()
	{
		if(floatType)
		{
			Float f=(sm.getNumber().floatValue()+increment/2)/increment;
			return f.intValue();
		}
		else
			return sm.getNumber().intValue();
	}

	// input descaled value as integer
	void putIntegerValue(int val)
	{
		// Inverse of getIntegerValue: a stored 15 with dataBias 10 and increment 0.1 becomes 25 *
		// 0.1 = 2.5. The model changes only when the result is in range, but textBox always shows
		// the result, so a read-only cell can display an out-of-range value.
		val += dataBias;
		if(floatType)
		{
			float f = val;
			f *= increment;
			if((f>=minFloat) && (f<=maxFloat))
				sm.setValue(f);
			String s=String.format(formatString,f);
			textBox.setText(s);
		}
		else
		{
			if((val>=minInt) && (val<=maxInt)) sm.setValue(val);
			textBox.setText(Integer.toString(val));
		}
	}

	/**
	 * Sets both the model step and the editor pattern: increments below about 0.01 show three
	 * decimals, those below 0.1 show two, and larger ones show one, whole steps included. Each
	 * call replaces the editor.
	 */
	private void setFormat(float inc)
	{
		String fs;
		if(inc<0.009999) fs = "0.000";
		else if(inc<0.1) fs = "0.00";
		else fs = "0.0";

		sm.setStepSize(inc);
		sp.setEditor(new JSpinner.NumberEditor(sp,fs));
	}

	// adapts the step size and format to the magnitude of the current value
	private void updateModel()
	{
		if(floatType)
		{
			float inc=1;
			float val=sm.getNumber().floatValue();
			if(val>=10) inc=0.1f;
			else if(val>=1) inc=0.01f;
			else inc=0.001f;

			// The step never becomes finer than the cell's own increment: with increment 0.05 and
			// value 3, the 0.01 choice is raised to 0.05, which shows two decimals. Integer cells
			// are not changed.
			if(inc<increment) inc=increment;
			setFormat(inc);
		}
	}

	// stores the spinner value into the selected program's data
	void update()
	{
		// The slot belongs to the program selected on this cell's own tab. The change is shown and
		// the step adapted only when putData returns true, and an unallocated slot brings up an
		// error dialog with the index in hex.
		int newValue=getIntegerValue();
		int index=baseIndex + programOffset*Upt.userProgramSelect[location].getVal();
		if(UserData.isAllocated(index))
		{
			if(UserData.var[index].putData(newValue))
			{
				ScreenCell.showChange(index);
				updateModel();
			}
		}
		else
			JOptionPane.showMessageDialog(new JFrame(),"Index not allocated:"+Integer.toString(index,16),"Error",JOptionPane.ERROR_MESSAGE);
	}

	// loads the stored value of the given program, clamping it to the cell's range
	void loadValue(int prog)
	{
		int index=baseIndex + programOffset*prog;
		if(UserData.isAllocated(index))
		{
			int newVal=UserData.var[index].getData();
			// The stored range is the displayed range minus the bias: minInt 0, maxInt 100 and
			// dataBias 10 give -10..90, so a stored 95 is clamped to 90 and written back.
			int min=minInt-dataBias; int max=maxInt-dataBias;
			if(newVal<min)
			{
				newVal=min;
				UserData.var[index].putData(newVal);
			}
			if(newVal>max)
			{
				newVal=max;
				UserData.var[index].putData(newVal);
			}

			// The widgets change only when the value differs; a commitEdit failure is ignored and
			// leaves the value set by putIntegerValue.
			if(newVal!=getIntegerValue())
			{
				putIntegerValue(newVal);
				try
				{
					sp.commitEdit();
				}
				catch(ParseException e)
				{
				}
				updateModel();
			}
		}
		else
			JOptionPane.showMessageDialog(new JFrame(),"Index not allocated:"+Integer.toString(index,16),"Error",JOptionPane.ERROR_MESSAGE);
	}

	// returns string of value at specified index
	String getPrintableValue(int prog)
	{
		int index=baseIndex + programOffset*prog;
		if(UserData.isAllocated(index))
		{
			// Decimals follow the size of the value rather than the increment: a stored 15 with
			// dataBias 10 and increment 0.1 gives 2.5 and prints "2.50", while 150.0 prints "150".
			int val=UserData.var[index].getData() + dataBias;
			if(floatType)
			{
				float f=val;
				f*=increment;
				String fs;
				if(f>=100) fs="%1.0f"; 
				else if(f>=10) fs="%1.1f";
				else if(f>=1) fs="%1.2f";
				else fs="%1.3f"; 
				return String.format(fs,f);
			}
			else
				return Integer.toString(val);
		}
		else
			return "?";
	}

	void setVisibility(boolean visible)
	{
		if(!visible)
		{
			panel.setVisible(false);
			textBox.setVisible(false);
		}
		else
		{
			panel.setVisible(true);
			textBox.setVisible(true);
		}
	}

	// automatically sets based on grayoutPending flag
	void setGrayout()
	{
		// Greying lasts one call because the flag is cleared. A later call without a new request
		// restores black text and enables the spinner only if the user's scope permits it.
		if(grayoutPending)
		{
			legend.setForeground(Color.lightGray);
			units.setForeground(Color.lightGray);
			textBox.setForeground(Color.lightGray);
			sp.setEnabled(false);
			grayoutPending=false;
		}
		else
		{
			legend.setForeground(Color.black);
			units.setForeground(Color.black);
			textBox.setForeground(Color.black);
			if(SelsaVan.users.scope<=scope) sp.setEnabled(true); 
			else sp.setEnabled(false);
		}
	}

	void setHide()
	{
		// One call with hidePending hides the panel and clears the flag; any later call shows it
		// again.
		if(hidePending)
		{
			setVisibility(false);
			hidePending=false;
		}
		else
			setVisibility(true);
	}
}
