/*
 * Keeps a rolling table of up to 64 timestamped readings from the logged meters in a Swing panel,
 * and can also stream each reading to a CSV file. The constructor selects the meters whose
 * attributes contain "L", and meterOf maps each table column to its meter. addLogEntry() pushes
 * every row down one, writes the newest reading into row 0 and, while wrHistory is open, appends a
 * CSV line. The record button opens wrHistory and writes a date line and a header line;
 * stopRecording closes it and resets the buttons. historyData is shared by the table model,
 * clearHistory and both addLogEntry overloads.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class HistoryList extends JFrame implements ActionListener{
	JScrollPane historyScroll;
	JPanel historyPanel;
	JTable historyTable;
	TableModel tm;
	JButton recordButton;
	JButton stopButton;
	JButton resetButton;
	/**
	 * Number of rows kept; when all are full, each new reading drops the bottom row.
	 */
	static final int MAXHISTORYINDEX=64;
	String[]historyColNames;
	int[]meterOf;		// the meter shown in each column
	/**
	 * The time column plus the logged meters (columns+1) must fit in these 13 slots, or the loops
	 * indexing historyData throw ArrayIndexOutOfBoundsException.
	 */
	Object[][]historyData=new Object[MAXHISTORYINDEX][13]; 
	BufferedWriter wrHistory;
	JTextField historyFileName=new JTextField(null,15);
	boolean historyMade=false;
	/**
	 * Counts only the rows filled by addLogEntry(String[]); addLogEntry() does not touch it.
	 */
	int historyRecords=0;
	ImageIcon recordIcon;
	ImageIcon stopIcon;
	ImageIcon resetIcon;
	ImageIcon pauseIcon;
	ImageIcon runIcon;
	JFileChooser chooserCSV;
	FileFilter filterCSV;
	/**
	 * var[baseIndex] acts as a gate for addLogEntry(), and var[baseIndex+i] holds the reading for
	 * column i.
	 */
	int baseIndex;
	int columns;
	boolean metersPaused=false;
	TableColumnManager tcm;
		
	HistoryList(int metersInLog){
		Image record=Toolkit.getDefaultToolkit().getImage("Images/Record.gif");
		recordIcon=new ImageIcon(record);
		Image stop=Toolkit.getDefaultToolkit().getImage("Images/Stop.gif");
		stopIcon=new ImageIcon(stop);
		Image reset=Toolkit.getDefaultToolkit().getImage("Images/ResetS.gif");
		resetIcon=new ImageIcon(reset);
		columns=metersInLog;
		// Captured once, so the instance must be built while Upt.dataIndex points at this log's
		// data block.
		baseIndex=Upt.dataIndex;
		
		historyPanel = new JPanel(new BorderLayout());
		historyPanel.setBorder(BorderFactory.createTitledBorder("History"));
		historyPanel.setVisible(false);
		JToolBar historybar=new JToolBar();
		historybar.setFloatable(false);
		recordButton=new JButton(recordIcon);
		recordButton.setIcon(recordIcon);
		recordButton.setBorder(BorderFactory.createRaisedBevelBorder());
		recordButton.setToolTipText("Start recording history data to file");
		recordButton.setFocusable(false);
		recordButton.addActionListener(this);
		recordButton.setEnabled(true);
		stopButton=new JButton(stopIcon);
		stopButton.setIcon(stopIcon);
		stopButton.setBorder(BorderFactory.createRaisedBevelBorder());
		stopButton.setFocusable(false);
		stopButton.setToolTipText("Stop recording history data to file");
		stopButton.addActionListener(this);
		stopButton.setEnabled(false);
		resetButton=new JButton(resetIcon);
		resetButton.setIcon(resetIcon);
		resetButton.setBorder(BorderFactory.createRaisedBevelBorder());
		resetButton.setToolTipText("Clear history list");
		resetButton.setFocusable(false);
		resetButton.addActionListener(this);
		resetButton.setEnabled(true);
		historybar.add(recordButton);
		historybar.addSeparator();
		historybar.add(stopButton);
		historybar.addSeparator();
		historyFileName.setBorder(BorderFactory.createLoweredBevelBorder());
		historyFileName.setFont(SelsaVan.font);
		historyFileName.setText(null);
		historyFileName.setEditable(false);
		historybar.add(historyFileName);
		historybar.addSeparator();
		historybar.add(resetButton);
		historybar.addSeparator();
		historyPanel.add(historybar, BorderLayout.NORTH);

		historyColNames=new String[columns+1];
		historyColNames[0]="Time";
		meterOf=new int[columns+1];
		// j scans every meter and i advances only on a match, stopping after columns matches; e.g.
		// with "L" on meters 1 and 3 and columns=2, meterOf={0,1,3}. If fewer meters match, the
		// remaining names stay null and meterOf entries stay 0.
		for(int j=0,i=1;j<Upt.meters && i<=columns;j++){
			if(Upt.userMeter[j].attributes.contains("L")){
				meterOf[i]=j;
				historyColNames[i++]=Upt.userMeter[j].getHeader();
			}
		}	
		tm =new HistoryTableModel();
 		historyTable = new JTable(tm);
		for(int i=0;i<=columns;i++){
 			historyTable.getColumnModel().getColumn(i).setPreferredWidth(80);
		}
		historyTable.setFillsViewportHeight(true);
		historyTable.setRowSelectionAllowed(false);
		historyTable.setColumnSelectionAllowed(false);
		historyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Fills every cell with " " so getColumnClass, which calls getClass on cell (0,0), never
		// hits a null before the first reading.
		clearHistory();
		historyScroll = new JScrollPane(historyTable);
		historyScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		historyPanel.add(historyScroll, BorderLayout.CENTER);
		historyPanel.setVisible(true);
		historyMade=true;
		historyRecords=0;
		// Built after the table exists because it hides and shows columns of historyTable by
		// header text.
		tcm=new TableColumnManager(historyTable);
		filterCSV=new CSVFilter();
		chooserCSV = new JFileChooser();
		chooserCSV.setAcceptAllFileFilterUsed(false);
        chooserCSV.setFileFilter(new CSVFilter());
        chooserCSV.updateUI();
	}
	
	public void addLogEntry(){
		// Nothing is logged while paused, before construction finishes, or while the gate value at
		// baseIndex is zero.
		if(metersPaused||!historyMade||UserData.var[baseIndex].getData()==0)return;
		// Copies from the bottom up (row 62 to 63 first, then 61 to 62 and so on) so each row is
		// read before it is overwritten; the old row 63 is discarded.
		for(int j=MAXHISTORYINDEX-2;j>=0;j--){
			for(int i=0;i<=columns;i++){
				historyData[j+1][i]=historyData[j][i];
			}
		}
		Date d=new Date(System.currentTimeMillis());
		String t=DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d); 
		String s,u;
		for(int i=0;i<=columns;i++){
			s="";
			u="";
			if(i==0){			//time
				historyData[0][0]=t;
			}else{				//meters
				// Column i shows the value at baseIndex+i, formatted by meter meterOf[i]; the
				// table cell gets units, the CSV value does not.
				s=Upt.userMeter[meterOf[i]].toString(UserData.var[baseIndex+i].getData());
				u=" "+Upt.userMeter[meterOf[i]].getUnits();
				historyData[0][i]=s+u;
			}
			if(isFileOpen()){
				try{
					if(i==0){
						wrHistory.write(t);
					}else{
						// Only meters whose checkbox is selected and whose panel is visible go to
						// the file; the header written in actionPerformed uses the same test,
						// which keeps data and header columns aligned.
						if(Upt.userMeter[meterOf[i]].cb.isSelected()&&Upt.userMeter[meterOf[i]].panel.isVisible())wrHistory.write(","+s);
					}
					// The row ends once the last column is handled, so each call writes exactly
					// one CSV line.
					if(i==columns)wrHistory.newLine();
				}catch(IOException e){}
			}
		}
		historyTable.repaint();
		
	}

	/**
	 * Fills rows top-down in arrival order without shifting, and stops after 64 rows; ss[0] is
	 * skipped and ss[i+1] goes to column i, so ss needs one more entry than the table's column
	 * count.
	 */
	public void addLogEntry(String[]ss){
		if(historyMade&&historyRecords<MAXHISTORYINDEX){
			int cols=historyTable.getColumnCount();
			for(int i=0;i<cols;i++){
				historyData[historyRecords][i]=ss[i+1];
			}
			historyRecords++;
		}
	}

	public boolean isFileOpen(){
		if(wrHistory!=null)return true;
		else return false;
	}
	
	public void clearHistory(){
		for(int i=0;i<MAXHISTORYINDEX;i++){
			for(int j=0;j<=columns;j++){
				historyData[i][j]=" ";
			}
		}
	}
	
	/**
	 * i-1 indexes userMeter; 0 or anything above Upt.meters is ignored, and the column is found by
	 * the meter's header text.
	 */
	public void addColumn(int i){		// i: meter number + 1
		if(i>0&&i<=Upt.meters){
			tcm.showColumn(Upt.userMeter[i-1].getHeader());
		}
	}

	public void removeColumn(int i){	// i: meter number + 1
		if(i>0&&i<=Upt.meters){
			tcm.hideColumn(Upt.userMeter[i-1].getHeader());
		}
	}

	class HistoryTableModel extends AbstractTableModel {
		public int getColumnCount() {
			return historyColNames.length;
		}
		public int getRowCount() {
			return historyData.length;
		}
		public String getColumnName(int col) {
			return historyColNames[col];
		}
		public Object getValueAt(int row, int col) {
			return historyData[row][col];
		}
		/**
		 * Every column reports the class of cell (0,0), which holds a String (the time or " ").
		 */
		public Class getColumnClass(int c) {
			return getValueAt(0, 0).getClass();
		}
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}
	public void actionPerformed(ActionEvent e){
		if(e.getSource()==recordButton){
			try{
				int returnVal = chooserCSV.showSaveDialog(Upt.frame);
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File outputFile = chooserCSV.getSelectedFile();
					String outputFileName=outputFile.getAbsolutePath();
					// Names the filter rejects lose any extension and get ".csv": "/data/run.txt"
					// becomes "/data/run.csv", "run" becomes "run.csv", and "/data/.hidden" keeps
					// its leading dot because i must be past separator+1, giving
					// "/data/.hidden.csv".
					if(!filterCSV.accept(outputFile)){
						int i=outputFileName.lastIndexOf('.');
						if(i>outputFileName.lastIndexOf(File.separatorChar)+1&&i<outputFileName.length()){
							outputFileName=outputFileName.substring(0,i);
						}	
						outputFileName=outputFileName.concat(".csv");
					}
					boolean permission=true;
					boolean append=false;
					if(new File(outputFileName).exists()){
						// appendDialog returns 0 for Overwrite, 1 for Append, 2 for Cancel and -1
						// when closed; only 0 and 1 leave permission set.
						int val=appendDialog("File exists.");
						if(val==1)append=true;
						if(val>1||val<0)permission=false;
					}				
					if(permission){	
						historyFileName.setText(outputFileName);
						wrHistory = new BufferedWriter(new FileWriter(outputFileName,append));
						// When appending, a blank line separates the new session from the old file
						// contents.
						if(append)wrHistory.newLine();
						Date d=new Date(System.currentTimeMillis());
						wrHistory.write(d.toString());
						wrHistory.newLine();
						// Header is "Time" then ",header units" for each meter passing the same
						// checkbox-and-visible test as the data rows.
						int cc=tm.getColumnCount();
						for(int i=0;i<cc;i++){
							if(i==0){
								wrHistory.write("Time");
							}else{
								if(Upt.userMeter[meterOf[i]].cb.isSelected()&&Upt.userMeter[meterOf[i]].panel.isVisible())wrHistory.write(","+Upt.userMeter[meterOf[i]].getHeader()+" "+Upt.userMeter[meterOf[i]].getUnits());
							}
						}
						wrHistory.newLine();
						recordButton.setEnabled(false);
						stopButton.setEnabled(true);
					}
				}
			}catch(IOException ioe){
				// Closes any half-opened writer so the buttons return to their idle state.
				if(isFileOpen())stopRecording();
				JOptionPane.showMessageDialog(new JFrame(),
					"Cannot open output file.", "Error", JOptionPane.ERROR_MESSAGE);			
			}
		}
		if(e.getSource()==stopButton){
			stopRecording();
			JOptionPane.showMessageDialog(Upt.frame,
			"Recording stopped", "Message", JOptionPane.WARNING_MESSAGE);
		}	
		if(e.getSource()==resetButton){
			clearHistory();
			historyTable.repaint();
		}			
	}

	/**
	 * Expects an open writer; clearing wrHistory makes isFileOpen false, so addLogEntry() stops
	 * writing to the file.
	 */
	void stopRecording(){
		try{
			wrHistory.close();
		}catch(IOException e){
			JOptionPane.showMessageDialog(Upt.frame, "Cannot write output file.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		wrHistory=null;
		recordButton.setEnabled(true);
		stopButton.setEnabled(false);
	}

	/**
	 * Returns the index of the chosen option in options, or -1 if the dialog is closed.
	 */
	public int appendDialog(String s){	
		Object[] options = {"Overwrite","Append","Cancel"};
		int n = JOptionPane.showOptionDialog(Upt.frame,
			s, "Warning", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE, null, options, options[0]);
	return n;
	}

}
