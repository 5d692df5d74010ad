/*
 * Shows one register as a progress bar from 0 to 100, coloured by level, for the program passed to
 * loadValue. It only reads the register and never writes it. The grayout and hide flags follow the
 * same one-shot pattern as the other cells: each is applied once and then cleared.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressBarCell {
    JPanel panel;
    JLabel legend = new JLabel();
    JLabel units = new JLabel();
    JProgressBar pb;

    int[] userValue;
    int location;
    int programOffset;
    int baseIndex;
    boolean grayoutPending = false;
    boolean hidePending = false;
    
    ProgressBarCell(String l, String u) {
        legend.setText(l);
        legend.setFont( SelsaVan.font);
        units.setText(" " + u);
        units.setFont( SelsaVan.font);
        
        pb = new JProgressBar(0, 100);
        pb.setValue(0);
        pb.setStringPainted(true);
        pb.setForeground(Color.LIGHT_GRAY);
        pb.setFont( SelsaVan.font);
        pb.setBorder(BorderFactory.createEtchedBorder());
        
        panel = new JPanel(new GridLayout(0, 3)); 
        panel.add(legend);
        panel.add(pb);
        panel.add(units);

        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;
    }
    
    /**
     * Bar only, with no legend or units on the panel; the labels still exist, so setGrayout works
     * on either form.
     */
    ProgressBarCell() {

        pb = new JProgressBar(0, 100);
        pb.setValue(0);
        pb.setStringPainted(true);
        pb.setForeground(Color.LIGHT_GRAY);
        pb.setFont( SelsaVan.font);

        panel = new JPanel(); 
        panel.add(pb);

        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;
    }
    
    /**
     * Colours: 0 is gray, below 90 is green, 90 to 99 is amber, and 100 or more is red. The bar
     * model clamps the shown value to 0..100, so after putVal(150) getVal returns 100 while the
     * colour is red.
     */
    void putVal( int val) {
        pb.setValue( val);
        
        if (val == 0) {
            pb.setForeground(Color.LIGHT_GRAY);
        } else if (val < 90) {
            pb.setForeground( SelsaVan.DARK_GREEN);
        } else if (val < 100) {
            pb.setForeground( SelsaVan.AMBER);
        } else {
            pb.setForeground(Color.red);
        }
    }

    int getVal() { 
        return pb.getValue();
    }

    void loadValue(int program) {
        int index = baseIndex + programOffset * program;  // baseIndex is index to parameter0 of current tab

        if (UserData.isAllocated(index)) {
            int newVal = UserData.var[index].getData();
            // Redraws only on a change, compared against the clamped bar value.
            if (newVal != getVal()) putVal(newVal);
        } else {
            // The unallocated index is reported in hexadecimal.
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
            units.setForeground(Color.lightGray);
            pb.setForeground(Color.lightGray);
            grayoutPending = false;
        } else {
            legend.setForeground(Color.black);
            units.setForeground(Color.black);
            // Restores the level colour by reapplying the current value, e.g. 95 turns amber
            // again.
            putVal(getVal());
        }
    }
    
    void setHide() {
        if (hidePending) {
            setVisibility(false);
            hidePending = false;
        } else setVisibility(true);
    }
}
