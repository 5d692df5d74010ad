package selsavan;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One row of legend, text field and units label. It converts between the shown value and a servo
 * register, using scale registers read from the input register table.
 */
class ServoParamBox {

    JLabel       legend;
    JLabel       units;
    JTextField   text;
    JPanel       panel;
    int          sourceReg;
    int          scaleRegImperial;
    int          scaleRegMetricHi;
    int          scaleRegMetricLo;
    String       oldValue;
    String       dims;
    String       dimsMetric;
    String       dimsImperial;
    boolean      metric;
    String       formatMetric;
    String       formatImperial;

    boolean      nonDimensional = false;

    ServoParamBox(String label, String imperial, String metric, Font font,
            int reg,
            int scaleImp, int scaleHi, int scaleLo,
            String fmtImperial, String fmtMetric) {

        units = new JLabel();
        units.setFont(font);

        dimsMetric = metric;
        dimsImperial = imperial;
        formatMetric = fmtMetric;
        formatImperial = fmtImperial;
        setMetric();
        // setMetric runs first, so a new box shows metric units and a metric-formatted zero.
        oldValue = String.format(formatMetric, 0.0f);

        sourceReg = reg;
        scaleRegImperial = scaleImp;
        scaleRegMetricHi = scaleHi;
        scaleRegMetricLo = scaleLo;
        legend = new JLabel(label);
        legend.setFont(font);
        text = new JTextField(oldValue);
        text.setFont(font);
        text.setHorizontalAlignment(JTextField.RIGHT);
        text.setBackground(Color.white);
        text.setBorder(BorderFactory.createLoweredBevelBorder());
        panel = new JPanel(new GridLayout(1, 0));
        panel.add(legend);
        panel.add(text);
        panel.add(units);
    }

    /**
     * Boxes built this way have no text field, so methods that touch text cannot be used on them.
     */
    ServoParamBox() {
        legend = new JLabel();
        units = new JLabel();
        panel = new JPanel(new GridLayout(1, 0));
        panel.add(legend);
        panel.add(units);
    }

    void setEditable(boolean e) {
        text.setEditable(e);
        text.setFocusable(e);
        if (!e) {
            text.setForeground(Color.GRAY);
        } else {
            text.setForeground(Color.BLACK);
        }
    }

    void setOldValue() {
        text.setText(oldValue);
    }

    void setMetric() {
        metric = true;
        dims = dimsMetric;
        units.setText(dims);
    }

    void setImperial() {
        metric = false;
        dims = dimsImperial;
        units.setText(dims);
    }

    // validate value in text box
    // convert val to register format and set register
    void validateUserInput() {
        Float x;
        String newVal, input;
        float sf;
        // A scale of 1 stays in force for nonDimensional boxes, so their value is written
        // unscaled.
        sf = 1;
        if (metric) {
            if (!nonDimensional) {
                Object value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricHi, 1);
                int data = Integer.parseInt(value.toString());
                // The metric scale is hi*100 + lo in hundredths, e.g. hi 12, lo 34 gives 1234, so
                // sf is 12.34.
                data *= 100;
                value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricLo, 1);
                data = data + Integer.parseInt(value.toString());
                sf = data;
                sf /= 100;
            }
            input = text.getText();
            try {
                x = Float.parseFloat(input);
                // The reformatted text becomes the value restored after a later bad entry. The
                // register gets the parsed number, not the rounded text.
                newVal = String.format(formatMetric, x);
                text.setText(newVal);
                oldValue = text.getText();
                x = (x * sf);  // scale to register units
                // Math.round gives the nearest int, e.g. 2.5 * 12.34 = 30.85 writes 31.
                SelsaVan.servoHMI.servoOutputRegisterTable.setValueAt(Math.round(x), sourceReg, 1);
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Error in input: " + input, " ", JOptionPane.ERROR_MESSAGE);
                setOldValue();
            }
        } else {
            if (!nonDimensional) {
                Object value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegImperial, 1);
                sf = Float.parseFloat(value.toString());
            }
            input = text.getText();
            try {
                x = Float.parseFloat(input);
                newVal = String.format(formatImperial, x);
                text.setText(newVal);
                oldValue = text.getText();
                x = (x * sf);  // scale to register units
                SelsaVan.servoHMI.servoOutputRegisterTable.setValueAt(Math.round(x), sourceReg, 1);
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Error in input: " + input, " ", JOptionPane.ERROR_MESSAGE);
                setOldValue();
            }
        }
    }

    // convert register value to display units and show it
    void setDimensionedValue() {
        float sf = 1;
        Float x;
        int data;
        Object value, regValue;
        Float regData;
        // sourceReg below 100 is a row of the output table. From 100 up it is row sourceReg - 100
        // of the input table, e.g. 105 reads input row 5.
        if (sourceReg < 100) {
            regValue = SelsaVan.servoHMI.servoOutputRegisterTable.getValueAt(sourceReg, 1);
        } else {
            regValue = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(sourceReg - 100, 1);
        }
        // signed values
        regData = Float.parseFloat(regValue.toString());
        if (metric) {
            if (!nonDimensional) {
                value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricHi, 1);
                data = Integer.parseInt(value.toString());
                data *= 100;
                value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegMetricLo, 1);
                data = data + Integer.parseInt(value.toString());
                sf = data;
            } else {
                // Dividing by 100 after multiplying by 100 shows nonDimensional register values as
                // they are.
                sf = 100;
            }
            if (sf == 0) {
                sf = 100;  // dont allow scale factor of zero
            }
            // This undoes validateUserInput, e.g. register 2468 with scale 1234 shows 2468 * 100 /
            // 1234 = 200.
            x = regData * 100 / sf;
            String newVal = String.format(formatMetric, x);
            text.setText(newVal);
            oldValue = text.getText();
        } else {
            if (!nonDimensional) {
                value = SelsaVan.servoHMI.servoInputRegisterTable.getValueAt(scaleRegImperial, 1);
                data = Integer.parseInt(value.toString());
                sf = data;
            }
            if (sf == 0) {
                sf = 1;  // dont allow scale factor of zero
            }
            x = regData / sf;
            String newVal = String.format(formatImperial, x);
            text.setText(newVal);
            oldValue = text.getText();
        }
    }
}
