/*
 * Provides an internal-frame tool that copies the Intel HEX records of a chosen .ldr file into a
 * new .hex file in the same folder. The copy is preceded by a name record built from the typed
 * output name. The constructor builds every widget into static fields, so a second instance
 * replaces the first one's widgets. actionPerformed routes four buttons: the tool button shows the
 * frame, the load button picks the input, reset clears the log, and run calls doConversion, which
 * reports progress in the text area. Closing the frame hides it and re-enables the tool button.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;

public class HexNamer extends JFrame implements ActionListener, InternalFrameListener {

	static JInternalFrame frame;
	static JPanel panel;
	static JPanel subPanel;
	static JFileChooser chooserLDR;
	static JFileChooser chooserHEX;
	static FileFilter filterLDR;
	static FileFilter filterHEX;
	
	static JButton hexNamerButton;
	static JButton hexNamerRunButton;
	static JButton hexNamerResetButton;

	static JCheckBox hexNamerSetAPPName;
	
	static JTextArea hexNamerTextBox;
	static JScrollPane hexNamerTextScroll;

	static JPanel hexNamerFilePanel;
	static JPanel hexNamerFileSubPanel;
	
	static JPanel hexNamerLDRFilePanel;
	static JTextField hexNamerLDRFileName;
	static JButton hexNamerLDRFileButton;

	static JPanel hexNamerHEXFilePanel;
	
	static JPanel hexNamerAPPFilePanel;
	static JTextField hexNamerAPPFileName;
	
	
	
	
	HexNamer() {
		// Image paths are relative, so they are resolved against the working directory.
		Image ldrhex = Toolkit.getDefaultToolkit().getImage("Images/LDR-HEX.gif");
		ImageIcon hexNamerIcon = new ImageIcon(ldrhex);
		Image run = Toolkit.getDefaultToolkit().getImage("Images/runBig.gif");
		ImageIcon runIcon = new ImageIcon(run);
		Image loadDisk = Toolkit.getDefaultToolkit().getImage("Images/loadDisk.gif");
		ImageIcon loadDiskIcon = new ImageIcon(loadDisk);	
		Image reset = Toolkit.getDefaultToolkit().getImage("Images/ResetBig.gif");
		ImageIcon resetIcon = new ImageIcon(reset);
		
		// The tool button is not placed in this frame's toolbar; it is the control that opens the
		// frame and is disabled while the frame is shown.
		hexNamerButton = new JButton(hexNamerIcon);
		hexNamerButton.setToolTipText("Convert .ldr to .hex (add name)");
		hexNamerButton.setBorder(BorderFactory.createRaisedBevelBorder());
		hexNamerButton.setFocusable(false);
		hexNamerButton.addActionListener(this);
		
		hexNamerRunButton = new JButton(runIcon);
		hexNamerRunButton.setToolTipText("Run tool");
		hexNamerRunButton.setBorder(BorderFactory.createRaisedBevelBorder());
		hexNamerRunButton.setFocusable(false);
		hexNamerRunButton.addActionListener(this);
		
		hexNamerResetButton = new JButton(resetIcon);
		hexNamerResetButton.setToolTipText("Clear text");
		hexNamerResetButton.setBorder(BorderFactory.createRaisedBevelBorder());
		hexNamerResetButton.setFocusable(false);
		hexNamerResetButton.addActionListener(this);
	
		JToolBar hexNamerbar = new JToolBar();
		hexNamerbar.setFloatable(false);
		hexNamerbar.addSeparator();
		hexNamerbar.add(hexNamerRunButton);
		hexNamerbar.addSeparator();
		hexNamerbar.add(hexNamerResetButton);
		hexNamerbar.addSeparator();
		
	
		hexNamerLDRFileButton = new JButton(loadDiskIcon);
		hexNamerLDRFileButton.setToolTipText("Select input ldr file");
		hexNamerLDRFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		hexNamerLDRFileButton.setFocusable(false);
		hexNamerLDRFileButton.addActionListener(this);
		
		JLabel hexNamerLDRFileLabel = new JLabel("Input boot stream file (.ldr)");
		hexNamerLDRFileLabel.setFont(SelsaVan.font);
		
		// Not editable: the input path is set only through the file chooser, which stores an
		// absolute path.
		hexNamerLDRFileName = new JTextField("", 30);
		hexNamerLDRFileName.setFont(SelsaVan.font);
		hexNamerLDRFileName.setEditable(false);
	
		JLabel hexNamerAPPFileLabel = new JLabel("Output name (.hex) ");
		hexNamerAPPFileLabel.setFont(SelsaVan.font);
	
		// The typed text becomes both the name record's payload and the output file's base name,
		// with .hex appended.
		hexNamerAPPFileName = new JTextField("", 16);
		hexNamerAPPFileName.setFont(SelsaVan.font);
		hexNamerAPPFileName.setEditable(true);
		

		hexNamerTextBox = new JTextArea();
		hexNamerTextBox.setFont(SelsaVan.font);
		hexNamerTextBox.setBorder(BorderFactory.createLineBorder(Color.gray));
		hexNamerTextBox.setEditable(false);
		hexNamerTextBox.setLineWrap(true);
		
		hexNamerLDRFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		hexNamerLDRFilePanel.add(hexNamerLDRFileButton);
		hexNamerLDRFilePanel.add(hexNamerLDRFileName);
		hexNamerLDRFilePanel.add(hexNamerLDRFileLabel);
		
		hexNamerAPPFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		hexNamerAPPFilePanel.add(hexNamerAPPFileLabel);
		hexNamerAPPFilePanel.add(hexNamerAPPFileName);
		
		hexNamerSetAPPName = new JCheckBox("Set as programming file");
		hexNamerSetAPPName.setFont(SelsaVan.font);
		hexNamerSetAPPName.setToolTipText("Set output hex file as programming file");
		hexNamerAPPFilePanel.add(hexNamerSetAPPName);
		
		hexNamerFileSubPanel = new JPanel(new GridLayout(2, 1));
		hexNamerFileSubPanel.add(hexNamerAPPFilePanel);
		
		hexNamerFilePanel = new JPanel(new GridLayout(3, 1));
		hexNamerFilePanel.add(hexNamerLDRFilePanel);
		hexNamerFilePanel.add(hexNamerFileSubPanel);
		
		subPanel = new JPanel(new GridLayout(2,1));
		subPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		subPanel.add(hexNamerFilePanel);
	
		hexNamerTextScroll = new JScrollPane(hexNamerTextBox);
		subPanel.add(hexNamerTextScroll);
				
		panel = new JPanel(new BorderLayout());
		panel.add(hexNamerbar, BorderLayout.NORTH);
		panel.add(subPanel, BorderLayout.CENTER);
		
		// Built hidden; the tool button shows it and closing only hides it again, so the same
		// frame and its log are reused.
		frame = new JInternalFrame("Convert .ldr to .hex (add name)", true,   //resizable
	    		true,   //closable
	    		false,  //maximizable
	    		false); //iconifiable
		
		frame.setDefaultCloseOperation(JInternalFrame.EXIT_ON_CLOSE);
		frame.setSize(800,500);
		
		frame.setVisible(false);
		frame.setFrameIcon(hexNamerIcon);
		frame.addInternalFrameListener(this);
		frame.add(panel);
		
		
		// filterLDR checks the chosen file in actionPerformed, while the chooser gets its own
		// filter instance. Turning off the accept-all option limits the dialog to that filter.
		filterLDR = new LDRFilter();
		chooserLDR = new JFileChooser();
		chooserLDR.setAcceptAllFileFilterUsed(false);
		chooserLDR.setFileFilter(new LDRFilter());
		chooserLDR.updateUI();	
		
		filterHEX = new HEXFilter();
		chooserHEX = new JFileChooser();
		chooserHEX.setAcceptAllFileFilterUsed(false);
		chooserHEX.setFileFilter(new HEXFilter());
		chooserHEX.updateUI();	
		
		
	}
	
	/**
	 * Left-pads with zeros to reqLength and upper-cases, so (10, 2) gives "0A". A longer result is
	 * not shortened.
	 */
	private static String intToHexString(int value, int reqLength)
	{
		String result = Integer.toString(value, 16);
		while( result.length() < reqLength )
			result = '0' + result;
		
		return result.toUpperCase();
	}
	
	/**
	 * Expects uppercase hex digits, as intToHexString produces. '0'-'9' minus 0x30 and 'A'-'F'
	 * minus 0x37 give 0-15. 'A','5' gives 0xA5, which as a signed byte is -91.
	 */
	private byte asciiHexToByte(char high, char low)
	{
		byte lowNibble = (byte)low;
		if(low <= '9')
			lowNibble -= 0x30;
		else
			lowNibble -= 0x37;
		
		byte highNibble = (byte)high;
		if(high <= '9')
			highNibble -= 0x30;
		else
			highNibble -= 0x37;
		
		highNibble = (byte)(highNibble << 4);
		highNibble += lowNibble;
		
		return highNibble;
	}
	
	/**
	 * Intel HEX checksum over pairs of hex digits, so the line must have even length. For
	 * "00000001" the sum is 1, 1^0xFF = 0xFE, plus one gives "FF".
	 */
	private String getChecksumChars( String line )
	{
		int ckSum = 0;
		for(int i = 0; i < line.length(); i +=2)
			ckSum += asciiHexToByte(line.charAt(i), line.charAt(i+1));
		
		// Invert, add one and mask to 8 bits; the mask also absorbs the negative sums that signed
		// bytes can produce.
		ckSum ^= 0xFF;
		ckSum ++;
		ckSum &= 0xFF;
		return intToHexString(ckSum, 2);
	}
	
	/**
	 * Logs the failing line number and text; the caller breaks out of its loop afterwards.
	 */
	private void recordFormatError( int lineNum, String line, String message )
	{
		hexNamerTextBox.append("Record format error at line "+lineNum+" "+message+"\n");
		hexNamerTextBox.append(">>>"+line+"\nAborted.\n");
	}
	

	
	private void doConversion(){
		/* adjust the scroll bar */
		JScrollBar sb = hexNamerTextScroll.getVerticalScrollBar();
		if (!sb.getValueIsAdjusting())  /* auto scroll as long as not adjusting */
			sb.setValue(sb.getMaximum());
		


		try {	
			
			// The input is opened first, so an empty or missing path raises an IOException and
			// shows the error dialog before any output file is created.
			FileReader filerd = new FileReader(hexNamerLDRFileName.getText());
			BufferedReader rdBuffer = new BufferedReader(filerd);
			
			// Name output file
			String outputFileName = hexNamerLDRFileName.getText();
			//strip the file-->   lastIndexOf
			outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf(File.separator));
			outputFileName += File.separator+hexNamerAPPFileName.getText()+".hex";
			File outputFile = new File(outputFileName);			
			// FileWriter creates the output file or overwrites an existing one.
			FileWriter filewr = new FileWriter(outputFile);
			BufferedWriter wrBuffer = new BufferedWriter(filewr);
			
			int linesRead = 0;
			int linesWritten = 0;
			String record  = null;
			int recordType = 0x00;
			
			hexNamerTextBox.append("Converting Application\n");

			// Write the name record
			hexNamerTextBox.append("Creating file name record\n");
			
			String name = hexNamerAPPFileName.getText();
			// Name record: byte count is name length plus one for the 00 terminator, address 0000,
			// type 09. For "AB", 03+00+00+09+41+42+00 = 0x8F, so the checksum is 0x71, giving
			// :0300000941420071.
			record  = ":"+intToHexString(name.length()+1, 2)+"000009";
			for(int i = 0; i<name.length(); i++)
				record += intToHexString(name.charAt(i), 2);
			// The checksum covers every character after the leading colon.
			record += "00"+getChecksumChars(record.substring(1, record.length()));
			wrBuffer.write(record);
			wrBuffer.newLine();
			
			// Read the .ldr file and copy its records
			hexNamerTextBox.append("Reading input from "+hexNamerLDRFileName.getText()+"\n");
			while( (record=rdBuffer.readLine())!=null){
				linesRead++;
				
				// A record needs a leading colon and at least 11 characters (colon, count,
				// address, type, checksum). Otherwise the copy stops with record still non-null.
				if(record.length() < 11 || record.charAt(0) != ':')
				{
					recordFormatError(linesRead, record, "Not Intel Hex.");
					break;
				}
				
				// Characters 7-8 hold the record type.
				recordType = Integer.parseInt(record.substring(7, 9), 16);
				if(recordType == 0x01){ // Alter End of File record
					// The end-of-file record is replaced by a type-01 record carrying one 00 data
					// byte. Its checksum, from 01+00+00+01+00 = 02, is FE.
					record = ":0100000100FE";
				}
				wrBuffer.write(record);
				wrBuffer.newLine();
				linesWritten++;
			} 
			
			rdBuffer.close();
			// record is null only when the whole input was read. An aborted copy therefore skips
			// the success messages and the programming-file option, though the partial output is
			// still closed below.
			if(record == null)
			{
				hexNamerTextBox.append(linesRead+" records extracted from .ldr file.\n");
				hexNamerTextBox.append("Writing output to "+outputFile.getAbsolutePath()+"\n");
				// Check "set as programming file" option
				if(hexNamerSetAPPName.isSelected())
				{
					hexNamerTextBox.append("Setting "+outputFileName+" as new Programming file.\n");
					SelsaVan.flash.setSource(outputFile.getAbsolutePath());
				}
			}
			
			wrBuffer.close();
			

		} catch ( IOException ioe ) {
			JOptionPane.showMessageDialog(frame,
					"Cannot open file.",
					"Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	


	/**
	 * Pairs with the tool button: hides the frame rather than disposing it, and re-enables the
	 * button that opened it.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		// hide the frame and re-enable the tool button
		if(e.getSource() == frame) {
			hexNamerButton.setEnabled(true);
			frame.setVisible(false);
		}
	}
	
	public void internalFrameClosed(InternalFrameEvent e) {
		
	}
	
	public void internalFrameOpened(InternalFrameEvent e) {
		
	}
	
	public void internalFrameIconified(InternalFrameEvent e) {
		
	}
	
	public void internalFrameDeiconified(InternalFrameEvent e) {
		
	}
	
	public void internalFrameActivated(InternalFrameEvent e) {
		
	}
	
	public void internalFrameDeactivated(InternalFrameEvent e) {
		
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == hexNamerButton){
			// Disabling the tool button while the frame is open blocks a second open request.
			hexNamerButton.setEnabled(false);
			frame.setVisible(true);
		}
		
		if(e.getSource() == hexNamerRunButton) {
			// The run button is disabled during the conversion, and "Done" is logged whether or
			// not the conversion succeeded.
			hexNamerRunButton.setEnabled(false);
			doConversion();
			hexNamerTextBox.append("Done\n");
			hexNamerRunButton.setEnabled(true);
		}
		
		if(e.getSource() == hexNamerResetButton) {
			hexNamerTextBox.setText(null);
		}

		if(e.getSource() == hexNamerLDRFileButton) {
			int returnVal = chooserLDR.showOpenDialog(frame);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooserLDR.getSelectedFile();
				// The path is shown before the extension check, so a rejected file still fills the
				// field and is what a later run would use.
				hexNamerLDRFileName.setText(file.getAbsolutePath());
				// Given a file rather than a folder, JFileChooser uses its parent folder next
				// time.
				chooserLDR.setCurrentDirectory(file);
				if( filterLDR.accept(file) ) {
					try {	
						// Opens and closes the file only to confirm it can be read; a failure
						// shows the error dialog.
						FileReader filerd = new FileReader(file);
						BufferedReader buffer = new BufferedReader(filerd);
					
						buffer.close();	

					} catch ( IOException ioe ) {
						JOptionPane.showMessageDialog(frame,
								"Cannot open file.",
								"Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
				else {
					JOptionPane.showMessageDialog(frame,
							"Filename extension must be .ldr",
							"Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
	}
	
}
