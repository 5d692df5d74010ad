/*
 * Wraps a labelled spinner that selects which program's set of registers the other cells on a tab
 * read and write. The spinner shows user-facing numbers, and getVal and putVal convert to and from
 * the internal program number by subtracting or adding dataBias, which setUp copies from
 * Upt.dataBias.
 */
package selsavan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class ProgramSelectCell {
    JLabel legend;
    JPanel panel;
    JSpinner sp;
    SpinnerNumberModel sm;
    int dataBias = 0;
    int programmes;
    int minimum = 0;
    int maximum = 0;
    int linkedTab = -1;
    String attributes = "?";
    JButton linkButton;
    
    
    ProgramSelectCell(String s, int min, int max) {
        minimum = min;
        maximum = max;

        legend = new JLabel( s);
        legend.setFont( SelsaVan.fontB);
        legend.setForeground(Color.RED);

        // The spinner starts at min; programmes counts the selectable values, e.g. 1 to 8 gives 8.
        sm = new SpinnerNumberModel(min, min, max, 1);
        sp = new JSpinner(sm);
        sp.setFont( SelsaVan.font);
        int w = 50;
        sp.setMinimumSize(new Dimension(w, 20));
        w += 30;
        sp.setPreferredSize(new Dimension(w, 20));

        panel = new JPanel(new GridLayout(1, 0));
        panel.add(legend);
        panel.add(sp);
        panel.setBorder(BorderFactory.createRaisedBevelBorder());
        programmes = max - min + 1;
    }
    
    // Optionally add a linkButton with tooltip u
    int setUp(String s, int min, int max, String attr, String u) {
        minimum = min;
        maximum = max;
        attributes = attr;
        
        sp.setToolTipText( min + "..." + max);
        legend.setText(s);
        sm.setMinimum(minimum);
        sm.setMaximum(maximum);
        sm.setValue(minimum);
        dataBias = Upt.dataBias;  // Subtract this offset between user-visible numbers and internal storage
        programmes = max - min + 1;
        
        // Each call appends another child to panel, either the link panel or an empty filler, so a
        // second call adds a second one.
        if (attributes.contains("T")) {
            linkButton = new JButton(Upt.goIcon);
            linkButton.setToolTipText( u);
            linkButton.setFocusable(false);
            JPanel linkPanel = new JPanel( new GridLayout(1, 0));
            linkPanel.add(linkButton);
            linkPanel.add( new JPanel());
            panel.add( linkPanel);
        } else {
            panel.add( new JPanel());
        }
        return programmes;
    }
    
    int getVal() { 
        // E.g. dataBias 1 and a spinner showing 3 give program 2.
        return sm.getNumber().intValue() - dataBias;  // Subtract offset between user-visible numbers and internal storage
    }
    
    void putVal( int val) {
        sm.setValue( val + dataBias);
    }
    
    void setVisibility(boolean visible) {
        if (!visible) {
            panel.setVisible( false);
            // Hiding resets the selection to the minimum, so later reads use the first program.
            sp.setValue(sm.getMinimum());
        } else {
            panel.setVisible( true);
        }
    }
}
