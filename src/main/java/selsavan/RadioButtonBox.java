/*
 * Builds a vertical group of mutually exclusive radio buttons that share one tooltip, and reports
 * the selected one by its position.
 */
package selsavan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

class RadioButtonBox {
    JRadioButton button0, button1, button2, button3;
    JRadioButton[] button = { button0, button1, button2, button3 };
    int buttons;
    ButtonGroup buttonGroup;
    Dimension panelSize = new Dimension(100, 60);
    JPanel panel;
    
    RadioButtonBox(String title, Font font, int radioButtons, String[] labels) {
        buttons = radioButtons;
        buttonGroup = new ButtonGroup();
        panel = new JPanel( new GridLayout(0, 1));
        panel.setMaximumSize(panelSize);

        // radioButtons must be between 1 and 4: the array has four slots, and the first button is
        // selected below.
        for (int b=0; b<buttons; b++) {
            button[b] = new JRadioButton(labels[b]);
            button[b].setFont(font);
            button[b].setToolTipText(title);
            buttonGroup.add(button[b]);
            panel.add(button[b]);
        }

        button[0].setSelected(true);  // Initial state
    }

    int getSelectedIndex() {
        for (int b=0; b<buttons; b++) {
            if (button[b].isSelected()) return b;
        }
        // Returns -1 when no button is selected.
        return -1;
    }
}
