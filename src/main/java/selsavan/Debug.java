package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * debug window in SelsaVan, opened via the debug button
 */
public class Debug extends JFrame implements ActionListener, InternalFrameListener 
{
  /**
   * Disabled at start; in the shown code only the CLOSE step turns it back on, so a second debug
   * session cannot start while one is running.
   */
  static JButton debugButton;								// button to start debug GUI
  static JInternalFrame frame;
  static JPanel panel;									// main debug panel
  static JPanel subPanel;
  /**
   * Ten rows, one per index 0-9 read in the GET step; the columns are Name, Value and Value(Hex).
   * The table's row count is this length, so rows that were never written show empty cells.
   */
  static Object[][] debugTableData = new Object[10][3];	// table data array
  static JTable debugTable;								// debugTable
  static TableModel debugTableModel;
  static JScrollPane debugTableScroll;
  
  /**
   * One row per debug info byte. At most 128 are shown, and rows at or above the last reply length
   * keep values from an earlier read.
   */
  static Object[][] debugTableData2 = new Object[128][3];	// table data array
  static JTable debugTable2;								// debugTable
  static TableModel debugTableModel2;
  static JScrollPane debugTableScroll2;

  // state values for debug thread
  enum comState{
  	IDLE,
  	OPEN,
  	GET,
  	CLOSE
  	};
  	
  /**
   * Set by the button and by closing the frame, and advanced by comThread. Each call of comThread
   * performs only the step for the current state.
   */
  static comState comThreadState;

  /**
   * create debug button and table, internal frame and panel
   */
  Debug(){
	Image debug = Toolkit.getDefaultToolkit().getImage("Images/debug.gif");
	ImageIcon debugIcon = new ImageIcon(debug);
    debugButton = new JButton(debugIcon);
    debugButton.setToolTipText("Open the Debug window");
    debugButton.setBorder(BorderFactory.createRaisedBevelBorder());
    debugButton.setFocusable(false);
    debugButton.addActionListener(this);
    // The CLOSE step re-enables it.
    debugButton.setEnabled(false);	// disabled initially
    
  //create the debug table with custom data
    debugTable = new JTable(new DebugTableModel());
    debugTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    debugTable.setRowSelectionAllowed(false);
    debugTable.setColumnSelectionAllowed(false);
    debugTable.setFillsViewportHeight(true);
    debugTable.setGridColor(Color.CYAN);  // color table grid
    
    // table in scroller
    debugTableScroll = new JScrollPane(debugTable);
    debugTableScroll.setBorder(BorderFactory.createLoweredBevelBorder());

    debugTable2 = new JTable(new DebugTableModel2());
    debugTable2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    debugTable2.setRowSelectionAllowed(false);
    debugTable2.setColumnSelectionAllowed(false);
    debugTable2.setFillsViewportHeight(true);
    debugTable2.setGridColor(Color.CYAN);  // color table grid
    
    // table in scroller
    debugTableScroll2 = new JScrollPane(debugTable2);
    debugTableScroll2.setBorder(BorderFactory.createLoweredBevelBorder());

    // layout components: both tables side by side
    subPanel = new JPanel(new GridLayout(1,0));
    subPanel.add(debugTableScroll);	// add table panel
    subPanel.add(debugTableScroll2);	// add table panel
    // wrap sub-panel in outer panel
    panel = new JPanel(new BorderLayout());
    panel.add(subPanel, BorderLayout.CENTER);				// add subpanel with other components
    
    // make debug frame
    frame = new JInternalFrame("Debug", true, true, false, false);
    frame.setDefaultCloseOperation(JInternalFrame.EXIT_ON_CLOSE);
    frame.setSize(800,600);
    frame.setVisible(false);
    frame.setFrameIcon(debugIcon);
    frame.addInternalFrameListener(this);
    frame.add(panel);

    // initialize state of comThread
	comThreadState = comState.IDLE;

  }
  
  /**
   *  communicates with SelsaVan, opens a connection and reads data that is displayed in table
   *  simple state-machine style...
   */
  static void comThread(){
  	// Request buffer. Only its first one or two bytes are sent.
  	byte f[] = new byte[10];
  	int x, i, n;
  	String s;

	// Runs one step per call. A successful GET leaves the state at GET, so each later call reads
	// and shows fresh values until the frame is closed.
	switch (comThreadState){
	
	case IDLE:
		// really just waiting for OPEN via button push
		break;
	
	case OPEN:
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		SelsaVan.com.setDefaultRetries();
		// On failure the state moves to CLOSE, which hides the frame and re-enables the button on
		// the next call.
		if (SelsaVan.com.openConnection(Networks.ip))
			comThreadState = comState.GET;
		else{
			errorDialog("No response from this IP Address");
			comThreadState = comState.CLOSE;
    	}
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		break;
		
	case GET:
		// request name of index 0-9
		for (i=0;i<10;i++){
    		f[0] = (byte) 0x97;
    		f[1] = (byte)i;
    		
			n = SelsaVan.doComm(f,2,0);
			
			if (n > 0){
    			s = new String(SelsaVan.reply);	// reply is name
    			// The reply must hold a 0 byte after the name. Without one, indexOf gives -1 and
    			// substring throws.
    			s = s.substring(0, s.indexOf(0));
    			writeTableData(i, 0, s);
    		}
		    else{
		    	errorDialog("No valid response.");
		    	comThreadState = comState.CLOSE;
		   		// This break leaves only the for loop, so the state is checked again after the
		   		// loop.
		   		break;
		    }
    		
    		// request value of index 0-9 and convert to hex string
    		f[0] = (byte) 0x98;
    		f[1] = (byte)i;
						
			n = SelsaVan.doComm(f,2,0);
			
			if (n > 0){
    			// bytesToInt of reply bytes 0-1 is the low part and of bytes 2-3 shifted by 16 is
    			// the high part. For example, halves 0x1234 and 0x0001 give 0x11234.
    			x = SelsaVan.bytesToInt(SelsaVan.reply[0], SelsaVan.reply[1]) + (SelsaVan.bytesToInt(SelsaVan.reply[2], SelsaVan.reply[3]) << 16);
    			writeTableData(i, 1, x);
    			// Integer.toString with radix 16 writes negatives with a minus sign, so -1 shows
    			// as "-1", not "ffffffff".
    			writeTableData(i, 2, Integer.toString(x, 16));
    		}
		    else{
		    	errorDialog("No valid response.");
		    	comThreadState = comState.CLOSE;
		   		break;
		    }
    	}// for
    	// Stops the GET step after an error, so no debug info request follows.
    	if (comThreadState == comState.CLOSE) break;
    	
    	// request debug info bytes
    	f[0] = (byte) 0x9A;
    	n = SelsaVan.doComm(f,1,0);
		if (n > 0){
			// The reply length limits the rows, and the table's 128 rows cap them as well.
			for (i = 0; i < n && i < 128; i++){    			
			    writeTableData2(i, 0, i);
    			// One reply byte per row, passed as the low byte with 0 as the other.
    			x = SelsaVan.bytesToInt(SelsaVan.reply[i], (byte)0);
    			writeTableData2(i, 1, x);
    			writeTableData2(i, 2, Integer.toString(x, 16));
	    	}
	    }
		else{
			errorDialog("No valid response.");
			comThreadState = comState.CLOSE;
    	}

    	// redraw table
    	panel.repaint();
    	// The models fire no change events. The repaint makes both tables read the arrays again.
    	break;
    	
	case CLOSE:		// close connection, hide frame, re-enable debugButton
    	SelsaVan.com.closeConnection();
		comThreadState = comState.IDLE;
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   		frame.setVisible(false);
    	Debug.debugButton.setEnabled(true);
		break;
		
	// Not reached with the four states above. It falls back to IDLE.
	default:
		comThreadState = comState.IDLE;
		break;	
	}//switch
  	
  	}//comThread
  
  /**
   *  generic error dialog
   */
  public static void errorDialog(String s){
    JOptionPane.showMessageDialog(frame, s, "ERROR", JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   *  write string value to debug table
   */
  public static void writeTableData(int i, int j, String s){
    // Indexes are not checked: i must be 0-9 and j 0-2, or the array access throws. The table
    // shows the value only on its next repaint.
    debugTableData[i][j] = s;
  }
  
  /**
   * write int value to debug table
   */
  public static void writeTableData(int i, int j, int x){
	    debugTableData[i][j] = x;
	  }	  
  
  /**
   * i must be 0-127 and j 0-2.
   */
  public static void writeTableData2(int i, int j, String s){
	    debugTableData2[i][j] = s;
	  }
	  
	  public static void writeTableData2(int i, int j, int x){
		    debugTableData2[i][j] = x;
		  }
  
  /* 
   * table model
   */
  public static class DebugTableModel extends AbstractTableModel {
	  // initialize columns names of table
      String[] debugTableColNames = { "Name", "Value", "Value(Hex)",};

      public int getColumnCount() {
          return debugTableColNames.length;
      }
      public int getRowCount() {
          return debugTableData.length;
      }

      // methods to access data items in table
      public String getColumnName(int col) {
         return debugTableColNames[col];
      }

      public Object getValueAt(int row, int col) {
         return debugTableData[row][col];
      }

      // table is read-only
      public boolean isCellEditable(int row, int col) {
                return false;
      }
  }  
  
  public static class DebugTableModel2 extends AbstractTableModel {
	  // initialize columns names of table
      String[] debugTableColNames2 = { "Index", "Value", "Value(Hex)",};

      public int getColumnCount() {
          return debugTableColNames2.length;
      }
      public int getRowCount() {
          return debugTableData2.length;
      }

      // methods to access data items in table
      public String getColumnName(int col) {
         return debugTableColNames2[col];
      }

      public Object getValueAt(int row, int col) {
         return debugTableData2[row][col];
      }

      public boolean isCellEditable(int row, int col) {
            return false;
      }
}  
  
  /*
   * listener methods to help close window
   */
  public void internalFrameClosing(InternalFrameEvent e){
	  if (e.getSource() == frame){
	    	// The frame is hidden here. The button is re-enabled only when comThread next runs the
	    	// CLOSE step.
	    	comThreadState = comState.CLOSE;		// set up for close operation -- will reset debugButton when actually closed
	    	frame.setVisible(false);
      	}}
  public void internalFrameClosed(InternalFrameEvent e){}
  public void internalFrameOpened(InternalFrameEvent e){}
  public void internalFrameIconified(InternalFrameEvent e){}
  public void internalFrameDeiconified(InternalFrameEvent e){}
  public void internalFrameActivated(InternalFrameEvent e){}
  public void internalFrameDeactivated(InternalFrameEvent e){}
  
  /**
   * actionPerformed for debugButton open tab
   */
  public void actionPerformed (ActionEvent e){
    // While Flash.interlock is set, button presses are ignored.
    if (Flash.interlock)
      return;
    if (e.getSource() == debugButton){
      frame.setVisible(true);
      debugButton.setEnabled(false);
      // comThread picks this up on its next call.
      comThreadState = comState.OPEN;		// begin...
      
    }
    
  }

}
