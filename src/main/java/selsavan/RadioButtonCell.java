/*
 * Maps a two-choice radio pair onto the bits of a register selected by mask: the first button
 * stands for 0 and the second for any other value. update writes the choice to the register of the
 * program selected on the cell's tab. loadValue and getPrintableValue read it back for a given
 * program. The grayout and hide flags are each applied once and then cleared, as in the other
 * cells.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class RadioButtonCell {
    JPanel panel;
    JLabel legend = new JLabel();
    
    JRadioButton rb0;
    JRadioButton rb1;
    ButtonGroup bg;

    int mask;
    int location;
    int programOffset;
    int baseIndex;
    /**
     * One-shot flags, cleared by setGrayout and setHide after being applied.
     */
    boolean grayoutPending = false;
    boolean hidePending = false;
    boolean controlUnits = false;
    int scope = 0;

    RadioButtonCell( String s, String t0, String t1, int msk) {
        mask = msk;
        legend.setText(s);
        legend.setFont( SelsaVan.font);
        
        rb0 = new JRadioButton(t0, true);
        rb1 = new JRadioButton(t1);

        bg = new ButtonGroup();
        bg.add(rb0);
        bg.add(rb1);
        
        panel = new JPanel(new GridLayout(0, 3)); 
        panel.add(legend);
        panel.add(rb0);
        panel.add(rb1);

        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;
    }

    /**
     * Form without a legend; the legend label is created but left off the panel.
     */
    RadioButtonCell( String t0, String t1, int msk) {
        mask = msk;
        
        rb0 = new JRadioButton(t0, true);
        rb1 = new JRadioButton(t1);

        bg = new ButtonGroup();
        bg.add(rb0);
        bg.add(rb1);
        
        panel = new JPanel(new GridLayout(0, 2)); 
        panel.add(rb0);
        panel.add(rb1);

        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;
    }

    /**
     * Any positive value selects rb1, and zero or a negative value selects rb0; the button group
     * deselects the other button.
     */
    void putVal( int val) {
        if (val > 0) {
            if (rb0.isSelected()) rb1.setSelected(true);
        } else {
            if (rb1.isSelected()) rb0.setSelected(true);
        }
    }

    int getVal() {
        if (rb1.isSelected()) return 1; else
            return 0;
    }
    
    String getPrintableValue(int program) {
        int index = baseIndex + programOffset * program;
        if (UserData.isAllocated(index)) {
            // Masked read, so only the bits under mask decide the text; any nonzero result prints
            // the second label.
            int val = UserData.var[index].getData(mask);
            if (val == 0) {
                return rb0.getText();
            } else return rb1.getText();
        } else return "?";
    }

    /**
     * Writes 0 or 1 through mask; ScreenCell.showChange runs only when putData reports success.
     */
    void update() {
        int newValue = getVal();
        int index = baseIndex + programOffset * Upt.userProgramSelect[location].getVal();
        
        if (UserData.isAllocated(index)) {
            if (UserData.var[index].putData( newValue, mask)) {
                ScreenCell.showChange(index);  
            }
        } else {
            JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:" + Integer.toString(index, 16), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    void loadValue( int program) {
        int index = baseIndex + programOffset * program;  // baseIndex is index to register of current tab
        if (UserData.isAllocated(index)) {
            int newVal = UserData.var[index].getData(mask);
            // Skips the update when the stored value already matches the buttons.
            if (newVal != getVal()) putVal(newVal);
        } else {
            JOptionPane.showMessageDialog(new JFrame(), "Index not allocated:" + Integer.toString(index, 16), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    void setVisibility(boolean visible) {
        if (!visible) {
            panel.setVisible( false);
        } else {
            panel.setVisible( true);
        }
    }
    
    void setGrayout() {
        if (grayoutPending) {
            legend.setForeground(Color.lightGray);
            rb0.setEnabled(false);
            rb1.setEnabled(false);
            grayoutPending = false;
        } else {
            legend.setForeground(Color.black);
            // Enabled only when the user's scope is at most the cell's scope.
            if (Users.scope <= scope) {
                rb0.setEnabled(true);
                rb1.setEnabled(true);
            } else {
                rb0.setEnabled(false);
                rb1.setEnabled(false);
            }
        }
    }
    
    void setHide() {
        if (hidePending) {
            setVisibility(false);
            hidePending = false;
        } else setVisibility(true);
    }
}
