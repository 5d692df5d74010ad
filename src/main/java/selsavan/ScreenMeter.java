package selsavan;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class ScreenMeter {
    public JLabel           legend;
    public JTextField       text;
    public JLabel           units;
    JPanel                  panel;

    ScreenMeter (String legendText, String unitsText, Font legendFont, Font meterFont) {

        // right justify legend with a space at end
        legend = new JLabel(legendText+"  ", SwingConstants.RIGHT);
        legend.setFont(legendFont);

        // left justify with a space at front
        units = new JLabel("  "+unitsText, SwingConstants.LEFT);
        units.setFont(legendFont);

        // right justify the number in the text field
        text = new JTextField();
        text.setForeground(Color.red);
        text.setBackground(Color.DARK_GRAY);
        text.setHorizontalAlignment(SwingConstants.RIGHT);
        text.setFont(meterFont);
        // Display only; the shown value changes through setValue, not by typing.
        text.setEditable(false);
        text.setBorder(BorderFactory.createLoweredBevelBorder());

        // set up the panel
        panel = new JPanel (new GridLayout(1,0));
        panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        panel.add(legend);
        panel.add(text);
        panel.add(units);

    }



// update value for display
    void setValue (String s) {
        text.setText(s);
    }


}
