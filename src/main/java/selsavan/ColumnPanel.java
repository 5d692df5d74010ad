/*
 * Stacks up to MAXITEMS panels in a single-column grid and ignores any beyond that; the one-panel
 * constructor wraps a panel in a default layout instead.
 */
package selsavan;

import java.awt.GridLayout;

import javax.swing.JPanel;

class ColumnPanel {
  final static int MAXITEMS = 20;
  JPanel panel;
  int items;
  
  ColumnPanel() {
    items = 0;
    panel = new JPanel(new GridLayout(MAXITEMS,1));
  }
  
  ColumnPanel(JPanel p) {
    items = 0;
    panel = new JPanel();
    panel.add(p);
  }
  
  
  int getFreeRows() {
    return MAXITEMS - items;
  }
  
  void addItem(JPanel p) {
    if (items < MAXITEMS) {
      panel.add(p);
      items++;
    }
  }
  
  
}
