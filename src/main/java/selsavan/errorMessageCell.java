/*
 * Builds an error panel with an "Errors" header, a reset icon button and a red-on-black text area.
 * It stores up to 256 message texts in order, and on update lists those whose status bit is set in
 * consecutive UserData words starting at baseIndex. baseIndex is not set here, so it must be
 * assigned before update is called.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

class errorMessageCell {


    JLabel header;     // "Errors"
    JTextArea messageArea;  // for the actual errors
    JButton resetButton;
    JPanel panel;
    int baseIndex, buttonIndex;
    static final int MAX_MESSAGES = 256;
    int messages = 0;
    int bytesToGet = 0;
    String[] errorMessage = new String[MAX_MESSAGES];

    errorMessageCell() {
        header = new JLabel("Errors");
        header.setFont(SelsaVan.fontB);

        Image i;
        /* get the "reset" button */
        i = Toolkit.getDefaultToolkit().getImage("Images/reset.gif");
        ImageIcon resetIcon = new ImageIcon(i);
        resetButton = new JButton(resetIcon);
        resetButton.setToolTipText("Reset Fault");
        resetButton.setBorder(BorderFactory.createRaisedBevelBorder());
        resetButton.setFocusable(false);
        Box headerPanel = Box.createHorizontalBox();
        headerPanel.add(header);
        headerPanel.add(Box.createGlue());
        headerPanel.add(resetButton);
        headerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

        messageArea = new JTextArea();
        messageArea.setFont(SelsaVan.font);
        messageArea.setForeground(Color.RED);
        messageArea.setBackground(Color.BLACK);
        messageArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.DARK_GRAY));

        panel = new JPanel(new BorderLayout());
        panel.setMinimumSize(new Dimension(200, 100));
        panel.setPreferredSize(new Dimension(250, 300));
        panel.add(headerPanel, BorderLayout.NORTH);
        panel.add(messageArea, BorderLayout.CENTER);
    }

    /**
     * Once 256 messages are stored, this returns false and drops the text. Message i is paired
     * with status bit i.
     */
    boolean addMessage(String s) {
        if (messages < MAX_MESSAGES) {
            errorMessage[messages] = s;
            messages ++;
            return true;
        } else {
            return false;
        }
    }

    String getMessage(int i) {
        if (i < messages) {
            return errorMessage[i];
        } else {
            return "Bad index " + i;
        }
    }

    void update() {
        int mask = 1;
        int index = baseIndex;
        boolean messageShown = false;

        // Clears the area so each call redraws the whole list.
        messageArea.setText(null);

        // Bit i%16 of word baseIndex+i/16 belongs to message i. The scan stops at the first
        // unallocated word.
        for (int i = 0; (i < messages) && UserData.isAllocated(index); i ++) {
	    /* one bit per message, 16 messages per datum */
            if (UserData.var[index].getData(mask) != 0) {
                messageArea.append(errorMessage[i] + "\n");
                messageShown = true;
            }
            // After bit 15 the mask reaches 0x10000, so message 16 checks bit 0 of word
            // baseIndex+1.
            mask = (mask << 1);
            if (mask > 0x8000) {
                mask = 1;
                index ++;
            }
        }
        // "Ready" shows when no bit is set or when the first word is not allocated.
        if (!messageShown) {
            messageArea.append("Ready\n");
        }
    }
}
