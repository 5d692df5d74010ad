/*
 * Builds a hidden internal frame that turns one boot stream file and one flash hex file into two
 * Intel Hex outputs: one for the application and one for the BIOS. Pressing Run calls
 * extractAppFile and then extractBios. Each writes a file-name record, then copies the boot
 * stream's data records whose block header address is in its range, with addresses renumbered from
 * zero. It then appends the flash file's records that sit under its extended-address segments,
 * rebased. The widgets are static fields shared by every method, so the constructor must run
 * before any handler fires.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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

/* Splits a boot stream (.ldr) and flash (.hex) file pair into application and bios hex files */

public class Extractor extends JFrame implements ActionListener, ItemListener, InternalFrameListener {
	
	/**
	 * Static, so every method reaches the same widgets; building a second Extractor would reassign
	 * them all.
	 */
	static JInternalFrame frame;
	static JPanel panel;
	static JPanel subPanel;

	static JButton extractorButton;
	static JButton extractorRunButton;
	static JButton extractorResetButton;
	static JCheckBox extractorSetAPPName, extractorSetBIOSName;
	static JTextArea extractorTextBox;
	static JScrollPane extractorTextScroll;

	static JPanel extractorFilePanel,extractorFileSubPanel;
	static JPanel extractorLDRFilePanel, extractorHEXFilePanel, extractorAPPFilePanel, extractorBIOSFilePanel;
	static JTextField extractorLDRFileName, extractorHEXFileName, extractorAPPFileName, extractorBIOSFileName;                        
	static JButton extractorLDRFileButton, extractorHEXFileButton;

	static JFileChooser chooserLDR;
	static FileFilter filterLDR;
	static JFileChooser chooserHEX;
	static FileFilter filterHEX;


	/**
	 * Each HI value is compared with the upper 16 bits of a boot stream block header address and
	 * each LO range with its lower 16 bits. The flash section values are compared with the segment
	 * in type-4 records of the flash hex file.
	 */
	final static int APP_BOOT_DATA_ADDRESS_HI = 0xFF80;       //App boot info start at 65408
	final static int MIN_APP_BOOT_DATA_ADDRESS_LO = 0x4000;   //16384
	final static int MAX_APP_BOOT_DATA_ADDRESS_LO = 0x7FFF;    //32767
	final static int APP_BOOT_CODE_ADDRESS_HI = 0xFFA0;       //Boot code starts at 65440
	final static int MIN_APP_BOOT_CODE_ADDRESS_LO = 0x4000;   //16384
	final static int MAX_APP_BOOT_CODE_ADDRESS_LO = 0x7FFF;    //32767
	/**
	 * Subtracted from a kept application segment so that, for example, 0x200A becomes 0x0002 in
	 * the output.
	 */
	final static int APP_FLASH_BOOT_SECTION_BASE_ADDRESS_HI = 0x2008; //8200
	final static int MIN_APP_FLASH_SECTION_ADDRESS_HI = 0x200A; //8202
	final static int MAX_APP_FLASH_SECTION_ADDRESS_HI = 0x2017; //8215

	final static int BIOS_BOOT_DATA_ADDRESS_HI = 0xFF80;       //Bios boot info start at 65408
	final static int MIN_BIOS_BOOT_DATA_ADDRESS_LO =  0x0000;   //0
	final static int MAX_BIOS_BOOT_DATA_ADDRESS_LO =  0x3FFF;   //16383
	final static int BIOS_BOOT_CODE_ADDRESS_HI  = 0xFFA0;       //Boot code starts at 65440
	final static int MIN_BIOS_BOOT_CODE_ADDRESS_LO = 0x0000;   //0
	final static int MAX_BIOS_BOOT_CODE_ADDRESS_LO = 0x3FFF;    //16383
	/**
	 * Subtracted from a kept BIOS segment so that, for example, 0x2003 becomes 0x0003 in the
	 * output.
	 */
	final static int BIOS_FLASH_BOOT_SECTION_BASE_ADDRESS_HI = 0x2000; //8192
	final static int MIN_BIOS_FLASH_SECTION_ADDRESS_HI = 0x2002; //8194
	final static int MAX_BIOS_FLASH_SECTION_ADDRESS_HI = 0x2007; //8199

	/**
	 * When true, every input line is echoed to the report as Included or Excluded; with false
	 * those appends are skipped.
	 */
	final static boolean SHOW_EXTRACTED_RECORDS = false;

	/**
	 * Builds the toolbar, the file panel and the report area, and places them in an internal frame
	 * that starts hidden. The Run and Reset buttons and both checkboxes report to this object's
	 * listeners.
	 */
	Extractor(){

		//Images used by the extractor
		Image split = Toolkit.getDefaultToolkit().getImage("Images/split.gif");
		// Toolkit.getImage resolves these relative paths against the working directory; a missing
		// image gives an empty icon rather than an exception.
		ImageIcon splitIcon = new ImageIcon(split);
		Image run = Toolkit.getDefaultToolkit().getImage("Images/runBig.gif");   
		ImageIcon runIcon = new ImageIcon(run);
		Image loadDisk = Toolkit.getDefaultToolkit().getImage("Images/loadDisk.gif");
		ImageIcon loadDiskIcon = new ImageIcon(loadDisk);
		Image reset = Toolkit.getDefaultToolkit().getImage("Images/ResetBig.gif");
		ImageIcon resetIcon = new ImageIcon(reset);


		//construct the extractor tool bar
		extractorButton = new JButton(splitIcon);
		extractorButton.setToolTipText("E7k mk1: Extract application & Bios files");
		extractorButton.setBorder(BorderFactory.createRaisedBevelBorder());
		extractorButton.setFocusable(false);
		extractorButton.addActionListener(this);

		extractorRunButton = new JButton(runIcon);
		extractorRunButton.setToolTipText("Run extraction tool");
		extractorRunButton.setBorder(BorderFactory.createRaisedBevelBorder());
		extractorRunButton.setFocusable(false);
		extractorRunButton.addActionListener(this);

		extractorResetButton = new JButton(resetIcon);
		extractorResetButton.setToolTipText("Clear text");
		extractorResetButton.setBorder(BorderFactory.createRaisedBevelBorder());
		extractorResetButton.setFocusable(false);
		extractorResetButton.addActionListener(this);

		JToolBar extractorbar = new JToolBar();
		extractorbar.setFloatable(false);
		extractorbar.addSeparator();
		extractorbar.add(extractorRunButton);
		extractorbar.addSeparator();
		extractorbar.add(extractorResetButton);
		extractorbar.addSeparator();

		//create the extractor input/output file panel

		extractorLDRFileButton = new JButton(loadDiskIcon);
		extractorLDRFileButton.setToolTipText("Select input ldr file");
		extractorLDRFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		extractorLDRFileButton.setFocusable(false);
		extractorLDRFileButton.addActionListener(this);
		JLabel extractorLDRFileLabel = new JLabel("Input boot stream file (.ldr)");        
		extractorLDRFileLabel.setFont(SelsaVan.font);
		extractorLDRFileName = new JTextField("",30);
		extractorLDRFileName.setFont(SelsaVan.font);
		// Read-only, so the input paths can only come from the file chooser handlers, which store
		// absolute paths.
		extractorLDRFileName.setEditable(false);

		JLabel extractorHEXFileLabel = new JLabel("Input hex flash file (.hex)");        
		extractorHEXFileLabel.setFont(SelsaVan.font);
		extractorHEXFileName = new JTextField("",30);
		extractorHEXFileName.setFont(SelsaVan.font);
		extractorHEXFileName.setEditable(false);
		extractorHEXFileButton = new JButton(loadDiskIcon);
		extractorHEXFileButton.setToolTipText("Select input hex file");
		extractorHEXFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		extractorHEXFileButton.setFocusable(false);
		extractorHEXFileButton.addActionListener(this);


		JLabel extractorAPPFileLabel = new JLabel("Application Output name (.hex) ");
		extractorAPPFileLabel.setFont(SelsaVan.font);
		extractorAPPFileName = new JTextField("",16);
		extractorAPPFileName.setFont(SelsaVan.font);
		// Editable: the text typed here becomes both the output file's base name and the payload
		// of its file-name record.
		extractorAPPFileName.setEditable(true);

		JLabel extractorBIOSFileLabel = new JLabel("BIOS Output name (.hex) ");
		extractorBIOSFileLabel.setFont(SelsaVan.font);
		extractorBIOSFileName = new JTextField("",16);
		extractorBIOSFileName.setFont(SelsaVan.font);
		extractorBIOSFileName.setEditable(true);


		//Text Box & scroll pane for the extraction progress report
		extractorTextBox = new JTextArea();
		extractorTextBox.setFont(SelsaVan.font);
		extractorTextBox.setBorder(BorderFactory.createLineBorder(Color.gray));
		extractorTextBox.setEditable(false);    
		extractorTextBox.setLineWrap(true);

		extractorLDRFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		extractorLDRFilePanel.add(extractorLDRFileButton);
		extractorLDRFilePanel.add(extractorLDRFileName);
		extractorLDRFilePanel.add(extractorLDRFileLabel);
		extractorHEXFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		extractorHEXFilePanel.add(extractorHEXFileButton);
		extractorHEXFilePanel.add(extractorHEXFileName);
		extractorHEXFilePanel.add(extractorHEXFileLabel);
		extractorAPPFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		extractorAPPFilePanel.add(extractorAPPFileLabel);
		extractorAPPFilePanel.add(extractorAPPFileName);
		// Together with extractorSetBIOSName this acts as an either-or choice, enforced in
		// itemStateChanged; both may also be left clear.
		extractorSetAPPName = new JCheckBox("Set as programming file");    
		extractorSetAPPName.setFont(SelsaVan.font);
		extractorSetAPPName.setToolTipText("Set output hex file as programming file");
		extractorSetAPPName.addItemListener(this);
		extractorAPPFilePanel.add(extractorSetAPPName);
		extractorBIOSFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		extractorBIOSFilePanel.add(extractorBIOSFileLabel);
		extractorBIOSFilePanel.add(extractorBIOSFileName);
		extractorSetBIOSName = new JCheckBox("Set as programming file");
		extractorSetBIOSName.setFont(SelsaVan.font);
		extractorSetBIOSName.setToolTipText("Set output hex file as programming file");
		extractorSetBIOSName.addItemListener(this);
		extractorBIOSFilePanel.add(extractorSetBIOSName);   
		extractorFileSubPanel = new JPanel(new GridLayout(2,1));
		extractorFileSubPanel.add(extractorAPPFilePanel);
		extractorFileSubPanel.add(extractorBIOSFilePanel);

		extractorFilePanel = new JPanel(new GridLayout(3,1));
		extractorFilePanel.add(extractorLDRFilePanel);
		extractorFilePanel.add(extractorHEXFilePanel);
		extractorFilePanel.add(extractorFileSubPanel);

		subPanel = new JPanel(new GridLayout(2,1));
		subPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		subPanel.add(extractorFilePanel);


		extractorTextScroll = new JScrollPane(extractorTextBox);

		subPanel.add(extractorTextScroll);

		//main panel
		panel = new JPanel(new BorderLayout());
		panel.add(extractorbar,BorderLayout.NORTH);
		panel.add(subPanel,BorderLayout.CENTER);

		//construct the main frame
		frame = new JInternalFrame( "Application & Bios file extraction", true, true, false, false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		//set the default size
		frame.setSize(800, 500);

		// Kept hidden until extractorButton is pressed; closing only hides it again, so the same
		// frame and its report text are reused.
		frame.setVisible(false);

		frame.setFrameIcon(splitIcon);
		frame.addInternalFrameListener(this);

		frame.add(panel);

		//create the ldr and hex file choosers
		filterLDR = new LDRFilter();
		// The chooser's own list shows only the LDRFilter entry; filterLDR is a second instance
		// that actionPerformed uses to check the file that was picked.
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
	 * Writes the BIOS output in three stages, all through one writer: a type-09 file-name record,
	 * then boot stream blocks, then flash file segments. The flash stage runs only if the boot
	 * stream was read to its end without a format error. IO failures show a dialog, and parse
	 * failures are reported with the failing line.
	 */
	private void extractBios(){

		//check the vertical scroll bar state
		JScrollBar  sb = extractorTextScroll.getVerticalScrollBar();
		// Moves the report to its bottom unless the user is dragging the scroll bar.
		if(sb.getValueIsAdjusting() == false){    
			sb.setValue(sb.getMaximum());
		}

		// Declared outside the try so the finally block can close whatever was opened; linesRead
		// and lineIn are also read by the NumberFormatException handler.
		BufferedReader rdBuffer = null, rdBuffer2 = null;
		BufferedWriter wrBuffer = null;
		int linesRead = 0;
		String lineIn = null;
		try{

			//try and extract the bios from the ldr file


			FileReader filerd = new FileReader(extractorLDRFileName.getText());
			rdBuffer = new BufferedReader(filerd);

			String outputFileName = extractorLDRFileName.getText();
			// The output goes in the boot stream file's directory; the chooser stores an absolute
			// path, so a separator is present. An empty path fails in FileReader first, which
			// gives the Cannot open file dialog.
			outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf(File.separator));
			outputFileName = outputFileName + File.separator + extractorBIOSFileName.getText() + ".hex";

			File outputFile = new File(outputFileName);
			FileWriter filewr = new FileWriter(outputFile);
			wrBuffer = new BufferedWriter(filewr);


			int linesWritten = 0; 
			String s = null;
			int recordByteCount = 0;
			int recordAddress = 0;
			int recordType = 0;
			int headerByteCount = 0;
			int headerAddressHi = 0;
			int headerAddressLo = 0;
			int headerFlags = 0;

			boolean keepBlock = false;
			int blockSize = 0;
			int segmentAddress = 0;
			int outputAddress = 0;

			extractorTextBox.append("Extracting Bios\n");

			//A Program file has a file name record as a data string in ascii Hex
			extractorTextBox.append("Creating file name record\n");

			String  name = extractorBIOSFileName.getText();
			// Byte count is the name length plus one for the terminator. For a name "AB" the line
			// is :03000009 4142 00, and the checksum of 03+00+00+09+41+42+00 = 0x8F is 0x71.
			s = ":" + intToHexString(name.length()+1, 2) + "0000" //address 0
			+ "09"; // File name record type
			for(int i = 0; i < name.length(); i++){
				s = s + intToHexString(name.charAt(i), 2);
			}
			s = s +"00"; //NULL Terminator
			s = s + getChecksumChars(s.substring(1, s.length()));

			wrBuffer.write(s);
			wrBuffer.newLine();




			extractorTextBox.append("Reading input from " + extractorLDRFileName.getText()+ "\n");
			// When the loop ends because readLine returned null, s is left null; every break
			// leaves s holding the bad line. The later s == null tests rely on this to tell a
			// complete pass from an aborted one.
			readLoop:
			while((s = rdBuffer.readLine())!= null){
				lineIn = s;
				linesRead++;

				// Eleven characters is the shortest line with a colon, count, address, type and
				// checksum; shorter lines abort the pass.
				if(s.length() < 11 || s.charAt(0) != ':') {
					recordFormatError(linesRead, s, "Not Intel Hex.");
					break;
				}

				// Hex fields outside 0-9/A-F throw NumberFormatException here, which abandons the
				// whole extraction via the catch below.
				recordByteCount = Integer.parseInt(s.substring(1,3),16);
				recordAddress = Integer.parseInt(s.substring(3,7),16);
				recordType = Integer.parseInt(s.substring(7,9),16);

				switch(recordType){
				case 0:
					// blockSize counts the data bytes still owed to the current block, so a zero
					// means this record must open a new block with a header.
					if(blockSize == 0){ //first record in block
						// 29 characters cover the ten header bytes read below: flags at data byte
						// 1, the 0xAD marker at byte 3, address low and high words at bytes 4-7,
						// and byte count at bytes 8-9.
						if(s.length() < 29   //no data, or incomplete data field
						|| Integer.parseInt(s.substring(15,17),16) != 0xAD)  //no header marker
						{
							recordFormatError(linesRead, s, "Expected a header.");
							break readLoop;
						}
						//Determine if the block should be kept
						// keep the block if its address range is >= $0000 and <= $3FFF

						headerFlags = Integer.parseInt(s.substring(11,13),16);
						if((headerFlags & 0xC0) > 0){
							// This break leaves only the switch, so the record is written and
							// renumbered whatever keepBlock holds. blockSize stays zero, so the
							// next data record is also read as a header.
							break; //record passes through unchanged when flag bits 6 or 7 are set
						}

						// Both words are little-endian in the record, so data chars A0FF give
						// 0xFFA0.
						headerAddressHi = littleEndianAsciiHexToInt(s.substring(21,25));
						headerAddressLo = littleEndianAsciiHexToInt(s.substring(17,21));

						keepBlock = false;
						// keepBlock is set once per header and then governs every record of that
						// block. BIOS blocks are those at 0xFF80xxxx or 0xFFA0xxxx with a low word
						// of 0x0000-0x3FFF.
						if(headerAddressHi == BIOS_BOOT_DATA_ADDRESS_HI &&
								headerAddressLo >= MIN_BIOS_BOOT_DATA_ADDRESS_LO && headerAddressLo <= MAX_BIOS_BOOT_DATA_ADDRESS_LO){
							keepBlock = true;
						}
						if(headerAddressHi == BIOS_BOOT_CODE_ADDRESS_HI &&
								headerAddressLo >= MIN_BIOS_BOOT_CODE_ADDRESS_LO && headerAddressLo <= MAX_BIOS_BOOT_CODE_ADDRESS_LO){
							keepBlock = true;
						}

						// With flag bit 0 clear, the block spans a 16-byte header plus
						// headerByteCount bytes. For a 0x20 count and a 16-byte first record,
						// blockSize is 32+16-16 = 32, and two more 16-byte records bring it to 0.
						// With bit 0 set, blockSize stays 0 and the next record is taken as
						// another header.
						if((headerFlags & 0x01) == 0){
							headerByteCount = littleEndianAsciiHexToInt(s.substring(25,29));
							blockSize = headerByteCount + 16 - recordByteCount;
						}
					}
					else{
						blockSize -= recordByteCount;
					}

					// Skipped records still reduce blockSize above, so block boundaries are
					// tracked whether or not the block is kept.
					if(keepBlock == false){
						s = null; //exclude the record
					}

					break;
				// Type-4 records pass through unchanged and are not renumbered, since only type 0
				// is relocated below.
				case 4:
					break;
				// Every other type, including the boot stream's own end-of-file record, is
				// dropped.
				default:
					s = null;
				}

				if(s == null){    	
					if(SHOW_EXTRACTED_RECORDS && lineIn.length() >0)extractorTextBox.append("Excluded: " + lineIn + "\n");
				}
				else{
					if(SHOW_EXTRACTED_RECORDS)extractorTextBox.append("Included: " + s + "\n");  
					// Kept data records are packed one after another from address 0. Three 16-byte
					// records get 0000, 0010 and 0020, and the checksum is rebuilt over the new
					// fields.
					if(recordType == 0){
						//relocate the record data
						String outputString = s.substring(0,3) + intToHexString(outputAddress, 4) + s.substring(7,s.length());
						outputAddress+= recordByteCount;
						s = outputString;
						s = s.substring(0, s.length()-2); //remove current checksum
						s = s + getChecksumChars(s.substring(1, s.length())); //calculate new checksum
					}

					wrBuffer.write(s);
					wrBuffer.newLine(); 
					linesWritten++;
				}

			}

			rdBuffer.close();

			// Reached only after a complete boot stream pass; any earlier abort leaves s non-null,
			// so the flash file is never opened.
			if(s == null){
				extractorTextBox.append(linesWritten + " records extracted from LDR file.\n");
				FileReader filerd2 = new FileReader(extractorHEXFileName.getText());            		        
				rdBuffer2 = new BufferedReader(filerd2);  
				extractorTextBox.append("Reading input from " + extractorHEXFileName.getText() + "\n");
				// Counters and lineIn are reset so that errors name a line in the flash file, and
				// a data record before any type-4 record is dropped because keepBlock starts
				// false.
				linesRead = 0;
				linesWritten = 0;
				s = null;
				lineIn = null;         
				recordType = 0;
				keepBlock = false;
				segmentAddress = 0;
				while((s = rdBuffer2.readLine())!= null){
					lineIn = s;
					linesRead++;

					if(s.length() < 11 || s.charAt(0) != ':') {
						recordFormatError(linesRead, s, "Not Intel Hex.");
						break;
					}

					// Only the type is parsed here; data records keep their own 16-bit offsets and
					// checksums.
					recordType = Integer.parseInt(s.substring(7,9),16);

					switch(recordType){
					case 0:
						// Data records follow the keep/drop decision made by the latest type-4
						// record.
						if(!keepBlock){
							s = null;
						}

						break;

					case 1: 
						// Every type-1 record is replaced by this fixed string, so it is written
						// whatever its original fields were.
						s= ":0100000100FE"; //end of file record
						break;

					case 4: //Only blocks using segment addresses 2002 - 2007 are used
						// Upper address words 0x2002-0x2007 are kept. For example 0x2003 becomes
						// :020000040003 with checksum F7, because 02+00+00+04+00+03 = 0x09 and its
						// two's complement is 0xF7.
						segmentAddress = Integer.parseInt(s.substring(9,13),16);
						if(segmentAddress >= MIN_BIOS_FLASH_SECTION_ADDRESS_HI && segmentAddress <= MAX_BIOS_FLASH_SECTION_ADDRESS_HI){
							keepBlock = true;
						}
						else{
							keepBlock = false;
						}
						if(keepBlock){
							//relocate the segment relative to the bios flash section base
							segmentAddress = segmentAddress - BIOS_FLASH_BOOT_SECTION_BASE_ADDRESS_HI;
							s = s.substring(0,9);
							s = s + intToHexString(segmentAddress,4);
							s = s + getChecksumChars(s.substring(1, s.length()));
						}
						else{
							s = null; //exclude the record
						}
						break;
					default:
						s = null;

					}

					if(s == null){    	
						if(SHOW_EXTRACTED_RECORDS && lineIn.length() >0)extractorTextBox.append("Excluded: " + lineIn + "\n");
					}
					else{
						if(SHOW_EXTRACTED_RECORDS)extractorTextBox.append("Included: " + s + "\n");    	

						wrBuffer.write(s);
						wrBuffer.newLine();
						linesWritten++;
					}

				}
				rdBuffer2.close();
			}
			// True only when both passes ran to their end; on an abort, the partial file still
			// exists but is neither reported nor handed to SelsaVan.flash.
			if(s==null){
				extractorTextBox.append(linesWritten + " records extracted from .HEX file.\n");
				extractorTextBox.append("Writing output to " + outputFile.getAbsolutePath() + "\n");
				if(extractorSetBIOSName.isSelected()){
					extractorTextBox.append("Setting " + outputFileName +" as new Programming file.\n");
					// Selecting the output as the programming file happens only on success, so a
					// failed run leaves the previous source in place.
					SelsaVan.flash.setSource(outputFile.getAbsolutePath());
				}
			}

			wrBuffer.close();

		}
		catch (IOException ioe){
			// The same dialog covers a missing input, an unwritable output and a failed write, so
			// the report shows no stage for IO errors.
			JOptionPane.showMessageDialog(frame, "Cannot open file.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (NumberFormatException nfe){
			// lineIn holds the line being parsed and linesRead its number in whichever file was
			// being read.
			recordFormatError(linesRead, lineIn, "Not Intel Hex.");
		}
		finally{
			// Closing twice is harmless for these readers and writers, so the explicit closes
			// inside the try can stay alongside these.
			try{
				if(rdBuffer != null) rdBuffer.close();
				if(rdBuffer2 != null) rdBuffer2.close();
				if(wrBuffer != null) wrBuffer.close();
			}
			catch (IOException ioe){}
		}



	}

	/**
	 * Same three stages as extractBios, with the application ranges and base, extractorAPPFileName
	 * for the name, and extractorSetAPPName for the hand-over. Run calls it before extractBios,
	 * and each catches its own errors, so a failure here does not stop the BIOS pass.
	 */
	private void extractAppFile(){

		//check the vertical scroll bar state
		JScrollBar  sb = extractorTextScroll.getVerticalScrollBar();
		if(sb.getValueIsAdjusting() == false){    
			sb.setValue(sb.getMaximum());
		}

		BufferedReader rdBuffer = null, rdBuffer2 = null;
		BufferedWriter wrBuffer = null;
		int linesRead = 0;
		String lineIn = null;
		try{

			//try and extract the application from the ldr file

			FileReader filerd = new FileReader(extractorLDRFileName.getText());
			rdBuffer = new BufferedReader(filerd);

			String outputFileName = extractorLDRFileName.getText();
			outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf(File.separator));
			outputFileName = outputFileName + File.separator + extractorAPPFileName.getText() + ".hex";

			File outputFile = new File(outputFileName);
			FileWriter filewr = new FileWriter(outputFile);
			wrBuffer = new BufferedWriter(filewr);


			int linesWritten = 0;
			String s = null;
			int recordByteCount = 0;
			int recordAddress = 0;
			int recordType = 0;
			int headerByteCount = 0;
			int headerAddressHi = 0;
			int headerAddressLo = 0;
			int headerFlags = 0;

			boolean keepBlock = false;
			int blockSize = 0;
			int segmentAddress = 0;
			int outputAddress = 0;

			extractorTextBox.append("Extracting Application\n");

			//A Program file has a file name record as a data string in ascii Hex
			extractorTextBox.append("Creating file name record\n");

			String  name = extractorAPPFileName.getText();
			s = ":" + intToHexString(name.length()+1, 2) + "0000" //address 0
			+ "09"; // File name record type
			for(int i = 0; i < name.length(); i++){
				s = s + intToHexString(name.charAt(i), 2);
			}
			s = s +"00"; //NULL Terminator
			s = s + getChecksumChars(s.substring(1, s.length()));

			wrBuffer.write(s);
			wrBuffer.newLine();

			extractorTextBox.append("Reading input from " + extractorLDRFileName.getText()+ "\n");
			readLoop:
			while((s = rdBuffer.readLine())!= null){
				lineIn = s;
				linesRead++;

				if(s.length() < 11 || s.charAt(0) != ':') {
					recordFormatError(linesRead, s, "Not Intel Hex.");
					break;
				}

				recordByteCount = Integer.parseInt(s.substring(1,3),16);
				recordAddress = Integer.parseInt(s.substring(3,7),16);
				recordType = Integer.parseInt(s.substring(7,9),16);

				switch(recordType){
				case 0:
					// A header starts a block only once the previous block's byte count has been
					// used up; see extractBios for the layout of the ten header bytes.
					if(blockSize == 0){ //first record in block
						if(s.length() < 29   //no data, or incomplete data field
						|| Integer.parseInt(s.substring(15,17),16) != 0xAD)  //no header marker
						{
							recordFormatError(linesRead, s, "Expected a header.");
							break readLoop;
						}
						//Determine if the block should be kept
						// keep the block if its address range is >= $4000 and <= $7FFF

						headerFlags = Integer.parseInt(s.substring(11,13),16);
						if((headerFlags & 0xC0) > 0){
							break; //record passes through unchanged when flag bits 6 or 7 are set
						}

						headerAddressHi = littleEndianAsciiHexToInt(s.substring(21,25));
						headerAddressLo = littleEndianAsciiHexToInt(s.substring(17,21));

						keepBlock = false;
						// Application blocks are those at 0xFF80xxxx or 0xFFA0xxxx with a low word
						// of 0x4000-0x7FFF, so no block is kept by both passes.
						if(headerAddressHi == APP_BOOT_DATA_ADDRESS_HI &&
								headerAddressLo >= MIN_APP_BOOT_DATA_ADDRESS_LO && headerAddressLo <= MAX_APP_BOOT_DATA_ADDRESS_LO){
							keepBlock = true;
						}
						if(headerAddressHi == APP_BOOT_CODE_ADDRESS_HI &&
								headerAddressLo >= MIN_APP_BOOT_CODE_ADDRESS_LO && headerAddressLo <= MAX_APP_BOOT_CODE_ADDRESS_LO){
							keepBlock = true;
						}

						if((headerFlags & 0x01) == 0){
							headerByteCount = littleEndianAsciiHexToInt(s.substring(25,29));
							blockSize = headerByteCount + 16 - recordByteCount;
						}
					}
					else{
						blockSize -= recordByteCount;
					}

					if(keepBlock == false){
						s = null; //exclude the record
					}

					break;
				case 4:
					break;
				default:
					s = null;
				}

				if(s == null){    	
					if(SHOW_EXTRACTED_RECORDS && lineIn.length() >0)extractorTextBox.append("Excluded: " + lineIn + "\n");
				}
				else{
					if(SHOW_EXTRACTED_RECORDS)extractorTextBox.append("Included: " + s + "\n");  
					if(recordType == 0){
						//relocate the record data
						String outputString = s.substring(0,3) + intToHexString(outputAddress, 4) + s.substring(7,s.length());
						outputAddress+= recordByteCount;
						s = outputString;
						s = s.substring(0, s.length()-2); //remove current checksum
						s = s + getChecksumChars(s.substring(1, s.length())); //calculate new checksum
					}

					wrBuffer.write(s);
					wrBuffer.newLine(); 
					linesWritten++;
				}

			}

			rdBuffer.close();

			if(s == null){
				extractorTextBox.append(linesWritten + " records extracted from LDR file.\n");
				FileReader filerd2 = new FileReader(extractorHEXFileName.getText());            		        
				rdBuffer2 = new BufferedReader(filerd2);  
				extractorTextBox.append("Reading input from " + extractorHEXFileName.getText() + "\n");
				linesRead = 0;
				linesWritten = 0;
				s = null;
				lineIn = null;         
				recordType = 0;
				keepBlock = false;
				segmentAddress = 0;
				while((s = rdBuffer2.readLine())!= null){
					lineIn = s;
					linesRead++;

					if(s.length() < 11 || s.charAt(0) != ':') {
						recordFormatError(linesRead, s, "Not Intel Hex.");
						break;
					}

					recordType = Integer.parseInt(s.substring(7,9),16);

					switch(recordType){
					case 0:
						if(!keepBlock){
							s = null;
						}

						break;

					case 1: 
						s= ":0100000100FE"; //end of file record
						break;

					case 4: //Only blocks using segment addresses 200A - 2017 are used
						segmentAddress = Integer.parseInt(s.substring(9,13),16);
						// Upper address words 0x200A-0x2017 are kept; the rest, and the data
						// records under them, are dropped.
						if(segmentAddress >= MIN_APP_FLASH_SECTION_ADDRESS_HI && segmentAddress <= MAX_APP_FLASH_SECTION_ADDRESS_HI){
							keepBlock = true;
						}
						else{
							keepBlock = false;
						}
						if(keepBlock){
							//relocate the segment relative to the application flash section base
							segmentAddress = segmentAddress - APP_FLASH_BOOT_SECTION_BASE_ADDRESS_HI;
							s = s.substring(0,9);
							s = s + intToHexString(segmentAddress,4);
							s = s + getChecksumChars(s.substring(1, s.length()));
						}
						else{
							s = null; //exclude the record
						}
						break;
					default:
						s = null;

					}

					if(s == null){    	
						if(SHOW_EXTRACTED_RECORDS && lineIn.length() >0)extractorTextBox.append("Excluded: " + lineIn + "\n");
					}
					else{
						if(SHOW_EXTRACTED_RECORDS)extractorTextBox.append("Included: " + s + "\n");    	

						wrBuffer.write(s);
						wrBuffer.newLine();
						linesWritten++;
					}

				}
				rdBuffer2.close();
			}
			if(s==null){
				extractorTextBox.append(linesWritten + " records extracted from .HEX file.\n");
				extractorTextBox.append("Writing output to " + outputFile.getAbsolutePath() + "\n");
				if(extractorSetAPPName.isSelected()){
					extractorTextBox.append("Setting " + outputFileName +" as new Programming file.\n");
					SelsaVan.flash.setSource(outputFile.getAbsolutePath());
				}

			}

			wrBuffer.close();

		}
		catch (IOException ioe){
			JOptionPane.showMessageDialog(frame, "Cannot open file.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (NumberFormatException nfe){
			recordFormatError(linesRead, lineIn, "Not Intel Hex.");
		}
		finally{
			try{
				if(rdBuffer != null) rdBuffer.close();
				if(rdBuffer2 != null) rdBuffer2.close();
				if(wrBuffer != null) wrBuffer.close();
			}
			catch (IOException ioe){}
		} 

	}

	/**
	 * Appends a two-line entry to the report naming the line number, the reason and the raw line;
	 * callers then stop their pass.
	 */
	private void recordFormatError(int line, String s, String reason){
		extractorTextBox.append("Record format error at line " + line +" " + reason + "\n");
		extractorTextBox.append(">>>" + s +"\nAborted.\n");
	}

	/**
	 * Reads the string as byte pairs from the end, so "0040" becomes "+4000" = 16384.
	 * Integer.parseInt accepts the leading plus sign, and an odd-length string loses its first
	 * character.
	 */
	private int littleEndianAsciiHexToInt(String s){  //reverses the byte order of a little endian hex ascii value
		String hexText = "+";
		for(int i = s.length(); i > 1; i = i-2){
			hexText = hexText + s.charAt(i - 2);
			hexText = hexText + s.charAt(i - 1);
		}

		return Integer.parseInt(hexText,16);
	}

	/**
	 * Pads with leading zeros to at least len digits and upper-cases them, so 10 with len 2 gives
	 * "0A"; longer values are not cut.
	 */
	private static String intToHexString(int x, int len){
		String s = Integer.toString(x, 16);
		while(s.length() < len){
			s = '0' + s;
		}
		return s.toUpperCase();
	}

	/**
	 * Digits lose 48 and letters lose 55, so 'A' maps to 10. The result is a signed byte: "FF"
	 * gives -1 and "80" gives -128. Non-hex characters give meaningless values rather than an
	 * exception.
	 */
	private byte asciiHexToByte(char hi, char lo){
		hi = Character.toUpperCase(hi); lo = Character.toUpperCase(lo);
		byte lowNibble = (byte)lo;
		if(lo <= '9'){
			lowNibble-= 48; //'0'
		}
		else{
			lowNibble-=55; //'A' + 10
		}
		byte highNibble = (byte)hi;
		if(hi <= '9'){
			highNibble-= 48; //'0'
		}
		else{
			highNibble-=55; //'A' + 10
		}
		highNibble = (byte)(highNibble << 4);
		highNibble += lowNibble;

		return highNibble;

	} 

	/**
	 * The input must hold an even number of hex digits, with no colon. The bytes are summed, and
	 * the two's complement of the low byte is returned, so 0x09 gives "F7". Signed byte values do
	 * not change the result, because only the sum modulo 256 survives the final mask.
	 */
	private String getChecksumChars(String s){
		int checksum = 0;
		for(int i = 0; i < s.length(); i+=2){
			checksum += asciiHexToByte(s.charAt(i),s.charAt(i+1));
		}
		checksum = checksum ^ 0xFF;
		checksum++;
		checksum = checksum & 0xFF;
		//return in hex ascii
		return intToHexString(checksum, 2);
	}


	/**
	 * Closing hides the frame instead of disposing it and re-enables the button that opens it.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		if (e.getSource() == frame){
			extractorButton.setEnabled(true);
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



	/**
	 * Checking one box clears the other. The clear fires a second event for the now-unchecked box,
	 * which changes nothing, so the pair never loops.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == extractorSetAPPName){
			if(extractorSetAPPName.isSelected() == true){
				extractorSetBIOSName.setSelected(false);
			}
		}

		if (e.getSource() == extractorSetBIOSName){
			if(extractorSetBIOSName.isSelected() == true){
				extractorSetAPPName.setSelected(false);
			}
		}
	}

	/**
	 * Each branch tests the event source, so one listener serves all five buttons.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == extractorButton){
			extractorButton.setEnabled(false);
			frame.setVisible(true);
		}

		if (e.getSource() == extractorRunButton){
			// Both extractions run on the event thread and reread both input files. Done is
			// appended whether or not either one failed.
			extractorRunButton.setEnabled(false);	
			extractAppFile();
			extractBios();

			extractorTextBox.append("Done\n");
			extractorRunButton.setEnabled(true);

		}
		if (e.getSource() == extractorResetButton){
			// Clears the whole report; the file fields and checkboxes are kept.
			extractorTextBox.setText(null);

		}


		if (e.getSource() == extractorLDRFileButton){
			int returnVal = chooserLDR.showOpenDialog(frame);
			if(returnVal == JFileChooser.APPROVE_OPTION){
				File file = chooserLDR.getSelectedFile();
				// Given a file, JFileChooser uses its parent as the current directory, so the next
				// dialog opens where the last pick was.
				chooserLDR.setCurrentDirectory(file);	
				if(filterLDR.accept(file)){
					// The path is stored before the open test, so an unreadable file is still kept
					// as the input and only the dialog reports it.
					extractorLDRFileName.setText(file.getAbsolutePath());
					try{
						// Opened and closed at once only to confirm the file can be read; nothing
						// is parsed until Run.
						FileReader filerd = new FileReader(file);            		        
						BufferedReader buffer = new BufferedReader(filerd);                

						buffer.close();

					}
					catch (IOException ioe){
						JOptionPane.showMessageDialog(frame, "Cannot open file.", "Error", JOptionPane.ERROR_MESSAGE);
					}

				}
				else{
					JOptionPane.showMessageDialog(frame, "Filename extension must be .ldr", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		if (e.getSource() == extractorHEXFileButton){
			int returnVal = chooserHEX.showOpenDialog(frame);
			if(returnVal == JFileChooser.APPROVE_OPTION){
				File file = chooserHEX.getSelectedFile();
				// As with the boot stream chooser, the next dialog opens in this file's directory.
				chooserHEX.setCurrentDirectory(file);   
				if(filterHEX.accept(file)){
					// Stored as an absolute path; the extraction methods read it only after the
					// boot stream pass has finished cleanly.
					extractorHEXFileName.setText(file.getAbsolutePath());
					try{
						FileReader filerd = new FileReader(file);            		        
						BufferedReader buffer = new BufferedReader(filerd);                

						buffer.close();

					}
					catch (IOException ioe){
						JOptionPane.showMessageDialog(frame, "Cannot open file.", "Error", JOptionPane.ERROR_MESSAGE);
					}

				}
				else{
					JOptionPane.showMessageDialog(frame, "Filename extension must be .hex", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

	}

}
