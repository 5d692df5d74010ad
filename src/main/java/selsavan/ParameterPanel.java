package selsavan;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

// One JPanel (with GridLayout) per sub-tab
// Columns are added to the JPanel as ColumnPanel items
// Each column can accept multiple Cells
class ParameterPanel {
    static final int MAXCOLS = 5;  // Max number of columns in sub-tab
    /**
     * Counts every ParameterPanel created.
     */
    static int panels = 0;
    JPanel panel;
    int columns = 0;
    ColumnPanel[] subPanel = new ColumnPanel[MAXCOLS];
    
    ParameterPanel() {
        // One box per tab for columns
        panel = new JPanel(new GridLayout(1, 0));
        panels++;
    }
    
    /**
     * Returns false once MAXCOLS columns exist, and then adds nothing.
     */
    boolean addColumn() {
        // Empty placeholder panel
        if (columns < MAXCOLS) {
            subPanel[columns] = new ColumnPanel( );
            panel.add(subPanel[columns].panel);
            columns++;
            return true;
        } else return false;
    }
    
    boolean addColumn(JPanel contents) {
        // Create the column with one cell
        if (columns < MAXCOLS) {
            subPanel[columns] = new ColumnPanel( contents);
            panel.add(subPanel[columns].panel);
            columns++;
            return true;
        } else return false;
    }
    
    /**
     * Reports only the newest column; 0 before any column is added.
     */
    int getFreeRows() {
        if (columns > 0) {
            return subPanel[columns - 1].getFreeRows();
        } else return 0;
    }
    
    /**
     * Needs at least one column, otherwise index columns - 1 is -1 and the array access throws.
     */
    void addItem(JPanel item) {
        // For the latest column, add a Cell
        subPanel[columns - 1].addItem(item);
    }
    
    /**
     * Borders only the newest column.
     */
    void setColumnBorder() {
        if (columns > 0) {
            subPanel[columns - 1].panel.setBorder(BorderFactory.createEtchedBorder());
        }
    }
}
