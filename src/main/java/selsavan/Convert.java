/*
 * Turns a descriptor text file into an assembler source file, either a .s15 file for the i96 or a
 * .asm file for Blackfin. It also shows buttons for both and a hidden internal frame that reports
 * progress. A button press disables both buttons, shows the frame and calls runConvert. runConvert
 * asks for a .txt file, derives the output path and hands one open BufferedWriter to a conversion
 * method. For Blackfin, that method is called once per profile on the same writer. The conversion
 * methods skip blank, "//" and "<MESS>" lines and append line and byte counts to the shared
 * textBox. Closing the frame is the only path that re-enables the buttons after a successful run.
 */
package selsavan;

import java.awt.BorderLayout;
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
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;

public class Convert extends JFrame
implements ActionListener, InternalFrameListener {
	static JButton s15Button;
	static JButton BFButton;
	/**
	 * Shared by every method here: conversion results are appended to textBox, and frame is the
	 * parent for error dialogs and is hidden in internalFrameClosing.
	 */
	static JInternalFrame frame;
	static JTextArea textBox;
	static JPanel panel;
	/**
	 * chooserTXT filters what the dialog lists, while filterTXT is a separate TXTFilter instance
	 * that runConvert uses to re-check the file actually selected.
	 */
	static JFileChooser chooserTXT;
	static FileFilter filterTXT;
	static processorType processor;
	
	enum processorType {
		i96, BLACKFIN;
	}
	
	/**
	 * Number of profile blocks written into one Blackfin file; runConvert resets it to 3 before
	 * each Blackfin run.
	 */
	static int profiles = 3;
	
	/**
	 * Both buttons start enabled and both report to this object's actionPerformed, while the
	 * internal frame stays hidden until a button is pressed.
	 */
	Convert() {
		super();
		// Convert function
	    Image s15Image = Toolkit.getDefaultToolkit().getImage("Images/s15convert.gif");  
	    ImageIcon s15Icon = new ImageIcon(s15Image);
	    Image BFImage = Toolkit.getDefaultToolkit().getImage("Images/BFconvert.gif");  
	    ImageIcon BFIcon = new ImageIcon(BFImage);	    
	    s15Button = new JButton(s15Icon);
	    s15Button.setToolTipText("Convert descriptor text to intel96 .s15 format");
	    s15Button.setBorder(BorderFactory.createRaisedBevelBorder());
	    s15Button.setFocusable(false);
	    s15Button.addActionListener(this);
	    s15Button.setEnabled(true);
	    BFButton = new JButton(BFIcon);
	    BFButton.setToolTipText("Convert descriptor text to Blackfin .asm format");
	    BFButton.setBorder(BorderFactory.createRaisedBevelBorder());
	    BFButton.setFocusable(false);
	    BFButton.addActionListener(this);
	    BFButton.setEnabled(true);
	    // set up internal frame, text area and file chooser
	    textBox = new JTextArea();
	    textBox.setLineWrap(true);
	    panel = new JPanel(new BorderLayout());
	    panel.add(textBox);
	    frame = new JInternalFrame("Convert descriptor text", true, true, false, false);
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    frame.setSize(800, 500);
	    frame.setVisible(false);
	    frame.addInternalFrameListener(this);
	    frame.add(panel);
	    filterTXT = new TXTFilter();
	    chooserTXT = new JFileChooser();
	    // Turning off the accept-all filter leaves the TXTFilter as the only choice in the dialog.
	    chooserTXT.setAcceptAllFileFilterUsed(false);
	    chooserTXT.setFileFilter(new TXTFilter());
	    chooserTXT.updateUI();	
	}

	// Input: source file, write buffer for already open output file
	// Output: non-comment lines of the source written onto output as ASCII
	public void convertDescriptorFileto_s15(File sourceFile, BufferedWriter wrBuffer) {
		int lines = 0, bytes = 0;
		
		try {
			FileReader filerd = new FileReader(sourceFile);
			BufferedReader rdBuffer = new BufferedReader(filerd);
	    	String s = null;
	    	// write preamble
	    	wrBuffer.write("   NAME   Descriptor"); wrBuffer.newLine();
	    	wrBuffer.newLine();
	    	wrBuffer.write("   RSEG   CODE"); wrBuffer.newLine();
	    	wrBuffer.newLine();
	    	wrBuffer.write("descriptor_code:"); wrBuffer.newLine();
	    	// The DCW length word is computed by the assembler from the two labels, and it adds 2
	    	// bytes to the running size.
	    	wrBuffer.write("   DCW   descriptor_code_end-descriptor_code");
	    	bytes += 2;
			wrBuffer.newLine();
	    	// copy text as ASCII
	    	while ((s = rdBuffer.readLine()) != null) {
	    		// Remove control characters 
	    		s = s.trim(); 
	    		// drop out comment messages beginning with <MESS>
	    		if (s.startsWith("//") || s.startsWith("<MESS>") || s.length() == 0) continue;
	    		// Each kept line becomes a quoted DCB string plus a separate 0Dh byte, so a line
	    		// "ABC" adds 3 + 1 = 4 to bytes.
	    		wrBuffer.write("   DCB   '" + s + "'");
	    		wrBuffer.newLine();
	    		wrBuffer.write("   DCB   0Dh");
	    		wrBuffer.newLine();
	    		// account for terminating CR at end
	    		bytes += s.length() + 1;
	    		lines++;
			}
	    	// write terminator
	    	wrBuffer.newLine();
	    	wrBuffer.write("descriptor_code_end:");
	    	wrBuffer.newLine();
	    	// write file list entry
	    	wrBuffer.newLine();
	    	wrBuffer.write("   RSEG   FLIST"); wrBuffer.newLine();
	    	wrBuffer.newLine();
	    	wrBuffer.write("   PUBLIC descriptor_FILE"); wrBuffer.newLine();
	    	wrBuffer.newLine();
	    	wrBuffer.write("descriptor_FILE: DCL	descriptor_code");
	    	// The 4 bytes of this DCL entry in the FLIST segment are counted in the same total
	    	// that the 32k check below uses.
	    	bytes += 4;
	    	wrBuffer.newLine();
	    	// write terminator
	    	wrBuffer.newLine();
	    	wrBuffer.write("   END");
	    	wrBuffer.newLine();
    		// The warning is only appended to the report, and the output file is still written in
    		// full.
    		if (bytes > 32768) textBox.append("*** WARNING: 32k PAGE LIMIT EXCEEDED! ***\n");	    		
	    	rdBuffer.close();
		}
		catch(IOException ioe) {
			// After a read or write error, the counts below are still appended and show how far
			// the copy got before the failure.
			JOptionPane.showMessageDialog(new JFrame(), "File error", "Error", JOptionPane.ERROR_MESSAGE);
		}
		textBox.append(lines + " lines converted\n");
		textBox.append(bytes + " bytes in output\n");
	}
	
	// Input: profile number, source file, open write buffer, control type
	// Output: Blackfin assembler block for the profile
	public void convertDescriptorFileto_BF(int profile, File sourceFile, 
	             BufferedWriter wrBuffer, int controlType) {
	  int lines = 0, bytes = 0;	
	  // A CRC32 checksum is built for each profile block and written after the block's end label,
	  // so each call to this method starts with a fresh checksum.
	  CRC32 hashcode = new CRC32();
	  hashcode.reset();
	  try {
	    String s = null;
	    FileReader filerd = new FileReader(sourceFile);
	    BufferedReader rdBuffer = new BufferedReader(filerd);      
	    // write #undef PROFILE
	    // then #define PROFILE n for this profile
	    wrBuffer.write("#undef PROFILE");
	    wrBuffer.newLine();
	    s = "#define PROFILE " + profile;
	    wrBuffer.write(s);
	    wrBuffer.newLine();
	    // The hash covers the "#define PROFILE n" text and the descriptor label but not the #undef
	    // or .global lines, so the same source text gives a different hash for each profile
	    // number.
	    hashcode.update(s.getBytes());
	    // declare .global _descriptor_n
	    String desc = "_descriptor_" + profile;
	    wrBuffer.write(".global " + desc + ";");
	    wrBuffer.newLine();
	    hashcode.update(desc.getBytes());
	    // declare .global _descriptor_n_end
	    wrBuffer.write(".global " + desc + "_end;");
	    wrBuffer.newLine();
	    // Only control type 0 selects the flash section; any other value, including -1 when the
	    // option dialog is closed, selects L2.
	    if (controlType == 0) wrBuffer.write(".section FLASH_APP_code;");
	    else wrBuffer.write(".section L2_APP_code;");
	    wrBuffer.newLine();
	    wrBuffer.write(desc + ":");
	    wrBuffer.newLine();
	    // write .BYTE2 = block length
	    wrBuffer.write("   .BYTE2 = " + desc + "_end" +  " - " + desc + ";");	  
	    bytes += 2;
	    wrBuffer.newLine();
	    while ((s = rdBuffer.readLine()) != null) {
	      // Remove control characters 
	      s = s.trim(); 
	      // drop out comment messages beginning with <MESS>
	      if (s.startsWith("//") || s.startsWith("<MESS>") || 
	          s.length() == 0) continue;        
	      // copy #define lines unchanged
	      if (s.startsWith("#") ) {
	    	  // Lines starting with "#" are copied unchanged, are counted in lines and in the
	    	  // hash, but add nothing to bytes.
	    	  wrBuffer.write(s);	    	  
	      }
	      else { // write .ASCII 'xxxx',0x0D;
	    	  wrBuffer.write("   .ASCII   " + '"' + s + '"' + ";");	  
	    	  wrBuffer.newLine();
	    	  wrBuffer.write("   .BYTE = 0x0D;");
	      }
	      wrBuffer.newLine();
	      // account for terminating CR at end; #define lines are no data
	      if (!s.startsWith("#")) bytes += s.length() + 1;
	      lines++;        
	      // accumulate CRC hashcode
	      hashcode.update(s.getBytes());
	    }
	    // write _descriptor_n_end:
	    wrBuffer.write(desc + "_end:");
	    wrBuffer.newLine();	 
	    // CRC32.getValue returns 0 to 2^32-1 in a long, and the cast keeps the low 32 bits. For
	    // example, 0xF0000000 becomes -268435456, Math.abs makes it 268435456, and the hex output
	    // is "10000000".
	    int shorthash = (int) hashcode.getValue();
	    shorthash = Math.abs(shorthash); // make positive
	    // write .BYTE4 = 0x hashcode;
	    wrBuffer.write("   .BYTE4 = 0x" + Integer.toHexString(shorthash) + ";");
	    wrBuffer.newLine();
	    // These 8 bytes are added for the trailing .BYTE4 hash entry.
	    bytes += 8;
	    rdBuffer.close();
	    
	    // Statistics
	    textBox.append("Profile #" + profile + "\n");
	    textBox.append(lines + " lines converted\n");
	    textBox.append(bytes + " bytes in output\n");
	    textBox.append(" hashcode = " + Integer.toHexString(shorthash) + "h\n");
	  }
	  catch(IOException ioe) {
		  JOptionPane.showMessageDialog(new JFrame(), "File error", "Error", JOptionPane.ERROR_MESSAGE);
	  }   	    	    
	}
	   
	// Run either 96 or Blackfin conversion
	public boolean runConvert(processorType p) {
	    // Clearing the text box here means each run shows only its own report.
	    textBox.setText(null);
	    int returnVal = chooserTXT.showOpenDialog(null);
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
	    	File sourceFile = chooserTXT.getSelectedFile();
	    	// The chosen file is checked again with filterTXT, because a name typed into the
	    	// dialog does not have to match the listed filter.
	    	if (filterTXT.accept(sourceFile)) {
	    		try {
	    			// open output file and start writing
	    			textBox.setText("Reading descriptor file " + sourceFile.getName() + 
	    					" from disk\n"); 
	    			// get path name modified to get same name but .s15 or .asm 
	    			String outputFileName = sourceFile.getAbsolutePath();
	    			// The output path replaces everything from the last dot on, so "C:\d\prof.txt"
	    			// becomes "C:\d\prof.s15" or "C:\d\prof.asm".
	    			outputFileName = outputFileName.substring(0,outputFileName.lastIndexOf("."));
                    if (p == processorType.i96) outputFileName += ".s15";
                    	    else outputFileName += ".asm";
	    			File outputFile = new File(outputFileName);
	    			// FileWriter creates the output file, or replaces the contents of an existing
	    			// file with that name.
	    			FileWriter filewr = new FileWriter(outputFile);
	    			BufferedWriter wrBuffer = new BufferedWriter(filewr);
	    			textBox.append("Writing output to " + outputFile.getName() + "\n");
	    			// main conversion: read from input file and write 
	    			// to new output file
	    			if (p == processorType.i96) convertDescriptorFileto_s15(sourceFile, wrBuffer);
	    			else {
	    				int controlType = 0;
	    				// define equates in Blackfin file to reference profiles
	    				// in multiple files for different control types	
	    	            Object[] options = {"EN7000", "EN7000v2", "iPAK2"};
	    				// showOptionDialog returns the index of the chosen button (0, 1 or 2), or
	    				// -1 if the dialog is closed, and that value is passed on as controlType.
	    				controlType = JOptionPane.showOptionDialog(new JFrame(), 
	    						null, "Select control type", 
	    				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
	    				null, options, options[controlType]);
	    				// The include line is written once, before all of the profile blocks.
	    				wrBuffer.write("#include \"profiles.h\"");
	    				wrBuffer.newLine();
	    				// loop three times with constant profile 0 to 2 after define
		    			profiles = 3;
		    			// loop profile select 0 to 2
	    				for (int i = 0; i < profiles; i++) {
	    					convertDescriptorFileto_BF(i, sourceFile, wrBuffer, controlType);	    					
	    				}
	    			}
	    			// terminate
	    			wrBuffer.close();
	    			textBox.append("Done\n");
	    			return true;
	    		}
	    		catch (IOException ioe) {
	    			JOptionPane.showMessageDialog(frame, "Cannot open file.",
								"Error", JOptionPane.ERROR_MESSAGE);
	    		}
	    	}
			else JOptionPane.showMessageDialog(frame, "Filename extension must be .txt", 
	    			"Error", JOptionPane.ERROR_MESSAGE);
	    } // returnVal 
	    return false;
	}
	
	/**
	 * Events from other internal frames are ignored. For this frame, both buttons are re-enabled
	 * and the frame is hidden, which ends a successful run.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		if (e.getSource() == frame) {
			s15Button.setEnabled(true);
			BFButton.setEnabled(true);
			frame.setVisible(false);
		}		
	}
	public void internalFrameClosed(InternalFrameEvent e) {}
	public void internalFrameOpened(InternalFrameEvent e) {}
	public void internalFrameIconified(InternalFrameEvent e) {}
	public void internalFrameDeiconified(InternalFrameEvent e) {}
	public void internalFrameActivated(InternalFrameEvent e) {}
	public void internalFrameDeactivated(InternalFrameEvent e) {}

	/**
	 * Both buttons stay disabled while a conversion runs, so only one conversion can be started at
	 * a time. After a failed or cancelled run, doDefaultCloseAction fires internalFrameClosing,
	 * which re-enables the buttons. After a successful run they stay disabled until the user
	 * closes the frame.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == s15Button) {
			s15Button.setEnabled(false);
			BFButton.setEnabled(false);
			frame.setVisible(true);
			processor = processorType.i96;			
			if (!runConvert(processor)) {
				s15Button.setEnabled(true);
				BFButton.setEnabled(true);
				frame.doDefaultCloseAction();
			}
		}
		if (e.getSource() == BFButton) {
			BFButton.setEnabled(false);
			s15Button.setEnabled(false);
			frame.setVisible(true);
		    processor = processorType.BLACKFIN;
		    if (!runConvert(processor)) {
		      BFButton.setEnabled(true);
		      s15Button.setEnabled(true);
		      frame.doDefaultCloseAction();
		    }
		}
	}
    
} // class convert
