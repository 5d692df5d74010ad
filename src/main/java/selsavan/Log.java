/*
 * Collects history text from the control into a text area and, while recording, into a CSV file as
 * well. info() parses each reply according to uptState, splits the text at carriage returns and
 * passes each line to add(). add() writes to the screen, and also to wrLogFile while it is open.
 * The toolbar buttons open and close that file, clear the screen, and open a dialog whose choice
 * sets nextUptState, which tells info() how to treat later replies. The buttons act only while
 * Upt.onLine is true.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

public class Log extends JFrame implements ActionListener {
	JPanel panel;
	JPanel subpanel;
	JButton recordButton;
	JButton stopButton;
	JButton resetButton;
	JButton logButton;
	ImageIcon recordIcon;
	ImageIcon stopIcon;
	ImageIcon resetIcon;
	ImageIcon pauseIcon;
	ImageIcon runIcon;
	ImageIcon logIcon;
	BufferedWriter wrLogFile;
	JTextField logFileName = new JTextField(null, 15);
	JFileChooser chooserCSV;
	/**
	 * Used here only to test the chosen file name; the chooser is given its own CSVFilter
	 * instance.
	 */
	FileFilter filterCSV;
	JTextField header;
	JTextArea text;
	JScrollPane textScroll;
	SmartScroller smartscroll;
	byte uptState;                          // tells info() what to do with responses
	/**
	 * Set by the history dialog; it becomes uptState only at the end of an info() call, so it
	 * governs the reply after the next one.
	 */
	byte nextUptState;

	JPanel controlPanel;
	SpinnerCell recordsToGet;
	InfoCell recordsAvailable;

	Log() {
		Image record =
				Toolkit.getDefaultToolkit().getImage("Images/Record.gif");
		recordIcon = new ImageIcon(record);

		Image stop =
				Toolkit.getDefaultToolkit().getImage("Images/Stop.gif");
		stopIcon = new ImageIcon(stop);

		Image reset =
				Toolkit.getDefaultToolkit().getImage("Images/ResetS.gif");
		resetIcon = new ImageIcon(reset);

		Image log =
				Toolkit.getDefaultToolkit().getImage("Images/log.gif");
		logIcon = new ImageIcon(log);

		panel = new JPanel(new BorderLayout());
		panel.setVisible(false);
		subpanel = new JPanel(new BorderLayout());
		JToolBar historybar = new JToolBar();
		historybar.setFloatable(false);

		recordButton = new JButton(recordIcon);
		recordButton.setIcon(recordIcon);
		recordButton.setBorder(BorderFactory.createRaisedBevelBorder());
		recordButton.setToolTipText("Start recording log data to file");
		recordButton.setFocusable(false);
		recordButton.addActionListener(this);
		recordButton.setEnabled(true);

		stopButton = new JButton(stopIcon);
		stopButton.setIcon(stopIcon);
		stopButton.setBorder(BorderFactory.createRaisedBevelBorder());
		stopButton.setFocusable(false);
		stopButton.setToolTipText("Stop recording log data to file");
		stopButton.addActionListener(this);
		stopButton.setEnabled(false);

		resetButton = new JButton(resetIcon);
		resetButton.setIcon(resetIcon);
		resetButton.setBorder(BorderFactory.createRaisedBevelBorder());
		resetButton.setToolTipText("Clear screen");
		resetButton.setFocusable(false);
		resetButton.addActionListener(this);
		resetButton.setEnabled(true);

		logButton = new JButton(logIcon);
		logButton.setIcon(logIcon);
		logButton.setBorder(BorderFactory.createRaisedBevelBorder());
		logButton.setToolTipText("Get history log from control");
		logButton.setFocusable(false);
		logButton.addActionListener(this);
		logButton.setEnabled(true);

		historybar.add(recordButton);
		historybar.addSeparator();
		historybar.add(stopButton);
		historybar.addSeparator();
		logFileName.setBorder(BorderFactory.createLoweredBevelBorder());
		logFileName.setFont(SelsaVan.font);
		logFileName.setText(null);      // filename to be supplied by filechooser
		logFileName.setEditable(false);
		historybar.add(logFileName);
		historybar.addSeparator();
		historybar.add(resetButton);
		historybar.addSeparator();
		historybar.add(logButton);
		historybar.addSeparator();

		text = new JTextArea();
		text.setEditable(false);

		header = new JTextField("Header");
		header.setEditable(false);
		header.setFont(text.getFont());
		header.setBackground(Color.white);

		textScroll = new JScrollPane(text);
		textScroll.setHorizontalScrollBarPolicy(
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		smartscroll = new SmartScroller(textScroll, 1, 1);

		subpanel.add(header, BorderLayout.NORTH);
		subpanel.add(textScroll, BorderLayout.CENTER);
		subpanel.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(historybar, BorderLayout.NORTH);
		panel.add(subpanel, BorderLayout.CENTER);
		panel.setVisible(true);

		filterCSV = new CSVFilter();
		chooserCSV = new JFileChooser();
		chooserCSV.setAcceptAllFileFilterUsed(false);
		chooserCSV.setFileFilter(new CSVFilter());
		chooserCSV.updateUI();

		uptState = 0;
		nextUptState = 0;

		// Shown inside the history dialog: the available count, the number of records to request
		// (0 to 2000 until info() lowers the maximum), and an empty filler row.
		controlPanel = new JPanel(new GridLayout(0, 1));
		recordsAvailable = new InfoCell("Records available", "");
		recordsToGet = new SpinnerCell("Records to get", "", 0, 2000, "");
		controlPanel.add(recordsAvailable.panel);
		controlPanel.add(recordsToGet.panel);
		controlPanel.add(new NullCell().panel);
	}

	/**
	 * State 0: the first two bytes hold the record count, which caps the spinner and clamps its
	 * value, and any text starts at byte 2. State 1: the whole reply is text, and a reply of one
	 * byte or less returns to state 0. State 2 returns to state 0 whatever the reply holds. Text
	 * after the last 0x0D is dropped, because only a carriage return flushes the builder.
	 */
	public void info(byte reply[], int replyLength) {
		int i = 0;
		StringBuilder sb = new StringBuilder(replyLength+10);

		if (uptState == 0) {
			i = SelsaVan.bytesToInt(reply[0], reply[1]);
			recordsAvailable.putVal(i);
			recordsToGet.sm.setMaximum(i);
			if (recordsToGet.getIntegerValue() > i)
				recordsToGet.putIntegerValue(i);
			recordsToGet.sp.setToolTipText("0..." + i);

			// A reply of up to three bytes is treated as the count alone.
			if (replyLength > 3) {
				for (i = 2; i < replyLength; i++) {
					if (reply[i] == 0x0D) {
						sb.append("\n");
						add(sb.toString());
						sb.delete(0, sb.length());
					} else {
						sb.append((char)reply[i]);
					}
				}
			}
		} else if (uptState == 1) {
			if (replyLength > 1) {
				for (i = 0; i < replyLength; i++) {
					if (reply[i] == 0x0D) {
						sb.append("\n");
						add(sb.toString());
						sb.delete(0, sb.length());
					} else {
						sb.append((char)reply[i]);
					}
				}
			} else {
				nextUptState = 0;
			}
		} else if (uptState == 2) {
			nextUptState = 0;
		}

		uptState = nextUptState;
	}

	/**
	 * Text always reaches the text area; an IOException from the file is discarded and does not
	 * affect the screen copy.
	 */
	public void add(String s) {
		text.append(s);
		if (wrLogFile != null) {
			try {
				wrLogFile.write(s);
			} catch (IOException e) {}
		}
	}

	/**
	 * Keeps only the text after the first '>' and adds a newline, so "12>abc" adds "abc". A string
	 * with no '>' is skipped.
	 */
	public void addFromFile(String s) {
		int i = 0;

		if ((i = s.indexOf(">")) >= 0) {
			s = s.substring(i+1, s.length());
			text.append(s);
			text.append("\n");
		}
	}

	public int getLines() {
		return text.getLineCount();
	}

	/**
	 * Offsets come from the text area's line map, so the result includes the line's trailing
	 * newline when the line has one. An index outside 0 to getLines()-1 returns null.
	 */
	public String getEntry(int line) {
		try {
			int start = text.getLineStartOffset(line);
			int end = text.getLineEndOffset(line);
			return text.getText(start, end - start);
		} catch (BadLocationException ble) {
			return null;
		}
	}

	public void setHeader(String s) {
		header.setText(s);
	}

	/**
	 * Applies the same '>' rule as addFromFile, but replaces the header instead of adding text.
	 */
	public void addHeaderFromFile(String s) {
		int i = 0;

		if ((i = s.indexOf(">")) >= 0) {
			s = s.substring(i + 1, s.length());
			setHeader(s);
		}
	}

	public String getHeader() {
		return header.getText();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// While data comes from a file, every button only shows this error.
		if (Upt.onLine == false) {
			JOptionPane.showMessageDialog(new JFrame(),
					"You are working with data from a file.\nButtons are inactive.",
					"Error", JOptionPane.ERROR_MESSAGE);
		} else {
			if (e.getSource() == recordButton) {
				try {
					int returnVal = chooserCSV.showSaveDialog(Upt.frame);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File outputFile = chooserCSV.getSelectedFile();
						String outputFileName = outputFile.getAbsolutePath();
						// A name the CSV filter rejects loses its extension and gets .csv, so
						// /tmp/data.txt becomes /tmp/data.csv. A dot directly after the last
						// separator is kept, so /tmp/.log becomes /tmp/.log.csv.
						if (!filterCSV.accept(outputFile)) {
							int i = outputFileName.lastIndexOf('.');
							if (i > outputFileName.lastIndexOf(File.separatorChar) + 1 && i < outputFileName.length())
								outputFileName = outputFileName.substring(0, i);
							outputFileName = outputFileName.concat(".csv");
						}

						boolean permission = true;
						boolean append = false;
						// appendDialog returns 0 for Overwrite, 1 for Append, 2 for Cancel and -1
						// when the dialog is closed. The last two cases stop before the file is
						// opened.
						if (new File(outputFileName).exists()) {
							int val = appendDialog("File exists.");
							if (val == 1) {
								append = true;
							}
							if (val > 1 || val < 0) {
								permission = false;
							}
						}

						if (permission) {
							logFileName.setText(outputFileName);
							wrLogFile = new BufferedWriter(
									new FileWriter(outputFileName, append));
							// When appending, the blank line separates this session from earlier
							// content.
							if (append)
								wrLogFile.newLine();
							// The file begins with the time, a blank line and the current header,
							// before add() writes data lines.
							Date d = new Date(System.currentTimeMillis());
							wrLogFile.write("System time: " + d.toString());
							wrLogFile.newLine();
							wrLogFile.newLine();
							wrLogFile.write(getHeader());
							wrLogFile.newLine();
							// Only one recording runs at a time: record stays disabled until stop
							// closes the writer.
							recordButton.setEnabled(false);
							stopButton.setEnabled(true);
						}
					}
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(new JFrame(),
							"Cannot open output file.",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}

			if (e.getSource() == stopButton) {
				try {
					wrLogFile.close();
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(Upt.frame, "Cannot write output file.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Clearing the writer makes add() stop writing to the file.
				wrLogFile = null;
				recordButton.setEnabled(true);
				stopButton.setEnabled(false);
				JOptionPane.showMessageDialog(Upt.frame,
						"Recording stopped",
						"Message", JOptionPane.WARNING_MESSAGE);
			}

			if (e.getSource() == resetButton) {
				text.setText(null);
			}

			if (e.getSource() == logButton) {
				Object[] options = {"Cancel", "Get records", "Get all", "Clear history"};

				int result = JOptionPane.showOptionDialog(null, controlPanel,
						"History log on control",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null,
						options,
						options[0]);

				// Option indexes follow the options array. Closing the dialog gives -1 and, like
				// Cancel, leaves state 0.
				nextUptState = 0;
				if (result == 2)        // Respond Ok to  "Get all"
				{
					// Get all first sets the request to the full available count.
					recordsToGet.putIntegerValue(recordsAvailable.getVal());
				}
				if (result == 1 || result == 2)     // Respond Ok to "Get records" or "Get all"
				{
					nextUptState = 1;
				} else if (result == 3)		// Respond Ok to "Clear history"
				{
					// YES_OPTION is 0, which matches Continue, the first option of acceptDialog.
					if (acceptDialog("Clear all records from history log on control?") == JOptionPane.YES_OPTION) {
						nextUptState = 2;
					}

				}
			}
		}
	}

	public int appendDialog(String s) {
		Object[] options = {"Overwrite", "Append", "Cancel"};
		int n = JOptionPane.showOptionDialog(Upt.frame,
				s, "Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);

		return n;
	}

	public static int acceptDialog(String s) {
		Object[] options = {"Continue", "Abort"};
		int n = JOptionPane.showOptionDialog(Upt.frame,
				s, "Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, options, options[0]);

		return n;
	}
}
