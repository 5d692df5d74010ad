/*
 * Bundles a label, an integer spinner and, in one constructor, a units label into a single-row
 * panel, and reads the spinner back as an int.
 */
package selsavan;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class SpinnerBox {

    JLabel       legend;
    JLabel       units;
    JPanel       panel;
    int          minimum;
    int          maximum;
    JSpinner     sp;
    SpinnerNumberModel sm;

    boolean      locked = false;

    SpinnerBox(String label, String units, Font legendFont, Font spinnerFont,
            int min, int max) {

        legend = new JLabel(label);
        legend.setFont(legendFont);

        this.units = new JLabel(units);

        minimum = min;
        maximum = max;
        // The spinner starts at min and moves in steps of 1 within min..max.
        sm = new SpinnerNumberModel(min,min,max,1);
        sp  = new JSpinner(sm);
        sp.setFont(spinnerFont);

        // GridLayout(1, 0) places every added component in one row of equal-width cells.
        panel = new JPanel(new GridLayout(1, 0));
        panel.add(legend);
        panel.add(sp);
        panel.add(this.units);
    }

    SpinnerBox(String label, Font legendFont, Font spinnerFont,
            int min, int max) {

        legend = new JLabel(label);
        legend.setFont(legendFont);

        // Same layout without the units label; the units field stays null for boxes built this
        // way.
        minimum = min;
        maximum = max;
        sm = new SpinnerNumberModel(min,min,max,1);
        sp  = new JSpinner(sm);
        sp.setFont(spinnerFont);

        panel = new JPanel(new GridLayout(1, 0));
        panel.add(legend);
        panel.add(sp);
    }

    int getIntegerValue() {
        // The model was built from int arguments, so it holds Integer values and intValue loses
        // nothing.
        return sm.getNumber().intValue();
    }
}
