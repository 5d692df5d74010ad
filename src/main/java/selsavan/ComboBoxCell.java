/*
 * Binds a combo box, optionally with legend and units labels, to a masked field of a UserData
 * entry that holds the selected item's position. loadValue reads the value into the box, update
 * writes it back and getPrintableValue renders it as item text. The entry is baseIndex plus
 * programOffset times a program number. Grayout and hide apply a one-shot pending flag, then clear
 * it.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class ComboBoxCell {

  JPanel panel;
  JLabel legend = new JLabel();
  JLabel units = new JLabel();
  JComboBox cb;
  int[] userValue;
  int mask;
  int location;       // tab #
  int programOffset;
  int baseIndex;
  boolean grayoutPending = false;
  boolean hidePending = false;
  int scope = 0;      // user access scope



  
   
  ComboBoxCell(String legendText, String unitsText, int maskValue, int count, String[] args ) {    // count is number of strings; first 3 strings are header, last is unused but present
    
    mask = maskValue;
    legend.setText( legendText );
    legend.setFont( SelsaVan.font );
    units.setText(" "+ unitsText);
    units.setFont( SelsaVan.font );  

    cb = new JComboBox();                      
    cb.setBackground(Color.white);

    cb.setFont( SelsaVan.font );
    int w = 60;
    // Minimum width is 60 pixels and preferred width is 120.
    cb.setMinimumSize(new Dimension(w,20));
    w += 60;
    cb.setPreferredSize(new Dimension(w,20));

    // Items come from args[3] through args[count-2], so count 7 adds args[3], args[4] and args[5].
    for(int i=3;i<count-1;i++) {
      cb.addItem(args[i]);
    }

    // One row with a column per component; the units label joins only when its text is non-empty.
    panel = new JPanel(new GridLayout(1,0));
    panel.add(legend);
    panel.add(cb);
    if (unitsText.length()>0) panel.add(units); 
    location = Upt.parameterPane.getTabCount()-1;  
    programOffset = Upt.programOffset;
    baseIndex = Upt.dataIndex;
  }
  
  
 
 
  ComboBoxCell( int maskValue, int count, String[] args ) {
    mask = maskValue;
    cb = new JComboBox();                      
    cb.setBackground(Color.white);
    cb.setFont( SelsaVan.font );
    for(int i=3;i<count-1;i++) {
      cb.addItem(args[i]);
    }
    panel = new JPanel();
    panel.add(cb);
    location = Upt.parameterPane.getTabCount()-1;  
    programOffset = Upt.programOffset;
    baseIndex = Upt.dataIndex;
  }
 
  
  void putVal(int val) {
    int items = cb.getItemCount();
    // Out-of-range values, negatives included, select the first item instead.
    if (val>=items || val < 0) val = 0;
    try { cb.setSelectedIndex(val); }
    catch(IllegalArgumentException e) {}    
  }
   
  int getVal() {
    return cb.getSelectedIndex();
  } 
  
  String getSelectedText() {
    return cb.getSelectedItem().toString();
  }
  
  
  String getPrintableValue(int prog) {
    int index = baseIndex + programOffset*prog;
    if (UserData.isAllocated(index)) {
      int val = UserData.var[index].getData(mask);
      int items = cb.getItemCount();
      // Stored values past the last item print as "val=" plus the number, such as "val=9" with
      // five items.
      if (val < items) {
        return cb.getItemAt(val).toString();
      }
      else return "val="+val;
    }
    return "?";
  }
  
  
  void update() {       // update user data value 
    int newValue = getVal(); 
    // The entry follows the program currently chosen on this cell's tab.
    int index = baseIndex + programOffset*Upt.userProgramSelect[location].getVal();
    if (UserData.isAllocated(index)) {
      if (UserData.var[index].putData(newValue,mask)) {
        ScreenCell.showChange(index);   
      }
    }
    else {
      JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:" + Integer.toString(index,16),"Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  
  void loadValue(int prog) {
    int index = baseIndex + programOffset*prog;
    if (UserData.isAllocated(index)) {
      int newVal = UserData.var[index].getData(mask);
      // Skips putVal when the selection already matches the stored value.
      if (newVal != getVal())  putVal(newVal); 
         
    }
    else {
      JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:"+Integer.toString(index,16),"Error", JOptionPane.ERROR_MESSAGE);
    }
    
  }
  
  
  void setVisibility(boolean visible) {
    if (!visible) {
      panel.setVisible(false);
    } else {
      panel.setVisible(true);
    }
  }
  

  
  //--- set grayout or black appearance for each member of a legend/combo box/units row
	void setGrayout() {
    if (grayoutPending) {
      legend.setForeground(Color.lightGray);
      units.setForeground(Color.lightGray);
      cb.setEnabled(false);
      grayoutPending = false;
    }
    else {
      legend.setForeground(Color.black);
      units.setForeground(Color.black);
      // Outside a pending grayout, the box is enabled only while the current user's scope is no
      // greater than this cell's scope.
      if (Users.scope <= scope) {
        cb.setEnabled(true);
      }
      else {
        cb.setEnabled(false);    
      }
    }
	}


  
  
  //--- set visibility of row for a legend/combo box/units row
	void setHide() {
		if (hidePending) {
			setVisibility(false);
      hidePending = false;
		}
    else {
      setVisibility(true);
    }
	}
  
  
  
  
  
}
