/*
 * Wraps a fixed-height JButton in its own panel and ties it to the parameter tab and data slot
 * that were current when it was built. Grayout and hide passes set grayoutPending or hidePending,
 * then call setGrayout or setHide, which apply the flag once and clear it.
 */
package selsavan;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

class ButtonCell {

  JPanel panel;
  JButton b;
  int location;       // tab #
  int programOffset;
  int baseIndex;
  boolean grayoutPending = false;
  boolean hidePending = false;
  int scope = 0;      // user access scope
  
  ButtonCell(String legend, String tip, Font font) {
    b = new JButton(legend);
    b.setFont(font);
    b.setToolTipText(tip);
    b.setBorder(BorderFactory.createRaisedBevelBorder());
    b.setFocusable(false);
    int w = 50;
    b.setMinimumSize(new Dimension(w,20));
    // Preferred width grows by 8 per legend character from a base of 50, so a five-letter legend
    // gives 90 pixels.
    w += 8*legend.length();
    b.setPreferredSize(new Dimension(w,20));
    panel = new JPanel();
    panel.add(b);
    // The index of the newest tab, so the cell must be built while its own tab is the last one
    // added.
    location = Upt.parameterPane.getTabCount()-1;  
    programOffset = Upt.programOffset;
    baseIndex = Upt.dataIndex;
  }
  
  int getProgram() {
    return Upt.userProgramSelect[location].getVal() ;
  }
  
  void setVisibility(boolean visible) {
    if (!visible) {
      panel.setVisible(false);
    } else {
      panel.setVisible(true);
    }
  }
  
  //--- disable the button on pending grayout, otherwise enable it according to user scope
	void setGrayout() {
    if (grayoutPending) {
      b.setEnabled(false);
      grayoutPending = false;
    }
    else {
      // Enabled only while the current user's scope is no greater than this cell's scope.
      if (Users.scope <= scope) {
        b.setEnabled(true);
      }
      else {
        b.setEnabled(false);    
      }
    }
	}

  
  
  
  //--- set visibility of the button panel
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
