/*
 * Turns a descriptor text file into a tabbed Swing editor whose cells are bound to UserData
 * addresses, and moves those values between the editor, text files and a control through
 * SelsaVan.doComm. interpretDescriptor resets static registries of every cell kind and parses one
 * keyword line at a time into cells, rules, graphs and allocations. It also copies each line it
 * reads to a temp file, which save-to-file later rebuilds with the current values. UI handlers
 * never talk to the control: they set comThreadState, and each call of comThread performs one step
 * of loading, on-line polling, sending or closing. cellUpdate does nothing until a load reaches
 * END; after that it reruns functions, hides, grayouts, variable texts, LEDs and graphs, and file
 * loads call loadAllVarsOnAllTabs before it so the rules see the loaded values.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * One instance is the action, item, change and internal-frame listener for every component it
 * builds, while nearly all state lives in static fields so that static helpers such as
 * enableButtons and cellUpdate can reach it without a reference. The handlers work only by
 * comparing the event source with the components stored in the registries below, and apart from a
 * successful send request every check runs on every event.
 */
public class Upt extends JFrame implements ActionListener, ItemListener,
		ChangeListener, InternalFrameListener {
	// debugging
	static final boolean SHOW_RX_UPDATES = false;
	static final boolean SHOW_TX_UPDATES = false;
	static final boolean SHOW_DESCRIPTOR = false;

	/**
	 * Toolbar and frame icons, shared through static fields and filled by the constructor from GIF
	 * files under the Images directory, resolved against the process working directory.
	 */
	static ImageIcon programTimerIcon;
	static ImageIcon loadIcon;
	static ImageIcon saveIcon;
	static ImageIcon loadDiskIcon;
	static ImageIcon saveDiskIcon;
	static ImageIcon metricsIcon;
	static ImageIcon copyIcon;
	static ImageIcon exportIcon;

	static ImageIcon goIcon;

	/**
	 * Separate top-level window for meters and the error list; the constructor places it beside
	 * the main window and hides it, and the metrics button toggles it.
	 */
	static JFrame metricsFrame;
	/**
	 * Content of the copy dialog; the three spinners start with a range of 0 to 63, but each copy
	 * request replaces their limits with those of the selected tab's programme selector.
	 */
	static JPanel copyPanel;
	static SpinnerCell copyFrom, copyToStart, copyToEnd;

	/**
	 * One chooser serves both load and save, so the directory reached in one dialog becomes the
	 * starting point of the next. filterTXT is a second TXTFilter, separate from the one installed
	 * in the chooser, used only to test the chosen file.
	 */
	JFileChooser chooserTXT = new JFileChooser();
	FileFilter filterTXT = new TXTFilter();

	/**
	 * Static so that enableButtons, a static method, can switch them; their enabled states follow
	 * the buttonState passed to it.
	 */
	static JButton programButton,         // opens main UPT window
	               programLoadButton,     // read from Control
	               programSaveButton,     // write to Control
	               programLoadFileButton, // read from File
	               programSaveFileButton, // write to File
	               metricsButton,         // opens window that show meters and alarms
	               copyButton,
	               exportButton;
	/**
	 * Internal frame that hosts the toolbar and tab pane; closing it goes through
	 * internalFrameClosing, which resets the buttons and asks comThread to shut any connection.
	 */
	static JInternalFrame frame;
	
	static JPanel panel;
	/**
	 * Tab positions are used directly as indexes into tab, userProgramSelect and userCopyData, so
	 * those three arrays must hold an entry for every tab the pane shows, including the Log tab
	 * added at the end of a load.
	 */
	static JTabbedPane parameterPane;              // pane that displays tabs

	/**
	 * Bounds the three tab-indexed arrays; the TAB keyword refuses a new tab once this many exist.
	 */
	static final int MAXTABS = 20;
	/**
	 * Most comma-separated fields kept from one descriptor line, keyword included; text beyond
	 * this count is dropped, and slots a line does not fill read as "?".
	 */
	static final int MAXFIELDS = 32;
	static ParameterPanel[] tab = new ParameterPanel[MAXTABS];
	static ProgramSelectCell[] userProgramSelect = new ProgramSelectCell[MAXTABS];
	static CopyData[] userCopyData = new CopyData[MAXTABS];

	static final int MAXTABLES = 50;
	/**
	 * Tables are assembled between TABLE and ENDTABLE; the table being filled sits at index
	 * userTables, which only advances when ENDTABLE places it on the tab.
	 */
	static UserTable[] userTable = new UserTable[MAXTABLES];
	static int userTables;
	/**
	 * True between TABLE and ENDTABLE; while set, cell keywords add their cells to the open table
	 * instead of to the tab's column.
	 */
	static boolean tableMode = false;

	/**
	 * Each registry array below is paired with a counter: entries are appended at the counter,
	 * which advances only once the entry is complete, and the loops walk index 0 up to the
	 * counter. interpretDescriptor sets the counters back to zero without clearing the arrays, so
	 * slots at or beyond a counter may still hold objects from an earlier load.
	 */
	static final int MAXSPINNERS = 200;
	static SpinnerCell[] userSpinner = new SpinnerCell[MAXSPINNERS];
	static int spinners = 0;

	static final int MAXCURRENTPARAMS = 200;
	static CurrentParamCell[] currentParam = new CurrentParamCell[MAXCURRENTPARAMS];
	static int currentParams = 0;

	static final int MAXCHECKBOXES = 200;
	static CheckBoxCell[] userCheckBox = new CheckBoxCell[MAXCHECKBOXES];
	static int checkBoxes = 0;

	static final int MAXRADIOBUTTONS = 200;
	static RadioButtonCell[] userRadioButton = new RadioButtonCell[MAXRADIOBUTTONS];
	static int radioButtons = 0;

	static final int MAXINFOS = 200;
	static InfoCell[] userInfo = new InfoCell[MAXINFOS];
	static int infos = 0;

	static final int MAXIPADDRESSES = 10;
	static IPAddressCell[] userIPAddress = new IPAddressCell[MAXIPADDRESSES];
	static int ipAddresses = 0;

	static final int MAXEXTRACTS = 20;
	static ExtractCell[] userExtract = new ExtractCell[MAXEXTRACTS];
	static int extracts = 0;

	static final int MAXVTEXTS = 200;
	static VTextCell[] userVText = new VTextCell[MAXVTEXTS];
	static int vtexts = 0;

	static final int MAXCOMBOBOXES = 200;
	static ComboBoxCell[] userComboBox = new ComboBoxCell[MAXCOMBOBOXES];
	static int comboBoxes = 0;

	static final int MAXBUTTONS = 200;
	static ButtonCell[] userButton = new ButtonCell[MAXBUTTONS];
	static int buttons = 0;

	static final int MAXLEDS = 200;
	static LEDCell[] userLED = new LEDCell[MAXLEDS];
	static int leds = 0;

	/**
	 * A single GRAY or HIDE line with a count above one adds that many rules, so this pool can
	 * fill much faster than the per-cell ones.
	 */
	static final int MAXGRAYOUTS = 1000;
	static CellGrayout[] userGrayout = new CellGrayout[MAXGRAYOUTS];
	static int grayouts = 0;

	static final int MAXHIDES = 200;
	static CellHide[] userHide = new CellHide[MAXHIDES];
	static int hides = 0;

	static final int MAXFUNCTIONS = 200;
	static Function[] function = new Function[MAXFUNCTIONS];
	static int functions = 0;

	static final int MAXMETERS = 12;
	static MeterCell[] userMeter = new MeterCell[MAXMETERS];
	static int meters = 0;

	static final int MAXPROGRESSBARS = 100;
	static ProgressBarCell[] userProgressBar = new ProgressBarCell[MAXPROGRESSBARS];
	static int progressBars = 0;

	/**
	 * Only one clock cell is accepted per descriptor; a second CLOCK line raises the "Too many
	 * clocks" prompt.
	 */
	static final int MAXCLOCKS = 1;
	static ClockCell[] userClock = new ClockCell[MAXCLOCKS];
	static int clocks = 0;

	static final int MAXGOTOS = 100;
	static GoToCell[] userGoTo = new GoToCell[MAXGOTOS];
	static int gotos = 0;

	/**
	 * Parser state shared with the rest of the class: programmes, programOffset and dataBias
	 * describe the programme layout of the current tab, reset by each TAB and then set by PROG,
	 * OFFSET and BIAS for the cells that follow. line counts lines read, and save-to-file treats
	 * zero as nothing loaded. dataIndex holds the address most recently parsed.
	 */
	static int locals, programOffset, programmes, dataBias, varSize, dataIndex, line;
	/**
	 * Holds the untrimmed text of the line being parsed so that load errors can quote it.
	 */
	static String lineIn;
	/**
	 * Every line read by interpretDescriptor is copied here, up to and including END; save-to-file
	 * rebuilds its output from this copy, and a download copies it into the cache.
	 */
	static String tempFileName = "temp.txt";
	/**
	 * Downloaded descriptors are cached here under the hex form of the control's hash code, with
	 * error messages in a matching file whose name adds the prefix "m".
	 */
	static String cacheDirectory = "Cache";
	// sequencer, error list, logging history, metrics
	static Sequencer seqEdit;
	/**
	 * True once SEQEDIT has created seqEdit; SEQVAR and SEQOP lines are skipped until then, and a
	 * second SEQEDIT is reported as an error.
	 */
	static boolean seqDeclared;
	static errorMessageCell userErrorList;
	/**
	 * showLegacyHistory is set when MAKELOG creates legacyHistory and cleared at the start of
	 * every load.
	 */
	static HistoryList legacyHistory;
	static boolean showLegacyHistory;
	static JPanel metricsPanel;
	static JPanel meterPanel;
	/**
	 * A single-slot mailbox from the UI thread to comThread: buttonClick fills the code and
	 * programme and sets buttonClicked, and the on-line step sends them and clears the flag. A
	 * click made while the flag is still set is dropped rather than queued.
	 */
	static int buttonClickCode, buttonClickProg;
	static boolean buttonClicked = false;
	
	// program data to/from flash
	static final int MAX_PARAMETERS = 100;
	static ParamCell[] userParameter = new ParamCell[MAX_PARAMETERS];
	static int userParameters = 0;
	/**
	 * cellUpdate does nothing while this is false; interpretDescriptor clears it on entry and sets
	 * it only on reaching END, so a descriptor that stops early never drives any updates.
	 */
	static boolean loadCompleted = false;             // prevent premature update
    static enum buttonState {OPEN, ALL_OFF, ON_LINE, OFF_LINE};   	
    static buttonState buttonStatus = buttonState.OPEN; // state of programmer buttons
    /**
     * enableButtons copies buttonStatus here before applying a new state, so after each call it
     * names the state just left; save-to-file relies on this to return to whatever state was
     * active before it greyed the buttons.
     */
    static buttonState oldButtonStatus = buttonState.OPEN; // state to return to

    // graph stuff
	static final int MAXGRAPHS = 10;
	/**
	 * graphs counts charts completed by ENDGRAPH and screenGraphs counts those already placed on a
	 * tab by GRAPH; each GRAPH places the lowest-numbered chart not yet shown.
	 */
	static int graphs = 0;
	static int screenGraphs = 0;
	static GraphCell[] userGraph = new GraphCell[MAXGRAPHS];
	/**
	 * True between NEWGRAPH and ENDGRAPH; spinners, parameters and current parameters parsed
	 * meanwhile are tagged with the current value of graphs, which is the slot the chart will
	 * take.
	 */
	static boolean graphMode = false;
	/**
	 * Three datasets per graph slot, one for each Y axis, created once in the constructor and
	 * never replaced; the charts keep references to them, and updateGraphs swaps their series in
	 * place.
	 */
	static DefaultXYDataset[][] ds = new DefaultXYDataset[3][MAXGRAPHS]; // Y1,Y2,Y3
	static ChartPanel[] cp = new ChartPanel[MAXGRAPHS];
	static JFreeChart[] chart = new JFreeChart[MAXGRAPHS];
		
	static Export exporter;
	/**
	 * Export destination carried from one load to the next: before a new Export is built, the
	 * previous exporter's file name is copied here and handed to the new one.
	 */
	static String exportFile = "";
		
	// Comms with timer
	static comState comThreadState;
	/**
	 * LOAD_FROM_TIMER and SEND_TO_TIMER_OPEN are entered from toolbar buttons; each failure path
	 * leads to TIMER_CLOSE or SEND_TO_TIMER_CLOSE, and those return to IDLE.
	 */
	static enum comState {
		IDLE,
		LOAD_FROM_TIMER,
		TIMER_ON_LINE,
		TIMER_CLOSE,
		SEND_TO_TIMER_OPEN,
		SEND_TO_TIMER_CLOSE
	};
	// comms with Timer Thread
	static boolean comHold = false;
	/**
	 * Set true only when a load from the control completes, and cleared by closing or by a file
	 * load; many actions consult it to tell whether the data came from a file, and the item and
	 * change listeners only call cellUpdate while it is false.
	 */
	static boolean onLine = false;
	/**
	 * Bytes per descriptor fragment as reported by the control, or by the Y request before
	 * sending; the data read divides it by two to get the most words fetched in one R request.
	 */
	static int fragmentSize = SelsaVan.DEFAULTFRAGMENTSIZE;
	/**
	 * Number of U fragments the control reports after a load; each on-line step requests fragments
	 * 1 through this number.
	 */
	static int scheduledDataFragments;
	/**
	 * CR ends an address block in packets and replies, and DLE precedes any data byte equal to CR
	 * or DLE so that byte is not read as a delimiter.
	 */
	static final byte CR = (byte)'\r';
	static final byte DLE = (byte)0x10;
		
	static Log log;
	static boolean logPresent = false; // true when the descriptor declares a log panel
	
	/**
	 * Builds the static UI once: icons, the toolbar with seven of the buttons (programButton is
	 * not added to it here), the internal editor frame, the metrics window, the copy panel, the
	 * file chooser, the cache directory and the graph datasets. No descriptor is loaded yet, and
	 * comThread starts in IDLE.
	 */
	Upt(Rectangle mainWindow, Dimension metricsWindowSize) {
		// CONTROL PARAMETER ------------------------------------------------
		Image programTimer = Toolkit.getDefaultToolkit().getImage("Images/programTimer.gif");
		programTimerIcon = new ImageIcon(programTimer);

		Image load = Toolkit.getDefaultToolkit().getImage("Images/load.gif");
		loadIcon = new ImageIcon(load);
		
		Image save = Toolkit.getDefaultToolkit().getImage("Images/save.gif");
		saveIcon = new ImageIcon(save);
		
		Image loadDisk = Toolkit.getDefaultToolkit().getImage("Images/loadDisk.gif");
		loadDiskIcon = new ImageIcon(loadDisk);

		Image saveDisk = Toolkit.getDefaultToolkit().getImage("Images/saveDisk.gif");
		saveDiskIcon = new ImageIcon(saveDisk);

		Image metrics = Toolkit.getDefaultToolkit().getImage("Images/Metrics.gif");
		metricsIcon = new ImageIcon(metrics);

		Image copy = Toolkit.getDefaultToolkit().getImage("Images/Copy.gif");
		copyIcon = new ImageIcon(copy);

		Image export = Toolkit.getDefaultToolkit().getImage("Images/Export.gif");
		exportIcon = new ImageIcon(export);

		Image go = Toolkit.getDefaultToolkit().getImage("Images/Go.gif");

		
		
		goIcon = new ImageIcon(go);

		// add CONTROL PARAMETER button
		programButton = new JButton(programTimerIcon);
		programButton.setToolTipText("Edit control parameters");
		programButton.setBorder(BorderFactory.createRaisedBevelBorder());
		programButton.setFocusable(false);
		programButton.addActionListener(this);
		// Starts disabled; enableButtons with OPEN is the only shown path that turns it on.
		programButton.setEnabled(false);

		programLoadButton = new JButton(loadIcon);
		programLoadButton.setToolTipText("Load from control");
		programLoadButton.setBorder(BorderFactory.createRaisedBevelBorder());
		programLoadButton.setFocusable(false);
		programLoadButton.addActionListener(this);

		programSaveButton = new JButton(saveIcon);
		programSaveButton.setToolTipText("Save to control");
		programSaveButton.setBorder(BorderFactory.createRaisedBevelBorder());
		programSaveButton.setFocusable(false);
		programSaveButton.addActionListener(this);

		programLoadFileButton = new JButton(loadDiskIcon);
		programLoadFileButton.setToolTipText("Load from file");
		programLoadFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		programLoadFileButton.setFocusable(false);
		programLoadFileButton.addActionListener(this);

		programSaveFileButton = new JButton(saveDiskIcon);
		programSaveFileButton.setToolTipText("Save to file");
		programSaveFileButton.setBorder(BorderFactory.createRaisedBevelBorder());
		programSaveFileButton.setFocusable(false);
		programSaveFileButton.addActionListener(this);

		metricsButton = new JButton(metricsIcon);
		metricsButton.setToolTipText("Open/Close metrics window");
		metricsButton.setBorder(BorderFactory.createRaisedBevelBorder());
		metricsButton.setFocusable(false);
		metricsButton.setEnabled(false);
		metricsButton.addActionListener(this);

		copyButton = new JButton(copyIcon);
		copyButton.setToolTipText("Copy programs etc");
		copyButton.setBorder(BorderFactory.createRaisedBevelBorder());
		copyButton.setFocusable(false);
		copyButton.setEnabled(false);
		copyButton.addActionListener(this);

		exportButton = new JButton(exportIcon);
		exportButton.setToolTipText("Export parameters to csv file");
		exportButton.setBorder(BorderFactory.createRaisedBevelBorder());
		exportButton.setFocusable(false);
		exportButton.setEnabled(false);
		exportButton.addActionListener(this);

		JToolBar programmingbar = new JToolBar();
		programmingbar.setFloatable(false);
		programmingbar.addSeparator();
		programmingbar.add(programLoadButton);
		programmingbar.addSeparator();
		programmingbar.add(programLoadFileButton);
		programmingbar.addSeparator();
		programmingbar.add(programSaveButton);
		programmingbar.addSeparator();
		programmingbar.add(programSaveFileButton);
		programmingbar.addSeparator();
		programmingbar.add(metricsButton);
		programmingbar.addSeparator();
		programmingbar.add(copyButton);
		programmingbar.addSeparator();
		programmingbar.add(exportButton);
		programmingbar.addSeparator();
		
		parameterPane = new JTabbedPane();

		panel = new JPanel(new BorderLayout());

		panel.add(programmingbar, BorderLayout.NORTH);
		panel.add(parameterPane, BorderLayout.CENTER);

		frame = new JInternalFrame("Edit control parameters", true, true, true, true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(900, 600);
		frame.setVisible(false);
		frame.setFrameIcon(programTimerIcon);
		frame.add(panel);
		frame.addInternalFrameListener(this);

	    metricsPanel = new JPanel(new GridLayout(0, 1));
		metricsFrame = new JFrame();
		metricsFrame.setIconImage(metrics);
		metricsFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		metricsFrame.add(metricsPanel);
		// size determined by internal metrics panel
		metricsFrame.setSize(metricsWindowSize);
		metricsFrame.setMaximumSize(metricsWindowSize);
		// Places the metrics window flush against the right edge of the main window at the same
		// height; a main window at x 100 with width 800 puts it at x 900.
		metricsFrame.setBounds(mainWindow.x+mainWindow.width, mainWindow.y, metricsWindowSize.width, metricsWindowSize.height);
		metricsFrame.setVisible(false);
		
		copyPanel = new JPanel(new GridLayout(0, 1));
		copyFrom = new SpinnerCell("Copy from", "", 0, 63, "");
		copyPanel.add(copyFrom.panel);
		copyPanel.add((new NullCell()).panel);
		copyToStart = new SpinnerCell("Copy to", "Start", 0, 63, "");
		copyPanel.add(copyToStart.panel);
		copyToEnd = new SpinnerCell("Copy to", "End", 0, 63, "");
		copyPanel.add(copyToEnd.panel);

		chooserTXT.setAcceptAllFileFilterUsed(false);
		chooserTXT.setFileFilter(new TXTFilter());
		chooserTXT.updateUI();
		
		// create the Cache directory if it is missing
		File cacheFileDir = new File(cacheDirectory);
		// mkdir returns false when the directory already exists; the result is ignored, so an
		// existing cache is reused.
		cacheFileDir.mkdir();
		
		// set up datasets for graphs
		for (int g=0; g<MAXGRAPHS; g++) {
			ds[0][g] = new DefaultXYDataset();
			ds[1][g] = new DefaultXYDataset();
			ds[2][g] = new DefaultXYDataset();
		}
		
		// other initialisation
		comThreadState = comState.IDLE;
	}
	
	// --- INTERNAL FRAME listeners --------------------------------------
	public void internalFrameClosing(InternalFrameEvent e) {
		// Acts only for the editor frame: it hides both windows, returns the toolbar to OPEN,
		// re-enables the protocol button and hides the id box. A running exchange is not stopped
		// here; the state is switched so the next comThread step performs the close.
		if (e.getSource() == frame) {
			frame.setVisible(false);
			metricsFrame.setVisible(false);
			enableButtons(buttonState.OPEN);
			// re-enable upgrade but only to select the target
			SelsaVan.protocolButton.setEnabled(true);
			SelsaVan.idBox.setVisible(false);
			// if a communications thread is running instruct it to close down
			if (comThreadState != comState.IDLE) comThreadState = comState.TIMER_CLOSE;
			onLine = false;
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

	// --- ACTION listeners ---------------------------------------------
	public void actionPerformed(ActionEvent e) {
		// used by text fields on parameters
		// protect parameter against illegal entries
		for (int i=0; i<userParameters; i++) if (e.getSource() == userParameter[i].text) userParameter[i].validateUserInput();

		// used by text fields on current parameters
		// protect result against illegal entries
		for (int i=0; i<currentParams; i++) if (e.getSource() == currentParam[i].textBox) currentParam[i].validateUserInput();

		// compound/dual meters - when in 'log' check boxes are enabled/disabled
		for (int i=0; i<meters; i++) {
			// A meter's check box matters only while the legacy history is shown: an open
			// recording is stopped first, then the meter's history column is added or removed and
			// the meter greyed to match. Columns are numbered one above the meter index, so meter
			// 0 maps to column 1.
			if (e.getSource() == userMeter[i].cb) {	
				if (showLegacyHistory) {
					if (legacyHistory.isFileOpen()) {
						legacyHistory.stopRecording();
						JOptionPane.showMessageDialog(new JFrame(), "Recording has been stopped.\nRestart recording to reflect new selection", "Warning", JOptionPane.WARNING_MESSAGE);
					}
					if (userMeter[i].cb.isSelected()) {
						legacyHistory.addColumn(i+1); // add column
						userMeter[i].setGrayout(false);
					}
					else {
						legacyHistory.removeColumn(i+1); // remove column
						userMeter[i].setGrayout(true);
					}
				}
			}
		}

		// top of control parameter editor
		if (e.getSource() == programButton) {
			// Opens the editor only when Flash.interlock is false; the tab pane is emptied, so any
			// earlier descriptor disappears from view until a new load, and the protocol button
			// stays disabled until the frame is closed.
			if (Flash.interlock == false) {
				try {
					// A vetoed selection is ignored and the frame is still shown.
					frame.setSelected(true);
				} catch (PropertyVetoException e1) {
				}
	    		parameterPane.removeAll();
	    		frame.setVisible(true);
	    		enableButtons(buttonState.OPEN);
	    		// disable upgrade while editor window is open
	    		SelsaVan.protocolButton.setEnabled(false);
			}
		}
		
		// Toggles the metrics window; the button is enabled only in the ON_LINE and OFF_LINE
		// states.
		if (e.getSource() == metricsButton) {
			if (metricsFrame.isVisible() == false) metricsFrame.setVisible(true);
			else metricsFrame.setVisible(false);
		}
		
		// Load from timer
		if (e.getSource() == programLoadButton) {
			// Nothing is transferred here; after confirmation and a successful ping the request is
			// handed to comThread through comThreadState, and its LOAD_FROM_TIMER step does the
			// work.
			if (acceptDialog("Load from control?") == JOptionPane.OK_OPTION) {
				if (SelsaVan.networks.ping_check(frame)) comThreadState = comState.LOAD_FROM_TIMER;
			}
		}

		// Load from file
		if (e.getSource() == programLoadFileButton) {
			// A file load runs on the event thread in this order: interpretDescriptor builds the
			// cells, the sequencer decodes its block, loadAllVarsOnAllTabs puts the stored values
			// into the cells, and only then does cellUpdate evaluate hides and grayouts from those
			// values. When interpretDescriptor returns false, the cells it built stay but the
			// buttons and on-line flag are left unchanged.
			int returnVal = chooserTXT.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooserTXT.getSelectedFile();
				if (filterTXT.accept(file)) {
					chooserTXT.setCurrentDirectory(file);
					if (interpretDescriptor(file.getAbsolutePath())) {
						SelsaVan.idSource.setIcon(SelsaVan.networks.fileIcon);
						onLine = false;
						if (seqEdit != null) {
							seqEdit.buildOpCodeList();
							seqEdit.decode();
						}
						loadAllVarsOnAllTabs();
						cellUpdate();
						enableButtons(buttonState.OFF_LINE);
					}
				}
				else JOptionPane.showMessageDialog(new JFrame(), "Filename extension must be .txt", "Error", JOptionPane.ERROR_MESSAGE);			
			}
		}

		// Save to timer
		if (e.getSource() == programSaveButton) {
			// Only data that came from a file may be sent. The buttons are greyed first; on a
			// confirmed send and successful ping the method returns with them still greyed, and
			// the SEND_TO_TIMER_CLOSE step later restores OFF_LINE. A cancel or failed ping
			// restores OFF_LINE here.
			if (onLine) {
				JOptionPane.showMessageDialog(new JFrame(), "Only data from a file may be sent.", "Error", JOptionPane.ERROR_MESSAGE);
			}
			else {
				enableButtons(buttonState.ALL_OFF);
				if (acceptDialog("Send to control?") == JOptionPane.OK_OPTION) {
					if (SelsaVan.networks.ping_check(frame)) {
						comThreadState = comState.SEND_TO_TIMER_OPEN;
						// Returning skips the remaining source checks, none of which can match
						// this button.
						return;
					}
				}
				enableButtons(buttonState.OFF_LINE);
			}
		}

		// Save to file
		if (e.getSource() == programSaveFileButton) {
			// The saved file is the last descriptor's layout lines followed by freshly generated
			// extracts, messages, log rows, DATA lines, END and a time stamp, so reloading it
			// rebuilds the same cells with the current values. A line count of zero means no
			// descriptor has been read, and nothing is written.
			enableButtons(buttonState.ALL_OFF);
			if (line == 0) JOptionPane.showMessageDialog(new JFrame(),"No data.");
			else {
				BufferedWriter wrBuffer = null;
				try	{
					int returnVal = chooserTXT.showSaveDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File outputFile = chooserTXT.getSelectedFile();
						String outputFileName = outputFile.getAbsolutePath();
						// A chosen name the filter rejects gets ".txt": an existing extension is
						// cut off first, but only when its dot comes after the first character of
						// the file name. So "run.csv" becomes "run.txt", "run" becomes "run.txt",
						// and ".cfg" becomes ".cfg.txt".
						if (filterTXT.accept(outputFile) == false) {
							chooserTXT.setCurrentDirectory(outputFile);
							int i = outputFileName.lastIndexOf('.');				
							if (i > outputFileName.lastIndexOf(File.separatorChar) + 1 &&  i < outputFileName.length()) { outputFileName = outputFileName.substring(0,i); }
							outputFileName = outputFileName.concat(".txt");
						}

						boolean permission = true;
						if (new File(outputFileName).exists()) {
							if (acceptDialog("File exists and will be overwritten.") != JOptionPane.OK_OPTION) permission = false;
						}
						if (permission) {
							FileWriter filewr = new FileWriter(outputFileName);
							wrBuffer = new BufferedWriter(filewr);
							int linesWritten = 0;
							BufferedReader rdBuffer = null;
							try {
								// Layout lines are copied up to END; lines holding saved values
								// are dropped because each kind is regenerated below from the
								// current state.
								FileReader filerd = new FileReader(tempFileName);
								rdBuffer = new BufferedReader(filerd);
								String s = null;
								int linesRead = 0;
								while((s = rdBuffer.readLine()) != null) {
									linesRead++;
									if (s.startsWith("<END>")) {
										// the end marker is written after the data
										break;
									}
									else if (!s.startsWith("<DATA>") && !s.startsWith("<MESS>") && !s.startsWith("<EXTSTR>") && !s.startsWith("<LOG>") && !s.startsWith("<LOGHEADER>")) {
										wrBuffer.write(s);
										wrBuffer.newLine();
										linesWritten++;
									}
								}
								rdBuffer.close();
								
								// write extracts
								for (int i=0; i<extracts; i++) {
									// Each extract is written as its index and current text; on
									// reload EXTSTR restores it only if an extract with that index
									// was already declared, which holds because these lines follow
									// the layout.
									wrBuffer.write("<EXTSTR>" + i + "," + userExtract[i].getVal());
									wrBuffer.newLine();
									linesWritten++;
								}
								
								// write error messages
								for (int i=0; i<userErrorList.messages; i++) {
									// Messages are written in list order; on reload each MESS line
									// is appended to the new error list.
									wrBuffer.write("<MESS>" + userErrorList.getMessage(i));
									wrBuffer.newLine();
									linesWritten++;
								}

								// write legacy history log
					            if (showLegacyHistory) {
					                // Rows of the legacy history are written as comma-separated
					                // cells under a LOG prefix; cells whose text starts with a
					                // space are skipped, and a row ends with the line break after
					                // its last column.
					                int cols = legacyHistory.tm.getColumnCount();
					                for (int j = 0; j < HistoryList.MAXHISTORYINDEX; j++) {
					                    for (int i = 0; i < cols; i++) {
					                        String d = (legacyHistory.historyData[j][i]).toString();
					                        if (!d.startsWith(" ")) {
					                        	if (i == 0) wrBuffer.write("<LOG>");
					                            wrBuffer.write(d);
					                            if (i < cols - 1) wrBuffer.write(",");
					                            else {
					                            	wrBuffer.newLine();
					                            	linesWritten++;
					                            }
					                        }
					                    }
					                }
					            }
					            
					            // write log panel entries
					            if (logPresent) {
					            	// The log panel's header goes out under LOGHEADER and each
					            	// non-null entry below getLines() minus one under LOG; on
					            	// reload these reach the log panel because the LOGPANEL line
					            	// comes earlier, in the layout.
					            	String d = log.getHeader();
					            	wrBuffer.write("<LOGHEADER>");
					            	wrBuffer.write(d);
					            	wrBuffer.newLine();
					            	linesWritten++;
					            	int lines = log.getLines()-1;
					            	for (int line=0; line<lines; line++) {
					            		d = log.getEntry(line);
					            		if (d != null) {
					            			wrBuffer.write("<LOG>");
					            			wrBuffer.write(d);
					            			wrBuffer.newLine();
					        				linesWritten++;
					            		}
					            	}
					            }

								// write data
								int j = 0, k = -1;
								// Allocated addresses are written as DATA lines: the address in
								// hex, a colon, then up to 16 decimal values for consecutive
								// addresses. A gap or a seventeenth value starts a new line, so
								// with 0x10 to 0x12 and 0x20 allocated the output is
								// "<DATA>10:a,b,c" then "<DATA>20:d". k holds the last address
								// written and j the count of values on the current line.
								for (int i=0; i<UserData.MAXDATAS; i++) {
									if (UserData.isAllocated(i)) {
										// A new line is begun by writing the line break first, so
										// when address 0 is not allocated the section opens with
										// an empty line, which the parser skips.
										if ((i != k+1) || (j > 15)) {
											j = 0;
											wrBuffer.newLine();
											linesWritten++;
										}
										if (j == 0) wrBuffer.write("<DATA>" + Integer.toString(i, 16) + ":");
										else wrBuffer.write(",");
										wrBuffer.write(Integer.toString(UserData.var[i].value));
										k = i;
										j++;
									}
								}
								wrBuffer.newLine();
								linesWritten++;
								// write end of descriptor
								wrBuffer.write("<END>");
								wrBuffer.newLine();
								linesWritten++;
								// write time stamp
								Date date = new Date();
								// END stops the parser, so this time stamp is never read back.
								wrBuffer.write("//" + date);
								wrBuffer.newLine();
								linesWritten++;
								
							} catch (FileNotFoundException fnf) {
								JOptionPane.showMessageDialog(new JFrame(),"Cannot open " + tempFileName,"Error",JOptionPane.ERROR_MESSAGE);
							} finally {
								if (rdBuffer != null) rdBuffer.close();
							}
							wrBuffer.close();
							JOptionPane.showMessageDialog(new JFrame(),"Saved " + linesWritten + " lines to file "+outputFileName," ",JOptionPane.INFORMATION_MESSAGE);
						}
					}
				} catch(IOException ioe){
					try { if (wrBuffer != null) wrBuffer.close(); } catch (IOException e2) {}
					JOptionPane.showMessageDialog(new JFrame(), "Error writing output file.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// Returns to the state that was active before the ALL_OFF above, because that call
			// stored it in oldButtonStatus.
			enableButtons(oldButtonStatus);
		}

		// BUTTONS
		for (int i=0; i<buttons; i++) {
			// Descriptor buttons only act on-line; after confirmation the button's base index and
			// the value from its getProgram() are queued through buttonClick for comThread to
			// send.
			if (e.getSource() == userButton[i].b) {
				if (onLine == false) JOptionPane.showMessageDialog(new JFrame(),"You are working with data from a file.\nButtons are inactive.", "Error", JOptionPane.ERROR_MESSAGE);
				else if (acceptDialog(userButton[i].b.getToolTipText() + "?") == JOptionPane.OK_OPTION) {
					int button = userButton[i].baseIndex;
					int prog = userButton[i].getProgram();
					buttonClick(button, prog);
				}
			}
		}
		
		// Targets - check for valid IP address
		for (int i=0; i<ipAddresses; i++) {
			// The text is kept only if ComTarget.toInetAddress accepts it; otherwise an error is
			// shown and the field is put back through restore().
			if (e.getSource() == userIPAddress[i].text) {
				String s = userIPAddress[i].text.getText(); 
				if (ComTarget.toInetAddress(s) != null ) userIPAddress[i].update(s);
				else {
					JOptionPane.showMessageDialog(new JFrame(), "Not a valid IP address.", "Change IP address", JOptionPane.ERROR_MESSAGE);
					userIPAddress[i].restore();
				}
			}
		}

		// clear alarms & errors
		if ((userErrorList != null) && (e.getSource() == userErrorList.resetButton)) {
			// userErrorList is null until the first descriptor is read, hence the null test above.
			// The reset is queued like a descriptor button, using the list's button index and
			// programme 0.
			if (onLine == false) JOptionPane.showMessageDialog(new JFrame(),"You are working with data from a file.\nButtons are inactive.", "Error", JOptionPane.ERROR_MESSAGE);
			else if (acceptDialog(userErrorList.resetButton.getToolTipText() + "?") == JOptionPane.OK_OPTION) {
				int button = userErrorList.buttonIndex;
				buttonClick(button, 0);
			}
		}
		
		// copy program data
		if (e.getSource() == copyButton) {
			
			// Copy uses the selected tab's CopyData ranges; with no tab selected, or no ranges on
			// the tab, only the error message appears.
			int tab = parameterPane.getSelectedIndex();
			int ranges = 0;
			if (tab >= 0) ranges = userCopyData[tab].ranges;
			if (ranges == 0) JOptionPane.showMessageDialog(new JFrame(), "Data on this tab cannot be copied.", "Error", JOptionPane.ERROR_MESSAGE);
			else if ((tab >= 0) && (ranges > 0)) {

				// set up copy ranges
				int min = userProgramSelect[tab].minimum;
				// The dialog works in the selector's displayed numbering, the programme value plus
				// bias. The source starts at the current programme, reset to the minimum if
				// outside the selector's range; the start keeps its last value if still in range;
				// and the end is reset the same way and then raised to the start if below it.
				int max = userProgramSelect[tab].maximum;
				int bias = userProgramSelect[tab].dataBias;
				int val = userProgramSelect[tab].getVal() + bias;
				if ((val > max) || (val < min)) val = min;
				copyFrom.putIntegerValue(val);
				copyFrom.sm.setMinimum(min);
				copyFrom.sm.setMaximum(max);
				
				val = copyToStart.getIntegerValue();
				if ((val > max) || (val < min)) copyToStart.putIntegerValue(min);
				copyToStart.sm.setMinimum(min);
				copyToStart.sm.setMaximum(max);

				val = copyToEnd.getIntegerValue();
				if ((val > max) || (val < min)) val = min;
				if (val < copyToStart.getIntegerValue()) val = copyToStart.getIntegerValue();
				copyToEnd.putIntegerValue(val);
				copyToEnd.sm.setMinimum(min);
				copyToEnd.sm.setMaximum(max);
		
				// The dialog title lists the legends of the tab's ranges, separated by commas.
				String s = "Copy ";
				for (int i=0; i<ranges; i++) {
					if (i > 0 && i < ranges) s = s.concat(", ");
					s = s.concat(userCopyData[tab].getLegend(i));
				}
				
				Object[] options = {"Cancel", "Copy"};
				int result = JOptionPane.showOptionDialog(null,
										copyPanel,
										s,
										JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.PLAIN_MESSAGE,
										null, options, options[0]);
				// Option index 1 is "Copy" because the options array puts "Cancel" first.
				if (result == 1) { // "Copy"
					
					// Bias is subtracted again so that the copy loop works with raw programme
					// numbers.
					min = copyToStart.getIntegerValue() - bias;
					max = copyToEnd.getIntegerValue() - bias;
					int start, end, offset, source, dest, values;
					if (max < min) {
						JOptionPane.showMessageDialog(new JFrame(), "End < Start", "Copy", JOptionPane.ERROR_MESSAGE);
					}
					else {
						comHold = true;
						for (int i=0; i<ranges; i++) {
							start = userCopyData[tab].getStart(i);
							end = userCopyData[tab].getEnd(i);
							// For each range, offset is the programme stride of its first address,
							// so programme p's copy starts at start plus p times offset. With
							// start 0x40, end 0x43, offset 0x10, source 2 and destinations 3 to 4,
							// addresses 0x60 to 0x63 go to 0x70 to 0x73 and 0x80 to 0x83; the
							// source programme is skipped if it lies in the destination range.
							values = end - start + 1;
							offset = UserData.var[start].offset;
							int sourceProg = copyFrom.getIntegerValue() - bias;
							source = start + sourceProg*offset;
							for (int prog=min; prog<=max; prog++) if (prog != sourceProg) {
								int src = source;
								dest = start + prog*offset;
								for (int j=0; j<values; j++)
									UserData.copy(src++, dest++);
							}
						}
						comHold = false;
						JOptionPane.showMessageDialog(new JFrame(), "Copy completed", "Copy", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		}

		// export parameters
		if (e.getSource() == exportButton) {
			// The Export panel is the dialog body; writeData runs only when "Continue", option
			// index 1, is chosen.
			Object[] options = {"Cancel", "Continue"};
			int result = JOptionPane.showOptionDialog(null,
										exporter.panel,
										"Export parameters to csv file",
										JOptionPane.OK_CANCEL_OPTION,
										JOptionPane.PLAIN_MESSAGE,
										null, options, options[0]);
			if (result == 1) exporter.writeData(); // "Continue"
		}
		
		// tab jump buttons
		for (int i=0; i<spinners; i++) {
			// Link buttons select a target tab and set its programme selector: spinners pass their
			// own value, programme selectors their own programme, and go-to cells a fixed
			// programme. A target index outside the pane is ignored.
			if (e.getSource() == userSpinner[i].linkButton) {
				int t = userSpinner[i].linkedTab;
				if ((t >= 0) && (t < parameterPane.getTabCount())) {
					parameterPane.setSelectedIndex(t);
					userProgramSelect[t].putVal(userSpinner[i].getIntegerValue());
				}
			}
		}

		// "programme" jump buttons
		for (int i=0; i<parameterPane.getTabCount(); i++) {
			// Loops over the tab count, which includes the Log tab; its placeholder selector
			// created at END keeps the index valid.
			if (e.getSource() == userProgramSelect[i].linkButton) {
				int t = userProgramSelect[i].linkedTab;
				if ((t >= 0) && (t < parameterPane.getTabCount())) {
					parameterPane.setSelectedIndex(t);
					userProgramSelect[t].putVal(userProgramSelect[i].getVal());
				}
			}
		}

		// go-to jump buttons
		for (int i=0; i<gotos; i++) {
			if (e.getSource() == userGoTo[i].linkButton) {
				int t = userGoTo[i].linkedTab;
				int p = userGoTo[i].linkedProg;
				if ((t >= 0) && (t < parameterPane.getTabCount())) {
					parameterPane.setSelectedIndex(t);
					userProgramSelect[t].putVal(p);
				}
			}
		}
	}

	/**
	 * Queues a command for the next on-line step; if one is still pending the new click is lost.
	 */
	static void buttonClick(int b, int p) {
		if (!buttonClicked) {
			buttonClickCode=b;
			buttonClickProg=p;
			buttonClicked=true;
		}
	}
	
	/**
	 * oldButtonStatus receives the previous state before buttonStatus takes the new one. ALL_OFF
	 * greys every button; OPEN allows opening and loading only. In ON_LINE file saving and
	 * copying, and in OFF_LINE also sending, are turned on only when Users.scope is 0.
	 */
	static void enableButtons(buttonState s) {
		oldButtonStatus = buttonStatus;
		buttonStatus = s;
		
		switch (s) {
		case ALL_OFF: // grey everything (used when open a file or communicating)
			programButton.setEnabled(false);
			programLoadButton.setEnabled(false);
			programLoadFileButton.setEnabled(false);
			programSaveButton.setEnabled(false);
			programSaveFileButton.setEnabled(false);
			metricsButton.setEnabled(false);
			copyButton.setEnabled(false);
			exportButton.setEnabled(false);
			break;
		case ON_LINE:
			programButton.setEnabled(false);
			programLoadButton.setEnabled(false);
			programLoadFileButton.setEnabled(false);
			programSaveButton.setEnabled(false);
			if (Users.scope == 0) {
				programSaveFileButton.setEnabled(true);
				copyButton.setEnabled(true);
			}
			metricsButton.setEnabled(true);
			exportButton.setEnabled(true);
			break;
		case OFF_LINE:
			programButton.setEnabled(false);
			programLoadButton.setEnabled(true);
			programLoadFileButton.setEnabled(true);
			if (Users.scope == 0) {
				programSaveButton.setEnabled(true);
				programSaveFileButton.setEnabled(true);
				copyButton.setEnabled(true);
			}
			metricsButton.setEnabled(true);
			exportButton.setEnabled(true);
			break;
		case OPEN: // editor open, nothing loaded yet
		default:
			programButton.setEnabled(true);
			programLoadButton.setEnabled(true);
			programLoadFileButton.setEnabled(true);
			programSaveButton.setEnabled(false);
			programSaveFileButton.setEnabled(false);
			metricsButton.setEnabled(false);
			copyButton.setEnabled(false);
			exportButton.setEnabled(false);
			break;
		}
	}
	
	/**
	 * Returns 0 for Continue and 1 for Abort, and -1 when the dialog is closed. Callers go on only
	 * when the result equals YES_OPTION, which is 0, so closing the dialog aborts the load.
	 */
	static int showLoadError(String s) {
		 Object[] options = {"Continue", "Abort"};
		  int n = JOptionPane.showOptionDialog(new JFrame(),
		      s,
		      "Error loading file",
		      JOptionPane.YES_NO_OPTION,
		      JOptionPane.ERROR_MESSAGE,
		      null, options, options[0]);
		  return n;
	}

	// --- ITEM listeners ---------------------------------------------
	public void itemStateChanged(ItemEvent e) {
		// Check boxes and combo boxes update on every item event, radio buttons only on the
		// selecting event, so the deselect event of the partner button does not cause a second
		// update. A units radio, after stopping any recording, changes units on every parameter
		// and meter. Off-line the dependent cells are refreshed at once; on-line that is left to
		// the next comThread step.
		Object source = e.getSource();

		for (int i=0; i<checkBoxes; i++) {
			if (source == userCheckBox[i].cb) userCheckBox[i].update();
		}

		for (int i=0; i<radioButtons; i++) {
			if (((source == userRadioButton[i].rb0) && (userRadioButton[i].rb0.isSelected()))
			|| ((source == userRadioButton[i].rb1) && (userRadioButton[i].rb1.isSelected()))) {
				userRadioButton[i].update();
				// a radio button that controls units changes the units everywhere
				if (userRadioButton[i].controlUnits) {
					// if recording is in progress it is stopped
					if (showLegacyHistory) {
						if (legacyHistory.isFileOpen()) {
							legacyHistory.stopRecording();
							JOptionPane.showMessageDialog(new JFrame(),  "Recording has been stopped.\nRestart recording to reflect new units", "Warning", JOptionPane.WARNING_MESSAGE);
						}
					}
					// change the units on all parameters and meters
					int j = userRadioButton[i].getVal();
					for (int k=0; k<userParameters; k++) userParameter[k].setUnits(j);
					for (int k=0; k<meters; k++) userMeter[k].setUnits(j);
				}
			}
		}

		for (int i=0; i<comboBoxes; i++) {
			if (source == userComboBox[i].cb) userComboBox[i].update();
		}

	    // gray-out/hide cells if disconnected
		if (!onLine) cellUpdate();
	}

	// --- SPINNER listeners ---------------------------------------------
	public void stateChanged(ChangeEvent e) {
		// A tab change decides whether copy is offered: only when the new tab has copy ranges and
		// Users.scope is 0. A spinner change is passed to the matching spinner's update.
		Object source = e.getSource();
		if (source == parameterPane) {
			int i = parameterPane.getSelectedIndex();
			if (i >= 0) {
				// allow new tab to be copied if permitted
				if (userCopyData[i].ranges > 0) {
					if (Users.scope == 0) copyButton.setEnabled(true);
					else copyButton.setEnabled(false);
				}
				else copyButton.setEnabled(false);
			}
		}
		for (int i=0; i<spinners; i++) {
			if (source == userSpinner[i].sp) userSpinner[i].update();
		}
	    // gray-out/hide cells if disconnected
		if (!onLine) cellUpdate();
	}
	
	// program meters, data display and graphs
	public static void loadAllVarsOnAllTabs() {
		// Loads every tab, each for the programme selected on it.
		int tabCount = parameterPane.getTabCount();
		for (int i=0; i<tabCount; i++) loadAllVarsOnTab(i);
	}

	/**
	 * getSelectedIndex is -1 when the pane has no tabs, which loadAllVarsOnTab ignores.
	 */
	public static void refreshVisibleTab() {
		loadAllVarsOnTab(parameterPane.getSelectedIndex());
	}
	
	/**
	 * Cells are matched to a tab through their location field and loaded for the programme
	 * selected on that tab; parameters and clocks take no programme. Meters load on every call, so
	 * loading all tabs loads each meter once per tab.
	 */
	public static void loadAllVarsOnTab(int tab) {
		if (tab < 0) return; // no tab selected
	     int newProg = userProgramSelect[tab].getVal();
	     for (int k=0; k<userParameters; k++) {
	    	 if (userParameter[k].location == tab) userParameter[k].loadValue();
	     }
	     for (int k=0; k<spinners; k++) {
	    	 if (userSpinner[k].location == tab) userSpinner[k].loadValue(newProg);
	     }
	     for (int k=0; k<currentParams; k++) {
	    	 if (currentParam[k].location == tab) currentParam[k].loadValue(newProg);
	     }
	     for (int k=0; k<checkBoxes; k++) {
	    	 if (userCheckBox[k].location == tab) userCheckBox[k].loadValue(newProg);
	     }
	     for (int k=0; k<radioButtons; k++) {
	    	 if (userRadioButton[k].location == tab) userRadioButton[k].loadValue(newProg);
	     }
	     for (int k=0; k<comboBoxes; k++) {
	    	 if (userComboBox[k].location == tab) userComboBox[k].loadValue(newProg);
	     }
	     for (int k=0; k<infos; k++) {
	    	 if (userInfo[k].location == tab) userInfo[k].loadValue(newProg);
	     }
	     for (int k=0; k<progressBars; k++) {
	    	 if (userProgressBar[k].location == tab) userProgressBar[k].loadValue(newProg);
	     }
	     for (int k=0; k<ipAddresses; k++) {
	    	 if (userIPAddress[k].location == tab) userIPAddress[k].loadValue(newProg);
	     }
	     for (int k=0; k<clocks; k++) {
	    	 if (userClock[k].location == tab) userClock[k].loadValue();
	     }
	     for (int k=0; k<meters; k++) {
	    	 // meters are not on a tab, so always load them
	    	 userMeter[k].loadValue();
	     }
	}
	
	// run through list of grayouts and adjust cells
	public static void setGrayouts() {
		// Works in two passes. The first evaluates each rule: it matches when any cell at the
		// controller index shows the rule's value, where check boxes, radios and combos must also
		// carry mask2, a check box matches a non-zero value when ticked and zero when clear, and a
		// radio matches zero on its first button and non-zero on its second. The result is folded
		// into the pending flags of the cells at the affected index. The second pass applies the
		// flags through setGrayout and setHide.
		int affected =  0;
		int control = 0;
		int value = 0;
		int mask = 0;
		int mask2 = 0;
		boolean action = false;
		boolean andMode = false;
		boolean hideMode = false;
		for (int i=0; i<grayouts; i++) {
			affected = userGrayout[i].affects;
			control = userGrayout[i].controler;
			value = userGrayout[i].value;
			andMode = userGrayout[i].andMode;
			mask = userGrayout[i].mask;
			mask2 = userGrayout[i].mask2;
			hideMode = false;
			action = false; // default
			for (int j=0; j<spinners; j++) {
				if (userSpinner[j].baseIndex == control) {
					int x = userSpinner[j].getIntegerValue();
					if (x == value) {
						action = true;
						hideMode |= userGrayout[i].hideMode;
					}
				}
			}
			for (int j=0; j<currentParams; j++) {
				if (currentParam[j].baseIndex == control) {
					int x = currentParam[j].value;
					if (x == value) {
						action = true;
						hideMode |= userGrayout[i].hideMode;
					}
				}
			}
			for (int j=0; j<checkBoxes; j++) {
				if ((userCheckBox[j].baseIndex == control) && (userCheckBox[j].mask == mask2)) {
					boolean x = userCheckBox[j].cb.isSelected();
					if ((x && (value > 0)) || (!x && (value == 0))) {
						action = true;
						hideMode |= userGrayout[i].hideMode;
					}
				}
			}
			for (int j=0; j<radioButtons; j++) {
				if ((userRadioButton[j].baseIndex == control) && (userRadioButton[j].mask == mask2)) {
					if ((userRadioButton[j].rb0.isSelected() && (value == 0))
						|| ((userRadioButton[j].rb1.isSelected() && (value > 0)))) {
						action = true;
						hideMode |= userGrayout[i].hideMode;
					}
				}
			}
			for (int j=0; j<comboBoxes; j++) {
				if ((userComboBox[j].baseIndex == control) && (userComboBox[j].cb.getSelectedIndex() == value) && (userComboBox[j].mask == mask2)) {
					action = true;
					hideMode |= userGrayout[i].hideMode;
				}
			}
            // With andMode a non-matching rule clears the pending flag and a matching one leaves
            // it as it is; without it a matching rule sets the flag and a non-matching one leaves
            // it, so the rules aimed at one cell combine as AND or as OR.
            for (int j=0; j<userParameters; j++) {
            	if (userParameter[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) userParameter[j].hidePending &= action;
                		else if (action) userParameter[j].hidePending = true;
            		}
            		else {
                		if (andMode) userParameter[j].grayoutPending &= action;
                		else if (action) userParameter[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<spinners; j++) {
            	if (userSpinner[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) userSpinner[j].hidePending &= action;
                		else if (action) userSpinner[j].hidePending = true;
            		}
            		else {
                		if (andMode) userSpinner[j].grayoutPending &= action;
                		else if (action) userSpinner[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<currentParams; j++) {
            	if (currentParam[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) currentParam[j].hidePending &= action;
                		else if (action) currentParam[j].hidePending = true;
            		}
            		else {
                		if (andMode) currentParam[j].grayoutPending &= action;
                		else if (action) currentParam[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<checkBoxes; j++) {
            	// A check box rule with mask 0 reaches every check box at the address, whereas
            	// radio buttons and combos need an exact mask.
            	if ((userCheckBox[j].baseIndex == affected) && ((userCheckBox[j].mask == mask) || (mask == 0))) {
            		if (hideMode) {
                		if (andMode) userCheckBox[j].hidePending &= action;
                		else if (action) userCheckBox[j].hidePending = true;
            		}
            		else {
                		if (andMode) userCheckBox[j].grayoutPending &= action;
                		else if (action) userCheckBox[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<radioButtons; j++) {
            	if ((userRadioButton[j].baseIndex == affected) && (userRadioButton[j].mask == mask)) {
            		if (hideMode) {
                		if (andMode) userRadioButton[j].hidePending &= action;
                		else if (action) userRadioButton[j].hidePending = true;
            		}
            		else {
                		if (andMode) userRadioButton[j].grayoutPending &= action;
                		else if (action) userRadioButton[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<comboBoxes; j++) {
            	if ((userComboBox[j].baseIndex == affected) && (userComboBox[j].mask == mask)) {
            		if (hideMode) {
                		if (andMode) userComboBox[j].hidePending &= action;
                		else if (action) userComboBox[j].hidePending = true;
            		}
            		else {
                		if (andMode) userComboBox[j].grayoutPending &= action;
                		else if (action) userComboBox[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<infos; j++) {
            	if (userInfo[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) userInfo[j].hidePending &= action;
                		else if (action) userInfo[j].hidePending = true;
            		}
            		else {
                		if (andMode) userInfo[j].grayoutPending &= action;
                		else if (action) userInfo[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<progressBars; j++) {
            	if (userProgressBar[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) userProgressBar[j].hidePending &= action;
                		else if (action) userProgressBar[j].hidePending = true;
            		}
            		else {
                		if (andMode) userProgressBar[j].grayoutPending &= action;
                		else if (action) userProgressBar[j].grayoutPending = true;
            		}
            	}
            }
            for (int j=0; j<buttons; j++) {
            	if (userButton[j].baseIndex == affected) {
            		// button can be grayed out but not hidden
            		if (andMode) userButton[j].grayoutPending &= action;
            		else if (action) userButton[j].grayoutPending = true;
            	}
            }
            for (int j=0; j<ipAddresses; j++) {
            	if (userIPAddress[j].baseIndex == affected) {
            		if (hideMode) {
                		if (andMode) userIPAddress[j].hidePending &= action;
                		else if (action) userIPAddress[j].hidePending = true;
            		}
            		else {
                		if (andMode) userIPAddress[j].grayoutPending &= action;
                		else if (action) userIPAddress[j].grayoutPending = true;
            		}
            	}
            }
            if (onLine) // meters are only hidden while on-line
	            for (int j=0; j<meters; j++) {
	            	if (userMeter[j].baseIndex == affected && hideMode) {
	            		if (andMode) userMeter[j].hidePending &= action;
                		else if (action) userMeter[j].hidePending = true;
	            	}
	            }
		}

		// actually do it
		for (int j=0; j<userParameters; j++) {
			userParameter[j].setGrayout();
			userParameter[j].setHide();
		}
		for (int j=0; j<spinners; j++) {
			userSpinner[j].setGrayout();
			userSpinner[j].setHide();
		}
		for (int j=0; j<currentParams; j++) {
			currentParam[j].setGrayout();
			currentParam[j].setHide();
		}
		for (int j=0; j<checkBoxes; j++) {
			userCheckBox[j].setGrayout();
			userCheckBox[j].setHide();
		}
		for (int j=0; j<radioButtons; j++) {
			userRadioButton[j].setGrayout();
			userRadioButton[j].setHide();
		}
		for (int j=0; j<comboBoxes; j++) {
			userComboBox[j].setGrayout();
			userComboBox[j].setHide();
		}
		for (int j=0; j<infos; j++) {
			userInfo[j].setGrayout();
			userInfo[j].setHide();
		}
		for (int j=0; j<progressBars; j++) {
			userProgressBar[j].setGrayout();
			userProgressBar[j].setHide();
		}
		for (int j=0; j<buttons; j++) {
			userButton[j].setGrayout();
			userButton[j].setHide();
		}
		for (int j=0; j<ipAddresses; j++) {
			userIPAddress[j].setGrayout();
			userIPAddress[j].setHide();
		}
		
		if (seqDeclared) seqEdit.setGrayout();
		
		// hide meters; a hidden logged meter drops out of the legacy history
		if (onLine) for (int j=0; j<meters; j++) {
			// setHide reports whether the meter ended hidden; as in the meter check box handler,
			// its history column is one above the meter index.
			boolean hidden = userMeter[j].setHide();
			if (userMeter[j].attributes.contains("L") && hidden && showLegacyHistory) legacyHistory.removeColumn(j+1);
		}
	}
	
	// decide which tabs, columns and programme selectors to hide
	public static void setHides() {
		// Each hide rule is matched against its control cell like a grayout rule but without
		// masks, and the result is stored on the rule. The results then act in three ways, each
		// only when a tab is selected and rules exist: C rules hide columns of the selected tab, T
		// rules disable tabs while on-line, and P rules hide programme selectors on every tab.
		int controls =  0;
		int value = 0;
		boolean action = false;
		for (int i=0; i<hides; i++) {
			controls = userHide[i].control;
			value = userHide[i].value;
			action = false; // default
			for (int j=0; j<spinners; j++) {
				if (userSpinner[j].baseIndex == controls) {
					int x = userSpinner[j].getIntegerValue();
					if (x == value) action = true;
				}
			}
			for (int j=0; j<currentParams; j++) {
				if (currentParam[j].baseIndex == controls) {
					int x = currentParam[j].value;
					if (x == value) action = true;
				}
			}
			for (int j=0; j<checkBoxes; j++) {
				if (userCheckBox[j].baseIndex == controls) {
					boolean x = userCheckBox[j].cb.isSelected();
					if ((x && (value > 0)) || (!x && (value == 0))) action = true;
				}
			}
			for (int j=0; j<radioButtons; j++) {
				if (userRadioButton[j].baseIndex == controls) {
					if ( userRadioButton[j].rb0.isSelected() && (value == 0) || userRadioButton[j].rb1.isSelected() && (value > 0))
										action = true;
				}
			}
			for (int j=0; j<comboBoxes; j++) {
				if ((userComboBox[j].baseIndex == controls) && (userComboBox[j].cb.getSelectedIndex() == value))  action = true;
			}
			userHide[i].hide = action;
		}
		// HIDE COLUMNS ------------------------------------------------------------------------------
		int t = parameterPane.getSelectedIndex(); // columns are hidden on the current tab only
		int tabCount = parameterPane.getTabCount();
		if ((t >= 0) && (t < tabCount)) {  // no point if there are no tabs to update
			if (hides > 0) {
				// Bits mark hidden columns; every column of the tab without a bit is made visible
				// again, so a column reappears as soon as its rule stops matching.
				BitSet flagCol = new BitSet(tab[t].columns);
				flagCol.clear();
				for (int i=0; i<hides; i++) {
					// only column hides on the current tab that are set
					if (userHide[i].tabNum == t && userHide[i].hide && userHide[i].attributes.contains("C")) flagCol.set(userHide[i].colNum);
				}
				// now hide those columns tagged in the bit field
				for (int i=0; i<tab[t].columns; i++) tab[t].subPanel[i].panel.setVisible(!flagCol.get(i));
			}
		}
		// HIDE COLUMNS ENDS -------------------------------------------------------------------------
		// HIDE TABS ------------------------------------------------------------------------------
		if (onLine) { // hiding tabs is done by disabling rather than removing
			if ((t >= 0) && (t < tabCount)) {  // no point if there are no tabs to update
				if (hides > 0) {
					// Tabs are disabled rather than removed, so tab positions keep matching the
					// tab-indexed arrays.
					BitSet flagTab = new BitSet(MAXTABS);
					flagTab.clear();
					for (int i=0; i<hides; i++) {
						// only tab hides that are set
						if (userHide[i].attributes.contains("T") && userHide[i].hide) flagTab.set(userHide[i].tabNum);
					}
					// now disable those tabs tagged in the bit field
					for (int i=0; i<tabCount; i++) parameterPane.setEnabledAt(i, !flagTab.get(i));
				}
			}
		}
		// HIDE TABS ENDS -------------------------------------------------------------------------
		// ENABLE/DISABLE PROGRAMME SELECTORS ------------------------------------------------------------------------------
			if ((t >= 0) && (t < tabCount)) {  // no point if there are no tabs to update
				if (hides > 0) {
					BitSet flagTab = new BitSet(MAXTABS);
					flagTab.clear();
					for (int i=0; i<hides; i++) {
						// only programme selector hides that are set
						if (userHide[i].attributes.contains("P") && userHide[i].hide) flagTab.set(userHide[i].tabNum);
					}
					// now hide the programme selectors on those tabs
					for (int i=0; i<tabCount; i++) userProgramSelect[i].setVisibility(!flagTab.get(i));
				}
			}
		// HIDE PROGRAMME SELECTORS ENDS -------------------------------------------------------------------------
	}
	
	/**
	 * A VText with attribute P reads the copy belonging to the programme selected on its tab: base
	 * plus programOffset times programme, so base 0x30 with offset 0x10 and programme 2 reads
	 * 0x50. An unallocated address leaves the text unchanged.
	 */
	public static void setVTexts() {
		for (int i=0; i<vtexts; i++) {
			int index = userVText[i].baseIndex;
			if (userVText[i].attributes.contains("P")) index = index + userVText[i].programOffset * userProgramSelect[userVText[i].location].getVal();
			if (UserData.isAllocated(index)) // no point updating if spare...
				userVText[i].setString(UserData.var[index].value);
		}
	}
	
	public static void setLEDs() {
		for (int i=0; i<leds; i++) {
			userLED[i].setState();
		}
	}
	
	/**
	 * Each graph's arrays are filled from spinners, parameters and current parameters tagged with
	 * that graph, in registry order. An X cell sets the next x value for all three series, an L
	 * cell adds its value to the previous x as a running total, and Y1, Y2 and Y3 cells fill the
	 * next y of their series; attributes are tested in that order. For L values 5, 3 and 2 the x
	 * values are 5, 8 and 10; points never filled stay at zero.
	 */
	public static void updateGraphs() {
		// set up data
		for (int g=0; g<graphs; g++) {
			int X = 0, Y1 = 0, Y2 = 0, Y3 = 0;
			int points = userGraph[g].points;
			int gr = 0;
			double[][] gd1 = new double[2][points];
			double[][] gd2 = new double[2][points];
			double[][] gd3 = new double[2][points];
			// clear current data
			for (int i=0; i<points; i++) {
				gd1[0][i] = 0.0;
				gd1[1][i] = 0.0;
				gd2[0][i] = 0.0;
				gd2[1][i] = 0.0;
				gd3[0][i] = 0.0;
				gd3[1][i] = 0.0;
			}
			boolean hasData = false;
			// check input data fields
			for (int s=0; s<spinners; s++) {
				gr = userSpinner[s].graph;
				if (gr == g) {
					double val = userSpinner[s].getFloatValue();
					if (val > 0) hasData = true;
					String c = userSpinner[s].attributes;
					if (c.contains("X") && (X<points)) {
						gd1[0][X] = gd2[0][X] = gd3[0][X] = val;
						X++;
					}
					else if (c.contains("L") && (X<points)) {
						int x = 0;
						if (X > 0) x = X-1;
						gd1[0][X] = gd1[0][x] + val; // line uses cumulative value
						gd2[0][X] = gd2[0][x] + val;
						gd3[0][X] = gd3[0][x] + val;
						X++;
					}
					else if (c.contains("Y1") && (Y1<points)) {
						gd1[1][Y1] = val;
						Y1++;
					}
					else if (c.contains("Y2") && (Y2<points)) {
						gd2[1][Y2] = val;
						Y2++;
					}
					else if (c.contains("Y3") && (Y3<points)) {
						gd3[1][Y3] = val;
						Y3++;
					}
				}
			}
			for (int s=0; s<userParameters; s++) {
				gr = userParameter[s].graph;
				if (gr == g) {
					double val = userParameter[s].floatValue;
					if (val > 0) hasData = true;
					String c = userParameter[s].attributes;
					if (c.contains("X") && (X<points)) {
						gd1[0][X] = gd2[0][X] = gd3[0][X] = val;
						X++;
					}
					else if (c.contains("L") && (X<points)) {
						int x = 0;
						if (X > 0) x = X-1;
						gd1[0][X] = gd1[0][x] + val; // line uses cumulative value
						gd2[0][X] = gd2[0][x] + val;
						gd3[0][X] = gd3[0][x] + val;
						X++;
					}
					else if (c.contains("Y1") && (Y1<points)) {
						gd1[1][Y1] = val;
						Y1++;
					}
					else if (c.contains("Y2") && (Y2<points)) {
						gd2[1][Y2] = val;
						Y2++;
					}
					else if (c.contains("Y3") && (Y3<points)) {
						gd3[1][Y3] = val;
						Y3++;
					}
				}
			}
			for (int s=0; s<currentParams; s++) {
				gr = currentParam[s].graph;
				if (gr == g) {
					double val = currentParam[s].getFloatValue();
					if (val > 0) hasData = true;
					String c = currentParam[s].attributes;
					if (c.contains("X") && (X<points)) {
						gd1[0][X] = gd2[0][X] = gd3[0][X] = val;
						X++;
					}
					else if (c.contains("L") && (X<points)) {
						int x = 0;
						if (X > 0) x = X-1;
						gd1[0][X] = gd1[0][x] + val; // line uses cumulative value
						gd2[0][X] = gd2[0][x] + val;
						gd3[0][X] = gd3[0][x] + val;
						X++;
					}
					else if (c.contains("Y1") && (Y1<points)) {
						gd1[1][Y1] = val;
						Y1++;
					}
					else if (c.contains("Y2") && (Y2<points)) {
						gd2[1][Y2] = val;
						Y2++;
					}
					else if (c.contains("Y3") && (Y3<points)) {
						gd3[1][Y3] = val;
						Y3++;
					}
				}
			}
			
			// Old series are removed by legend key and a new one added only when a y value
			// arrived, so a series with no data disappears; the second and third series are added
			// only when the graph declares that many.
			ds[0][g].removeSeries(userGraph[g].YLegend1);
			ds[1][g].removeSeries(userGraph[g].YLegend2);
			ds[2][g].removeSeries(userGraph[g].YLegend3);
			
			int s = userGraph[g].series;
			if (Y1 > 0) ds[0][g].addSeries(userGraph[g].YLegend1, gd1);
			if ((s>1) && (Y2 > 0)) ds[1][g].addSeries(userGraph[g].YLegend2, gd2);
			if ((s>2) && (Y3 > 0)) ds[2][g].addSeries(userGraph[g].YLegend3, gd3);
		}
	}

	/**
	 * Functions run in declaration order.
	 */
	static void runFunctions() {
		for (int i=0; i<functions; i++) {
			function[i].run();
		}
	}
	
    // update all dependencies
    public static void cellUpdate() {
    	// Functions run first, so hides, grayouts, texts, LEDs and graphs see the values they
    	// leave, and hides are evaluated before grayouts. Off-line the visible tab is reloaded
    	// afterwards; on-line the TIMER_ON_LINE step reloads it after calling this.
    	if (loadCompleted) {
    		runFunctions();
	        userErrorList.update();
	        // show-hide stuff
	        setHides();
	        // gray-out stuff
	        setGrayouts();
	        // variable terminal text
	        setVTexts();
	        // LED status
	        setLEDs();
	        // update graphs
	        updateGraphs();
	        // refresh the visible tab when working from a file
	        if (!onLine) refreshVisibleTab();
    	}
    }
	
	// load & log target parameters
	boolean interpretDescriptor(String fileName) {
		// Rebuilds the editor from a descriptor: registries and parse state are reset, addresses
		// released, then each line is copied to the temp file and parsed. Missing keywords, bad
		// numbers and full pools raise showLoadError, where Continue skips the line and Abort
		// stops reading. The result is true only when END was reached; an IOException, an abort or
		// a too-new descriptor give false and leave whatever cells were built.
		loadCompleted = false;
		showLegacyHistory = false;
		// Security scope set by SCOPE and stamped onto the cells created after it; a value not
		// below the length of Users.securityScope is ignored.
		int scope = 0;
        SelsaVan.idText.setText(null);
		parameterPane.removeAll(); // timer tabs
		userTables = 0; tableMode = false; // tables
		extracts = 0;
		vtexts = 0;
		checkBoxes = 0;        // timer checkboxes
		radioButtons = 0;        // timer radio buttons
		comboBoxes = 0;          // timer combo boxes
		buttons = 0;           // timer buttons
		spinners = 0;            // timer spinners / numeric input fields
		userParameters = 0;        // timer input parameter fields
		currentParams = 0;       // timer current figure parameter
		infos = 0;              // timer get-only text fields
		progressBars = 0;      // progress bars
		ipAddresses = 0;      // IP addresses
		leds = 0;             // LEDs
		programOffset = 1;
		programmes = 1;
		dataBias = 0;
		varSize = 1;
		grayouts = 0;             // grayout rules
		hides = 0;
		functions = 0;
		locals = 0;
		graphs = 0;
		screenGraphs = 0;
		meters = 0;
		clocks = 0;
		gotos = 0;
		// sequencer and error list
		seqDeclared = false;
		userErrorList = new errorMessageCell();
		meterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // log panel
        logPresent = false;
		// data structures
		UserData.deAllocateAll();
		
		BufferedReader buffer = null;
		BufferedWriter tempBuffer = null;
		try	{
			FileReader filerd = new FileReader(fileName);
			buffer = new BufferedReader(filerd);
			FileWriter tempfilewr = new FileWriter(tempFileName);
			tempBuffer = new BufferedWriter(tempfilewr);
			line = 0;
			String s = null;
			lineIn = null;
			while((s = buffer.readLine()) != null) {
				lineIn = s; // used for error reporting
				// The raw line is copied before any parsing, so comments, blank lines and rejected
				// lines also reach the temp file.
				tempBuffer.write(s);
				tempBuffer.newLine();
				line++;
				// Fields a line does not supply keep "?", which several handlers test for as
				// "absent".
				String[] ss = new String[MAXFIELDS];
				for (int i=0; i<MAXFIELDS; i++) ss[i] = "?";
				int i = 0, fields = 0;
				s = s.trim(); // strip white space (including tabs) from both ends
				if (s.startsWith("//") || (s.length() == 0)) continue;  // ignore comments or skip a line!
				// DATA is matched case-sensitively and ahead of the tab check, so it is accepted
				// anywhere. The format is a hex start address, a colon and decimal values for
				// consecutive addresses: "<DATA>1a:5,7,9" stores 5, 7 and 9 at 0x1a, 0x1b and
				// 0x1c. At the first unallocated address the rest of the line is discarded.
				if (s.startsWith("<DATA>")) {
					s = s.substring(6,s.length());
					try {
						if ((i = s.indexOf(":")) >= 0) { // get address
							ss[0] = s.substring(0,i);
							s = s.substring(i+1,s.length());
							int address = Integer.parseInt(ss[0],16);
							while ((i = s.indexOf(","))>=0) { // look for delimiters
								ss[0] = s.substring(0,i);
								s = s.substring(i+1,s.length());
								int data = Integer.parseInt(ss[0]);
								if (UserData.checkAllocated(address) == false) {
									s = "";
									break;
								}
	        					UserData.var[address].value = data;
							    address++;
							}
							// The value after the last comma, or the only value, is stored if its
							// address is allocated.
							if (s.length() > 0) {
								int data = Integer.parseInt(s);
								if (UserData.checkAllocated(address)) UserData.var[address].value = data;
							}
						}
						else if (showLoadError("Bad address format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue;
						else break;
					} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
				}
				// single keyword and/or data scheme
				else
					if ((i = s.indexOf(">")) >= 0) {
						ss[0] = s.substring(0,i+1);
						ss[0] = ss[0].toUpperCase(); // keywords are not case sensitive
						s = s.substring(i+1,s.length());
						fields++;
						while (((i = s.indexOf(",")) >= 0) && (fields < MAXFIELDS)) {
							ss[fields] = s.substring(0,i);
							s = s.substring(i+1,s.length());
							fields++;
						}
						if ((s.length() > 0) && (fields < MAXFIELDS)) {
							ss[fields] = s;
							fields++;
						}

						// Snapshot of the tab count; handlers below treat tabCount-1 as the
						// current tab. Until the first TAB only ID, USER, UPDATE and the DATA
						// lines above take effect, and everything else is skipped without a
						// prompt.
						int tabCount = parameterPane.getTabCount();

						// process data...
						if (ss[0].startsWith("<ID>")) {
							SelsaVan.idText.setText(ss[1]);
							SelsaVan.idBox.setVisible(true);
						}
						else if (ss[0].startsWith("<USER>")) {
							// USER reserves num addresses from a start address, both hex, using
							// the current programme count and offset.
							try {
								 dataIndex = Integer.parseInt(ss[1],16);
								 int num = Integer.parseInt(ss[2],16);
								 UserData.allocateBlock(dataIndex, programmes, programOffset, num);
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}

						// layout stuff
						else if (ss[0].startsWith("<TAB>")) {
							// Each new tab gets a blank programme selector and empty copy ranges,
							// and programmes, programOffset and dataBias go back to 1, 0 and 0, so
							// these never carry from one tab to the next.
							if (tabCount < MAXTABS) {
								tab[tabCount] = new ParameterPanel();
								parameterPane.addTab(ss[1], tab[tabCount].panel);
								userProgramSelect[tabCount] = new ProgramSelectCell("",0,0);
								programmes = 1;
								programOffset = 0;
								dataBias = 0;
								userCopyData[tabCount] = new CopyData();
							}
							else if (showLoadError("Too many TABs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
						}
						else if (ss[0].startsWith("<UPDATE>")) {
							// Versions compare as major times 100 plus minor, so a descriptor
							// needing 2.15 gives 215; if that exceeds this program's value the
							// load stops without END and returns false.
							try {
								int control_major = Integer.parseInt(ss[1],10);
								int control_minor = Integer.parseInt(ss[2],10);
								int control_version = control_major * 100 + control_minor;
								int SelsaVan_version = SelsaVan.MAJOR_VERSION * 100 + SelsaVan.MINOR_VERSION;
								if (control_version > SelsaVan_version) {
									errorDialog("You need to update to a newer version of SelsaVan.");
									break;
								}
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						
						else  if (tabCount < 1) continue; // ignore everything else until the first tab

						else if (ss[0].startsWith("<COPY>")) {
							// COPY takes a legend and the hex first and last addresses of a range;
							// addRange returns 0 when the tab has no room for another range.
							try {
								 int index1 = Integer.parseInt(ss[2],16);
								 int index2 = Integer.parseInt(ss[3],16);
								 int ranges = userCopyData[tabCount-1].addRange(ss[1], index1, index2);
								 if (ranges == 0) { if (showLoadError("Too many copy ranges (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break; }
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<COLUMN>")) {
							if (tab[tabCount-1].addColumn() == false) {if (showLoadError("Too many COLUMNs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<BORDER>")) tab[tabCount-1].setColumnBorder();

						// program selector for location
						else if (ss[0].startsWith("<OFFSET>")) {
							try {
								// OFFSET and BIAS are hex and VARSIZE decimal; each applies to the
								// lines that follow on the current tab.
								programOffset = Integer.parseInt(ss[1],16);
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<BIAS>")) {
							try {
								dataBias = Integer.parseInt(ss[1],16);
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<VARSIZE>")) {
							try {
								varSize = Integer.parseInt(ss[1]);
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<GRAY>") || ss[0].startsWith("<HIDE>")) {
							// GRAY and HIDE take two hex indexes, each optionally followed by '&'
							// and a hex mask, then a decimal value, a decimal count and ss[5], all
							// passed to CellGrayout. The count adds that many rules with the first
							// index rising by one: "<GRAY>20&4,10,1,3" adds rules with first index
							// 0x20, 0x21 and 0x22, mask 4, second index 0x10 and value 1. A '&' in
							// first position is not read as a mask.
							try {
								String m = "?";
								if ((i = ss[1].indexOf("&"))>0) {m = ss[1].substring(i + 1); ss[1] = ss[1].substring(0,i);}
								int mask1 = 0; if (!m.equals("?")) mask1 = Integer.parseInt(m,16);
								int index1 = Integer.parseInt(ss[1],16);
								m = "?";
								if ((i = ss[2].indexOf("&"))>0) {m = ss[2].substring(i + 1); ss[2] = ss[2].substring(0,i);}
								int mask2 = 0; if (!m.equals("?")) mask2 = Integer.parseInt(m,16);
								int index2 = Integer.parseInt(ss[2],16);
								int val = Integer.parseInt(ss[3]);
								int count = Integer.parseInt(ss[4]);
								boolean hide = false;
								if (ss[0].startsWith("<HIDE>")) hide = true;
								// The test leaves room for all count rules before any is added.
								if (grayouts < MAXGRAYOUTS-count) {
									for (int c=0; c<count; c++) {
										userGrayout[grayouts] = new CellGrayout(index1,index2,val,ss[5],mask1,mask2,hide);
										grayouts++;
										index1++;
									}
								}
								else if (showLoadError("Too many gray-outs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<HIDETAB>") || ss[0].startsWith("<HIDECOL>") || ss[0].startsWith("<HIDEPROG>")) {
							// HIDETAB, HIDECOL and HIDEPROG take a hex control index and a decimal
							// value, and become T, C or P rules for setHides.
							try {
								int index1 = Integer.parseInt(ss[1],16);
								int val = Integer.parseInt(ss[2]);
								String attr = "?";
								if (ss[0].endsWith("TAB>")) attr = "T";
								else if (ss[0].endsWith("COL>")) attr = "C";
								else if (ss[0].endsWith("PROG>")) attr = "P";
								if (hides < MAXHIDES) {
									userHide[hides] = new CellHide(index1, val, attr);
									hides++;
								}
								else if (showLoadError("Too many hides (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<LOCAL>")) {
								// LOCAL marks the allocated addresses of a hex range as local;
								// local addresses are skipped when reading from and sending to the
								// control, and unallocated ones in the range are passed over.
								try {
								int index1 = Integer.parseInt(ss[1],16);
								int index2 = Integer.parseInt(ss[2],16);
								for (i=index1; i<=index2; i++) if (UserData.isAllocated(i)) {
									UserData.var[i].local = true;
									locals++;
								}
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<SCOPE>")) {
							try {
								i = Integer.parseInt(ss[1],16);
								if (i < Users.securityScope.length) scope = i;
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<FUNC>")) {
							// The whole field array goes to Function; only an active one is kept,
							// and later cells with an F attribute attach to the most recent one.
							if (functions < MAXFUNCTIONS) {
								function[functions] = new Function(ss);
								if (function[functions].active) functions++;
								else if (showLoadError("Bad parameter in function (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
							}
							else if (showLoadError("Too many FUNCs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
						}
						else if (ss[0].startsWith("<NEWGRAPH>")) {
							// NEWGRAPH takes series count and points in decimal, then a hex index
							// and five texts. The GraphCell takes slot graphs, but graphs itself
							// only advances at ENDGRAPH.
							try {
								// series, points, x-index, then legends and title for the graph cell
								int series = Integer.parseInt(ss[1]);
								int points = Integer.parseInt(ss[2]);
								int index = Integer.parseInt(ss[3],16);
								if (graphs < MAXGRAPHS-1) {
									graphMode = true;
									userGraph[graphs] = new GraphCell(series, points, index, ss[4], ss[5], ss[6], ss[7], ss[8]);
								}
								else if (showLoadError("Too many graphs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<ENDGRAPH>")) {
							// The chart is built on dataset 0, with a legend only for more than
							// one series. A second series gets its own axis on the right, fed by
							// dataset 1 with a blue renderer, while the primary renderer's series
							// 0 is painted red; a third gets an axis on the left fed by dataset 2
							// in cyan.
							if (graphMode) {
								// make chart up to 3 lines...
								boolean legend = false;
								if (userGraph[graphs].series > 1) legend = true;
								chart[graphs] = ChartFactory.createXYLineChart("",userGraph[graphs].XLegend,userGraph[graphs].YLegend1,ds[0][graphs],PlotOrientation.VERTICAL,legend, false, false);
								chart[graphs].setTitle(new TextTitle(userGraph[graphs].title, SelsaVan.fontB));
								cp[graphs] = new ChartPanel(chart[graphs],350,450,50,50,350,450,false, false, false, false, false, false);
								
								if (userGraph[graphs].series > 1) {
									NumberAxis Yaxis2 = new NumberAxis(userGraph[graphs].YLegend2);
									XYPlot compositePlot = (XYPlot) chart[graphs].getPlot();
									compositePlot.setRangeAxis(1, Yaxis2);
									compositePlot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
									compositePlot.setDataset(1, ds[1][graphs]);
									compositePlot.mapDatasetToRangeAxis(1, 1);
									XYItemRenderer renderer = compositePlot.getRenderer();
					                renderer.setSeriesPaint(0, Color.red);
					                renderer = new StandardXYItemRenderer();
					                renderer.setSeriesPaint(0,  Color.blue);
									compositePlot.setRenderer(1, renderer);
								}
								if (userGraph[graphs].series > 2) {
									NumberAxis Yaxis3 = new NumberAxis(userGraph[graphs].YLegend3);
									XYPlot compositePlot = (XYPlot) chart[graphs].getPlot();
									compositePlot.setRangeAxis(2, Yaxis3);
									compositePlot.setRangeAxisLocation(2, AxisLocation.BOTTOM_OR_LEFT);
									compositePlot.setDataset(2, ds[2][graphs]);
									compositePlot.mapDatasetToRangeAxis(2, 2);
					                XYItemRenderer renderer = new StandardXYItemRenderer();
					                renderer.setSeriesPaint(0, Color.cyan);
					                compositePlot.setRenderer(2, renderer);
								}
								graphs++;
								graphMode = false;
							}
							else {
								if (showLoadError("No GRAPH selected (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break; 
							}
						}
						else if (ss[0].startsWith("<GRAPH>")) {
							// GRAPH adds the next completed chart as a new column on the current
							// tab; a chart must be defined and not yet shown.
							if ((screenGraphs < MAXGRAPHS-1) && (screenGraphs < graphs)) {
								userGraph[screenGraphs].setGraphCell(cp[screenGraphs]);
								tab[tabCount-1].addColumn(userGraph[screenGraphs].panel);
								screenGraphs++;
							}
							else if (showLoadError("No GRAPH data (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break; 
						}
						// Sequencer editor: <SEQEDIT>, data address, record size, record count
						else if (ss[0].startsWith("<SEQEDIT>")) {
							// Its block of recordSize times maxRecords words is allocated for a
							// single programme, and the editor is created and placed only if that
							// allocation succeeds.
							try {
								int baseIndex = Integer.parseInt(ss[1],16);
								int recordSize = Integer.parseInt(ss[2]);
								int maxRecords = Integer.parseInt(ss[3]);
								int blockSize = recordSize * maxRecords;						
								if (seqDeclared == false) {
									if (UserData.allocateBlock(baseIndex, 1, 0, blockSize)) {
										seqEdit = new Sequencer(baseIndex, recordSize, maxRecords);
										seqEdit.scope = scope;
										tab[tabCount-1].addColumn(seqEdit.panel);
										seqDeclared = true;
									}
								}
								else if (showLoadError("Sequencer editor already invoked (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<SEQVAR>")) {
							if (!seqDeclared) continue;
							if (seqEdit.opCodes < Sequencer.MAXVARTYPES) {
								try {
									// If either limit contains a decimal point the variable type
									// is floating with an increment in ss[3], otherwise integer.
									if ((ss[1].indexOf(".") >= 0) || (ss[2].indexOf(".") >= 0)) {
										float min = Float.parseFloat(ss[1]);
										float max = Float.parseFloat(ss[2]);
										float inc = Float.parseFloat(ss[3]);
										seqEdit.newVarType(min, max, inc);
									}
									else {
										int min = Integer.parseInt(ss[1]);
										int max = Integer.parseInt(ss[2]);
										seqEdit.newVarType(min, max);
									}
								} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
							}
							else if (showLoadError("Too many Var-types (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
						}
						else if (ss[0].startsWith("<SEQOP>")) {  // gather initial operation
							if (!seqDeclared) continue;
							if (seqEdit.opCodes < Sequencer.MAXOPCODES) {
								seqEdit.newOpCode(ss, fields);
							}
							else if (showLoadError("Too many Op-Codes (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
						}
						
						// error/warnings and logging
						else if (ss[0].startsWith("<ERRORLIST>")) {
							// ERRORLIST takes a hex reset-button index, a hex data address and a
							// decimal word count; the block is allocated, and bytesToGet, twice
							// the word count, later sets how many N requests the download makes.
							try {
								int buttonIndex = Integer.parseInt(ss[1],16);
								dataIndex = Integer.parseInt(ss[2], 16);
								int num = Integer.parseInt(ss[3]);
								UserData.allocateBlock(dataIndex, 1, 0, num);
								userErrorList.buttonIndex = buttonIndex;
								userErrorList.baseIndex = dataIndex;
								userErrorList.bytesToGet = num << 1;
								userErrorList.resetButton.addActionListener(this);
								metricsPanel.removeAll();
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						else if (ss[0].startsWith("<MESS>")) {
							if (userErrorList.addMessage(ss[1]) == false) {if (showLoadError("Too many error messages (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						
						// combined voltage, current and power metering, short and long formats
						else if (ss[0].startsWith("<METER>")) {
							// Short form, under ten fields: texts in ss[1] to ss[3], hex data and
							// divisor addresses in ss[4] and ss[5], and ss[6]. Long form: texts in
							// ss[1] to ss[5], a hex data address in ss[6], three hex scale
							// addresses in ss[7] to ss[9] that must already be allocated, and
							// ss[10], where D skips allocating the data address.
							try {
								if (fields < 10) {
									dataIndex = Integer.parseInt(ss[4], 16);
									int divisorIndex = Integer.parseInt(ss[5], 16);
									if (meters < MAXMETERS) {
										if (UserData.allocate(dataIndex, programmes, programOffset, 0) == true) {
					        				userMeter[meters] = new MeterCell(dataIndex, divisorIndex, ss[1], ss[2], ss[3], ss[6]);
					        				userMeter[meters].cb.addActionListener(this);
					        				meterPanel.add(userMeter[meters].panel);
											meters++;
										}
									}
									else if (showLoadError("Too many meters (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else {
			        				if (meters < MAXMETERS) {
			        					dataIndex = Integer.parseInt(ss[6],16);
										int sfMh = Integer.parseInt(ss[7],16);
										int sfMl = Integer.parseInt(ss[8],16);
										int sfI = Integer.parseInt(ss[9],16);
			        					if ((ss[10].contains("D") || UserData.allocate(dataIndex, 1, 0, 0)) &&
				        					UserData.isAllocated(sfMh) && UserData.isAllocated(sfMl) && UserData.isAllocated(sfI)) {
												userMeter[meters] = new MeterCell(ss[1], ss[2], ss[3], ss[4], ss[5], sfMh, sfMl, sfI, ss[10]);
												userMeter[meters].cb.addActionListener(this);
												meterPanel.add(userMeter[meters].panel);
												meters++;
			        					}
									}
			        				else if (showLoadError("Too many meters (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}

						// Make Log
						else if (ss[0].startsWith("<MAKELOG>")) {
							// Only meters declared before MAKELOG and carrying attribute L are
							// counted; the block gets one word more than that count.
							try {
								dataIndex = Integer.parseInt(ss[1], 16);
								int metersInLog = 0;
								for (i=0; i<meters; i++) {
									if (userMeter[i].attributes.contains("L")) metersInLog++;
								}
								if (UserData.allocateBlock(dataIndex, 1, 0, metersInLog+1)) {
									legacyHistory = new HistoryList(metersInLog);
									showLegacyHistory = true;
								}	
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}

						// add log entry
						else if (ss[0].startsWith("<LOG>")) {
							// LOG and LOGHEADER lines come from a saved file; they go to the log
							// panel when LOGPANEL was declared, and LOG lines otherwise go to the
							// legacy history.
							if (logPresent) log.addFromFile(lineIn);
							else legacyHistory.addLogEntry(ss);
						}
						else if (ss[0].startsWith("<LOGHEADER>")) {
							if (logPresent) log.addHeaderFromFile(lineIn);
						}
						// add log panel
						else if (ss[0].startsWith("<LOGPANEL>")) {
							if (logPresent == false) {
								log = new Log();
								tab[tabCount-1].panel.add(log.panel);
								logPresent = true;
							}
						}
						// EXTRACT strings
						else if (ss[0].startsWith("<EXTSTR>")) {
							// Restores the saved text of extract number ss[1] when that extract
							// exists.
							try {
								int ext = Integer.parseInt(ss[1]);
								if (ext < extracts) userExtract[ext].putVal(ss[2]);
							} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
						}
						// finish with loading the data
						else if (ss[0].startsWith("<END>")) {
							// END fills the metrics panel and, when a history exists, adds the Log
							// tab with placeholder entries in the tab-indexed arrays at index
							// tabCount, the new tab's position because the snapshot was taken
							// before it was added. Reading stops here.
							metricsPanel.removeAll();
							metricsPanel.add(meterPanel);
							metricsPanel.add(userErrorList.panel);
							if (showLegacyHistory) {
								parameterPane.addTab("  Log  ", legacyHistory.historyPanel);
								tab[tabCount] = new ParameterPanel();
								userProgramSelect[tabCount] = new ProgramSelectCell("",0,0);
								userCopyData[tabCount] = new CopyData();
							}
							loadCompleted = true;
							break; // nothing after the end marker is read
						}
						else if (tab[tabCount-1].getFreeRows() > 0) { // protect against too many items
	
								// tables, text
								if (ss[0].startsWith("<TABLE>")) {
									// TABLE takes a decimal column count, capped at
									// UserTable.MAXCOLS, and an optional title in ss[2] with
									// ss[3]; cells parsed until ENDTABLE go into the table.
									if (tableMode) {
										if (showLoadError("Previous table not closed (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
									}
									else if (userTables < MAXTABLES) {
										try {
											int cols = Integer.parseInt(ss[1]);
											if (cols > UserTable.MAXCOLS) {
												JOptionPane.showMessageDialog(new JFrame(),  "Max 8 columns allowed (line "+line+")\n"+lineIn, "Error", JOptionPane.ERROR_MESSAGE);
												cols = UserTable.MAXCOLS;
											}
											if (ss[2].length() > 0) {
												if (!ss[2].equals("?")) {
													tab[tabCount-1].addItem(new TextCell(ss[2],"CB",ss[3]).panel);
												}
											}
											tableMode = true;
											userTable[userTables] = new UserTable(cols, ss);
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many tables (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<ENDTABLE>")) {
									// The table is placed only if all its rows fit; otherwise
									// userTables does not advance and the next TABLE reuses the
									// slot.
									if (tableMode) {
										tableMode = false;
										if (tab[tabCount-1].getFreeRows() >= userTable[userTables].row) {
											for (i=0; i<userTable[userTables].row; i++) {
												tab[tabCount-1].addItem(userTable[userTables].table[i]);
											}
											userTables++;
										}
										else if (showLoadError("TABLE is too big for COLUMN (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
									}
									else if (showLoadError("No table open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<TEXT>")) {
									if (tableMode)  userTable[userTables].addItem(new TextCell(ss[1],ss[2],ss[3]).panel);
									else tab[tabCount-1].addItem(new TextCell(ss[1],ss[2],ss[3]).panel);
								}
								// results
								else if (ss[0].startsWith("<EXTRACT>")) {
									if (extracts < MAXEXTRACTS) {
										if (tableMode) {
											userExtract[extracts] = new ExtractCell(ss[2]);
											userTable[userTables].addItem(userExtract[extracts].panel);
										}
										else {
											userExtract[extracts] = new ExtractCell(ss[1], ss[2]);
											tab[tabCount-1].addItem(userExtract[extracts].panel);
										}
										extracts++;
									}
									else if (showLoadError("Too many EXTRACTS (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<VTEXT>")) {
									// The hex address is parsed into dataIndex before the cell is
									// built; VTextCell receives the field array itself.
									if (vtexts < MAXVTEXTS) {
										try {
											dataIndex = Integer.parseInt(ss[2],16);
											userVText[vtexts]= new VTextCell(fields, ss);
											if (tableMode) userTable[userTables].addItem(userVText[vtexts].panel);
											else tab[tabCount-1].addItem(userVText[vtexts].panel);
											vtexts++;
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many VTEXTS (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								
								// inputs
								// check to see if table in use
								else if (ss[0].startsWith("<NULL>")) {
									if (tableMode)  userTable[userTables].addItem(new NullCell().panel);
									else tab[tabCount-1].addItem(new NullCell().panel);
								}
								else if (ss[0].startsWith("<CHECK>")) {
									// CHECK takes a legend and a hex address, optionally followed
									// by '&' and a hex mask that replaces ss[3]:
									// "<CHECK>Pump,1c&8" gives address 0x1c and mask 8. The cell
									// is registered only if UserData.allocate succeeds; otherwise
									// the next CHECK reuses the slot.
									if (checkBoxes < MAXCHECKBOXES) {
										try {
											if ((i = ss[2].indexOf("&"))>0) {ss[3] = ss[2].substring(i + 1); ss[2] = ss[2].substring(0,i);}
											dataIndex = Integer.parseInt(ss[2],16);
											int mask = 0; if (!ss[3].equals("?")) mask = Integer.parseInt(ss[3],16);
											userCheckBox[checkBoxes] = new CheckBoxCell(ss[1], mask);
											if (UserData.allocate(dataIndex, programmes, programOffset, mask)) {
												if (tableMode)  userTable[userTables].addItem(userCheckBox[checkBoxes].cbPanel);
												else tab[tabCount-1].addItem(userCheckBox[checkBoxes].panel);
												userCheckBox[checkBoxes].scope = scope;
												userCheckBox[checkBoxes].cb.addItemListener(this);
												checkBoxes++;
											}
										}	catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many checkboxes (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<RADIO>")) {
									// RADIO takes texts in ss[1] to ss[3] and a hex address whose
									// optional '&' mask is moved into ss[6]; ss[5] equal to "U"
									// marks a units selector handled in itemStateChanged. Inside a
									// table the legend comes from the table header.
									if (radioButtons < MAXRADIOBUTTONS) {
										try {
											if ((i = ss[4].indexOf("&"))>0) {ss[6] = ss[4].substring(i + 1); ss[4] = ss[4].substring(0,i);}
											dataIndex = Integer.parseInt(ss[4],16);
											int mask = 0; if (!ss[6].equals("?")) mask = Integer.parseInt(ss[6],16);
											if (UserData.allocate(dataIndex, programmes, programOffset, mask)) {
												if (tableMode) {
													userRadioButton[radioButtons] = new RadioButtonCell(ss[2], ss[3], mask);
													userRadioButton[radioButtons].legend.setText(" " + userTable[userTables].getHeader());
													userTable[userTables].addItem(userRadioButton[radioButtons].panel);
												}
												else {
													userRadioButton[radioButtons] = new RadioButtonCell(ss[1], ss[2], ss[3], mask);
													tab[tabCount-1].addItem(userRadioButton[radioButtons].panel);
												}
												userRadioButton[radioButtons].scope = scope;
												userRadioButton[radioButtons].rb0.addItemListener(this);
												userRadioButton[radioButtons].rb1.addItemListener(this);
												if (ss[5].equals("U")) userRadioButton[radioButtons].controlUnits = true;
												radioButtons++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many radios (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<COMBO>")) {
									// The last field is the hex address, with an optional '&' mask
									// moved into the slot after it:
									// "<COMBO>Mode,?,Off,On,Auto,3a&3" has fields 7, so ss[6]
									// becomes "3a" and ss[7] "3". Without '&', that slot still
									// holds "?" and the mask is 0.
									if (comboBoxes < MAXCOMBOBOXES) {
										try {
											if ((i = ss[fields-1].indexOf("&"))>0) {ss[fields] = ss[fields-1].substring(i + 1); ss[fields-1] = ss[fields-1].substring(0,i);}
											int mask = 0; if (!ss[fields].equals("?")) mask = Integer.parseInt(ss[fields],16);
											dataIndex = Integer.parseInt(ss[fields-1],16);
											if (UserData.allocate(dataIndex, programmes, programOffset, mask)) {
												if (tableMode) {
													userComboBox[comboBoxes] = new ComboBoxCell(mask, fields, ss);
													userComboBox[comboBoxes].legend.setText(" " + userTable[userTables].getHeader());
													userTable[userTables].addItem(userComboBox[comboBoxes].panel);
												}
												else {
													userComboBox[comboBoxes] = new ComboBoxCell(ss[1], ss[2], mask, fields, ss);
													tab[tabCount-1].addItem(userComboBox[comboBoxes].panel);
												}
												userComboBox[comboBoxes].scope = scope;
												userComboBox[comboBoxes].cb.addItemListener(this);
												comboBoxes++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many combos (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<BUTTON>")) {
									// The hex address in ss[3] is only parsed into dataIndex; a
									// button allocates no data.
									if (buttons < MAXBUTTONS) {
										try {
											dataIndex = Integer.parseInt(ss[3],16);
											userButton[buttons] = new ButtonCell(ss[1], ss[2], SelsaVan.font);
											if (tableMode)  userTable[userTables].addItem(userButton[buttons].panel);
											else tab[tabCount-1].addItem(userButton[buttons].panel);
											userButton[buttons].scope = scope;
											userButton[buttons].b.addActionListener(this);
											buttons++;
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many buttons (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<AMPS>")) {
									// AMPS attributes in ss[4]: D skips allocation, H builds the
									// cell without placing it or listening to it, F attaches it to
									// the most recent function; it is also tagged with any graph
									// being defined.
									if (currentParams < MAXCURRENTPARAMS) {
										try {
											dataIndex = Integer.parseInt(ss[2],16);
											int scaleFactorReg = Integer.parseInt(ss[3],16);
											if (ss[4].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, 0)) {
												if (ss[4].contains("H")) { // hidden
													currentParam[currentParams] = new CurrentParamCell(scaleFactorReg, ss[4]);
												}
												else {
													if (tableMode) {
														currentParam[currentParams] = new CurrentParamCell(scaleFactorReg, ss[4]);
														currentParam[currentParams].legend.setText(" " + userTable[userTables].getHeader());
														userTable[userTables].addItem(currentParam[currentParams].panel);
													}
													else {
														currentParam[currentParams] = new CurrentParamCell(ss[1], scaleFactorReg, ss[4]);
														tab[tabCount-1].addItem(currentParam[currentParams].panel);
													}
													currentParam[currentParams].scope = scope;
													if (!currentParam[currentParams].readOnly) currentParam[currentParams].textBox.addActionListener(this);
												}
												if (graphMode) currentParam[currentParams].graph = graphs;
												if (ss[4].contains("F")) {
													if (functions > 0) function[functions-1].addParameter(currentParams, Function.paramType.AMPS_TYPE);
													else if (showLoadError("No Function open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
												}
												currentParams++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many AMPS parameters (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<SPINF>")) {
									// SPINF has floating limits and an increment, and its
									// attributes in ss[7] follow the AMPS rules. A negative
									// minimum passes mask -1 to UserData.allocate.
									if (spinners < MAXSPINNERS) {
										try {
											float min = Float.parseFloat(ss[3]);
											float max =Float.parseFloat(ss[4]);
											float inc = Float.parseFloat(ss[5]);
											dataIndex = Integer.parseInt(ss[6],16);
											int mask = 0; if (min < 0) mask = -1;
											if (ss[7].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, mask)) {
												if (ss[7].contains("H")) // hidden
													userSpinner[spinners] = new SpinnerCell(min, max, inc, ss[7]);
												else {
													if (tableMode) {
														userSpinner[spinners] = new SpinnerCell(min, max, inc, ss[7]);
														userSpinner[spinners].legend.setText(" " + userTable[userTables].getHeader());
														userTable[userTables].addItem(userSpinner[spinners].panel);
													}
													else {
														userSpinner[spinners] = new SpinnerCell(ss[1], ss[2], min, max, inc, ss[7]);
														tab[tabCount-1].addItem(userSpinner[spinners].panel);
													}
													userSpinner[spinners].scope = scope;
													if (!userSpinner[spinners].readOnly) userSpinner[spinners].sp.addChangeListener(this);
												}
												if (graphMode) userSpinner[spinners].graph = graphs;
												if (ss[7].contains("F")) {
													if (functions > 0) function[functions-1].addParameter(spinners, Function.paramType.SPIN_TYPE);
													else if (showLoadError("No Function open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
												}
												spinners++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many spinners (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<SPIN>")) {
									// SPIN is the integer form with attributes in ss[6]; T adds a
									// link button to the hex tab number in ss[7].
									if (spinners < MAXSPINNERS) {
										try {
											int min = Integer.parseInt(ss[3]);
											int max = Integer.parseInt(ss[4]);
											dataIndex = Integer.parseInt(ss[5],16);
											int mask = 0; if (min < 0) mask = -1;
											if (ss[6].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, mask)) {
												if (ss[6].contains("H")) // hidden
													userSpinner[spinners] = new SpinnerCell(min, max, ss[6]);
												else {
													if (tableMode) {
														userSpinner[spinners] = new SpinnerCell(min, max, ss[6]);
														userSpinner[spinners].legend.setText(" " + userTable[userTables].getHeader());
														userTable[userTables].addItem(userSpinner[spinners].panel);
													}
													else {
														userSpinner[spinners] = new SpinnerCell(ss[1], ss[2], min, max, ss[6]);
														tab[tabCount-1].addItem(userSpinner[spinners].panel);
													}
													userSpinner[spinners].scope = scope;
													if (!userSpinner[spinners].readOnly) userSpinner[spinners].sp.addChangeListener(this);
												}
												if (graphMode) userSpinner[spinners].graph = graphs;
												if (ss[6].contains("F")) {
													if (functions > 0) function[functions-1].addParameter(spinners);
													else if (showLoadError("No Function open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
												}
												if (ss[6].contains("T")) {
													userSpinner[spinners].linkedTab = Integer.parseInt(ss[7],16);
													userSpinner[spinners].linkButton.addActionListener(this);
												}
												spinners++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many spinners (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<PARAM>")) {
									// PARAM takes texts in ss[1] to ss[5], a hex data address in
									// ss[6], three hex scale addresses that must already be
									// allocated, and attributes in ss[10]. C adds range addresses
									// in ss[11] and ss[12], each used only if allocated, and an
									// error text in ss[13].
									if (userParameters < MAX_PARAMETERS) {
										try {
											dataIndex = Integer.parseInt(ss[6],16);
											int sfMh = Integer.parseInt(ss[7],16);
											int sfMl = Integer.parseInt(ss[8],16);
											int sfI = Integer.parseInt(ss[9],16);
											if ((ss[10].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, 0)) &&
													UserData.isAllocated(sfMh) && UserData.isAllocated(sfMl) && UserData.isAllocated(sfI)) {
												if (ss[10].contains("H")) { // hidden
													userParameter[userParameters] = new ParamCell(ss[4], ss[5], sfMh, sfMl, sfI, ss[10]);
												}
												else {
													if (tableMode) {
														userParameter[userParameters] = new ParamCell(ss[4], ss[5], sfMh, sfMl, sfI, ss[10]);
														userParameter[userParameters].legend.setText(" " + userTable[userTables].getHeader());
														userTable[userTables].addItem(userParameter[userParameters].panel);
													}
													else {
														userParameter[userParameters] = new ParamCell(ss[1], ss[2], ss[3], ss[4], ss[5], sfMh, sfMl, sfI, ss[10]);
														tab[tabCount-1].addItem(userParameter[userParameters].panel);
													}
													userParameter[userParameters].scope = scope;
													if (!userParameter[userParameters].readOnly) userParameter[userParameters].text.addActionListener(this);
													if (ss[10].contains("C")) {
														int reg = Integer.parseInt(ss[11],16);
														if (UserData.checkAllocated(reg)) userParameter[userParameters].minReg = reg;
														reg = Integer.parseInt(ss[12],16);
														if (UserData.checkAllocated(reg)) userParameter[userParameters].maxReg = reg;
														userParameter[userParameters].setRange();
														userParameter[userParameters].errorString = ss[13];
													}
												}
												if (graphMode) userParameter[userParameters].graph = graphs;
												if (ss[10].contains("F")) {
													if (functions > 0) function[functions-1].addParameter(userParameters, Function.paramType.PARAM_TYPE);
													else if (showLoadError("No Function open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
												}
												userParameters++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many params (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<PROG>")) {
									// PROG sets up the current tab's programme selector; the count
									// returned by setUp becomes programmes for every allocation
									// after it on this tab, while cells parsed before it were
									// allocated for one programme. T links to the hex tab number
									// in ss[5].
									try {
										int min = Integer.parseInt(ss[2]);
										int max = Integer.parseInt(ss[3]);
										programmes = userProgramSelect[tabCount-1].setUp(ss[1], min, max, ss[4], ss[6]);
										tab[tabCount-1].addItem(userProgramSelect[tabCount-1].panel);
										userProgramSelect[tabCount-1].sp.addChangeListener(this);
										if (ss[4].contains("T")) {
											userProgramSelect[tabCount-1].linkedTab = Integer.parseInt(ss[5],16);
											userProgramSelect[tabCount-1].linkButton.addActionListener(this);
										}
									} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
								}
								else if (ss[0].startsWith("<INFO>")) {
									// INFO and PBAR take a hex address in ss[3] and attributes in
									// ss[4], where D skips allocation; only INFO honours F.
									if (infos < MAXINFOS) {
										try {
											dataIndex = Integer.parseInt(ss[3],16);
											if (ss[4].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, 0)) {
												if (tableMode) {
													userInfo[infos] = new InfoCell();
													userTable[userTables].addItem(userInfo[infos].panel);
												}
												else {
													userInfo[infos] = new InfoCell(ss[1], ss[2]);
													tab[tabCount-1].addItem(userInfo[infos].panel);
												}
												if (ss[4].contains("F")) {
													if (functions > 0) function[functions-1].addParameter(infos);
													else if (showLoadError("No Function open (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
												}
												infos++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many INFOs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<PBAR>")) {
									if (progressBars < MAXPROGRESSBARS) {
										try {
											dataIndex = Integer.parseInt(ss[3],16);
											if (ss[4].contains("D") || UserData.allocate(dataIndex, programmes, programOffset, 0)) {
												if (tableMode) {
													userProgressBar[progressBars] = new ProgressBarCell();
													userTable[userTables].addItem(userProgressBar[progressBars].panel);
												}
												else {
													userProgressBar[progressBars] = new ProgressBarCell(ss[1], ss[2]);
													tab[tabCount-1].addItem(userProgressBar[progressBars].panel);
												}
												progressBars++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many PBARs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<IPADR>")) {
									// IPADR reserves four consecutive words per programme.
									if (ipAddresses < MAXIPADDRESSES) {
										try {
											dataIndex = Integer.parseInt(ss[3],16);
											if (UserData.allocateBlock(dataIndex, programmes, programOffset, 4)) {
												if (tableMode) {
													userIPAddress[ipAddresses] = new IPAddressCell();
													userIPAddress[ipAddresses].legend.setText(" " + userTable[userTables].getHeader());
													userTable[userTables].addItem(userIPAddress[ipAddresses].panel);
												}
												else {
													userIPAddress[ipAddresses] = new IPAddressCell(ss[1], ss[2]);
													tab[tabCount-1].addItem(userIPAddress[ipAddresses].panel);
												}
												userIPAddress[ipAddresses].scope = scope;
												userIPAddress[ipAddresses].text.addActionListener(this);
												ipAddresses++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many IPADRs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<LED>")) {
									// LED takes a hex address with an optional '&' mask and a hex
									// control address, where -1 means none and any other value
									// must already be allocated; the remaining fields go to
									// LEDCell.
									if (leds < MAXLEDS) {
										try {
											// optional mask after '&'
											String m = "?";
											if ((i = ss[1].indexOf("&"))>0) {m = ss[1].substring(i+1); ss[1] = ss[1].substring(0,i);}
											int mask = 0; if (!m.equals("?")) mask = Integer.parseInt(m,16);
											dataIndex = Integer.parseInt(ss[1],16);
											int controlIndex = Integer.parseInt(ss[2],16);
											if ((controlIndex == -1) || UserData.checkAllocated(controlIndex)) {
												if (UserData.allocate(dataIndex, programmes, programOffset, mask)) {
													userLED[leds] = new LEDCell(dataIndex, mask, controlIndex, fields, ss);
													if (tableMode) userTable[userTables].addItem(userLED[leds].panel);
													else tab[tabCount-1].addItem(userLED[leds].panel);
													leds++;
												}
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many LEDs (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<CLOCK>")) {
									// CLOCK reserves seven words for one programme; the cell
									// object is created even when the allocation fails but is
									// counted only if it succeeds.
									if (clocks < MAXCLOCKS) {
										try {
											dataIndex = Integer.parseInt(ss[1],16);
											userClock[clocks] = new ClockCell();
											if (UserData.allocateBlock(dataIndex, 1, 0, 7)) {
												if (tableMode) userTable[userTables].addItem(userClock[clocks].panel);
												else tab[tabCount-1].addItem(userClock[clocks].panel);
												clocks++;
											}
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many clocks (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else if (ss[0].startsWith("<GOTO>")) {
									// GOTO takes a target tab and programme, both hex; inside a
									// table only ss[2] supplies the text.
									if (gotos < MAXGOTOS) {
										try {
											int tabnum = Integer.parseInt(ss[3],16);
											int prognum = Integer.parseInt(ss[4],16);
											if (tableMode) {
												userGoTo[gotos] = new GoToCell(ss[2], tabnum, prognum);
												userTable[userTables].addItem(userGoTo[gotos].panel);
											}
											else {
												userGoTo[gotos] = new GoToCell(ss[1], ss[2], tabnum, prognum);
												tab[tabCount-1].addItem(userGoTo[gotos].panel);
											}
											userGoTo[gotos].scope = scope;
											userGoTo[gotos].linkButton.addActionListener(this);
											gotos++;
										} catch (NumberFormatException nfe) {if (showLoadError("Bad number format (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
									}
									else if (showLoadError("Too many buttons (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;
								}
								else {
									// Any keyword not matched above is reported.
									if (showLoadError("Unrecognised KEYWORD (line "+line+")\n"+lineIn+"\nYou may need to update to a newer version of SelsaVan.") == JOptionPane.YES_OPTION) continue; else break;
								}
						}
						else {if (showLoadError("Too many ITEMS in COLUMN (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
					}
					else {if (showLoadError("KEYWORD not found (line "+line+")\n"+lineIn) == JOptionPane.YES_OPTION) continue; else break;}
			}
			// After reading, a new Export is built for the final tab count, carrying over the
			// previous file name.
			tempBuffer.close();
			buffer.close();
			if (exporter != null) exportFile = exporter.exportFile;
			exporter = new Export(parameterPane.getTabCount(), exportFile);
			if (loadCompleted) {
				// Removing before adding keeps a single registration across repeated loads, and
				// the pane only starts reporting tab changes after a complete load.
				parameterPane.removeChangeListener(this);
				parameterPane.addChangeListener(this);
				return true;
			}
			return false;
		} catch(IOException ioe){
			try { if (buffer != null) buffer.close(); if (tempBuffer != null) tempBuffer.close(); } catch (IOException e) {}
			JOptionPane.showMessageDialog(new JFrame(), "Error reading descriptor file", "Error", JOptionPane.ERROR_MESSAGE);			
		}
		return false;
	}
	
    /**
     * Returns 0 for Continue, the same value as OK_OPTION and YES_OPTION, 1 for Abort and -1 when
     * closed; callers compare with OK_OPTION.
     */
    public static int acceptDialog(String s) {
		Object[] options = {"Continue", "Abort"};
		int n = JOptionPane.showOptionDialog(frame,s,"Warning",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null, options, options[0]);
		return n;
    }

    public static void errorDialog(String s) {
    	JOptionPane.showMessageDialog(frame, s, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
    
    public static void noResponse() {
    	errorDialog("No response from this IP Address");
    }
    
    // loadUPTdata() - load data for Programming-Timer
    // with insertion of 'escape' DLE character before CR and DLE
    public int loadUPTdata(int index, byte data, byte[] packet) {
    	// Writes one data byte at index, preceded by DLE when it equals CR or DLE, and returns the
    	// next free index: 0x0D at index 5 becomes DLE then 0x0D, returning 7.
    	if ((data == CR) || (data == DLE)) packet[index++] = DLE;
		packet[index++] = data;
		return index;
	}
    
    // userDataUpdate() - update variables from a reply of CR-separated blocks
    // each block is an address followed by data words, with DLE escapes
    public void userDataUpdate(int replyLength) {
        // Parses blocks from SelsaVan.reply: each word is a low byte then a high byte, either
        // possibly preceded by DLE, and a CR after at least one word ends a block. The first word
        // of a block is the start address and each further word the value for the next address; a
        // two-word variable takes the following word as its high half and advances the address by
        // two. Words 0x20 and 5 then CR store 5 at an allocated 0x20.
        int[] dat = new int[replyLength>>1]; // allow enough space in data buffer
        int i = 0;
        for (int z=0; z<replyLength; z++) {
          	if ((SelsaVan.reply[z] == CR) && (i > 0)) { // end of block
            		for(int j=1; j<i; j++) {
       			if (UserData.isAllocated(dat[0])) {
	  	    	    if ((UserData.var[dat[0]].size > 1) && (j < i-1)) {
	    	    		// second word is the most significant half
	    	    		dat[j] += dat[j+1] << 16;
	    	    		UserData.var[dat[0]].value = dat[j];
	    	    		j++;
	    	    		dat[0]++;
	    	    	}
	    	    	else UserData.var[dat[0]].value = UserData.var[dat[0]].signed ? (short)dat[j] : dat[j];
           		}
       			dat[0]++; // bump next address in block
            		}
            		i = 0;
          	}
          	else {
          		if (SelsaVan.reply[z] == DLE) z++; // skip escape character
          		byte dataLo = SelsaVan.reply[z];
          		z++;
          		// A CR where a high byte is expected ends parsing.
          		if (SelsaVan.reply[z] == CR) return; // don't expect more data so exit
          		if (SelsaVan.reply[z] == DLE) z++; // skip escape character
          		byte dataHi = SelsaVan.reply[z];
           		dat[i] = SelsaVan.bytesToInt(dataLo, dataHi);
           		i++;
          	}
        }
	}

    // main working thread, one step of the communications state machine per call
    void comThread() {
		// Each call performs one step for the current state and returns.
		byte[] packet = new byte[1024]; // frequently used, so let's preallocate
		String s;
		switch(comThreadState) {
			case IDLE: break;
			// Loading runs in stages, and a failure in any of them sets TIMER_CLOSE: connect, ask
			// for the descriptor size, take the descriptor from the cache or download it, then
			// fetch the log header, extract strings, all non-local data, error messages and the
			// scheduled fragment count, and finally go on-line.
			case LOAD_FROM_TIMER: {
				enableButtons(buttonState.ALL_OFF);
				parameterPane.setVisible(false);
				if (!SelsaVan.com.openConnection(SelsaVan.networks.ip)) {
					noResponse();
					comThreadState = comState.TIMER_CLOSE;
					break;
				}
				
				// remove any temporary descriptor left from an earlier download
				String tmpFileName = "tmp.txt";
				// The download goes to this file, separate from the temp file that
				// interpretDescriptor writes.
				File tmpFile = new File(tmpFileName);
				tmpFile.delete();
				
				// ask for descriptor: returns number of fragments, fragment size, last fragment size and optional hash code
				packet[0] = 'P';
				String serverFileName = "descriptor";
				for (int i=0; i<serverFileName.length(); i++) packet[i+1] = (byte)serverFileName.charAt(i);
				int replyLength = SelsaVan.doComm(packet, 1+serverFileName.length(), 6);
				if (replyLength < 2) {
					errorDialog("Cannot get interface from this control");
					comThreadState = comState.TIMER_CLOSE;
					break;
				}
				else {
					int fragments = SelsaVan.bytesToInt(SelsaVan.reply[0], SelsaVan.reply[1]);
					fragmentSize = SelsaVan.bytesToInt(SelsaVan.reply[2], SelsaVan.reply[3]);
					int lastFragmentSize = SelsaVan.bytesToInt(SelsaVan.reply[4], SelsaVan.reply[5]);
					int hashcode = 0;
					boolean hasHashcode = false;
					File cacheFile = null;
					String cachePath = null;
					boolean loaded;
					if (replyLength > 9) {
						// The hash is the first word plus the second shifted left 16 bits, passed
						// through Math.abs; its hex form names the cache files.
						hashcode = SelsaVan.bytesToInt(SelsaVan.reply[6], SelsaVan.reply[7]) + (SelsaVan.bytesToInt(SelsaVan.reply[8], SelsaVan.reply[9])<<16);
						hashcode = Math.abs(hashcode);
						hasHashcode = true;
					}
					if (fragments == 0) {
						errorDialog("Control has no interface");
						comThreadState = comState.TIMER_CLOSE;
						break;
					}
					// Fragments over 750 bytes are refused unless SelsaVan.protocol is set.
					if ((fragmentSize > 750) && (!SelsaVan.protocol)) {
						errorDialog("Check target processor selection.\n");
						comThreadState = comState.TIMER_CLOSE;
						break;
					}

					// use a cached descriptor if the control reports a hash code and the file exists
					loaded = false;
					cachePath = "./" + cacheDirectory + "/" + Integer.toHexString(hashcode) + ".txt";
					cacheFile = new File(cachePath);
					
					if (hasHashcode && cacheFile.exists()) {
						loaded = interpretDescriptor(cachePath);
						if (!loaded) { cacheFile.delete(); comThreadState = comState.TIMER_CLOSE; break; }	// the next load fetches it again
					}
					else {
						try	{
							SelsaVan.progressBar.setMaximum(fragments);
							SelsaVan.progressBarLegend.setText("Loading interface...");
							SelsaVan.progressBarPanel.setVisible(true);
							// create disk file
							FileWriter tmpfilewr = new FileWriter(tmpFileName);
							BufferedWriter tmpBuffer = new BufferedWriter(tmpfilewr);
							// download descriptor
							for (int frags=0; frags < fragments; frags++) {
								// Fragments are requested by a 16-bit index; all use fragmentSize
								// except the last, which uses lastFragmentSize. Each CR in a reply
								// becomes a line break in the file.
								SelsaVan.progressBar.setValue(frags);
								packet[0] = 'Q';
								packet[1] = (byte)frags;
								packet[2] = (byte)(frags>>8);
								int size;
								if (frags == fragments-1) size = lastFragmentSize;
								else size = fragmentSize;
								replyLength = SelsaVan.doComm(packet, 3, size);
								if (replyLength < 2) {
									noResponse();
									comThreadState = comState.TIMER_CLOSE;
									break;
								}
								else {
									for (int i=0; i<replyLength; i++) {
										if (SelsaVan.reply[i] == CR) tmpBuffer.newLine(); // replace carriage return with line end
										else tmpBuffer.write(SelsaVan.reply[i]);
									}
								}
							}
							tmpBuffer.close();
							SelsaVan.progressBar.setValue(fragments);
							// A failed fragment only breaks the loop with TIMER_CLOSE already set;
							// this check leaves the step once the file is closed.
							if (comThreadState == comState.TIMER_CLOSE) break;
							// Load param data directly from network descriptor
							loaded = interpretDescriptor(tmpFileName);
							
							// file is deleted once loaded
							File file = new File(tmpFileName);
							if (file.exists()) file.delete();
						} catch(IOException ioe){
							errorDialog("Error writing descriptor file");
							comThreadState = comState.TIMER_CLOSE;
							break;
						}
						
						if (!loaded) { comThreadState = comState.TIMER_CLOSE; break; }
						
						// all done downloading - update Identify box
						SelsaVan.idSource.setIcon(SelsaVan.networks.timerIcon);
						if (hasHashcode) {
							// copy the descriptor into the cache
							cacheFile = new File(cachePath);
							// The cache is filled from the temp file rather than the download, so
							// it holds exactly the lines interpretDescriptor read, up to END.
							if (cacheFile.exists()) cacheFile.delete();
		
							try	{
								FileReader filerd = new FileReader(tempFileName);
								BufferedReader sourceFile = new BufferedReader(filerd);
								FileWriter filewr = new FileWriter(cachePath);
								BufferedWriter destFile = new BufferedWriter(filewr);
								
								while((s = sourceFile.readLine()) != null) {
									destFile.write(s);
									destFile.newLine();
								}
								sourceFile.close(); // close the file!
								destFile.close();
							} catch(IOException ioe){
								JOptionPane.showMessageDialog(new JFrame(),"Error copying descriptor file","Error",JOptionPane.ERROR_MESSAGE);
							}
						}
					}
					
					// get log header
					if (logPresent) {
						// V with 0 asks for the log header; a single-byte reply leaves the header
						// unchanged.
						packet[0] = 'V';
						packet[1] = 0;
						replyLength = SelsaVan.doComm(packet, 2, 0);
						if (replyLength == 0) {
							noResponse();
							comThreadState = comState.TIMER_CLOSE;
							break;
						}
						if (replyLength > 1) {
							StringBuilder sb = new StringBuilder(replyLength+10);
							for (int i=0; i<replyLength; i++) if (SelsaVan.reply[i] == CR) sb.append("\n"); // replace carriage return with line end
							else sb.append((char)(SelsaVan.reply[i]));
							log.setHeader(sb.toString());
							sb.delete(0, sb.length());
						}
					}
					
					// get results
					if (extracts > 0) {
						// S returns the extract strings separated by CR, assigned in order; any
						// beyond the number of extracts are ignored.
						packet[0] = 'S';
						replyLength = SelsaVan.doComm(packet, 1, 0);
						if (replyLength <= 0) {
							noResponse();
							comThreadState = comState.TIMER_CLOSE;
							break;
						}
						StringBuilder sb = new StringBuilder(replyLength);
						int extracted = 0;
						for (int i=0; i<replyLength; i++) {
							if (SelsaVan.reply[i] == CR) {
								userExtract[extracted].putVal(sb.toString());
								sb.delete(0, sb.length());
								extracted++;
								if (extracted >= extracts) break;
							}
							else sb.append((char)(SelsaVan.reply[i]));
						}
					}
					
					// get data from the control in blocks of sequential, non-local variables
					// limited by the fragment size reported by the interface
					int startAddress = 0;
					// first find out how many fields to get
					int varsGot = 0;
					// The first pass counts the words to read and records lastIndex, the last
					// address to visit; a two-word variable counts twice and its second address is
					// skipped.
					int varsToGet = 0;
					int maxVars = fragmentSize>>1;
					int lastIndex = 0;
					// maxVars is the most words per R request, half of fragmentSize: a fragment
					// size of 200 allows 100.
					if (maxVars > 0) {
						for (int i=0; i<UserData.MAXDATAS; i++) {
							if (UserData.isAllocated(i) && (UserData.var[i].local == false)) {
								varsToGet++;
								if (UserData.var[i].size > 1) { // two words
									varsToGet++;
									i++; // and jump address
								}
								lastIndex=i; // ends up as the last address
							}
						}
						SelsaVan.progressBar.setMaximum(varsToGet);
						SelsaVan.progressBarLegend.setText("Loading data...");
						SelsaVan.progressBarPanel.setVisible(true);

						int i = 0;
						// Blocks are runs of allocated, non-local addresses; a run ends at a gap,
						// a local address, lastIndex or maxVars words. Each R request carries the
						// start address and word count as two 16-bit values and expects two bytes
						// per word.
						while (i <= lastIndex) {
							if (UserData.isAllocated(i) == false) i++;
							else {
								if (UserData.var[i].local) {
									i++;
								} 
								else {
									startAddress = i;
									i++;
									int blockSize = 1;
									if (UserData.var[startAddress].size > 1) {i++; blockSize++;}
									while ((i <= lastIndex) && (blockSize < maxVars)) {
										if (UserData.isAllocated(i) == false) {i++; break;}
										else {
											if (UserData.var[i].local) {i++; break;}
											else {
												blockSize++;
												if (UserData.var[i].size > 1) {
													i++;
													blockSize++;
												}
											}
										}
										i++;
									}
									packet[0] = 'R';
									packet[1] = (byte)startAddress;
									packet[2] = (byte)(startAddress>>8);
									packet[3] = (byte)blockSize;
									packet[4] = (byte)(blockSize>>8);
									replyLength = SelsaVan.doComm(packet, 5, blockSize << 1);
									if (replyLength <= 0) {
										noResponse();
										comThreadState = comState.TIMER_CLOSE;
										break;
									}
									// unload from reply
									int adr = startAddress;
									// Unpacking walks addresses from the start; unallocated
									// addresses still consume a word. A two-word value joins its
									// low word, read signed or unsigned as the variable says, with
									// the next word as a signed high half, and skips the following
									// address.
									int value;
									int replyIndex = 0;
									while (replyIndex < replyLength) {
										if (UserData.isAllocated(adr)) {
											value = 0;
											if (!UserData.var[adr].signed)
												value = SelsaVan.bytesToInt(SelsaVan.reply[replyIndex], SelsaVan.reply[replyIndex+1]);
											else value = SelsaVan.bytesToSignedInt(SelsaVan.reply[replyIndex], SelsaVan.reply[replyIndex+1]);
											if (UserData.var[adr].size > 1) {
												// next word is the most significant half
												replyIndex += 2;
												value += SelsaVan.bytesToSignedInt(SelsaVan.reply[replyIndex], SelsaVan.reply[replyIndex+1]) << 16;
											}
											UserData.var[adr].value = value;
											if (UserData.var[adr].size > 1) adr++;
										}
										// each word takes one address
										replyIndex += 2;
										adr++;
									}
									varsGot += blockSize;
									SelsaVan.progressBar.setValue(varsGot);
								}
							}
						}
					}
					if (comThreadState == comState.TIMER_CLOSE) break;
					
					// Messages are downloaded when there is no hash or no messages cache file, and
					// otherwise read from that file.
					String messagesPath = "./" + cacheDirectory + "/m" + Integer.toHexString(hashcode) + ".txt";
					cacheFile = new File(messagesPath);
					if (!hasHashcode || !cacheFile.exists()) {
						// load error messages
						int messagesLoaded = 0;
						userErrorList.messages = 0;
						
						SelsaVan.progressBar.setMaximum(userErrorList.bytesToGet*8);
						SelsaVan.progressBar.setValue(0);
						SelsaVan.progressBarLegend.setText("Loading messages...");
						SelsaVan.progressBarPanel.setVisible(true);
						
						// One N E request per index below bytesToGet, each reply holding messages
						// ended by CR; once any have arrived and a hash exists, the cache file is
						// rewritten after each request with every message so far.
						for (int m=0; m<userErrorList.bytesToGet; m++) {
							packet[0] = 'N';
							packet[1] = 'E';
							packet[2] = (byte)m;
							replyLength = SelsaVan.doComm(packet, 3, 0);
							if (replyLength <= 0) {
								noResponse();
								comThreadState = comState.TIMER_CLOSE;
								break;
							}
							StringBuilder sb = new StringBuilder(replyLength);
							for (int i=0; i<replyLength; i++) {
								if (SelsaVan.reply[i] == CR) {
									if (userErrorList.addMessage(sb.toString()) == false) {errorDialog("Too many error messages."); break;}
									messagesLoaded++;
									sb.delete(0, sb.length());
								}
								else sb.append((char)(SelsaVan.reply[i]));
							}
							SelsaVan.progressBar.setValue(messagesLoaded);
							
							if ((messagesLoaded > 0) && hasHashcode) {
								cacheFile = new File(messagesPath);
								if (cacheFile.exists()) {
									cacheFile.delete();
								}
								try {
									FileWriter filewr = new FileWriter(messagesPath);
									BufferedWriter destFile = new BufferedWriter(filewr);
									for (int i=0; i<userErrorList.messages; i++) {
										destFile.write(userErrorList.getMessage(i));
										destFile.newLine();
									}
									destFile.close();
								} catch(IOException ioe){
									JOptionPane.showMessageDialog(new JFrame(),"Error writing messages file","Error",JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}
					else {
						try {
							FileReader filerd = new FileReader(messagesPath);
							BufferedReader sourceFile = new BufferedReader(filerd);
							String message = null;
							userErrorList.messages = 0;
							while((message = sourceFile.readLine()) != null) {
								userErrorList.addMessage(message);
							}
							sourceFile.close(); // close the file!
						} catch (IOException ioe) {
							JOptionPane.showMessageDialog(new JFrame(),"Error reading messages file","Error",JOptionPane.ERROR_MESSAGE);
						}
					}
					if (comThreadState == comState.TIMER_CLOSE) break;

					// Loaded values go into the cells before the sequencer decodes its block.
					loadAllVarsOnAllTabs();
					if (seqEdit != null) {
						seqEdit.buildOpCodeList();
						seqEdit.decode();
					}
					// ask for pending fragments
					scheduledDataFragments = 0;
					// U with 0 returns the number of scheduled fragments, read from the first
					// reply byte.
					packet[0] = 'U';
					packet[1] = 0;
					replyLength = SelsaVan.doComm(packet, 2, 0);
					if (replyLength == 0) {
						noResponse();
						comThreadState = comState.TIMER_CLOSE;
						break;
					}
					scheduledDataFragments = SelsaVan.reply[0];
					
					// set screen to 'on-line' status
					SelsaVan.progressBarPanel.setVisible(false);
					// onLine is set before the ON_LINE buttons and state, so the first on-line
					// step and the UI both see data as coming from the control.
					onLine = true;
					enableButtons(buttonState.ON_LINE);
					comThreadState = comState.TIMER_ON_LINE;
					parameterPane.setVisible(true);
				}
				break;
			}
			// One on-line cycle: send changed values, send a queued button, read the scheduled
			// fragments, poll the log, then refresh the cells and the history. Nothing happens
			// while comHold is set.
			case TIMER_ON_LINE: {
  				if (comHold) break;
				// LIVE data update
				// send any changed data to the control, limited to about 100 bytes per packet
  		        packet[0] = 'X';
  		   		// Changed values go in an X packet: a word count, then blocks of address low and
  		   		// high, data bytes and CR. A changed address right after the previous one backs up
  		   		// over that CR so the block continues. The packet stops growing after about 100
  		   		// bytes; values not yet sent keep their changed flag and go in a later cycle.
  		   		int varsToSend = 0;
  		    	int i = 3;
  		    	int data, previousIndex = -2; // default to nothing
  		    	for (int z=0; z<UserData.MAXDATAS; z++) {
  		    		if (UserData.isAllocated(z)) {
  		    			if (UserData.var[z].isChanged()) {
  		    				if (z != previousIndex+1) { // found gap or first entry
  		    					// first byte is always address low, second is address high
  		    					i = loadUPTdata(i, (byte)z, packet);
  		        				i = loadUPTdata(i, (byte)(z>>8), packet);
  		    				}
  		    				else
  		    					i--; // sequential address: overwrite the previous CR and continue the block
  		    				previousIndex=z;
  		    				data = UserData.var[z].getData();
  		        			i = loadUPTdata(i, (byte)data, packet);
  		        			i = loadUPTdata(i, (byte)(data>>8), packet);
  		        			varsToSend++;
  		       				if (UserData.var[z].size > 1) {
  		        				i = loadUPTdata(i, (byte)(data>>16), packet);
  		        				i = loadUPTdata(i, (byte)(data>>24), packet);
  		        				varsToSend++;
  		       				}
  		        			UserData.var[z].setChanged(false);
  		        			packet[i++] = CR; // tag a carriage return to separate ranges
  		        			// i counts bytes and is checked after a complete entry, so a packet
  		        			// can pass 100 bytes by one entry.
  		        			if (i > 100) break;
  		    			}
  		    		}
  		    	}
  		    	int replyLength;
	    	    if (i > 3) {
	    	    	packet[1] = (byte)varsToSend;
	    	    	packet[2] = (byte)(varsToSend<<8);
		        	replyLength = SelsaVan.doComm(packet, i, 0);
		        	if (replyLength == 0) {
    					// A failed send closes the session without the no-response dialog.
    					comThreadState = comState.TIMER_CLOSE;
		        		break;
		        	}
	    	    }

	  		    if (buttonClicked) {
	  		    	buttonClicked = false;
	    	    	packet[0] = 'W';
  	        		// With SelsaVan.protocol the W request carries 16-bit code and programme plus
  	        		// local time: seconds, minutes, hour, day of month, Calendar's zero-based
  	        		// month, years since 1900 and day of week counting Sunday as 0. Without it,
  	        		// code and programme take one byte each.
  	        		if (SelsaVan.protocol) {
	    	    		packet[1] = (byte)buttonClickCode;
	    	    		packet[2] = (byte)(buttonClickCode>>8);
	    	    		packet[3] = (byte)buttonClickProg;
	    	    		packet[4] = (byte)(buttonClickProg>>8);
	    	   			Calendar rightNow = Calendar.getInstance();
	    	   			rightNow.setTimeInMillis(System.currentTimeMillis());
	    		        packet[5] = (byte)rightNow.get(Calendar.SECOND);
	    		        packet[6] = (byte)rightNow.get(Calendar.MINUTE);
	    		        packet[7] = (byte)rightNow.get(Calendar.HOUR_OF_DAY);
	    		        packet[8] = (byte)rightNow.get(Calendar.DATE);
	    		        packet[9] = (byte)rightNow.get(Calendar.MONTH);
	    		        packet[10] = (byte)(rightNow.get(Calendar.YEAR) - 1900);
	    		        packet[11] = (byte)(rightNow.get(Calendar.DAY_OF_WEEK) - 1);
	    	    		replyLength = SelsaVan.doComm(packet, 12, 0);
  	        		}
  	        		else {
	    	    		packet[1] = (byte)buttonClickCode;
	    	    		packet[2] = (byte)buttonClickProg;
	    	    		replyLength = SelsaVan.doComm(packet, 3, 0);
  	        		}
                    if (replyLength == 0) {
                    	noResponse();
        				comThreadState = comState.TIMER_CLOSE;
                        break;
                    }
                    // A reply longer than one byte carries data blocks, parsed like a scheduled
                    // fragment.
                    if (replyLength > 1) userDataUpdate(replyLength);
	  		    }
  		        	
  		   		// the control sends its data as a series of scheduled fragments
	    	    for (i=1; i<= scheduledDataFragments; i++) {
	    	    	// Fragments 1 to scheduledDataFragments are each requested with U and parsed
	    	    	// by userDataUpdate; a reply of one byte or less ends the session.
	    	    	packet[0] = 'U';
	    	    	packet[1] = (byte)i;
  	        		replyLength = SelsaVan.doComm(packet, 2, 0);
    	        	if (replyLength <= 1) {
        				noResponse();
        				comThreadState = comState.TIMER_CLOSE;
    	        		break;
    	        	}
    	        	userDataUpdate(replyLength);
	    	    }
	    	    if (comThreadState == comState.TIMER_CLOSE) break;

				if (logPresent) {
					// polls for another entry or block of entries
					packet[0] = 'V';
					// The V poll sends the log's uptState and the 16-bit number of records wanted;
					// any reply goes to log.info.
					packet[1] = log.uptState;
					int d = log.recordsToGet.getIntegerValue();
					packet[2] = (byte)d;
					packet[3] = (byte)(d>>8);
					replyLength = SelsaVan.doComm(packet, 4, 0);
					if (replyLength == 0) {
						noResponse();
						comThreadState = comState.TIMER_CLOSE;
						break;
					}
					if (replyLength > 0) log.info(SelsaVan.reply, replyLength);
				}
				
				// cellUpdate does not reload the visible tab while on-line, so it is reloaded
				// here.
				cellUpdate();
				refreshVisibleTab();
				// add entry to legacy history
				if (showLegacyHistory) legacyHistory.addLogEntry();

				break;
			}
			// Order matters: the state becomes IDLE before doDefaultCloseAction, so the closing
			// handler that call triggers does not schedule another close.
			case TIMER_CLOSE: {
				SelsaVan.progressBarPanel.setVisible(false);
				parameterPane.setVisible(true);
                enableButtons(buttonState.OPEN); // turns off metrics buttons
				SelsaVan.com.closeConnection();
				comThreadState = comState.IDLE;
				onLine = false;
				SelsaVan.protocolButton.setEnabled(true); // make upgrades available
				frame.doDefaultCloseAction();
				break;
			}
			// The connection is reopened fresh and Y returns fragmentSize. Every allocated
			// non-local word is then sent in X packets from the lowest address, built like the
			// on-line packets, until the words sent reach the words counted.
			case SEND_TO_TIMER_OPEN: {
				enableButtons(buttonState.ALL_OFF);
				// open communications, get buffer size, etc
				SelsaVan.com.closeConnection();
				if (!SelsaVan.com.openConnection(SelsaVan.networks.ip)) {
					noResponse();
					comThreadState = comState.SEND_TO_TIMER_CLOSE;
					break;
				}
				packet[0] = 'Y';
				int replyLength = SelsaVan.doComm(packet, 1, 0);
				if (replyLength > 1) {
					fragmentSize = SelsaVan.bytesToInt(SelsaVan.reply[0], SelsaVan.reply[1]);
					int dataToSend = 0;
					int dataSent = 0;
					for (int i=0; i<UserData.MAXDATAS; i++) {
						if (UserData.isAllocated(i) && (UserData.isLocal(i) == false)) {
							dataToSend++;
							if (UserData.var[i].size > 1) dataToSend++;
						}
					}
					SelsaVan.progressBar.setMaximum(dataToSend);
					SelsaVan.progressBar.setValue(0);
					SelsaVan.progressBarLegend.setText("Sending data...");
		            SelsaVan.progressBarPanel.setVisible(true);
		            // The editor stays hidden while sending; SEND_TO_TIMER_CLOSE shows it again.
		            frame.setVisible(false); // hide the actual editor
					// data is sent in packets starting at the lowest address
					int i = 0;
					while (dataSent < dataToSend) {
		        		packet[0] = 'X';
		        		int varsToSend = 0;
		        		int txLen = 3; // first the count in two bytes, then the address/data blocks
		        		int previousIndex = -2; // default to nothing
		        		// fill the packet until it is full or all addresses are done
		        		while (i < UserData.MAXDATAS) {
		        			if (!UserData.isAllocated(i) || UserData.isLocal(i)) {
		        				i++;
		        				continue;
		        			}
		        			if (i != previousIndex+1) { // found gap or first entry
		        				// first byte is always address low, second is address high
		        				txLen = loadUPTdata(txLen, (byte)i, packet);
		  		        		txLen = loadUPTdata(txLen, (byte)(i>>8), packet);
		        			}
		        			else
		        				txLen--; // sequential address: overwrite the previous CR and continue the block
		        			previousIndex=i;
		  		        	int data = UserData.var[i].getData();
		  		        	txLen = loadUPTdata(txLen, (byte)data, packet);
		  		        	txLen = loadUPTdata(txLen, (byte)(data>>8), packet);
		  		        	varsToSend++;
		  		       		if (UserData.var[i].size > 1) {
		  		        		txLen = loadUPTdata(txLen, (byte)(data>>16), packet);
		  		        		txLen = loadUPTdata(txLen, (byte)(data>>24), packet);
		  		        		varsToSend++;
		  		        		// The second word's address counts as used, so block continuation
		  		        		// is judged from the address after it.
		  		        		previousIndex++; // second word occupies the next address
		  		       		}
		        			packet[txLen++] = CR; // tag a carriage return to separate ranges
		        			i++;
		        			if (txLen > 100) break;
		        		}
		        		if (txLen > 3) {
		        			packet[1] = (byte)varsToSend;
		        			packet[2] = (byte)(varsToSend<<8);
		        			replyLength = SelsaVan.doComm(packet, txLen, 0);
		        			if (replyLength == 0) {
		        				noResponse();
		        				comThreadState = comState.SEND_TO_TIMER_CLOSE;
		        				break;
		        			}
		        			dataSent += varsToSend;
		        		}
						SelsaVan.progressBar.setValue(dataSent);
		        	}
					// The success message appears only when no packet failed.
					if (comThreadState != comState.SEND_TO_TIMER_CLOSE)
						JOptionPane.showMessageDialog(frame, "Data all sent.", " ", JOptionPane.INFORMATION_MESSAGE);
	            	comThreadState = comState.SEND_TO_TIMER_CLOSE;
	            	break;
				}
				else {
					noResponse();
				   	comThreadState = comState.SEND_TO_TIMER_CLOSE;
	            	break;
				}
			}
			// Restores the editor and the OFF_LINE buttons, since the data still comes from a
			// file.
			case SEND_TO_TIMER_CLOSE: {
				frame.setVisible(true); // restore control parameter editor
				SelsaVan.progressBarPanel.setVisible(false);
				enableButtons(buttonState.OFF_LINE);
				SelsaVan.com.closeConnection();
				comThreadState = comState.IDLE;
				break;
			}
			default:
				comThreadState = comState.IDLE;
				break;
		}
	}
}
