/*
 * Builds one label inside a panel that shows one of up to ten legends, styled by letter flags in
 * the attributes text, and records the tab, program offset and data index current in Upt at
 * construction. setString picks the legend. setGrayout and setHide apply a pending mark once,
 * clear it, and restore normal looks on the next call.
 */
package selsavan;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class VTextCell {
    static final int MAXLEGENDS = 10;

    String[] screenText = new String[MAXLEGENDS];
    JLabel label;    // label on the text or combo tab
    JPanel panel;    // panel that holds the label
    int location;    // tab within tab panel
    int programOffset;   /* the position in the whole
    						PGM that this datum
    						contains, for disambiguating
    						"PGM-0-39" type names */
    int baseIndex;
    boolean grayoutPending = false;
    boolean hidePending = false;
    String attributes;
    int legends = 0;

    VTextCell(int itCount, String[] itemText) {
        int i;
        int len;

        attributes = itemText[1];

        // Legends start at element 3. With itCount 5 the legends are itemText[3] and itemText[4],
        // legends becomes 2, and slots 2 to 9 get "?". Counts above 13 are cut to ten legends.
        len = itCount - 3;
        if (len > MAXLEGENDS) {
            len = MAXLEGENDS;
        }

        for (i = 0; i < len; i ++) {
            screenText[i] = itemText[i + 3];
        }
        legends = i;

        /* fill the unused legends with a placeholder */
        for (; i < MAXLEGENDS; i ++) {
            screenText[i] = "?";
        }

        label = new JLabel(screenText[0], SwingConstants.LEFT);
        // R wins over C when both are present. B picks the bold font, and P adds a lowered bevel
        // on a white background.
        if (attributes.contains("R")) {
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        } else if (attributes.contains("C")) {
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
        if (attributes.contains("B")) {
            label.setFont(SelsaVan.fontB);
        } else {
            label.setFont(SelsaVan.font);
        }
        panel = new JPanel(new GridLayout(1, 0));
        if (attributes.contains("P")) {
            panel.setBorder(BorderFactory.createLoweredBevelBorder());
            panel.setBackground(Color.WHITE);
        }
        panel.add(label);
        // The index of the last tab in the parameter pane at the time this cell is built.
        location = Upt.parameterPane.getTabCount() - 1;
        programOffset = Upt.programOffset;
        baseIndex = Upt.dataIndex;
    }


    void setString(int option) {
        // The choice is clamped to the loaded legends, so 7 with three legends shows the third.
        // With no legends it falls to 0 and shows "?".
        if (option >= legends) {
            option = legends - 1;
        }
        if (option < 0) {
            option = 0;
        }
        label.setText(screenText[option]);
    }

    void setVisibility(boolean vis) {				  // show on screen
        if (!vis) {
            panel.setVisible(false);		  // hide
        } else {
            panel.setVisible(true);
        }
    }

    void setGrayout() {
        if (grayoutPending) {
            label.setForeground(Color.lightGray);		  // dither text
            grayoutPending = false;
        } else {
            label.setForeground(Color.black);
        }
    }

    void setHide() {
        if (hidePending) {
            setVisibility(false);
            hidePending = false;
        } else {
            setVisibility(true);
        }
    }

}
