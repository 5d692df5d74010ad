/*
 * Runs an internal window that reprograms a networked controller's flash memory, using one of two
 * command protocols chosen by SelsaVan.protocol: the 196 path uses MHX files and sector-by-sector
 * erase, and the BF path uses HEX files and a chosen memory A, B or BIOS. All widgets and state
 * are static and shared, so the constructor must run before comThread or the handlers touch them.
 * The button handlers only set comThreadState. comThread does one step of the selected state per
 * call, sending commands through SelsaVan.doComm, reading SelsaVan.reply and choosing the next
 * state. States such as READY and WAITING advance only on later calls. Every session ends in the
 * CLOSE_BF cleanup, which restores IDLE and re-enables the tool and protocol buttons.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;

//controller programming

public class Flash extends JFrame implements ActionListener, InternalFrameListener{
	
	/**
	 * The tool's window. It is static so comThread and the dialog helpers can use it as their
	 * parent component.
	 */
	static JInternalFrame frame;
	static Dimension frameSize;
	static JPanel panel;
	static JButton flashConnectButton;
	static JButton flashToolButton;
	static JButton flashABButton;
	static JButton flashGoButton;
	static JPanel flashFilePanel;
	static JButton flashFileButton;
	static JTextArea flashTextBox;
	static JTextField flashFileName;
	static JScrollPane flashTextScroll;
	
	/**
	 * Sector count taken from the first reply byte to 'OE?' in GET_SECTORS_196. ERASE_196 uses it
	 * as both the loop bound and the progress bar maximum.
	 */
	static int sectors;
	/**
	 * Memory letter from the 'OI' reply, or '?' when there was no reply. It is used only in log
	 * and progress text.
	 */
	static char inactiveDevice;
	/**
	 * Set from selectMemoryDialog to 'A', 'B', 'X' or '?'. In the BF path it is sent as the third
	 * byte of the 'OE' and 'OM' commands.
	 */
	static char selectedDevice = '?';
	/**
	 * Counts calls made in WAITING_196. WAIT is both the number of calls to wait and the
	 * SelsaVan.sleepTime set on each call.
	 */
	static int waitTime;
	static final int WAIT = 100;
	
	/**
	 * Kept static so each chooser remembers its last directory. chooserMHX serves the 196 path and
	 * chooserHEX serves the BF path.
	 */
	static JFileChooser chooserMHX = new JFileChooser();
	static JFileChooser chooserHEX = new JFileChooser();
	static FileFilter filterMHX = new MHXFilter();
	static FileFilter filterHEX = new HEXFilter();
	
	/**
	 * States ending in 196 belong to one protocol and states ending in BF to the other. Several
	 * 196 error paths jump straight to CLOSE_BF, because that state holds the shared cleanup.
	 */
	static enum comState {IDLE, 
						OPEN_196, 	
						GET_STATUS_196, 
						READY_196,
						GET_SECTORS_196, 
						ERASE_196,
						GO_196,		
						SET_MEMORY_196, 
						WAITING_196,
						CLOSE_196,
						OPEN_BF,	
						GET_STATUS_BF, 
						READY_BF,
						ERASE_BEGIN_BF, 
						ERASE_BF,
						GO_BF,		
						SET_MEMORY_BF, 
						WAITING_BF,
						CLOSE_BF};
	/**
	 * Written by actionPerformed and internalFrameClosing, then read and advanced by comThread.
	 */
	static comState comThreadState;
	
	/**
	 * CR separates reply fields, and a reply starting with CR is the BF acknowledgement. An ESC in
	 * erase output ends ERASE_BF.
	 */
	static final byte CR = 0x0D;
	static final byte ESC = 0x1B;
	
	/**
	 * Set when the tool window opens and cleared by the CLOSE_BF cleanup.
	 */
	static boolean interlock = false;
	
	//used distinguish applications
	static String appCheckString;
	/**
	 * The HEX file name must contain one of these two strings. OPEN_BF resets them to defaults,
	 * then replaces them with the IDs the controller reports when its 'OO' reply is long enough.
	 */
	static String biosCheckString;

	
	/**
	 * Builds the toolbar, the file panel, the log area and the hidden internal frame. Go and AB
	 * stay disabled until a status reply arrives, and the tool button starts disabled; in this
	 * class it is re-enabled by the CLOSE_BF cleanup.
	 */
	Flash() {
	
		// A plain relative path like this resolves against the process working directory.
		Image flashTool = Toolkit.getDefaultToolkit().getImage("Images/flashTool.gif");
		ImageIcon flashToolIcon = new ImageIcon(flashTool);
		
		Image connect = Toolkit.getDefaultToolkit().getImage("Images/Connect.gif");
		ImageIcon connectIcon = new ImageIcon(connect);
		
		Image flash = Toolkit.getDefaultToolkit().getImage("Images/flash.gif");
		ImageIcon flashIcon = new ImageIcon(flash);
		
		Image AB = Toolkit.getDefaultToolkit().getImage("Images/AB.gif");
		ImageIcon ABIcon = new ImageIcon(AB);
		
		Image loadDisk = Toolkit.getDefaultToolkit().getImage("Images/loadDisk.gif");
		ImageIcon loadDiskIcon = new ImageIcon(loadDisk);
  		
//  		TRANSPORT CONTROLS	
//  flash tool button
		
		flashToolButton = new JButton(flashToolIcon);
		flashToolButton.setToolTipText("Flash programming tool");
		flashToolButton.setBorder(BorderFactory.createRaisedBevelBorder());
		flashToolButton.setFocusable(false);
		flashToolButton.addActionListener(this);
		flashToolButton.setEnabled(false);
		
// flash file button manage button panel
		
		flashFileButton = new JButton(loadDiskIcon);
		flashFileButton.setToolTipText("Select flash file");
		flashFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		flashFileButton.setFocusable(false); 
		flashFileButton.addActionListener(this);
		JLabel flashProgLabel = new JLabel("Programming file ");	
		flashProgLabel.setFont(SelsaVan.font);	
		// Read-only. It is filled by setSource, and comThread uses its text both as the file path
		// to send and for the file type checks.
		flashFileName = new JTextField("", 30);
		flashFileName.setFont(SelsaVan.font);
		flashFileName.setEditable(false);
		flashFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flashFilePanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		flashFilePanel.setMinimumSize(new Dimension(400, 40));
		flashFilePanel.setPreferredSize(new Dimension(600, 60));
		flashFilePanel.setMaximumSize(new Dimension(600, 60));
		flashFilePanel.add(flashProgLabel);
		flashFilePanel.add(flashFileName);
		flashFilePanel.add(flashFileButton);

// create connect button		
		flashConnectButton = new JButton(connectIcon);
		flashConnectButton.setToolTipText("Connect with control");
		flashConnectButton.setBorder(BorderFactory.createRaisedBevelBorder());
		flashConnectButton.setFocusable(false); 
		flashConnectButton.addActionListener(this);
		
// create flash button		
		flashGoButton = new JButton(flashIcon);
		flashGoButton.setToolTipText("Start transfer to control");
		flashGoButton.setBorder(BorderFactory.createRaisedBevelBorder());
		flashGoButton.setFocusable(false); 
		flashGoButton.addActionListener(this);
		flashGoButton.setEnabled(false);
		
// create AB button		
		flashABButton = new JButton(ABIcon);
		flashABButton.setToolTipText("Change active memory");
		flashABButton.setBorder(BorderFactory.createRaisedBevelBorder());
		flashABButton.setFocusable(false); 
		flashABButton.addActionListener(this);
		flashABButton.setEnabled(false);

// combine buttons in bar
		JToolBar flashbar = new JToolBar();
		flashbar.setFloatable(false);
		flashbar.addSeparator();
// add connect button
		flashbar.add(flashConnectButton);
		flashbar.addSeparator();
// add flash button		
		flashbar.add(flashGoButton);
		flashbar.addSeparator();
// add AB button		
		flashbar.add(flashABButton);
		flashbar.addSeparator();
// add manage button panel		
		flashbar.add(flashFilePanel);
		flashbar.addSeparator();
// TEXT WINDOW
		flashTextBox = new JTextArea();
		flashTextBox.setFont(SelsaVan.font);
		flashTextBox.setBorder(BorderFactory.createLineBorder(Color.gray));
		flashTextBox.setEditable(false);
		flashTextBox.setLineWrap(true);
		
// PANEL		
		panel = new JPanel(new BorderLayout());
		panel.add(flashbar, BorderLayout.NORTH);
		panel.add(flashTextBox, BorderLayout.CENTER);
	
// CONFIGURE DISPLAY	

		frame = new JInternalFrame("Flash Programming", true, true, false, false);
		frame.setDefaultCloseOperation(JInternalFrame.EXIT_ON_CLOSE);
		frameSize = new Dimension(800, 600);
		frame.setSize(frameSize);
		frame.setVisible(false);
		frame.setFrameIcon(flashToolIcon);
		frame.addInternalFrameListener(this);

		frame.add(panel);
		// Removing the accept-all filter leaves each chooser showing only its own file type.
		chooserMHX.setAcceptAllFileFilterUsed(false);
		chooserMHX.setFileFilter(new MHXFilter());
      	chooserMHX.updateUI();
      	chooserHEX.setAcceptAllFileFilterUsed(false);
		chooserHEX.setFileFilter(new HEXFilter());
      	chooserHEX.updateUI();
      	
      	// Starting in IDLE makes the first comThread call just set the button states.
      	comThreadState = comState.IDLE;
      	
      
   	}
   	
// Error message
   	public static void errorDialog(final String s) {		
		// Modal, so it blocks the calling thread until dismissed. Any comThread step that shows it
		// pauses there.
		JOptionPane.showMessageDialog(frame, s, "ERROR", JOptionPane.ERROR_MESSAGE);
	}
	
   	/**
   	 * One step per call. f holds a command of two ASCII letters plus an optional parameter byte. A
   	 * replyLength of zero or less is treated as no response, and reply bytes are read from
   	 * SelsaVan.reply.
   	 */
   	static void comThread() {
		//thread to handle communication
		byte[] f = new byte[10];
		int replyLength;
		
		switch(comThreadState) {
			case IDLE: 
				flashConnectButton.setEnabled(true);
				flashGoButton.setEnabled(false);
				flashABButton.setEnabled(false);
			break;
////////////////////////////////////////////////////////////////			
			case OPEN_196: 
				flashConnectButton.setEnabled(false);
				flashTextBox.append("Preparing control...\n");
				// A reply 'R' means the control was deactivated and 'B' means busy. Any other
				// answer goes straight to CLOSE_BF, so no 'OC' release is sent.
				if(SelsaVan.com.openConnection(Networks.ip)){   		
					f[0] = 'O';
					f[1] = 'O';
					replyLength = SelsaVan.doComm(f, 2, 0);
					if(replyLength > 0){
						if(SelsaVan.reply[0] == 'R') {
							flashTextBox.append("Control deactivated.\n");
							comThreadState = comState.GET_STATUS_196; //normal response
						}
						else if(SelsaVan.reply[0] == 'B') {
							flashTextBox.append("Control busy.\n");
							comThreadState = comState.CLOSE_196;	// abort		
						}
						else {
							flashTextBox.append("No valid response.\n");
							errorDialog("Check target processor selection.\n");
							comThreadState = comState.CLOSE_BF; //abort	
						}							
					}
					else {
						flashTextBox.append("No valid response.\n");
						comThreadState = comState.CLOSE_BF;	//abort		
					}			
				}
				else {
					errorDialog("No response from this IP Address");
					comThreadState = comState.CLOSE_BF;		//abort	
				}
			break;	
			
			case GET_STATUS_196: 
				flashTextBox.append("Getting control status....\n");
				
				f[0] = 'O';
				f[1] = 'I';
				// The first reply byte is the letter of the inactive memory, which is the one the
				// erase step names.
				replyLength = SelsaVan.doComm(f, 2, 0);  //ask for inactive device 
				if(replyLength > 0){
					inactiveDevice = (char) SelsaVan.reply[0];
				}
				else {
					inactiveDevice = '?';
				}
				
				f[0] = 'O';
				f[1] = 'S';
				// The status query gets 200 retries. setDefaultRetries at the end of this case
				// restores the default on both outcomes.
				SelsaVan.com.setRetries(200);		//ask for controller status
				replyLength = SelsaVan.doComm(f, 2, 0);
				if(replyLength > 0){
					
					// CR becomes a newline and bytes of 0x20 or more are appended. Because Java
					// bytes are signed, bytes 0x80 to 0xFF are negative and are dropped along with
					// other control bytes.
					for(int i=0; i<replyLength; i++){
						if(SelsaVan.reply[i] == CR)flashTextBox.append("\n");
						else if(SelsaVan.reply[i] >= 0x20)
							flashTextBox.append(new String(SelsaVan.reply, i, 1));
						
					}
					
					flashGoButton.setEnabled(true);
					flashABButton.setEnabled(true);
					comThreadState = comState.READY_196; //normal response
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.CLOSE_196;	//abort		
				}
				SelsaVan.com.setDefaultRetries();
				
			break;
			
			// Repeats on every call. It re-enables the buttons and polls 'OO', and only a 'B'
			// reply or no reply leaves this state.
			case READY_196: 
				flashConnectButton.setEnabled(true);
				flashGoButton.setEnabled(true);
				flashABButton.setEnabled(true);
				
				// check control still ready
				f[0] = 'O';
				f[1] = 'O';
				replyLength = SelsaVan.doComm(f, 2, 0);  
				if(replyLength > 0){
					if(SelsaVan.reply[0] == 'B') {
						flashTextBox.append("control busy.\n");
						comThreadState = comState.CLOSE_196;	// abort	
					}
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.CLOSE_196;	// abort	
				}
			break;
			
			case GET_SECTORS_196: 
				// contains is case-sensitive, so "prog.MHX" passes and "prog.mhx" is rejected
				// here.
				boolean flashFile = flashFileName.getText().contains(".MHX");
				
				if(!flashFile){
					errorDialog("Incorrect file type");
					comThreadState = comState.READY_196;
					break;
				}
				flashConnectButton.setEnabled(false);
				flashGoButton.setEnabled(false);
				flashABButton.setEnabled(false);
				f[0] = 'O';
				f[1] = 'E';
				f[2] = '?';
				// 'OE?' asks how many sectors there are. Only the first reply byte is used.
				replyLength = SelsaVan.doComm(f, 3, 0); 
				if(replyLength >0){
					sectors = SelsaVan.reply[0];
					comThreadState = comState.ERASE_196; //normal response
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.READY_196;	// abort	
				}
			break;
			
			case ERASE_196: 
				flashTextBox.append("Erasing Memory " + inactiveDevice + "...\n");	
				
				//show progress bar
				SelsaVan.progressBar.setMaximum(sectors);
				SelsaVan.progressBar.setValue(0);
				SelsaVan.progressBarLegend.setText("Erasing Memory " + inactiveDevice + "...");
				SelsaVan.progressBarPanel.setVisible(true);
				
				f[0] = 'O';
				f[1] = 'E';
				// Erases sectors one by one. For example, with sectors = 3 it sends OE 1, OE 2, OE
				// 3, and GO_196 is set only after the third reply. If sectors is zero the loop
				// does not run and the state stays ERASE_196.
				for(int s=1; s<=sectors; s++){
					f[2] = (byte) s;
					SelsaVan.com.setRetries(200);	
					replyLength = SelsaVan.doComm(f, 3, 0); 
					SelsaVan.com.setDefaultRetries(); 
					if(replyLength > 0) {
						SelsaVan.progressBar.setValue(s);  //update progress bar
						if(s==sectors){
							flashTextBox.append("Memory " + inactiveDevice + " erased.\n");
							comThreadState = comState.GO_196; //normal response
						}	
					}
					else {
						flashTextBox.append("No valid response.\n");	
						comThreadState = comState.READY_196;	// abort	
						break;
					}	
				}
				SelsaVan.progressBarPanel.setVisible(false); //hide progress bar
			break;	
			
			case GO_196:
				// 'Y' replies with the fragment size in its first two bytes, combined by
				// SelsaVan.bytesToInt. That is why the reply must be longer than one byte.
				int fragmentSize = SelsaVan.DEFAULTFRAGMENTSIZE; //for now
				f[0] = 'Y';
				replyLength = SelsaVan.doComm(f, 1, 0); 
				
				if(replyLength > 1){
					fragmentSize = SelsaVan.bytesToInt(SelsaVan.reply[0], SelsaVan.reply[1]);
					
					// Each frame is 'O', 'W', the decoded data bytes and a trailing 0, and it must
					// fit within fragmentSize.
					byte [] b = new byte [fragmentSize];  //buffer for MHX file
					int progress, lastLineLength, bufLength;
					String s;
					boolean sent;
					
					try {		
						File file = new File(flashFileName.getText());
						if(!file.exists())
							throw new IOException();
											
						FileReader filerd = new FileReader(flashFileName.getText());
						BufferedReader rdBuffer = new BufferedReader(filerd);
						
						//display progress bar
						SelsaVan.progressBar.setMaximum((int) file.length());	  //display amount done
						SelsaVan.progressBar.setValue(0);
						SelsaVan.progressBarLegend.setText("Sending file to Memory " + inactiveDevice + "...");
						SelsaVan.progressBarPanel.setVisible(true);
						
						flashTextBox.append("Sending file...\n");
						
						progress = 0;
						lastLineLength = 0;
						s = null;
						b[0] = 'O';
						b[1] = 'W';
						bufLength = 2;
						sent = false;
						
						// Before a line is added, the buffer is sent if the line's character count
						// might not fit. For example, with fragmentSize 256, bufLength 200 and a
						// 60-character line, 200 >= 196 triggers a send. At end of file any
						// remaining data is sent.
						do {
							s = rdBuffer.readLine();
							
							//if no more data in this file or buffer full, send buffer
							if((s == null && bufLength > 2) || (s != null && bufLength >= (fragmentSize -  s.length()))){
								// The 0 marks the end of the data. Resetting bufLength to 2 keeps
								// the 'OW' header for the next frame.
								b[bufLength] = 0;	//end of data
								bufLength++;
								replyLength = SelsaVan.doComm(b, bufLength, 0);
								if(replyLength > 0) {	
									//update progress bar
									progress += lastLineLength;
									lastLineLength = 0;
									SelsaVan.progressBar.setValue(progress);			
								}
								else {
									flashTextBox.append("Error, transfer terminated.\n");	
									// Leaves the do-while with s still non-null, so "Done." is not
									// printed.
									break;
								}
								bufLength = 2;
								sent = true;	//flag last file transfer
							}					
							
							// Lines of two characters or fewer are skipped. Character 0 is
							// dropped, character 1 is kept as a raw byte, and the rest is decoded
							// in hex pairs. For example, "X3A0FF" gives '3', 0xA0, 0xFF.
							if(s != null && s.length() > 2){
								lastLineLength += s.length() + 2; // EOL chars anyway
								//keep the record type character
								b[bufLength] = (byte) s.charAt(1);
								bufLength++;
								s = s.substring(2, s.length());						
								for(int j=0;j<s.length();j+=2){ 
								// Convert ASCII hex to byte and store
									b[bufLength] = asciiHexToByte(s.charAt(j), s.charAt(j+1));
									bufLength++;
								}
							}	
						} while(s != null);
						rdBuffer.close();
						// s is null only when the loop ended by reaching end of file.
						if(s == null){
							flashTextBox.append("Done.\n\n");
						}
					}
					catch(IOException ioe){
						errorDialog("Cannot open programming file.");		
					}
					// Runs after both success and a file error, so the bar is hidden and the tool
					// returns to READY_196 either way.
					SelsaVan.progressBarPanel.setVisible(false); //hide progress bar
					comThreadState = comState.READY_196; //
				}
				else {
					flashTextBox.append("No valid response.\n");	
					comThreadState = comState.READY_196;	// abort
				}
			break;
			
			// 'OM' switches the active memory. A reply of '?' means a refusal; otherwise the
			// reply's first byte is the newly selected memory letter and the control restarts, so
			// the connection is closed here.
			case SET_MEMORY_196: 
				flashConnectButton.setEnabled(false);
				flashGoButton.setEnabled(false);
				flashABButton.setEnabled(false);
				
				SelsaVan.com.setRetries(200);
				f[0] = 'O';
				f[1] = 'M';
				replyLength = SelsaVan.doComm(f, 2, 0);  //switch active memory device 
				if(replyLength > 0){
					if(SelsaVan.reply[0] == '?') {
						flashTextBox.append("Cannot change memory device.\n");
						comThreadState = comState.READY_196;
					}
					else {
						//device active
						flashTextBox.append("Memory " + (char)SelsaVan.reply[0] + " selected.\n");
						flashTextBox.append("Waiting for control to restart...\n");
						
						SelsaVan.com.closeConnection();
						
						//reset timer
						waitTime = 0;
						SelsaVan.progressBar.setValue(waitTime);
						SelsaVan.progressBar.setMaximum(WAIT);
						SelsaVan.progressBarLegend.setText("Waiting for control to restart...");
						//show progress bar
						SelsaVan.progressBarPanel.setVisible(true);
						comThreadState = comState.WAITING_196;
					}
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.READY_196;
				}						
			break;
			
			// For example, with WAIT = 100 this state lasts 100 calls, each setting sleepTime to
			// 100, and then moves to the CLOSE_BF cleanup.
			case WAITING_196:
				waitTime++;
				//update progress bar
				if(waitTime >= WAIT) {
					SelsaVan.progressBarPanel.setVisible(false);
					comThreadState = comState.CLOSE_BF;	//cleanup
				}
				else {
					SelsaVan.progressBar.setValue(waitTime);
					SelsaVan.sleepTime = WAIT;
				}
			break;
			
			case CLOSE_196: //close tool, release control's application	
				// 'OC' reactivates the control's application and is sent only while com.tcp is
				// set. The state then drops to CLOSE_BF.
				if(SelsaVan.com.tcp != null) {
					f[0] = 'O';
					f[1] = 'C';
					replyLength = SelsaVan.doComm(f, 2, 0);
	      			if(replyLength > 0) {
	      				flashTextBox.append("Control reactivated.\n");
	      			}
	      			else {
	      				flashTextBox.append("No valid response.\n");
	      			}
	      			SelsaVan.sleepTime = 2000;	//pause after action
				}        			
      			comThreadState = comState.CLOSE_BF; //drop to cleanup below
      		break;
////////////////////////////////////////////////////			
			case OPEN_BF: 
				flashConnectButton.setEnabled(false);
				flashTextBox.append("Preparing control...\n");
				// These defaults stay in force when the 'OO' reply is a bare CR.
				appCheckString = "E7kV";   //default
				biosCheckString = "E7kBIOS";
				if(SelsaVan.com.openConnection(Networks.ip)){   
		
					f[0] = 'O';
					f[1] = 'O';
					replyLength = SelsaVan.doComm(f, 2, 0);  //should be just CR 
					if(replyLength > 0){
						// A reply starting with CR keeps the default IDs. A reply longer than 10
						// bytes is read as the application ID, CR, BIOS ID, CR, for example
						// "APP1\rBIOS1\r...". Anything else counts as busy.
						if(SelsaVan.reply[0] == CR) {
							flashTextBox.append("Connected\n");
							comThreadState = comState.GET_STATUS_BF; //normal response
						}
						else if(replyLength > 10) { //reply should include applications' ID
							//get application and bios IDs
							StringBuilder appId = new StringBuilder();
							StringBuilder biosId = new StringBuilder();
							int i = 0;
							while((i < replyLength) && (SelsaVan.reply[i] != CR)) appId.append((char)SelsaVan.reply[i++]);
							// Skips the CR that separates the two IDs.
							i++;
							while((i < replyLength) && (SelsaVan.reply[i] != CR)) biosId.append((char)SelsaVan.reply[i++]);
							appCheckString = appId.toString();
							biosCheckString = biosId.toString();
							flashTextBox.append("Connected\n");
							comThreadState = comState.GET_STATUS_BF; //normal response
							// This break leaves the switch, with the same effect as the case's
							// closing break.
							break;
						}
						else {
							flashTextBox.append("Control busy.\n");
							comThreadState = comState.CLOSE_BF;	// abort
							break;
						}				
					}
					else {
						flashTextBox.append("No valid response.\n");
						comThreadState = comState.CLOSE_BF;	// abort			
					}			
				}
				else {
					errorDialog("No response from this IP Address\nCheck target processor selection.\n");
					comThreadState = comState.CLOSE_BF;	// abort
				}
			break;
			
			case GET_STATUS_BF: 
				flashTextBox.append("Getting control status....\n");
				f[0] = 'O';
				f[1] = 'S';
				
				SelsaVan.com.setRetries(200);
				replyLength = SelsaVan.doComm(f, 2, 0);
				if(replyLength > 0){
					
					for(int i=0; i<replyLength; i++){
						if(SelsaVan.reply[i] == CR)flashTextBox.append("\n");
						else if(SelsaVan.reply[i] >= 0x20)flashTextBox.append(new String(SelsaVan.reply, i, 1));				
					}
					
					flashGoButton.setEnabled(true);
					flashABButton.setEnabled(true);
					comThreadState = comState.READY_BF; //normal response
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.CLOSE_BF;	// abort		
				}
				SelsaVan.com.setDefaultRetries();		
			break;
			
			case READY_BF: 
				//This state loops until user runs another function or cancels the window
				flashConnectButton.setEnabled(true);
				flashGoButton.setEnabled(true);
				flashABButton.setEnabled(true);
				
				//check control still connected - any status response
				f[0] = 'O';
				f[1] = 'O';
				replyLength = SelsaVan.doComm(f, 2, 0);  
				if(replyLength > 0){
					int i;
					// Scans for a CR. A reply with no CR at all is treated as busy and closes the
					// session.
					for(i = 0; (i< replyLength) && (SelsaVan.reply[i] != CR); i++);
					if(i >= replyLength){
						flashTextBox.append("control busy.\n");
						comThreadState = comState.CLOSE_BF;	// abort	
					}
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.CLOSE_BF;	// abort	
				}
			break;
			
			case ERASE_BEGIN_BF: 
				flashConnectButton.setEnabled(false);
				flashGoButton.setEnabled(false);
				flashABButton.setEnabled(false);		
				// Blocks on the dialog. Cancel or dismissing it gives '?', which returns to
				// READY_BF.
				selectedDevice = selectMemoryDialog("Select memory to re-program");
				if((selectedDevice != 'A') && (selectedDevice != 'B') && (selectedDevice != 'X')){
					comThreadState = comState.READY_BF;
					break;
				}
				
				// With the default IDs, "E7kV_2.hex" on memory 'A' passes. "E7kBIOS.hex" passes
				// only with 'X'. A name without lowercase ".hex", or one containing both IDs, is
				// rejected.
				boolean biosFile = flashFileName.getText().contains(biosCheckString);
				boolean appFile = flashFileName.getText().contains(appCheckString);
				boolean extension = flashFileName.getText().contains(".hex");
				
				if(!extension || !(biosFile || appFile) ||  //wrong format 
						(biosFile && appFile) ||  // or no unique case
						(appFile && (selectedDevice == 'X')) ||  // or wrong application 
						(biosFile && (selectedDevice != 'X'))) {  // or wrong BIOS
					errorDialog("Incorrect file type");
					comThreadState = comState.READY_BF;
					break;
				}
				
				f[0] = 'O';
				f[1] = 'E';
				f[2] = (byte) selectedDevice;
				
				replyLength = SelsaVan.doComm(f, 3, 0); 
				// The 'OE' plus device command counts as accepted only when the reply begins with
				// CR.
				if((replyLength > 0) && (SelsaVan.reply[0] == CR)){
					comThreadState = comState.ERASE_BF; //normal response
				}
				else {
					flashTextBox.append("No valid response.\n");	
					comThreadState = comState.READY_BF;	// abort	
				}
			break;
			
			// Polls 'OP' inside one call until erasing ends. A '%' reply is parsed as one skipped
			// character, hex progress, a comma, then hex maximum. For example, "% 32,64" gives
			// 0x32 * 100 / 0x64 = 50 percent.
			case ERASE_BF:
				flashTextBox.append("Erasing memory " + selectedDevice + "...\n");	
				SelsaVan.progressBar.setMaximum(100);	  //display %
				SelsaVan.progressBar.setValue(0);
				SelsaVan.progressBarLegend.setText("Erasing memory " + selectedDevice + "...");
				SelsaVan.progressBarPanel.setVisible(true);			
				
				f[0] = 'O';
				f[1] = 'P';
				int eraseProgress = 0;
				do {  //continue until complete
					
					replyLength = SelsaVan.doComm(f, 2, 0);  
					if(replyLength > 0) {
						// Completion is checked before parsing, so after reaching 100 one more
						// answered poll is needed before moving to GO_BF.
						if(eraseProgress >= 100){//at the end?
							comThreadState = comState.GO_BF; //normal response
							break;
						}
						if(SelsaVan.reply[0] == '%') {
							try {
								String s = new String(SelsaVan.reply, 1, replyLength-1);//strip off prompt and convert to string
								//convert hex numbers to int values
								int i = s.indexOf(",");
								int progress = Integer.parseInt(s.substring(1, i), 16);  
								int progressMax = Integer.parseInt(s.substring(i+1, s.length()), 16);
								eraseProgress = (progress * 100) / progressMax;
																
								SelsaVan.progressBar.setValue(eraseProgress);	 //display amount done								
							}
							catch(NumberFormatException nfe){/* no progress */}
						}
						else {	
							// A reply not starting with '%' is logged. An ESC anywhere in it
							// returns the state to READY_BF, which ends the loop after this reply.
							for(int i=0; i<replyLength; i++){
								if(SelsaVan.reply[i] == CR)flashTextBox.append("\n");
								else if(SelsaVan.reply[i] >= 0x20)flashTextBox.append(new String(SelsaVan.reply, i, 1));
								else if(SelsaVan.reply[i] == ESC)comThreadState = comState.READY_BF;
							}
						}
					}
					else {
						flashTextBox.append("No valid response.\n");	
						comThreadState = comState.READY_BF;	// abort
					}
				} while(comThreadState == comState.ERASE_BF);
				SelsaVan.progressBarPanel.setVisible(false);
			break;
			
			case GO_BF: //flash it
				// fragmentSize is the local declared in the GO_196 case. All switch cases share
				// one scope, so here it is only reassigned.
				fragmentSize = SelsaVan.DEFAULTFRAGMENTSIZE; //for now
				f[0] = 'Y';
				replyLength = SelsaVan.doComm(f, 1, 0); 
				
				if(replyLength > 1){
					fragmentSize = SelsaVan.bytesToInt(SelsaVan.reply[0], SelsaVan.reply[1]);
					
					// Frames are built as in GO_196, but each frame must be acknowledged by a
					// reply starting with CR, and any other reply is printed before stopping.
					byte [] b = new byte [fragmentSize];  //buffer for HEX file
					
					try {		
						File file = new File(flashFileName.getText());
						if(!file.exists())
							throw new IOException();
											
						FileReader filerd = new FileReader(flashFileName.getText());
						BufferedReader rdBuffer = new BufferedReader(filerd);
						
						//display progress bar
						SelsaVan.progressBar.setMaximum((int) file.length());	//displays in bytes
						SelsaVan.progressBar.setValue(0);
						SelsaVan.progressBarLegend.setText("Sending file to memory " + selectedDevice + "...");
						SelsaVan.progressBarPanel.setVisible(true);
						
						flashTextBox.append("Sending file to memory " + selectedDevice + "...\n");
						
						int progress = 0;
						int lastLineLength = 0;
						String s = null;
						b[0] = 'O';
						b[1] = 'W';
						int bufLength = 2;
						boolean sent = false;
						
						do {
							s = rdBuffer.readLine();
							
							//if no more data in this file or buffer full, send buffer
							if((s == null && bufLength > 2) || (s != null && bufLength >= (fragmentSize -  s.length()))){
								b[bufLength] = 0;	//end of data
								bufLength++;
								replyLength = SelsaVan.doComm(b, bufLength, 0);
								if((replyLength > 0) && (SelsaVan.reply[0] == CR)) {	
									//update progress bar
									progress += lastLineLength;
									lastLineLength = 0;
									SelsaVan.progressBar.setValue(progress);			
								}
								else {
									for(int i=0; i<replyLength; i++){
										if(SelsaVan.reply[i] == CR)flashTextBox.append("\n");
										else if(SelsaVan.reply[i] >= 0x20)flashTextBox.append(new String(SelsaVan.reply, i, 1));					
									}
									flashTextBox.append("Transfer terminated.\n");	
									break;
								}
								bufLength = 2;
								sent = true;	//flag last file transfer
							}					
							
							if(s != null && s.length() > 2){
								lastLineLength += s.length() + 2; // EOL chars anyway
								//ignore first char and last 2 chars
								s = s.substring(1, s.length()-2);						
								for(int j=0;j<s.length();j+=2){ 
								// Convert ASCII hex to byte and store
									b[bufLength] = asciiHexToByte(s.charAt(j), s.charAt(j+1));
									bufLength++;
								}
							}	
						} while(s != null);
						rdBuffer.close();
						if(s == null){
							flashTextBox.append("Done.\n\n");
						}					 
					}
					catch(IOException ioe){
						JOptionPane.showMessageDialog(frame, "Cannot open programming file.", "Error", JOptionPane.ERROR_MESSAGE);		
					}
					// Returns to READY_BF after success, a refused frame or a file error.
					comThreadState = comState.READY_BF;
					SelsaVan.progressBarPanel.setVisible(false); //hide progress bar
				}
				else {
					flashTextBox.append("No valid response.\n");	
					comThreadState = comState.READY_BF;	// abort	
				}			
			break;
			
			// The BIOS choice needs an extra confirmation. 'OM' plus device answered by CR marks
			// the memory for activation, and the session then closes so the user can restart the
			// control.
			case SET_MEMORY_BF: 
				flashConnectButton.setEnabled(false);
				flashGoButton.setEnabled(false);
				flashABButton.setEnabled(false);
				
				//Alert user that BIOS cannot be reverted!
				selectedDevice = selectMemoryDialog("Select memory to activate");
				if(selectedDevice == 'X'){
					if(acceptDialog("Are you sure you want to update the BIOS?\nThere is no way back from this operation!") != JOptionPane.YES_OPTION){
						comThreadState = comState.READY_BF;
						break;
					}
				}
				
				// Catches Cancel, which arrives here as '?' without any confirmation prompt.
				if((selectedDevice != 'A') && (selectedDevice != 'B') && (selectedDevice != 'X')){
					comThreadState = comState.READY_BF;
					break;
				}
				
				SelsaVan.com.setRetries(200);
				f[0] = 'O';
				f[1] = 'M';
				f[2] = (byte) selectedDevice;
				replyLength = SelsaVan.doComm(f, 3, 0);  //activate selected memory device 
				if(replyLength > 0){
					if(SelsaVan.reply[0] == CR) {
						flashTextBox.append("Memory ready for activation.\n");
						JOptionPane.showMessageDialog(frame, "Please restart control to\ncomplete activation.", "Info", JOptionPane.INFORMATION_MESSAGE);
						comThreadState = comState.CLOSE_BF;
					}
					else {
						flashTextBox.append("Cannot activate memory device: ");	
						for(int i=0; i<replyLength; i++){
							if(SelsaVan.reply[i] == CR) flashTextBox.append("\n");
							else if(SelsaVan.reply[i] >= 0x20) flashTextBox.append(new String(SelsaVan.reply, i, 1));
						}
						comThreadState = comState.READY_BF;
					}
				}
				else {
					flashTextBox.append("No valid response.\n");
					comThreadState = comState.READY_BF;
				}						
			break;
			
			case CLOSE_BF: //close tool, release control's application	
				// Shared cleanup for both protocols. It closes the connection, sets a pause,
				// returns to IDLE, hides the window and re-enables the tool and protocol buttons.
				SelsaVan.com.closeConnection();
      			SelsaVan.sleepTime = 2000;	//pause after action
      			comThreadState = comState.IDLE; //CLEANUP CODE
      			flashToolButton.setEnabled(true);
      			interlock = false;
      			frame.setVisible(false);
      			SelsaVan.protocolButton.setEnabled(true);
      		break;
      		
      		default:
      		// Any unlisted state falls back to IDLE.
      		comThreadState = comState.IDLE;
      	}
	}
				
	
  /**
   * Returns the chosen index. 0 ("Continue") equals YES_OPTION, 1 is "Abort", and closing the
   * dialog gives CLOSED_OPTION.
   */
  private static int acceptDialog(String s) {  //resume/abort dialog
		Object[] options = {"Continue", "Abort"};		
		//  warning icon, custom title
		int n = JOptionPane.showOptionDialog(frame, s, "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		return n;
	}
			
	/**
	 * Maps option indexes 0, 1 and 2 to 'A', 'B' and 'X'. Both "Cancel" (index 3) and closing the
	 * dialog (-1) give '?'.
	 */
	private static char selectMemoryDialog(String s) { //Returns 'A', 'B', 'X' for selected memory, '?' otherwise
		Object[] options = {"Memory A", "Memory B", "BIOS", "Cancel"};
		//  default icon, custom title
		int n = JOptionPane.showOptionDialog(frame, s, "Select Memory", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if(n == 0) return 'A';
		if(n == 1) return 'B';
		if(n == 2) return 'X';
		return '?';
	} 
   	
    /**
     * Expects the characters 0 to 9 and uppercase A to F. Digits lose 0x30 and letters lose 0x37,
     * so 'C' becomes 12. For example, ('3','C') gives 3 << 4 + 12 = 0x3C, and ('F','F') gives the
     * signed byte -1, which is 0xFF.
     */
    public static byte asciiHexToByte(char hi, char lo) {
			byte l = (byte) lo;
			if(lo <= '9') l -= 0x30;
			else l -= 0x37;
			byte h = (byte) hi;
			if(hi <= '9') h -= 0x30;
			else h -= 0x37;
			h = (byte) (h << 4);
			h += l;
			return h;
	}
	
	/**
	 * comThread reads this text back as the programming file path.
	 */
	public void setSource(String s){
		flashFileName.setText(s);
	}

	public String getSource(){
		return flashFileName.getText();
	}
	
	/**
	 * Closing is allowed only from IDLE or the current protocol's READY state. Otherwise the user
	 * is asked to wait. The close itself happens on the next comThread step, and the 196 path goes
	 * through CLOSE_196 so 'OC' releases the control.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		if(e.getSource() == frame){
			if(!SelsaVan.protocol){
				if((comThreadState != comState.IDLE) && (comThreadState != comState.READY_196)) errorDialog("Please wait for operation to finish"); 
				else {
					comThreadState = comState.CLOSE_196; 
					SelsaVan.protocolButton.setEnabled(true);
				}
			}
			else {
				if((comThreadState != comState.IDLE) && (comThreadState != comState.READY_BF)) errorDialog("Please wait for operation to finish"); 
				else {
					comThreadState = comState.CLOSE_BF; 
					SelsaVan.protocolButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Required by InternalFrameListener; these events need no action here.
	 */
	public void internalFrameClosed(InternalFrameEvent e) {}

	public void internalFrameOpened(InternalFrameEvent e) {}

	public void internalFrameIconified(InternalFrameEvent e) {}

	public void internalFrameDeiconified(InternalFrameEvent e) {}

	public void internalFrameActivated(InternalFrameEvent e) {}

	public void internalFrameDeactivated(InternalFrameEvent e) {}
	
	/**
	 * Only changes buttons, dialogs and comThreadState. The network work runs later in comThread.
	 */
	public void actionPerformed(ActionEvent e) {		
		int returnVal;
		if(e.getSource() == flashToolButton){
		// The tool opens only when the connection count is zero.
		if(SelsaVan.com.connections > 0) errorDialog("Please close all other windows before using flash tools.");
			else {
				interlock = true;  
				flashToolButton.setEnabled(false);
				SelsaVan.protocolButton.setEnabled(false);
				frame.setVisible(true);
				flashTextBox.setText("");
			}
		}
		
		if(e.getSource() == flashConnectButton){
			// Runs only if the ping check passes. From a READY state it re-reads status instead of
			// reopening the connection, and otherwise it opens with the protocol currently
			// selected.
			if(Networks.ping_check(frame)){			//check network ip is OK
				if(comThreadState == comState.READY_196)comThreadState = comState.GET_STATUS_196;
				else if(comThreadState == comState.READY_BF)comThreadState = comState.GET_STATUS_BF;
				else if(!SelsaVan.protocol)comThreadState = comState.OPEN_196;
				else comThreadState = comState.OPEN_BF;
			}
		}
		
		if(e.getSource() == flashABButton){
			if(!SelsaVan.protocol) comThreadState = comState.SET_MEMORY_196;
			else comThreadState = comState.SET_MEMORY_BF;
		}
		
		
		// The 196 path starts with the sector query, and the BF path starts by choosing a memory.
		if(e.getSource() == flashGoButton){
			if(!SelsaVan.protocol) comThreadState = comState.GET_SECTORS_196;
			else comThreadState = comState.ERASE_BEGIN_BF;
		}
		
		// The path is stored even when the extension check fails. Opening and closing a reader
		// only confirms the file can be opened.
		if(e.getSource() == flashFileButton){
			if(!SelsaVan.protocol){
				returnVal = chooserMHX.showOpenDialog(null);
	    		if(returnVal == JFileChooser.APPROVE_OPTION) {
	     	   	File file = chooserMHX.getSelectedFile();
	      	  	setSource(file.getAbsolutePath());  //set source
	      	  	chooserMHX.setCurrentDirectory(file); //open next file here
	      	  	if(filterMHX.accept(file)){
	      	  		try {		
						FileReader filerd = new FileReader(file);
						BufferedReader buffer = new BufferedReader(filerd);
						buffer.close();
					}
					catch(IOException ioe){
						errorDialog("Cannot open file.");		
					}
	      	  	}
	      	  	else errorDialog("Filename extension must be .mhx");
	    		}
			}
			else {
				returnVal = chooserHEX.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
	     	   	File file = chooserHEX.getSelectedFile();
	      	  	setSource(file.getAbsolutePath());  //set source
	      	  	chooserHEX.setCurrentDirectory(file); //open next file here
	      	  	if(filterHEX.accept(file)){
	      	  		try {		
						FileReader filerd = new FileReader(file);
						BufferedReader buffer = new BufferedReader(filerd);
						buffer.close();
					}
					catch(IOException ioe){
						errorDialog("Cannot open file.");		
					}
	      	  	}
	      	  	else errorDialog("Filename extension must be .hex");
	    		}
			}
		}
	}
}
