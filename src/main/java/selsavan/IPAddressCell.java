/*
 * Shows and edits a dotted four-part address held in four consecutive UserData entries, one per
 * part, starting at baseIndex+programOffset*prog. The constructors capture the tab position, data
 * index and program offset from Upt when they run. loadValue and getPrintableValue turn the
 * entries into dotted text, and update parses text and writes the four parts back for the program
 * chosen on this cell's tab. oldValue lets restore undo an edit and lets loadValue skip an
 * unchanged setText. grayoutPending and hidePending are one-shot flags that setGrayout and setHide
 * consume.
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

class IPAddressCell{
	JLabel legend=new JLabel();
	JLabel legend2=new JLabel();
	JTextField text;
	JPanel panel;
	int location;
	int baseIndex;
	int programOffset;
	boolean grayoutPending=false;
	boolean hidePending=false;
	String oldValue;
	/**
	 * Set to 0 by both constructors; setGrayout enables the field only when Users.scope is not
	 * greater than this value.
	 */
	int scope;
	
	IPAddressCell(String title,String note){
		legend.setText(title);
		legend.setFont(SelsaVan.font);
		legend2.setText(" "+note);
		legend2.setFont(SelsaVan.font);
		oldValue="0.0.0.0";
		text=new JTextField(oldValue);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setFont(SelsaVan.font);
		text.setBackground(Color.WHITE);
		text.setBorder(BorderFactory.createLoweredBevelBorder());
		panel=new JPanel(new GridLayout(0,3));
		panel.add(legend);
		panel.add(text);
		panel.add(legend2);
		// Index of the last tab at construction, so the cell must be created right after its tab
		// is added; update uses it to find the program selector.
		location=Upt.parameterPane.getTabCount()-1;
		baseIndex=Upt.dataIndex;
		programOffset=Upt.programOffset;
		scope=0;
	}
	
	/**
	 * Bare variant: legend and legend2 stay empty labels and are never added to the panel.
	 */
	IPAddressCell(){
		oldValue="0.0.0.0";
		text=new JTextField(oldValue);
		text.setHorizontalAlignment(SwingConstants.RIGHT);
		text.setFont(SelsaVan.font);
		text.setBackground(Color.WHITE);
		text.setBorder(BorderFactory.createLoweredBevelBorder());
		panel=new JPanel();
		panel.add(text);
		location=Upt.parameterPane.getTabCount()-1;
		baseIndex=Upt.dataIndex;
		programOffset=Upt.programOffset;
		scope=0;
	}

	/**
	 * Entries 192, 168, 1 and 300 give "192.168.1.?"; unallocated entries also show "?".
	 */
	String getPrintableValue(int prog){
		int index=baseIndex+programOffset*prog;
		StringBuilder sb=new StringBuilder(16);
		for(int j=0;j<4;j++,index++){
			if(UserData.isAllocated(index)){
				int val=UserData.var[index].value;
				if(val<256){
					sb.append(Integer.toString(val));
				}else{
					sb.append("?");
				}
			}else{
				sb.append("?");
			}
			if(j<3)sb.append(".");
		}
		return sb.toString();
	}
	
	void update(String s){
		int i;
		int[]b={0,0,0,0};
		for(int j=0;j<3;j++){
			i=s.indexOf(".");
			if(i<=0)return;							//invalid if no fourth # 
			try{
				b[j]=Integer.parseInt(s.substring(0,i));
			}catch(NumberFormatException nfe){
				return;
			}
			s=s.substring(i+1,s.length());
		}
		// An empty last part writes nothing; the last part is parsed outside the try, so
		// "10.0.0.x" throws NumberFormatException to the caller.
		if(s.length()>0){
			b[3]=Integer.parseInt(s);
			// Writes go to the program currently chosen in this tab's selector.
			int index=baseIndex+programOffset*Upt.userProgramSelect[location].getVal();
			for(int j=0;j<4;j++,index++){
				if(UserData.isAllocated(index)){
					if(UserData.var[index].putData(b[j]))ScreenCell.showChange(index);
				}
			}
		}
	}

	void restore(){
		text.setText(oldValue);
	}

	/**
	 * Unlike getPrintableValue, an unallocated entry shows an error dialog and leaves that part
	 * empty, e.g. "10..0.1".
	 */
	void loadValue(int prog){
		int index=baseIndex+programOffset*prog;
		StringBuilder sb=new StringBuilder(16);
		for(int j=0;j<4;j++,index++){
			if(UserData.isAllocated(index)){
				int val=UserData.var[index].value;
				if(val<256){
					sb.append(Integer.toString(val));
				}else{
					sb.append("?");
				}
			}else{
				JOptionPane.showMessageDialog(new JFrame(),
				"Index not allocated:"+Integer.toString(index,16),	"Error",JOptionPane.ERROR_MESSAGE);	
			}
			if(j<3)sb.append(".");
		}
		String s=sb.toString();
		if(!s.equals(oldValue)){
			text.setText(s);
			oldValue=s;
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
	 * Grays out once and clears the flag; the next call restores black text and re-enables the
	 * field according to scope.
	 */
	void setGrayout(){
		if(grayoutPending){
			legend.setForeground(Color.lightGray);
			legend2.setForeground(Color.lightGray);
			text.setForeground(Color.lightGray);
			text.setEnabled(false);
			grayoutPending=false;
		}else{
			legend.setForeground(Color.black);
			legend2.setForeground(Color.black);
			text.setForeground(Color.black);
			if(Users.scope<=scope){
				text.setEnabled(true);
			}else{
				text.setEnabled(false);
			}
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
