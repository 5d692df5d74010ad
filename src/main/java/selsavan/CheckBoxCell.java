/*
 * Binds one check box to a masked field of a UserData entry. loadValue copies the stored value
 * into the box, update writes the box back and flags the change through ScreenCell, and
 * getPrintableValue renders the stored value as ON, OFF or "?". Grayout and hide apply a one-shot
 * pending flag, then clear it.
 */
package selsavan;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class CheckBoxCell {

  JCheckBox cb;
  int mask;
  JPanel panel;
  JPanel cbPanel;
  int location;       // tab #
  int programOffset;
  int baseIndex;
  boolean grayoutPending = false;
  boolean hidePending = false;
  JLabel legend = new JLabel();
  int scope = 0;      // user access scope
  
  
  CheckBoxCell(String legendText, int maskValue) {
    mask = maskValue;
    cb = new JCheckBox();
    legend.setText(legendText);
    legend.setFont(SelsaVan.font);
    cbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    cbPanel.add(cb);
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(cbPanel);
    panel.add(legend);
    location = Upt.parameterPane.getTabCount()-1;  
    programOffset = Upt.programOffset;
    baseIndex = Upt.dataIndex;
  }
  
 
  void putVal(int val) {
    // Any positive value checks the box; zero and negatives clear it.
    if (val>0) cb.setSelected(true);
    else cb.setSelected(false);
  }
  
  int getVal() {
    if (cb.isSelected()) return 1;
    else return 0;
  } 
  
  
  String getPrintableValue(int prog) {
    // Each program owns a block of programOffset entries, so baseIndex 0x40, programOffset 0x10
    // and prog 2 read entry 0x60.
    int index = baseIndex + programOffset*prog;
    if (UserData.isAllocated(index)) {
      int val = UserData.var[index].getData(mask);
      if (val == 0) return "OFF";
      else return "ON";
    }
    // Unallocated entries print "?" without the error dialog that update and loadValue show.
    return "?";
  }
  
  
  void update() {       // update user data value 
    int newValue = getVal(); 
    // The entry follows the program currently chosen on this cell's tab, not a passed-in program
    // number.
    int index = baseIndex + programOffset*Upt.userProgramSelect[location].getVal();
    if (UserData.isAllocated(index)) {
      // The change is flagged on screen only when putData returns true.
      if (UserData.var[index].putData(newValue,mask)) {
        ScreenCell.showChange(index);   
      }
    }
    else {
      JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:"+Integer.toString(index,16),"Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  
  void loadValue(int prog) {
    int index = baseIndex + programOffset*prog;
    if (UserData.isAllocated(index)) {
      int newVal = UserData.var[index].getData(mask);
      // Skips putVal when the box already shows the stored value.
      if (newVal != getVal())  putVal(newVal); 
         
    }
    else {
      JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:"+Integer.toString(index,16),"Error", JOptionPane.ERROR_MESSAGE);
    }
    
  }
  
  
  void setVisibility(boolean visible) {
    if (!visible) {
      panel.setVisible(false);
      cbPanel.setVisible(false);
    } else {
      panel.setVisible(true);
      cbPanel.setVisible(true);
    }
  }
  

  
  //--- set grayout or black appearance of the check box
	void setGrayout() {
    if (grayoutPending) {
      cb.setForeground(Color.lightGray);
      cb.setEnabled(false);
      grayoutPending = false;
    }
    else {
      cb.setForeground(Color.black);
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

  
  
  
  //--- set visibility of the check box row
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
