/*
 * Shows a 96-register servo set-up table in an internal frame and moves its values between the
 * table, the control over the network, and .ssd text files. Button clicks in actionPerformed
 * either act at once (file load and save, paste, opening the frame) or, for control transfers,
 * only record a request in comThreadState. comThread later carries out that request and resets the
 * state to IDLE. All rows live in the static servoSetUpTableData array, which the inner table
 * model reads and writes directly, so the table, the file code and the network code share one
 * copy. Column 1 holds the decimal value and column 2 its hex text, and each write path updates
 * both.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/* 
 * Servo set-up file editor
 * 
 */
public class ServoSetUp extends JFrame implements ActionListener, InternalFrameListener,
        TableModelListener {

    /**
     * The components and table data are static, so every instance shares them and each constructor
     * call replaces the ones built before.
     */
    static JInternalFrame frame;
    static JPanel panel;
    static JButton editButton;
    static JButton servoLoadButton;
    static JButton servoSaveButton;
    static JButton servoLoadFileButton;
    static JButton servoSaveFileButton;
    static JButton servoPasteButton;
    static JPanel servoSetUpPanel;
    static JScrollPane servoSetUpScroll;
    static JTable servoSetUpTable;
    /**
     * The chooser gets its own SSDFilter, while filterSSD is a second instance used to test the
     * files picked in the load and save handlers.
     */
    static JFileChooser chooserSSD = new JFileChooser();
    static FileFilter filterSSD = new SSDFilter();

    /**
     * Pending network request: actionPerformed only sets it to GET_SERVO_SETUP or PUT_SERVO_SETUP,
     * and comThread performs the request and sets it back to IDLE.
     */
    static comState comThreadState;

    static enum comState {

        IDLE, GET_SERVO_SETUP, PUT_SERVO_SETUP
    };

    final static int MAX_SERVO_REGISTERS = 96;
    /**
     * One row per register: column 0 is the register number, column 1 the decimal value, and
     * column 2 the uppercase hex text of the same value.
     */
    static Object[][] servoSetUpTableData = new Object[MAX_SERVO_REGISTERS][3];
    /**
     * Same shape as the table data; paste copies its rows into the table one by one.
     */
    static Object[][] servoClipboard = new Object[MAX_SERVO_REGISTERS][3];

    // **************************************************************************************
    ServoSetUp() {
        // Icons are loaded by relative path, so they are looked up relative to the working
        // directory the program runs in.
        Image edit = Toolkit.getDefaultToolkit().getImage("Images/edit.gif");
        ImageIcon editIcon = new ImageIcon(edit);

        Image paste = Toolkit.getDefaultToolkit().getImage("Images/paste.gif");
        ImageIcon pasteIcon = new ImageIcon(paste);

        Image load = Toolkit.getDefaultToolkit().getImage("Images/load.gif");
        ImageIcon loadIcon = new ImageIcon(load);

        Image save = Toolkit.getDefaultToolkit().getImage("Images/save.gif");
        ImageIcon saveIcon = new ImageIcon(save);

        Image loadDisk = Toolkit.getDefaultToolkit().getImage("Images/loadDisk.gif");
        ImageIcon loadDiskIcon = new ImageIcon(loadDisk);

        Image saveDisk = Toolkit.getDefaultToolkit().getImage("Images/saveDisk.gif");
        ImageIcon saveDiskIcon = new ImageIcon(saveDisk);

        editButton = new JButton(editIcon);
        editButton.setToolTipText("Edit servo set-up parameters");
        editButton.setBorder(BorderFactory.createRaisedBevelBorder());
        editButton.setFocusable(false);
        editButton.addActionListener(this);
        // The edit button starts disabled and the closing handler enables it; clicking it shows
        // the frame and disables it again until the frame is closed.
        editButton.setEnabled(false);

        servoLoadButton = new JButton(loadIcon);
        servoLoadButton.setToolTipText("Load servo set-up data from control");
        servoLoadButton.setBorder(BorderFactory.createRaisedBevelBorder());
        servoLoadButton.setFocusable(false);
        servoLoadButton.addActionListener(this);

        servoSaveButton = new JButton(saveIcon);
        servoSaveButton.setToolTipText("Save servo set-up data to control");
        servoSaveButton.setBorder(BorderFactory.createRaisedBevelBorder());
        servoSaveButton.setFocusable(false);
        servoSaveButton.addActionListener(this);

        servoLoadFileButton = new JButton(loadDiskIcon);
        servoLoadFileButton.setToolTipText("Load servo set-up data from file");
        servoLoadFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
        servoLoadFileButton.setFocusable(false);
        servoLoadFileButton.addActionListener(this);

        servoSaveFileButton = new JButton(saveDiskIcon);
        servoSaveFileButton.setToolTipText("Save servo set-up data to file");
        servoSaveFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
        servoSaveFileButton.setFocusable(false);
        servoSaveFileButton.addActionListener(this);

        // clipboard paste button
        servoPasteButton = new JButton(pasteIcon);
        servoPasteButton.setToolTipText("Paste data from clipboard");
        servoPasteButton.setBorder(BorderFactory.createRaisedBevelBorder());
        servoPasteButton.setFocusable(false);
        servoPasteButton.addActionListener(this);
        servoPasteButton.setEnabled(false);

        // The model reads the static array rather than holding its own rows, so any code that
        // fills or replaces servoSetUpTableData changes what the table shows.
        servoSetUpTable = new JTable(new servoSetUpTableModel());
        servoSetUpTable.setFillsViewportHeight(true);
        servoSetUpTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        servoSetUpTable.setColumnSelectionAllowed(false);
        servoSetUpTable.setRowSelectionAllowed(false);
        servoSetUpTable.setGridColor(Color.LIGHT_GRAY);
        servoSetUpTable.getModel().addTableModelListener(this);
        // The table stays hidden while the values are still the "?" placeholders; a load from the
        // control or a file, or a paste, makes it visible.
        servoSetUpTable.setVisible(false);

        servoSetUpScroll = new JScrollPane(servoSetUpTable);
        servoSetUpScroll.setBorder(BorderFactory.createLoweredBevelBorder());

        // Register numbers run from 40001 to 40096 for rows 0 to 95. Values start as "?" and
        // cannot be sent to the control until replaced, since PUT_SERVO_SETUP parses each one as a
        // number.
        for (int i = 0; i < MAX_SERVO_REGISTERS; i++) {
            servoSetUpTableData[i][0] = (40001 + i);
            servoSetUpTableData[i][1] = "?";
            servoSetUpTableData[i][2] = "?";
        }

        JToolBar editorbar = new JToolBar();
        editorbar.setFloatable(false);
        editorbar.addSeparator();
        editorbar.add(servoLoadButton);

        editorbar.addSeparator();
        editorbar.add(servoLoadFileButton);

        editorbar.addSeparator();
        editorbar.add(servoSaveButton);

        editorbar.addSeparator();
        editorbar.add(servoSaveFileButton);

        editorbar.addSeparator();
        editorbar.add(servoPasteButton);

        editorbar.addSeparator();

        panel = new JPanel(new BorderLayout());
        panel.add(editorbar, BorderLayout.NORTH);

        panel.add(servoSetUpScroll, BorderLayout.CENTER);

        frame = new JInternalFrame("Edit servo set-up file",
                true, // resizable
                true, // closable
                false, // maximizable
                false); // iconifiable
        frame.setDefaultCloseOperation(JInternalFrame.EXIT_ON_CLOSE);
        frame.setSize(300, 600);
        frame.setVisible(false);
        frame.setFrameIcon(editIcon);
        frame.addInternalFrameListener(this);

        frame.add(panel);
        // Removing the accept-all filter leaves SSDFilter as the only choice in the dialog;
        // updateUI refreshes the chooser after the change.
        chooserSSD.setAcceptAllFileFilterUsed(false);
        chooserSSD.setFileFilter(new SSDFilter());
        chooserSSD.updateUI();

        comThreadState = comState.IDLE;
    }

    // **************************************************************************************
    public static void errorDialog(String s) {
        JOptionPane.showMessageDialog(frame, s, "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    // **************************************************************************************
    public static int acceptDialog(String s) {
        // Returns the index of the chosen option: 0 (equal to JOptionPane.YES_OPTION) for
        // Continue, 1 for Abort, or JOptionPane.CLOSED_OPTION when the dialog is closed. Callers
        // must therefore test for YES_OPTION rather than against Abort.
        int n;
        Object[] options = {"Continue", "Abort"};
        n = JOptionPane.showOptionDialog(frame,
                s,
                "Warning",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        return n;
    }

    // **************************************************************************************
    // carries out the pending communication request with the control
    static void comThread() {
        int replyLength;
        byte[] msg = new byte[1024];
        int n, i, p;
        Object x;

        // Each request opens a connection, exchanges one message and closes it. The state returns
        // to IDLE on success and on every error path, so a failed request is not repeated on the
        // next call.
        switch (comThreadState) {
            case IDLE:
                break;

            // **************************************************************************************
            case GET_SERVO_SETUP:
                SelsaVan.com.setDefaultRetries();
                if (SelsaVan.com.openConnection(Networks.ip)) {
                    // The request is the two bytes 'N','G' with no payload; doComm returns the
                    // reply length, and the reply bytes are then read from SelsaVan.reply.
                    msg[0] = 'N';
                    msg[1] = 'G';

                    replyLength = SelsaVan.doComm(msg, 2, 0);

                    if (replyLength > 0) {
                        servoSetUpTableModel setUpModel = (servoSetUpTableModel) servoSetUpTable.getModel();
                        int addr = 0;
                        // Each register takes two reply bytes, combined by bytesToInt. For
                        // example, a 10-byte reply fills registers 0 to 4, and a reply longer than
                        // 192 bytes stops at register 95.
                        for (i = 0; (i < replyLength && addr < MAX_SERVO_REGISTERS); i = i + 2, addr++) {
                            p = SelsaVan.bytesToInt(SelsaVan.reply[i], SelsaVan.reply[i + 1]);
                            setUpModel.setDataAt(p, addr, 1);
                        }
                        // Registers the reply did not cover are set to 0, so no "?" placeholder is
                        // left and a later save to the control can parse every row.
                        while (addr < MAX_SERVO_REGISTERS) {
                            setUpModel.setDataAt(0, addr, 1);
                            addr++;
                        }
                        servoSetUpTable.setVisible(true);
                        JOptionPane.showMessageDialog(frame, "Data loaded from control.", " ", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        errorDialog("No valid response.");
                    }
                } else {
                    errorDialog("No response from this IP Address");
                }
                comThreadState = comState.IDLE;
                // closeConnection is called even when openConnection returned false.
                SelsaVan.com.closeConnection();
                break;

            // **************************************************************************************
            case PUT_SERVO_SETUP:
                SelsaVan.com.setDefaultRetries();
                if (SelsaVan.com.openConnection(Networks.ip)) {
                    msg[0] = 'N';
                    msg[1] = 'P';

                    // The payload starts after the two command bytes, and each register adds its
                    // low byte then its high byte. For example, 1000 (0x03E8) gives 0xE8 then
                    // 0x03, for 2 + 2*96 = 194 bytes in the 1024-byte buffer.
                    n = 2;
                    x = null;
                    try {
                        for (i = 0; i < MAX_SERVO_REGISTERS; i++) {
                            x = servoSetUpTableData[i][1];
                            // x keeps the cell being parsed so the error dialog can show it; a "?"
                            // or any other non-number stops the loop before anything is sent.
                            p = Integer.parseInt(x.toString());
                            msg[n++] = (byte) p;
                            p = p >> 8;
                            // Each cast to byte keeps only the low 8 bits, so only the low 16 bits
                            // of a value are sent.
                            msg[n++] = (byte) p;
                        }

                        // Any reply longer than zero bytes counts as success.
                        replyLength = SelsaVan.doComm(msg, 2 + 2 * MAX_SERVO_REGISTERS, 0);

                        if (replyLength > 0) {
                            JOptionPane.showMessageDialog(frame, "Data saved in control.", " ", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            errorDialog("No valid response.");
                        }
                    } catch (NumberFormatException nfe) {   // placeholders: nothing loaded yet
                        errorDialog("Error in input: " + x);
                    }
                } else {
                    errorDialog("No response from this IP Address");
                }
                comThreadState = comState.IDLE;
                SelsaVan.com.closeConnection();
                break;

            default:
                comThreadState = comState.IDLE;
                break;
        }
    }

    // **************************************************************************************
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
        // Closing only hides the frame and the table without disposing them, so the same frame and
        // data reappear when the edit button is clicked again.
        if (e.getSource() == frame) {
            frame.setVisible(false);
            servoSetUpTable.setVisible(false);
            editButton.setEnabled(true);
        }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameIconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
    }

    // **************************************************************************************
    @Override
    public void actionPerformed(ActionEvent e) {
        // While Flash.interlock is set, every button in this window is ignored.
        if (Flash.interlock) {
            return;
        }

        if (e.getSource() == editButton) {
            editButton.setEnabled(false);
            frame.setVisible(true);
        }

        if (e.getSource() == servoPasteButton) {
            servoSetUpTableData = new Object[servoClipboard.length][];    // the clipboard keeps its own copy
            for (int i = 0; i < servoClipboard.length; i++) servoSetUpTableData[i] = servoClipboard[i].clone();
            // The model reads servoSetUpTableData on each call, so replacing the array and
            // repainting shows the pasted rows; the row count now follows the clipboard's length.
            servoSetUpTable.setVisible(true);
            servoSetUpTable.repaint();
        }

        if (e.getSource() == servoLoadButton) {
            // Only a successful ping_check queues the request; nothing is sent here, because
            // comThread does the transfer.
            if (Networks.ping_check(frame)) {
                comThreadState = comState.GET_SERVO_SETUP;
            }
        }

        if (e.getSource() == servoSaveButton) {
            if (Networks.ping_check(frame)) {
                comThreadState = comState.PUT_SERVO_SETUP;
            }
        }

        // **************************************************************
        if (e.getSource() == servoSaveFileButton) {
            // write servo set-up data to file
            int i;
            Object x;
            try {
                String outputFileName;
                // Passing null centres the dialog on the screen rather than on this frame.
                i = chooserSSD.showSaveDialog(null);
                if (i == JFileChooser.APPROVE_OPTION) {
                    boolean permission = true;
                    File outputFile = chooserSSD.getSelectedFile();
                    outputFileName = outputFile.getAbsolutePath();
                    // A name the filter rejects has its extension replaced by .ssd, and the
                    // chooser remembers the folder.
                    if (!filterSSD.accept(outputFile)) {
                        chooserSSD.setCurrentDirectory(outputFile); // store last directory
                        i = outputFileName.lastIndexOf('.');
                        // The dot must come after the first character of the file name.
                        // "/d/setup.txt" becomes "/d/setup.ssd" and "/d/setup" becomes
                        // "/d/setup.ssd", but "/d/.cfg" keeps its leading dot and becomes
                        // "/d/.cfg.ssd".
                        if (i > outputFileName.lastIndexOf(File.separatorChar) + 1 && i < outputFileName.length()) {
                            outputFileName = outputFileName.substring(0, i);
                        }
                        outputFileName = outputFileName.concat(".ssd");
                    }
                    if (new File(outputFileName).exists()) {
                        // Only Continue returns YES_OPTION; Abort or closing the dialog cancels
                        // the write.
                        if (acceptDialog("File exists and will be overwritten.") != JOptionPane.YES_OPTION) {
                            permission = false;
                        }
                    }
                    if (permission) {
                        FileWriter filewr = new FileWriter(outputFileName);
                        BufferedWriter wrBuffer = new BufferedWriter(filewr);
                        // Writes the decimal column only, one value per line for all 96 rows; the
                        // hex column is rebuilt when the file is read back.
                        for (i = 0; i < MAX_SERVO_REGISTERS; i++) {
                            x = servoSetUpTableData[i][1];
                            wrBuffer.write(x.toString());
                            wrBuffer.newLine();
                        }
                        wrBuffer.close();
                        JOptionPane.showMessageDialog(new JFrame(), "Data saved to file " + outputFileName, " ", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(new JFrame(), "Cannot open output file.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // **************************************************************
        if (e.getSource() == servoLoadFileButton) {
            // read servo set-up data from file into the table
            int returnVal, i;
            returnVal = chooserSSD.showOpenDialog(null);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = chooserSSD.getSelectedFile();
                // On load, a file the filter rejects is refused outright, whereas save renames it
                // instead.
                if (filterSSD.accept(file)) {
                    BufferedReader buffer = null;
                    i = 0;
                    try {
                        chooserSSD.setCurrentDirectory(file);
                        FileReader filerd = new FileReader(file);
                        buffer = new BufferedReader(filerd);
                        String s = null;
                        int[] data = new int[MAX_SERVO_REGISTERS];    // the table changes once the whole file is read
                        servoSetUpTableModel setUpModel = (servoSetUpTableModel) servoSetUpTable.getModel();
                        // readLine runs before the count test, so a 97th line is read but dropped,
                        // and any lines after it are ignored.
                        while (((s = buffer.readLine()) != null) && (i < MAX_SERVO_REGISTERS)) {
                            int x = Integer.parseInt(s);
                            data[i++] = x;
                        }
                        // A file with fewer than 96 lines updates only that many rows from the
                        // top; the remaining rows keep their earlier values.
                        for (int j = 0; j < i; j++) setUpModel.setDataAt(data[j], j, 1);
                        buffer.close();
                        servoSetUpTable.setVisible(true);
                        JOptionPane.showMessageDialog(new JFrame(), "Data loaded from file ", " ", JOptionPane.INFORMATION_MESSAGE);
                    } catch (IOException ioe) {
                        JOptionPane.showMessageDialog(new JFrame(), "Cannot open file.", "Error", JOptionPane.ERROR_MESSAGE);
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showMessageDialog(new JFrame(), "Bad number format (line " + (i + 1) + ")", "Error", JOptionPane.ERROR_MESSAGE);
                    } finally {
                        try { if (buffer != null) buffer.close(); } catch (IOException e2) {}
                    }
                } else {
                    JOptionPane.showMessageDialog(new JFrame(), "Filename extension must be .ssd", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    // **************************************************************************************
    @Override
    public void tableChanged(TableModelEvent e) {
    }

    // **************************************************************************************
    // **************************************************************************************
    // This table model is for the SERVO SET-UP FILE.
    class servoSetUpTableModel extends AbstractTableModel {

        // column names
        String[] registerTableColNames = {"Register", "Value(dec)", "Value(hex)"};

        @Override
        public int getColumnCount() {
            return registerTableColNames.length;
        }

        @Override
        public int getRowCount() {
            // Rows come from whatever array servoSetUpTableData currently refers to, which paste
            // can replace.
            return servoSetUpTableData.length;
        }

        @Override
        public String getColumnName(int col) {
            return registerTableColNames[col];
        }

        @Override
        public Class getColumnClass(int col) {
            // The column class is taken from row 0: Integer for the register column, String while
            // a value column holds "?" or typed text, and Integer for column 1 after setDataAt.
            return getValueAt(0, col).getClass();
        }

        @Override
        public Object getValueAt(int row, int col) {
            return servoSetUpTableData[row][col];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The register column is read-only; both value columns are editable, and an edit in
            // either one rewrites the other.
            if (column > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            int i;
            String s;
            try {
                // user changed a DECIMAL value, update HEX value
                if (col == 1) {
                    // Typing "255" in the decimal column stores "255" and sets the hex column to
                    // "FF". Values above 65535 bring up a dialog and leave both cells as they
                    // were.
                    i = (Integer.parseInt(value.toString()));

                    if (i > 0xFFFF) {
                        errorDialog("Number must be<=65535");
                    } else {
                        s = Integer.toString(i, 16).toUpperCase();

                        servoSetUpTableData[row][col] = value;
                        servoSetUpTableData[row][col + 1] = s;
                        fireTableCellUpdated(row, col);
                        fireTableCellUpdated(row, col + 1);
                    }
                } else if (col == 2) {
                    // user changed a HEX value, update DECIMAL value
                    i = (Integer.parseInt(value.toString(), 16));
                    // Hex input "1f4" parses to 500, so the decimal column becomes the text "500"
                    // while the hex cell keeps exactly what was typed.
                    if (i > 0xFFFF) {
                        errorDialog("Number must be<=0xFFFF");
                    } else {
                        s = Integer.toString(i);
                        servoSetUpTableData[row][col] = value;
                        servoSetUpTableData[row][col - 1] = s;
                        fireTableCellUpdated(row, col);
                        fireTableCellUpdated(row, col - 1);
                    }
                }
            } catch (NumberFormatException nfe) {
                // Text that does not parse in the edited column's base leaves the row unchanged.
                errorDialog("Error in input.");
            }
        }

        /**
         * Writes an int and its uppercase hex text into col and col+1, so col must be 1. Used by
         * the network and file loaders; unlike setValueAt, it does no range check and shows no
         * dialog.
         */
        public void setDataAt(int value, int row, int col) {
            String s = Integer.toString(value, 16).toUpperCase();

            servoSetUpTableData[row][col] = value;
            servoSetUpTableData[row][col + 1] = s;
            fireTableCellUpdated(row, col);
            fireTableCellUpdated(row, col + 1);
        }
    }
}
