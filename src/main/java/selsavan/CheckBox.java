/*
 * Builds a one-column grid of check boxes that share one font and tooltip, all starting selected.
 */
package selsavan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class CheckBox {
  JCheckBox checkBox0;     
  JCheckBox checkBox1; 
  JCheckBox checkBox2; 
  JCheckBox checkBox3; 
  /**
   * The array is filled from fields that are still null, so the boxes live only in its slots;
   * count must be at most 4, and args must hold at least count labels.
   */
  JCheckBox checkBox[] = { checkBox0, checkBox1, checkBox2, checkBox3 };
  int boxes;
  Dimension panelSize = new Dimension(100,60);
  JPanel panel;
  
  CheckBox(String tip, Font font, int count, String args[]) {  // count = no. of boxes
    boxes = count;
    panel = new JPanel(new GridLayout(0,1));
    panel.setMaximumSize(panelSize);
    for(int i=0;i<boxes;i++) {
      checkBox[i] = new JCheckBox(args[i]);
      checkBox[i].setFont(font);
      checkBox[i].setToolTipText(tip);
      checkBox[i].setSelected(true);
      panel.add(checkBox[i]);
    }
  }  
}
