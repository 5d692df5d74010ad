/*
 * Shows a read-only date and time built from seven consecutive UserData values starting at
 * baseIndex. loadValue formats them as weekday, day, month, year and a dotted time, and replaces
 * the field's text only when the result differs. Grayout only changes the text colour, since the
 * field is never editable.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ClockCell {

  JTextField date;
  JPanel panel;
  int location;       // tab #
  int baseIndex;
  boolean grayoutPending = false;
  boolean hidePending = false;
  
  ClockCell() {
    date = new JTextField("?");
    date.setFont(SelsaVan.font);
    date.setBorder(BorderFactory.createLoweredBevelBorder());
    date.setBackground(Color.LIGHT_GRAY);
    date.setEditable(false);
    date.setFocusable(false);
    panel = new JPanel(new GridLayout(0,1));
    panel.add(date);

    location = Upt.parameterPane.getTabCount()-1;  
    baseIndex = Upt.dataIndex;
  }
  
  
  void loadValue() {
    if (UserData.isAllocated(baseIndex)) {
      StringBuilder sb = new StringBuilder(20);
      // Offset +6 holds the weekday, 0 for Sunday through 6 for Saturday; any other value prints
      // "???".
      int index = baseIndex + 6;
      int val = UserData.var[index].value;
      switch (val) {
        case 0:  sb.append("Sun"); break;
        case 1:  sb.append("Mon"); break;
        case 2:  sb.append("Tue"); break;
        case 3:  sb.append("Wed"); break;
        case 4:  sb.append("Thu"); break;
        case 5:  sb.append("Fri"); break;
        case 6:  sb.append("Sat"); break;
        default: sb.append("???"); break;
      }
      // For example, +6=3, +3=14, +4=6, +5=99, +2=9, +1=5 and +0=7 give "Wed 14 Jul 1999
      // 09.05.07".
      index = baseIndex + 3;
      val = UserData.var[index].value;
      sb.append(" ");
      sb.append(Integer.toString(val));
      index = baseIndex + 4;
      val = UserData.var[index].value;
      sb.append(" ");
      // Months are zero-based, 0 for January through 11 for December.
      switch (val) {
        case 0:  sb.append("Jan"); break;
        case 1:  sb.append("Feb"); break;
        case 2:  sb.append("Mar"); break;
        case 3:  sb.append("Apr"); break;
        case 4:  sb.append("May"); break;
        case 5:  sb.append("Jun"); break;
        case 6:  sb.append("Jul"); break;
        case 7:  sb.append("Aug"); break;
        case 8:  sb.append("Sep"); break;
        case 9:  sb.append("Oct"); break;
        case 10: sb.append("Nov"); break;
        case 11: sb.append("Dec"); break;
        default: sb.append("???"); break;
      }
      index = baseIndex + 5;
      val = UserData.var[index].value;
      sb.append(" ");
      // The year is stored as an offset from 1900, so 99 prints 1999.
      sb.append(Integer.toString(val+1900));
      sb.append("   ");
      index = baseIndex + 2;
      val = UserData.var[index].value;
      // Offsets +2, +1 and +0 are each zero-padded to two digits and joined with dots, so 9, 5 and
      // 7 give "09.05.07".
      sb.append(String.format("%02d",val));
      index = baseIndex + 1;
      val = UserData.var[index].value;
      sb.append(".");
      sb.append(String.format("%02d",val));
      index = baseIndex;
      val = UserData.var[index].value;
      sb.append(".");
      sb.append(String.format("%02d",val));
      
      String old = date.getText();
      String s = sb.toString();
      // Skips setText when the formatted string is unchanged.
      if (!s.equals(old)) date.setText(s);
    }
    else {
      JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:"+Integer.toString(baseIndex,16),"Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  
  
  
  void setVisibility(boolean visible) {
    if (!visible) {
      panel.setVisible(false);
    } else {
      panel.setVisible(true);
    }
  }
  

  
  //--- set grayout or black appearance of the date field
	void setGrayout() {
    if (grayoutPending) {
      date.setForeground(Color.lightGray);
      grayoutPending = false;
    }
    else {
      date.setForeground(Color.black);
    }
	}


  
  
  //--- set visibility of the date field row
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
