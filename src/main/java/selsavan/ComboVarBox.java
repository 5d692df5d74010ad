/*
 * Pairs a label with a combo box in a one-column panel, starting at the first item, and reports
 * the selection as a bit flag.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ComboVarBox {
  JLabel legend;
  JComboBox combo;
  Dimension panelSize = new Dimension(100,60);
  JPanel panel;
  
  ComboVarBox(String legendText, Font font, int count, String args[]) {  // count = no. of combo items
    legend = new JLabel(legendText);
    legend.setFont(font);
    combo = new JComboBox();
    combo.setFont(font);
    combo.setBackground(Color.white);
    for(int i=0;i<count;i++) {
      combo.addItem(args[i]);
    }
    // count must be at least 1, since selecting index 0 of an empty JComboBox throws
    // IllegalArgumentException.
    combo.setSelectedIndex(0);   
    panel = new JPanel(new GridLayout(0,1));
    panel.setMaximumSize(panelSize);
    panel.add(legend);
    panel.add(combo); 
  }  
  
  
  //--- 0 for the first item, otherwise a single bit for items 1..n
  int getBitEncodedIndex() {
  int i = combo.getSelectedIndex();
    // Item 3 gives 1 << 2, which is 4, and item 1 gives 1.
    if (i==0) return 0;
    else return (1 << (i-1));
  }
  
  
}
