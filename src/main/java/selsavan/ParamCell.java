/*
 * Binds one numeric text field to a user-data register and converts between the stored integer and
 * a value shown in metric or imperial units. The register index is the base index plus the program
 * offset times the program chosen in the spinner of the tab that was last in the parameter pane
 * when the cell was built. validateUserInput parses, scales, range-checks and stores typed text,
 * and loadValue reads the register back and reformats it. Both share integerValue as a cache of
 * the last stored integer and oldValue as the text to restore after bad input. Scale factors come
 * from other registers and are read on every conversion, so a change to them takes effect on the
 * next load or edit.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ParamCell {
    JLabel legend;
    JLabel units;
    JTextField text;
    JPanel panel;
    
    int scaleRegImperial;   // Register holding the imperial scale factor
    int scaleRegMetricHi;   // Register holding the metric scale factor, high part
    int scaleRegMetricLo;   // Register holding the metric scale factor, low part
    /**
     * Last accepted text, put back by setOldValue when input is rejected.
     */
    String oldValue;
    
    /**
     * Unit suffix shown in the units label: the active one of dimsMetric or dimsImperial with a
     * leading space.
     */
    String dims = " ";
    String dimsMetric = " ";
    String dimsImperial = " ";
    boolean metric;
    String formatMetric;
    String formatImperial;
    
    /**
     * True when any of the three scale registers is 0; conversions then use a factor of 1.
     */
    boolean nonDimensional = false;
    /**
     * Tab index used to pick this cell's program spinner from Upt.userProgramSelect.
     */
    int location;
    int programOffset;
    int baseIndex;
    /**
     * Last register value shown; loadValue redraws only when the register differs from it.
     */
    int integerValue = 0;
    boolean readOnly = false;
    /**
     * Flag letters: G gives a gray background, R makes the field read-only, C takes limits from
     * minReg and maxReg.
     */
    String attributes = "?";
    /**
     * One-shot flags consumed by setGrayout and setHide on their next call.
     */
    boolean grayoutPending = false;
    boolean hidePending = false;
    /**
     * Default upper limit for a stored value, the largest 16-bit signed number.
     */
    static final int MAXINT = 32767;
    int maxInt = MAXINT;
    int minInt = 0;
    int minReg = -1;  // optional registers for limits
    int maxReg = -1;
    String errorString = "?";
    /**
     * Highest Users.scope for which the field stays enabled in setGrayout.
     */
    int scope = 0;
    public int graph = -1;
    public Float floatValue = 0.0f;

    // Metric-imperial parameter
    ParamCell(String Legend, String dimsMetric, String dimsImperial,
                                            String fmtMetric, String fmtImperial,
                                            int scaleHi, int scaleLo, int scaleImp,
                                            String attributes) {
        // units must exist before setMetric runs, because setMetric writes the unit suffix into
        // it.
        units = new JLabel();
        units.setFont(SelsaVan.font);
        this.dimsMetric = dimsMetric;
        this.dimsImperial = dimsImperial;
        formatMetric = fmtMetric;
        formatImperial = fmtImperial;

        setMetric();
        // Initial display is zero in metric format; setMetric above has already made metric the
        // active mode.
        oldValue = String.format(fmtMetric, 0f);
        scaleRegImperial = scaleImp;
        scaleRegMetricHi = scaleHi;
        scaleRegMetricLo = scaleLo;

        // Register number 0 means no scaling, so for example a scaleImp of 0 makes the cell
        // non-dimensional in both modes.
        if (scaleImp == 0 || scaleHi == 0 || scaleLo == 0) nonDimensional = true;

        legend = new JLabel(Legend);
        legend.setFont(SelsaVan.font);
        text = new JTextField(oldValue);
        text.setFont(SelsaVan.font);
        text.setHorizontalAlignment(JTextField.RIGHT);
        text.setBackground(Color.white);
        text.setBorder(BorderFactory.createLoweredBevelBorder());
        
        panel = new JPanel(new GridLayout(1, 0)); 
        panel.add(legend);
        panel.add(text);
        panel.add(units);
        
        // Captures the tab and data position being built now, so the cell must be created right
        // after its tab is added and while Upt.dataIndex points at its register.
        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;

        this.attributes = attributes;
        if (this.attributes.contains("G")) text.setBackground(Color.LIGHT_GRAY);
        // A read-only cell also loses focusability through setEditable, so it can't be tabbed
        // into.
        if (this.attributes.contains("R")) {
            readOnly = true;
            setEditable(false);
        }
    }
    
    // Metric-imperial parameter without legend and units
    ParamCell(    String fmtMetric, String fmtImperial,
                  int scaleHi, int scaleLo, int scaleImp,
                  String attributes) {
        // Only the text field goes on the panel, and dimsMetric and dimsImperial keep their
        // single-space defaults, so the unit suffix is blank.
        units = new JLabel();
        units.setFont( SelsaVan.font);
        formatMetric = fmtMetric;
        formatImperial = fmtImperial;

        setMetric();
        oldValue = String.format(fmtMetric, 0f);
        scaleRegImperial = scaleImp;
        scaleRegMetricHi = scaleHi;
        scaleRegMetricLo = scaleLo;

        if (scaleImp == 0 || scaleHi == 0 || scaleLo == 0) nonDimensional = true;

        legend = new JLabel();
        legend.setFont( SelsaVan.font);
        text = new JTextField(oldValue);
        text.setFont( SelsaVan.font);
        text.setHorizontalAlignment(JTextField.RIGHT);
        text.setBackground(Color.white);
        text.setBorder(BorderFactory.createLoweredBevelBorder());
        
        panel = new JPanel(new GridLayout(1, 0)); 
        panel.add(text);
        
        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;

        this.attributes = attributes;
        if (this.attributes.contains("G")) text.setBackground(Color.LIGHT_GRAY);
        if (this.attributes.contains("R")) {
            readOnly = true;
            setEditable(false);
        }
    }

    /**
     * Builds a cell with labels only and no text field, so the methods that use text must not be
     * called on it.
     */
    ParamCell() {
        legend = new JLabel();
        units = new JLabel();
        panel = new JPanel(new GridLayout(1, 0)); 
        panel.add(legend);
        panel.add(units);
    }
    
    /**
     * Dropping focusability as well keeps a non-editable field out of keyboard focus traversal.
     */
    void setEditable(boolean state) {
        text.setEditable(state);
        text.setFocusable(state);
    }
    
    void setOldValue() {
        text.setText( oldValue);
    }
    
    /**
     * Setting integerValue to -1 forces the next loadValue to redraw in the new units, unless the
     * register itself holds -1.
     */
    void setMetric() {
        metric = true;
        dims = " " + dimsMetric;
        units.setText( dims);
        integerValue = -1;
    }
    
    void setImperial() {
        metric = false;
        dims = " " + dimsImperial;
        units.setText( dims);
        integerValue = -1;
    }
    
    /**
     * Mode 1 selects imperial; every other value selects metric.
     */
    void setUnits(int unitsMode) {
        if (unitsMode == 1) {
            setImperial();
        } else setMetric();
    }
    
    /**
     * With attribute C, limits are read from the registers named by minReg and maxReg when those
     * are 0 or more, otherwise the defaults 0 and MAXINT apply; without C the defaults always
     * apply.
     */
    void setRange() {
        if (attributes.contains("C")) {
            if (minReg >= 0) {
                minInt = UserData.var[minReg].getData();
            } else minInt = 0;

            if (maxReg >= 0) {
                maxInt = UserData.var[maxReg].getData();
            } else maxInt = MAXINT;
        } else {
            minInt = 0;
            maxInt = MAXINT;
        }
    }

    void validateUserInput() {   // Test input and save if OK
        // Register for the currently selected program, e.g. baseIndex 40, programOffset 16 and
        // program 2 give 72.
        int index = baseIndex + programOffset * Upt.userProgramSelect[location].getVal();
        float scaleFactor = 1.0f;  // Conversion factor to internal units (stored in user data registers)
        // Limits are refreshed before the check so that linked limit registers are current.
        setRange();
        
        if (metric) {
            if (!nonDimensional) {
                // The metric factor is hi*100+lo in hundredths: hi 2 and lo 54 give 254, so
                // scaleFactor is 2.54.
                int data = UserData.var[scaleRegMetricHi].getData();
                data *= 100;
                data += UserData.var[scaleRegMetricLo].getData();
                scaleFactor = data;
                scaleFactor = scaleFactor / 100.0f;
            }
            
            String input = text.getText();
            
            try {
                Float x = Float.parseFloat( input);
                // The text is formatted from the parsed value before scaling, so the field shows
                // the typed number in the cell's format.
                String newVal = String.format(formatMetric, x);
                x = x * scaleFactor;
                // Typing 10 with a factor of 2.54 gives 25.4, which is stored as 25.
                int newIntVal = Math.round(x);
              
                if (newIntVal >= minInt && newIntVal <= maxInt) {
                    // The cached values and the text update only when putData reports success;
                    // otherwise the typed text stays in the field.
                    if (UserData.var[index].putData( newIntVal)) {
                        floatValue = Float.parseFloat(input);
                        integerValue = newIntVal;
                        text.setText( newVal);
                        oldValue = text.getText();
                        ScreenCell.showChange(index);
                    }
                } else {
                    // Limits are divided by the factor to show them in display units, e.g. MAXINT
                    // 32767 over 2.54 shows about 12900.39.
                    SelsaVan.errorDialog( "Number must be in the range " +
                        String.format( formatMetric, minInt / scaleFactor) + " to " +
                        String.format( formatMetric, maxInt / scaleFactor) + dims +
                        "\n" + errorString);
                    setOldValue();
                }
                // After any number that parses, accepted or not, the tooltip shows the current
                // range in display units.
                text.setToolTipText(String.format( formatMetric, minInt / scaleFactor) + "..." +
                                    String.format( formatMetric, maxInt / scaleFactor) + dims);
            } catch( NumberFormatException nfe) {
                // Unparseable text, including an empty field, is reported and then replaced by the
                // last accepted text.
                JOptionPane.showMessageDialog(null, "Error in input: " + input,  " ", JOptionPane.ERROR_MESSAGE);        
                setOldValue();
            }
            
        } else {
            if (!nonDimensional) {
                // The imperial factor is the register value used directly, e.g. a factor of 10
                // turns 1.5 into 15.
                int data = UserData.var[scaleRegImperial].getData();
                scaleFactor = data;
            }

            String input = text.getText();
            
            try {
                Float x = Float.parseFloat( input);
                String newVal = String.format(formatImperial, x);
                x = x * scaleFactor;
                int newIntVal = Math.round(x);
            
                if (newIntVal >= minInt && newIntVal <= maxInt) {
                    if (UserData.var[index].putData( newIntVal)) {
                        floatValue = Float.parseFloat(input);
                        integerValue = newIntVal;
                        text.setText( newVal);
                        oldValue = text.getText();
                        ScreenCell.showChange(index);
                    }
                } else {
                    SelsaVan.errorDialog( "Number must be in the range " +
                        String.format( formatImperial, minInt / scaleFactor) + " to " +
                        String.format( formatImperial, maxInt / scaleFactor) + dims +
                        "\n" + errorString);
                    setOldValue();
                }
                text.setToolTipText(String.format( formatImperial, minInt / scaleFactor) + "..." +
                                    String.format( formatImperial, maxInt / scaleFactor) + dims);
            } catch( NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Error in input: " + input,  " ", JOptionPane.ERROR_MESSAGE);        
                setOldValue();
            }
        } 
    }

    /**
     * Writes the value to the selected program's register without checking putData's result, then
     * redisplays it.
     */
    void loadValue(int newValue) {
        int index = baseIndex + programOffset * Upt.userProgramSelect[location].getVal();
        UserData.var[index].putData( newValue);
        loadValue();
    }

    void loadValue() {
        int index = baseIndex + programOffset * Upt.userProgramSelect[location].getVal();
        float scaleFactor = 1.0f;  // Conversion factor from internal units to display units
        int newData = UserData.var[index].getData();
        
        setRange(); // optionally change limits if associated registers are defined
        
        // Skips all work when the register still matches the value already shown.
        if (newData != integerValue) {
            Float regData = (float) newData;
            if (metric) {
                if (!nonDimensional) {
                    int data = UserData.var[scaleRegMetricHi].getData();
                    data *= 100;
                    data += UserData.var[scaleRegMetricLo].getData();
                    // Here the factor stays in hundredths and the *100 below divides it out: a
                    // register value of 25 with a factor of 254 gives 25*100/254, about 9.84.
                    scaleFactor = data;
                } else {
                    // Non-dimensional cells and zero factors both become 100, which is a factor of
                    // 1.
                    scaleFactor = 100f;
                }
                if (scaleFactor == 0f) {
                    scaleFactor = 100f;
                }
                floatValue = regData * 100.0f / scaleFactor;
                
                String newVal = String.format( formatMetric, floatValue);
                text.setText( newVal);
                oldValue = text.getText();
                integerValue = newData;

                // maxInt*100 is computed in int before the float division; 32767*100 fits in an
                // int.
                Float max = maxInt * 100 / scaleFactor;
                Float min = minInt * 100 / scaleFactor;
                text.setToolTipText(String.format( formatMetric, min) + "..." +
                                    String.format( formatMetric, max) + dims);
                                
            } else {
                if (!nonDimensional) {
                    int data = UserData.var[scaleRegImperial].getData();
                    scaleFactor = data;
                }

                // A zero scale register falls back to 1 so that the division is defined.
                if (scaleFactor == 0f) {
                    scaleFactor = 1f;
                }
                floatValue = regData / scaleFactor;
                
                String newVal = String.format( formatImperial, floatValue);
                text.setText( newVal);
                oldValue = text.getText();
                integerValue = newData;

                Float max = maxInt / scaleFactor;
                Float min = minInt / scaleFactor;
                text.setToolTipText(String.format( formatImperial, min) + "..." +
                                    String.format( formatImperial, max) + dims);
            }
        }
    }
    
    /**
     * Same conversion as loadValue but for any program number and without touching the field; it
     * uses the cell's current unit mode and returns ? if the register is unallocated.
     */
    String getPrintableValue(int program) {
        int index = baseIndex + programOffset * program;
        if (UserData.isAllocated(index)) {
            int val = UserData.var[index].getData();
            float scaleFactor = 1.0f;
            Float regData = (float) val;

            if (metric) {
                if (!nonDimensional) {
                    int data = UserData.var[scaleRegMetricHi].getData();
                    data *= 100;
                    data += UserData.var[scaleRegMetricLo].getData();
                    scaleFactor = data;
                } else {
                    scaleFactor = 100f;
                }

                if (scaleFactor == 0f) {
                    scaleFactor = 100f;
                }
                Float x = regData * 100.0f / scaleFactor;
                return String.format( formatMetric, x) ;

            } else {
                if (!nonDimensional) {
                    int data = UserData.var[scaleRegImperial].getData();
                    scaleFactor = data;
                }

                if (scaleFactor == 0f) {
                    scaleFactor = 1f;
                }
                Float x = regData / scaleFactor;
                return String.format( formatImperial, x);
            }
        } else return "?";
    }
    
    void setVisibility(boolean visible) {
        if (!visible) {
            panel.setVisible( false);
        } else {
            panel.setVisible( true);
        }
    }
    
    /**
     * Graying is one-shot: the call that sees grayoutPending grays and disables the cell and
     * clears the flag, and the next call restores black text, with enabling decided by scope.
     */
    void setGrayout() {
        if (grayoutPending) {
            legend.setForeground(Color.lightGray);
            text.setForeground(Color.lightGray);
            units.setForeground(Color.lightGray);
            text.setEnabled(false);
            grayoutPending = false;
        } else {
            legend.setForeground(Color.black);
            units.setForeground(Color.black);
            text.setForeground(Color.black);
            // A read-only cell stays non-editable here, since setEnabled leaves the editable flag
            // unchanged.
            if (Users.scope <= scope) {
                text.setEnabled(true);
            } else {
                text.setEnabled(false);
            }
        }
    }
    
    /**
     * Same one-shot pattern as setGrayout: hide once and clear the flag, then show again on the
     * next call.
     */
    void setHide() {
        if (hidePending) {
            setVisibility(false);
            hidePending = false;
        } else setVisibility(true);
    }
}
