/*
 * Builds the main window, a desktop pane that holds the module windows, with a toolbar and a
 * status bar, and runs one background thread that polls every module and carries out restarts of
 * the remote control. The constructor creates all the panels first, then loads settings from the
 * encoded file sysconf.nfl into them; the exit listener writes them back when the window closes.
 * Traffic to the control goes through the static doComm, which logs each exchange, strips a 9-byte
 * header and retries with reconnects; the shared static fields reply and replyLength hand each
 * result to callers. Toolbar buttons pass requests to the comm thread through the volatile
 * comThreadState.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Serves as the ActionListener for the toolbar buttons it creates and as the Runnable for its comm
 * thread; run checks the current thread, so only comThread enters the loop.
 */
public class SelsaVan extends JFrame implements ActionListener, Runnable {


static final boolean DEBUG = false;
static final boolean SHOW_COMMS_ALL = true;
/**
 * Starts out equal to DEBUG, so false; it is not final, so other code may change it at run time.
 */
static boolean SHOW_COMMS = DEBUG;
static final int MAINWINDOWHEIGHT = 800;
static final int MAINWINDOWWIDTH = 1100;
static final int METRICSWINDOWWIDTH = 266;

/**
 * Shared by every module window; the constructor adds each module's frame to it.
 */
static JDesktopPane desktop;
static ImageIcon weldIcon;
static Dimension mainWindowSize;
static Point mainWindowLocation;

public final static Font font = new Font("Arial", Font.PLAIN, 12);
final static Font fontS = new Font("Arial", Font.PLAIN, 10);
final static Font fontB = new Font("Arial", Font.BOLD, 12);
final static Font fontL = new Font("Microsoft Sans Serif", Font.BOLD, 16);

static Color AMBER = new Color(240, 160, 0);
static Color DARK_GREEN = new Color(64, 180, 0);

Thread comThread;
/**
 * IDLE means the loop only polls modules; RESTART is set by the button and handled once by the
 * loop to send the restart request; RESTARTING counts ticks until the progress bar finishes.
 */
enum comState {
				IDLE,
				RESTART,
				RESTARTING
				};
/**
 * Volatile because actionPerformed and setProtocol run on the Swing event thread, while run reads
 * and writes this field on comThread.
 */
static volatile comState comThreadState = comState.IDLE;

// General access

static JButton BFEButton;
static JButton restartButton;

static JProgressBar progressBar;
static JLabel progressBarLegend;
static JPanel progressBarPanel;

/**
 * doComm replaces this with the array from com.getReply() and shifts the payload to start at index
 * 0; callers read results here together with replyLength.
 */
static byte[] reply = new byte[1024];
static int replyLength;
static final int DEFAULTFRAGMENTSIZE = 240;
static String comText;
static iPAKcomm com;
static JTextField comStat = new JTextField(null);
static int sleepTime;
static int waitTime;
/**
 * Number of RESTARTING ticks; at 100 ms of sleep per tick the bar runs for at least 10 s, plus the
 * time the module polls take.
 */
static final int WAIT = 100;

static LEDBox commsTx;
static LEDBox commsRx;

static JTextField idText = new JTextField();
static JPanel idBox;

static JLabel idSource;

final static String BFEContact =
 "Example Welding Ltd.\n" +
 "Unit 1, Sample Road\n" +
 "Sample Industrial Estate\n" +
 "Sampletown, Sample County\n" +
 "AB1 2CD\n" +
 "England." +
 "\n\nTel: +44 (0)1000 000000"+
 "\nFax: +44 (0)1000 000001"+
 "\nemail: info@vendor.example"+
 "\nwebsite: www.vendor.example";

static Upt programmer;
static Users users;
static Networks networks;
static Debug debug;
static Flash flash;
static Tools tools;
static ServoSetUp servoSetUp;
static ServoHMI servoHMI;
static JButton protocolButton;
final static boolean INTEL196 = false;
final static boolean BLACKFIN = true;
/**
 * false selects the first control type and true the second; setProtocol and readSysFile set it,
 * and writeSysFile saves it.
 */
static boolean protocol = INTEL196;
static ImageIcon blackfinIcon;
static ImageIcon intelIcon;

/**
 * Upper limit on the attempts doComm counts, reconnect attempts included.
 */
final static int COM_RETRIES = 6;

final static int MAJOR_VERSION = 1;
final static int MINOR_VERSION = 17;

public SelsaVan(){
/*
 * Program entry for graphical version
 * Call from GUI event dispatch thread
 */

super("SelsaVan V"
+ String.valueOf(MAJOR_VERSION)
+ "."
+ String.valueOf(MINOR_VERSION));

Image weld = Toolkit.getDefaultToolkit().getImage("Images/weld.gif");
weldIcon = new ImageIcon(weld);
Image logo = Toolkit.getDefaultToolkit().getImage("Images/EntronTM.gif");
ImageIcon logoIcon = new ImageIcon(logo);
Image restart = Toolkit.getDefaultToolkit().getImage("Images/restart.gif");
ImageIcon restartIcon = new ImageIcon(restart);
Image intel = Toolkit.getDefaultToolkit().getImage("Images/WS.gif");
intelIcon = new ImageIcon(intel);
Image blackfin = Toolkit.getDefaultToolkit().getImage("Images/E7kiP2.gif");
blackfinIcon = new ImageIcon(blackfin);

// Setup main window frame


addWindowListener(new ExitListener());
Dimension screenSize =
Toolkit.getDefaultToolkit().getScreenSize();
mainWindowSize = new Dimension(
MAINWINDOWWIDTH,
MAINWINDOWHEIGHT);
Dimension metricsWindowSize = new Dimension(METRICSWINDOWWIDTH, MAINWINDOWHEIGHT);

// Leave room at the bottom of the screen
screenSize.height = screenSize.height - 40;

if (screenSize.height < mainWindowSize.height) {
mainWindowSize.height = screenSize.height;
metricsWindowSize.height = screenSize.height;
}
// Only the main window's width shrinks. Example: on a 1280-wide screen it becomes 1280 - 266 =
// 1014, so the main and metrics windows together fill the width.
if (screenSize.width < mainWindowSize.width + metricsWindowSize.width) {
mainWindowSize.width = screenSize.width - metricsWindowSize.width;
}

// Centres the main plus metrics width across the screen and puts a third of the spare height
// above. For a usable 1280x1040 and a 1014x800 window this gives x = 0, y = (1040 - 800) / 3 = 80.
mainWindowLocation = new Point(
(screenSize.width - mainWindowSize.width - metricsWindowSize.width) / 2,
(screenSize.height - mainWindowSize.height) / 3);
setBounds(mainWindowLocation.x, 
mainWindowLocation.y, 
mainWindowSize.width, 
mainWindowSize.height);


// Setup main desktop pane
Container content = getContentPane();
content.setBackground(Color.white);
desktop = new JDesktopPane();
desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
desktop.setOpaque(false);
content.add(desktop, BorderLayout.CENTER);
super.setIconImage(weld);

// Every panel has to exist before readSysFile runs, because it writes straight into their fields
// and frames.
users = new Users(font);
desktop.add(users.frame);

networks = new Networks(font);
desktop.add(networks.frame);

tools = new Tools();
desktop.add(tools.frame);
// If maximising is vetoed, the tools frame keeps its default size.
try {
tools.frame.setMaximum(true);
} catch (PropertyVetoException pve) {
;
}

debug = new Debug();
desktop.add(debug.frame);

flash = new Flash();
desktop.add(flash.frame);

servoSetUp = new ServoSetUp();
desktop.add(servoSetUp.frame);

programmer = new Upt(getBounds(), metricsWindowSize);
desktop.add(programmer.frame);

servoHMI = new ServoHMI();
desktop.add(servoHMI.frame);


// With no config file the program warns and exits, so sysconf.nfl must be present even on a first
// run.
if (!readSysFile()) {
JOptionPane.showMessageDialog( new JFrame(),
"Configuration file not found",
"Warning",
JOptionPane.WARNING_MESSAGE);
System.exit(0);
}
users.populateTree();
networks.populateTree();

// Set again because readSysFile may have replaced mainWindowSize and mainWindowLocation with the
// saved [MAINFRAME] values.
setBounds(mainWindowLocation.x, 
mainWindowLocation.y, 
mainWindowSize.width, 
mainWindowSize.height);

BFEButton = new JButton(logoIcon);
BFEButton.setToolTipText("Contact details");
BFEButton.setBorder(BorderFactory.createRaisedBevelBorder());
BFEButton.setFocusable(false);
BFEButton.addActionListener(this);

restartButton = new JButton(restartIcon);
restartButton.setToolTipText("Restart control");
restartButton.setBorder(BorderFactory.createRaisedBevelBorder());
restartButton.setFocusable(false);
restartButton.addActionListener(this);
// Stays disabled until enableAllButtons runs after login, and even then is enabled only when
// users.scope is 0.
restartButton.setEnabled(false);

JToolBar topbar = new JToolBar();
topbar.setFloatable(false);
topbar.addSeparator();
topbar.add(BFEButton);
topbar.addSeparator();
topbar.add(programmer.programButton);
topbar.addSeparator();
topbar.add(networks.networksButton);
topbar.addSeparator();
topbar.add(restartButton);
topbar.addSeparator();
topbar.add(flash.flashToolButton);
topbar.addSeparator();
topbar.add(users.securityButton);
topbar.addSeparator();
topbar.add(tools.toolsButton);
topbar.addSeparator();
topbar.add(debug.debugButton);
topbar.addSeparator();
topbar.add(servoHMI.servoButton);
topbar.addSeparator();
topbar.add(servoSetUp.editButton);
topbar.addSeparator();
// The icon is chosen by the setProtocol call at the end of the constructor.
protocolButton = new JButton();

protocolButton.setToolTipText("Select control type");
protocolButton.setBorder(BorderFactory.createRaisedBevelBorder());
protocolButton.setFocusable(false);
protocolButton.addActionListener(this);
protocolButton.setEnabled(true);
topbar.add(protocolButton);
topbar.addSeparator();
progressBarLegend = new JLabel("?");
progressBarLegend.setFont(fontB);
progressBarPanel = new JPanel(new GridLayout(0, 1));
progressBar = new JProgressBar(0, 100);
progressBar.setValue(0);
progressBar.setStringPainted(true);
progressBar.setForeground(DARK_GREEN);
progressBarPanel.add(progressBarLegend);
progressBarPanel.add(progressBar);
// Hidden until a restart is in progress; run shows it in RESTART and hides it when RESTARTING
// ends.
progressBarPanel.setVisible(false);
progressBarPanel.setMaximumSize(new Dimension(300,60));
topbar.add(progressBarPanel);
topbar.addSeparator();
add(topbar, BorderLayout.NORTH);

JLabel idLabel = new JLabel("Control ID ", JLabel.RIGHT);
idLabel.setFont(font);
idText.setBorder(BorderFactory.createLoweredBevelBorder());
idText.setFont(font);
idText.setEditable(false);
idSource = new JLabel();
idBox = new JPanel();
idBox.add(idLabel);
idBox.add(idText);
idBox.add(idSource);
// The control ID row is shown only when DEBUG is true.
idBox.setVisible(DEBUG);

commsTx = new LEDBox("Tx", font);
commsRx = new LEDBox("Rx", font);

Box commsActivity = Box.createHorizontalBox();
commsActivity.add(Box.createHorizontalStrut(100));
commsActivity.add(commsTx.panel);
commsActivity.add(commsRx.panel);

JPanel sbar = new JPanel(new GridLayout(1,0));
sbar.setBorder(BorderFactory.createEmptyBorder(2,0,2,2));
sbar.add(networks.hostIPBox);
sbar.add(networks.ipBox);
sbar.add(users.userBox);
sbar.add(idBox);
sbar.add(commsActivity);
add(sbar, BorderLayout.SOUTH);

// Started before com is assigned; the loop itself uses com only in RESTART, and in this class only
// the restart button sets that state.
comThread = new Thread(this);
comThread.start();

com = new iPAKcomm();
comStat.setText(com.statusString);

setProtocol(protocol);
}

/**
 * Ignores the change unless the comm thread is IDLE, so the control type cannot switch during a
 * restart.
 */
public static void setProtocol(boolean t) {
if (comThreadState == comState.IDLE) {
protocol = t;
if (t) {
protocolButton.setIcon(blackfinIcon);
} else {
protocolButton.setIcon(intelIcon);
}
}
}

/**
 * All three toolbar buttons share this handler and are told apart by the event source.
 */
public void actionPerformed(ActionEvent e) {

if (e.getSource() == BFEButton) {
JOptionPane.showMessageDialog(
new JFrame(),
BFEContact,
"Contact information",
JOptionPane.INFORMATION_MESSAGE);
}
if (e.getSource() == restartButton) {
    // A restart goes ahead only when the flash interlock is clear, the programmer window is
    // hidden, the user picks Continue (index 0, which equals YES_OPTION) and ping_check succeeds.
    // run resets the wait cursor set here after its attempt; if the ping fails, it is reset right
    // away.
    if (!flash.interlock) {
	if (!programmer.frame.isVisible()) {
	    if (acceptDialog("Restart control?") == JOptionPane.YES_OPTION) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (networks.ping_check()) {
		    comThreadState = comState.RESTART;
		} else
		    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    }
	}
    }
}

if (e.getSource() == protocolButton) {
// The dialog preselects the current type, with n = 1 for the true protocol value. Closing the
// dialog returns -1, which matches neither branch, so nothing changes.
int n = 0;
if (protocol == BLACKFIN) n = 1;
Object[] options = {"iPAK, WS2003", "EN7000, iPAK2"};
n = JOptionPane.showOptionDialog(
new JFrame(),
null, // Message
"Select control type",
JOptionPane.YES_NO_OPTION,
JOptionPane.QUESTION_MESSAGE,
null,
options,
options[n]);
if (n == 1)
setProtocol(BLACKFIN);
else if (n == 0)
setProtocol(INTEL196);
}
}

public static void enableAllButtons() {
// The restart and flash buttons need scope 0; every other button is enabled for every user.
if (users.scope == 0) {
restartButton.setEnabled(true);
flash.flashToolButton.setEnabled(true);
}

protocolButton.setEnabled(true);
programmer.programButton.setEnabled(true);
users.securityButton.setEnabled(true);
networks.networksButton.setEnabled(true);
servoHMI.servoButton.setEnabled(true);
servoSetUp.editButton.setEnabled(true);
debug.debugButton.setEnabled(true);
tools.toolsButton.setEnabled(true);
}

/**
 * Each tick turns both LEDs off, runs one state step, lets every module run its own comm step,
 * then sleeps 50 ms, or 100 ms while RESTARTING. Any thread other than comThread returns at once.
 */
public void run() {

Thread me = Thread.currentThread();

if (me == comThread)

while (true) {
commsTx.setOff();
commsRx.setOff();
sleepTime = 50;
// A fresh 10-byte buffer each tick; only request[0] is sent.
byte[] request = new byte[10];
switch (comThreadState){
case IDLE:
break;
case RESTART:
// The connection is opened and closed within this one step, whatever the outcome.
if (com.openConnection(networks.ip)) {		// Opens com handle
setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
comStat.setText(com.statusString);
// Single byte message asks the control to restart
request[0] = (byte) 0xFF; // msg is single byte
// Any positive length from doComm counts as the control accepting; -1 (Modbus exception) or 0
// shows an error and returns to IDLE.
replyLength = SelsaVan.doComm(request, 1, 0);
if (replyLength > 0) {
waitTime = 0;
progressBar.setValue(waitTime);
progressBar.setMaximum(WAIT);
progressBarLegend.setText("Waiting for control to restart...");
progressBarPanel.setVisible(true);
comThreadState = comState.RESTARTING;
} else {
errorDialog("No valid response.");
comThreadState = comState.IDLE;
}
} else {
noResponse();
comThreadState = comState.IDLE;
}
com.closeConnection();							// Closes com handle
setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
break;
case RESTARTING:
// Counts ticks; when it reaches WAIT (100) the bar is hidden and the state goes back to IDLE.
waitTime++;
if (waitTime >= WAIT) {
progressBarPanel.setVisible(false);
comThreadState = comState.IDLE;
} else {
progressBar.setValue(waitTime);
sleepTime = 100;
}
break;
default:
comThreadState = comState.IDLE;

}

// Every module gets a turn on every tick whatever the state, so all of them run one after another
// on this thread.
programmer.comThread();
networks.comThread();
servoHMI.comThread();
servoSetUp.comThread();
debug.comThread();
flash.comThread();
try {
Thread.sleep(sleepTime);
} catch (InterruptedException e) {;}
}
	
}

/**
 * Returns the chosen index: 0 for Continue, 1 for Abort, -1 if the dialog is closed. Callers
 * compare it with YES_OPTION, which is 0.
 */
static public int acceptDialog(String s) {
Object[] options = {"Continue", "Abort"};
int n = JOptionPane.showOptionDialog(
	new JFrame(),
	s,         // Message
	"Warning",
	JOptionPane.YES_NO_OPTION,
	JOptionPane.WARNING_MESSAGE,
	null,      // icon
	options,   // button titles
	options[0]); // default button title
return n;
}

static public void errorDialog(String s) {
JOptionPane.showMessageDialog(new JFrame(), s, "ERROR", JOptionPane.ERROR_MESSAGE, null );
}

static public void noResponse() {
errorDialog("No response from this IP Address");
}

/**
 * Joins two bytes, low byte first, into 0..65535. Example: lo 0xFF (-1) and hi 0x01 give 256 - 1 +
 * 256 = 511 (0x01FF); hi 0x80 (-128) and lo 0 give -32768 + 65536 = 32768.
 */
static public int bytesToInt(byte lo, byte hi) {
int low = lo;
int result = hi;
result <<= 8;
result += low;
if (low < 0) result += 256;		// convert from signed
if (result < 0) result += 65536;
return result;
}

// signed version
static public int bytesToSignedInt(byte lo, byte hi) {
// Same as bytesToInt without the final wrap, giving -32768..32767; lo 0xFF and hi 0xFF give -256 -
// 1 + 256 = -1.
int low = lo;
int result = hi;
result <<= 8;
result += low;
if (low < 0) result += 256; 	// convert from signed 
return result;
}

/**
 * Returns the payload length once 9 header bytes are stripped, with the payload moved to reply[0];
 * -1 for a Modbus exception; otherwise the last raw length after the retries run out. Raw lengths
 * from 0 to 9 count as no response.
 */
static public int doComm(byte[] request, int txLen, int rxLen) {
/*
 * Send message "request" of length "txLen" 
 * Expecting reply of length rxLen, less 9 mbap header bytes
 * retries on no response
 */

int retries = 0; // Retry count

// The first two failures simply resend. From the third on, each failure closes and reopens the
// connection, and failed reopen attempts also count, so at most COM_RETRIES (6) attempts are
// counted in all.
do {
commsTx.setGreen();
comText = "doCom>";
for (int i = 0; i < txLen; i++) {
comText = comText.concat(Integer.toString(request[i],16).toUpperCase());
if (i < txLen - 1) comText = comText.concat(",");
}
replyLength = com.transact(request, txLen, rxLen);
reply = com.getReply();
comText="<doCom";
commsTx.setOff();
comText = comText.concat("(" + Integer.toString(replyLength) + "):");
if (replyLength > 9) {
commsRx.setGreen();
for (int i = 0; i < replyLength; i++) {
comText = comText.concat(Integer.toString(reply[i],16).toUpperCase());
if (i < replyLength - 1) comText = comText.concat(",");
}
// Shifts in place so callers index the payload from 0; bytes past the new length keep their old
// values.
for (int i = 9; i < replyLength; i++) {
reply[i-9] = reply[i];
}
replyLength = replyLength - 9; // Strip 9 mbap header
System.out.println(comText);
return replyLength;
} else if (replyLength == -1) {		// Modbus exception
commsRx.setGreen();
// The exception code is read from reply[9], the first byte after the header.
comText = comText.concat("\nMODBUS Exception, code "
+ Integer.toString(reply[9],16));
System.out.println(comText);
return replyLength;
} else {
commsRx.setOff();
comText = "No response" + "(" + replyLength + ")";
System.out.println(comText);
retries++;
System.out.println("Retry " + retries);
// Example: the third failure sets retries to 3 and reconnects. If reopening keeps failing, retries
// goes to 4, 5, 6 and the outer loop ends; if it succeeds, the outer loop resends with retries
// still at 3.
if (retries > 2) {
do {
com.closeConnection();
System.out.println("Reconnecting..");
if (com.openConnection(networks.ip)) {
System.out.println("Connected");
break;
}
} while (++retries < COM_RETRIES);
}
}
} while (retries < COM_RETRIES);
return replyLength;
}

/*
 * Utility to do string->Point
 */
static Point getPoint(String in) {
// Parses "x,y"; negative parts become 0, and a missing comma or bad number gives (0,0). Example:
// "12,-5" gives (12,0). The fields are set only after both parts parse, so "12,abc" gives (0,0).
int i;
Point p = new Point(0,0);
try {
if ((i = in.indexOf(",")) >= 0) {
String s = in.substring(0,i);
int x = Integer.parseInt(s);
if (x < 0) x = 0;
in = in.substring(i+1,in.length());
int y = Integer.parseInt(in);
if (y < 0) y = 0;
p.x = x;
p.y = y;
}	 	
return p;
} catch (NumberFormatException e) {
return p;
} catch (Throwable e) {
return p;
}
}

/*
 * Utility to do string->Dimension
 */
static Dimension getSize(String in) {
// Parses "w,h"; parts of zero or less fall back to 400 or 600, and a missing comma or bad number
// gives 400x600. Example: "0,300" gives 400x300.
int i;
Dimension d = new Dimension(400, 600);
try {
if ((i = in.indexOf(",")) >= 0) {
String s = in.substring(0,i);
int x = Integer.parseInt(s);
if (x <= 0) x = 400;
in = in.substring(i+1,in.length());
int y = Integer.parseInt(in);
if (y <= 0) y = 600;
d.width = x;
d.height = y;
}	 	
return d;
} catch (NumberFormatException e) {
return d;
} catch (Throwable e) {
return d;
}
}

/**
 * Writes each setting as one line, all encoded by the same Codec, in a fixed order that ends with
 * a filler line and [SUM]. An IOException ends the write with no message.
 */
static public void writeSysFile(Rectangle mainBounds) {
String s;
Codec c = new Codec();
Point p;
Dimension d;
FileWriter filewr;
int i;


try {
filewr = new FileWriter("sysconf.nfl");
BufferedWriter buffer = new BufferedWriter(filewr);
buffer.write(c.encode("[IP]=" + networks.ip)); // Target
buffer.newLine();
buffer.write(c.encode("[PROTOCOL]=" + Boolean.toString(protocol))); // Target type
buffer.newLine();
buffer.write(c.encode("[FLASHFILE]=" + flash.getSource()));
buffer.newLine();
buffer.write(c.encode("[LDRFILE]=" + tools.extractor.extractorLDRFileName.getText()));
buffer.newLine();
buffer.write(c.encode("[HEXFILE]=" + tools.extractor.extractorHEXFileName.getText()));
buffer.newLine();
buffer.write(c.encode("[APPFILE]=" + tools.extractor.extractorAPPFileName.getText()));
buffer.newLine();
buffer.write(c.encode("[BIOSFILE]=" + tools.extractor.extractorBIOSFileName.getText()));
buffer.newLine();
buffer.write(c.encode("[.ldrFILE]=" + tools.hexNamer.hexNamerLDRFileName.getText()));
buffer.newLine();
buffer.write(c.encode("[.hexFILE]=" + tools.hexNamer.hexNamerAPPFileName.getText()));
buffer.newLine();
// [EXPORTFILE] is written only when an exporter exists.
if (programmer.exporter != null) {
buffer.write(c.encode("[EXPORTFILE]=" + programmer.exporter.exportFile));
buffer.newLine();
}
// Writes one [TARGET] line per entry, from index 0 to ComTarget.targets - 1; readSysFile rebuilds
// the array in the same order.
for (i=0; i<ComTarget.targets; i++) { //Record all possible targets
buffer.write(c.encode("[TARGET]=" + networks.control[i].getPathAsString())); // Target
buffer.newLine();
}
for (i=0; i<users.identities; i++) { //Record all identities
buffer.write(c.encode("[ID]=" + users.getIdentityAsString(i))); // Identities
buffer.newLine();
}
s = users.username.getText(); //Record user name
// An empty user name is not stored, so on the next load the field is left as it is.
if (s.length() > 0) {
buffer.write(c.encode("[USER]=" + s));
buffer.newLine();
}
buffer.write(c.encode("[SECURE]=" + users.getEnabled())); // Security
buffer.newLine();
d = programmer.frame.getSize();
buffer.write(c.encode("[PROGFRAME]=" + d.width + "," + d.height)); // Size of programmer frame
buffer.newLine();
p = programmer.frame.getLocation();
buffer.write(c.encode("[PROGFRAME]@" + p.x + "," + p.y)); // Location of programmer frame
buffer.newLine();
d = users.frame.getSize();
buffer.write(c.encode("[USERFRAME]=" + d.width + "," + d.height)); // Size of users frame
buffer.newLine();
p = users.frame.getLocation();
buffer.write(c.encode("[USERFRAME]@" + p.x + "," + p.y)); // Location of users frame
buffer.newLine();
d = networks.frame.getSize();
buffer.write(c.encode("[NETFRAME]=" + d.width + "," + d.height)); // Size of net frame
buffer.newLine();
p = networks.frame.getLocation();
buffer.write(c.encode("[NETFRAME]@" + p.x + "," + p.y)); // Location of net frame
buffer.newLine();
d = programmer.metricsFrame.getSize();
buffer.write(c.encode("[METRICSFRAME]=" + d.width + "," + d.height)); // Size of metrics frame
buffer.newLine();
p = programmer.metricsFrame.getLocation();
buffer.write(c.encode("[METRICSFRAME]@" + p.x + "," + p.y)); // Location of metrics frame
buffer.newLine();
buffer.write(c.encode("[MAINFRAME]=" + mainBounds.width + "," + mainBounds.height)); // Size of main frame
buffer.newLine();
buffer.write(c.encode("[MAINFRAME]@" + mainBounds.x + "," + mainBounds.y)); // Location of main frame
buffer.newLine();
buffer.write(c.encode("Obscure the end~")); // For obscurity
buffer.newLine();
// Read after the filler line and before the [SUM] line is encoded, so it covers every earlier
// line; readSysFile takes its own sum at the same point.
int sum = c.sum;
buffer.write(c.encode("[SUM]=" + sum)); // Encoded check
buffer.newLine();
buffer.close();
} catch (IOException e) {
return;
}
}

/**
 * Returns false if the file is missing or a read fails, and true otherwise; a checksum mismatch
 * exits the program. Each line is decoded and matched by prefix, and lines with no known prefix
 * are ignored.
 */
public static boolean readSysFile() {
/*
 * Read "sysconf.nfl" if possible, extract values
 */
String fileName, s;
FileReader filerd;
File file;
int fileSum = -1;
int sum = 0;

fileName = "sysconf.nfl";
file = new File(fileName);
if (!file.exists()) {
return false;
}
Codec c = new Codec();
try {
filerd = new FileReader(fileName);
BufferedReader buffer = new BufferedReader(filerd);
s = null;
while ((s = buffer.readLine()) != null) {
// sum holds c.sum from before the current line is decoded, so after the loop it is the value from
// before the last line, which is the [SUM] line when the file ends with one.
sum = c.sum;
s = c.decode(s);
if (s.startsWith("[IP]=")) {
networks.setAsTarget(s.substring(5));
}
if (s.startsWith("[PROTOCOL]=")) {
protocol = Boolean.valueOf(s.substring(11)).booleanValue();
continue;
}
if (s.startsWith("[FLASHFILE]=")) {
flash.setSource(s.substring(12));
continue;
}
if (s.startsWith("[LDRFILE]=")) {
tools.extractor.extractorLDRFileName.setText(s.substring(10));
continue;
}
if (s.startsWith("[HEXFILE]=")) {
tools.extractor.extractorHEXFileName.setText(s.substring(10));
continue;
}
if (s.startsWith("[APPFILE]=")) {
tools.extractor.extractorAPPFileName.setText(s.substring(10));
continue;
}
if (s.startsWith("[BIOSFILE]=")) {
tools.extractor.extractorBIOSFileName.setText(s.substring(11));
continue;
}
if (s.startsWith("[.ldrFILE]=")) {
tools.hexNamer.hexNamerLDRFileName.setText(s.substring(11));
continue;
}
if (s.startsWith("[.hexFILE]=")) {
tools.hexNamer.hexNamerAPPFileName.setText(s.substring(11));
continue;
}
if (s.startsWith("[EXPORTFILE]=")) {
programmer.exportFile = s.substring(13);
continue;
}
if (s.startsWith("[TARGET]=")) {
// Stores at index ComTarget.targets and then increments it, so the count grows with each [TARGET]
// line in the file.
networks.control[ComTarget.targets] = ComTarget.parseString(s.substring(9));
ComTarget.targets++;
continue;
}
if (s.startsWith("[ID]=")) {
users.add(s.substring(5));
continue;
}
if (s.startsWith("[SECURE]=")) {
users.setEnabled(s.substring(9));
continue;
}
if (s.startsWith("[USER]=")) {
users.username.setText(s.substring(7));
continue;
}
if (s.startsWith("[PROGFRAME]=")) {
programmer.frame.setSize(getSize(s.substring(12)));
continue;
}
if (s.startsWith("[PROGFRAME]@")) {
programmer.frame.setLocation(getPoint(s.substring(12)));
continue;
}
if (s.startsWith("[USERFRAME]=")) {
users.frame.setSize(getSize(s.substring(12)));
continue;
}
if (s.startsWith("[USERFRAME]@")) {
users.frame.setLocation(getPoint(s.substring(12)));
continue;
}
if (s.startsWith("[NETFRAME]=")) {
networks.frame.setSize(getSize(s.substring(11)));
continue;
}
if (s.startsWith("[NETFRAME]@")) {
networks.frame.setLocation(getPoint(s.substring(11)));
continue;
}
if (s.startsWith("[METRICSFRAME]=")) {
programmer.metricsFrame.setSize(getSize(s.substring(15)));
continue;
}
if (s.startsWith("[METRICSFRAME]@")) {
programmer.metricsFrame.setLocation(getPoint(s.substring(15)));
continue;
}
if (s.startsWith("[MAINFRAME]=")) {
mainWindowSize = getSize(s.substring(12));
continue;
}
if (s.startsWith("[MAINFRAME]@")) {
mainWindowLocation = getPoint(s.substring(12));
continue;
}
// A malformed or missing sum leaves fileSum at -1, so the check below fails unless sum is also -1.
if (s.startsWith("[SUM]=")) {
try {
fileSum = Integer.parseInt(s.substring(6));
} catch (NumberFormatException nfe) {
;
}
continue;
}
}
buffer.close();
// A mismatch ends the program here, even though values up to that point have already been applied.
if (sum != fileSum) {
JOptionPane.showMessageDialog(
new JFrame(),
"Configuration file error.",
"Error",
JOptionPane.ERROR_MESSAGE);
System.exit(0);
}
return true;
} catch (IOException e) {
return false;
}
}

/**
 * Runs when the window is closing, before EXIT_ON_CLOSE ends the program. It saves the current
 * settings with the main frame's bounds and deletes temp.txt if it exists.
 */
class ExitListener extends WindowAdapter
{
public void windowClosing(WindowEvent e)
{
writeSysFile(getBounds());
File f = new File("temp.txt");
if (f.exists()) f.delete();
}
}

public static void main(String args[]){

// Builds the UI on the Swing event thread. The look and feel is set before the frame is created so
// its components use it; any failure prints a short code and keeps the default.
SwingUtilities.invokeLater(new Runnable() {
public void run() {
try {
UIManager.setLookAndFeel(
UIManager.getSystemLookAndFeelClassName());
} catch (UnsupportedLookAndFeelException e) {
                System.out.println("ulafe");
            }
catch (ClassNotFoundException e) { 
System.out.println("cnfe");
}
catch (InstantiationException e) { 
System.out.println("iee"); 
}
catch (IllegalAccessException e) {
System.out.println("iae"); 
}
  
SelsaVan frame = new SelsaVan();
frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
frame.setBackground(Color.white);
frame.setVisible(true);
// Login runs after the window is shown and before the buttons are enabled, because
// enableAllButtons reads users.scope.
users.logIn();
enableAllButtons();

}
});
}
}
