/*
 * Shows one UserData value read-only, with a legend and units, for the program at
 * baseIndex+programOffset*prog. putVal adds dataBias for display and getVal subtracts it, so the
 * shown and stored values differ by the bias. update writes the shown value back for the program
 * chosen on this cell's tab. grayoutPending and hidePending are one-shot flags consumed by
 * setGrayout and setHide.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class InfoCell{
	JLabel legend=new JLabel();
	JTextField text;
	JLabel units=new JLabel();
	JPanel panel;
	/**
	 * Index of the last tab at construction, so the cell must be created right after its tab is
	 * added.
	 */
	int location;			//location in parameter array that identifies the tab
	int dataBias;			//bias of user data
	int programOffset;      //used to determine the user data address that corresponds to this object
	int baseIndex;
	boolean grayoutPending=false;
	boolean hidePending=false;
	
	InfoCell(String title,String u){
		legend.setText(title);
		legend.setFont(SelsaVan.font);
		text=new JTextField("0");
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setFont(SelsaVan.font);
		text.setBorder(BorderFactory.createEtchedBorder());
		text.setEditable(false);
		units.setText(" "+u);
		units.setFont(SelsaVan.font);
		panel=new JPanel(new GridLayout(0,3));
		panel.add(legend);
		panel.add(text);
		panel.add(units);
		location=Upt.parameterPane.getTabCount()-1;
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}

	/**
	 * Bare variant: legend and units stay empty and are never added to the panel.
	 */
	InfoCell(){
		text=new JTextField("0");
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setFont(SelsaVan.font);
		text.setBorder(BorderFactory.createEtchedBorder());
		text.setEditable(false);
		panel=new JPanel(new GridLayout(0,1));
		panel.add(text);
		location=Upt.parameterPane.getTabCount()-1;
		dataBias=Upt.dataBias;
		programOffset=Upt.programOffset;
		baseIndex=Upt.dataIndex;
	}
	
	/**
	 * With dataBias -40, a stored value of 100 shows as "60".
	 */
	void putVal(int val){
		text.setText(Integer.toString(val+dataBias));
	}

	/**
	 * Unparsable text counts as 0 before the bias is removed, so "abc" with dataBias -40 returns
	 * 40.
	 */
	int getVal(){
		int val=0;
		try{
			val=Integer.parseInt(text.getText());
		}catch(NumberFormatException e){}
		val-=dataBias;
		return val;
	}
	
	void loadValue(int prog){
		int index=baseIndex+programOffset*prog;
		if(UserData.isAllocated(index)){
			putVal(UserData.var[index].getData());
		}else{
			JOptionPane.showMessageDialog(new JFrame(),
			"Index not allocated:"+Integer.toString(index,16),	"Error",JOptionPane.ERROR_MESSAGE);	
		}
	}

	void update(){
		int newValue=getVal();
		// Writes to the program currently chosen in this tab's selector, not to the program last
		// loaded.
		int index=baseIndex+programOffset*Upt.userProgramSelect[location].getVal();
		if(UserData.isAllocated(index)){
			if(UserData.var[index].putData(newValue))ScreenCell.showChange(index);
		}else{
			JOptionPane.showMessageDialog(new JFrame(),
			"Index not allocated:"+Integer.toString(index,16),	"Error",JOptionPane.ERROR_MESSAGE);	
		}
	}

	void setVisibility(boolean visible){
		if(!visible){
			panel.setVisible(false);
		}else{
			panel.setVisible(true);
		}
	}

	/**
	 * Only colours change here; unlike IPAddressCell, the field's enabled state is left as it is.
	 */
	void setGrayout(){
		if(grayoutPending){
			legend.setForeground(Color.lightGray);
			text.setForeground(Color.lightGray);
			units.setForeground(Color.lightGray);
			grayoutPending=false;
		}else{
			legend.setForeground(Color.black);
			text.setForeground(Color.black);
			units.setForeground(Color.black);
		}
	}
	
	void setHide(){
		if(hidePending){
			setVisibility(false);
			hidePending=false;
		}else{
			setVisibility(true);
		}	
	}		
}
