/*
 * Builds a Swing internal frame that shows a servo's input and output registers in two tables,
 * with an optional statistics panel, and runs the polling state machine that talks to the servo
 * through SelsaVan.doComm. Each call of comThread performs one step of the current comThreadState
 * and chooses the state for the next call. The cycle is OPEN_SERVO, then SCAN_SERVO_INPUTS in
 * chunks, WRITE_SERVO_OUTPUTS, SCAN_SERVO_OUTPUTS in chunks, SET_SERVO_MODE and GET_SERVO_STATS,
 * then back to the input scan until closing the frame requests CLOSE_SERVO. Listeners and the
 * poller share static fields: the table data arrays, the servoOutputRegisterLock flags that mark
 * user edits still to be written, and reset_servo_stats.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * All widgets and poller state are static, so every instance works on the same frame and tables,
 * and comThread can run without an instance.
 */
public class ServoHMI extends JFrame implements ActionListener, ItemListener, ChangeListener, InternalFrameListener, TableModelListener
{
   static JInternalFrame frame;
   static JPanel panel;  
   static JButton servoButton; 
   static CheckBox servoView;
   
   enum comState {IDLE,OPEN_SERVO,SCAN_SERVO_INPUTS,WRITE_SERVO_OUTPUTS,SCAN_SERVO_OUTPUTS,SET_SERVO_MODE,GET_SERVO_STATS,CLOSE_SERVO,}
   /**
    * Written by the Swing listeners and by comThread, and spun on in
    * outputRegisterTableModel.setValueAt; volatile lets a loop reading it see a write made on
    * another thread.
    */
   static volatile comState comThreadState;
   /**
    * CR in a statistics reply is turned into a newline in servoStatsText.
    */
   final static byte CR=0x0d, DLE=0x10;

   /**
    * Starts at the SelsaVan default and is replaced by the fragment size the servo reports in its
    * reply to the open request.
    */
   static int fragmentSize=SelsaVan.DEFAULTFRAGMENTSIZE;
   static RadioButtonBox servoPinchMode;
   static JButton servoCopyButton;
   static JPanel servoInputRegisterPanel;
   static JLabel servoInputRegisterHeading;
   static JScrollPane servoInputRegisterScroll;
   static JTable servoInputRegisterTable;
   /**
    * One row per register: column 0 is the register number, column 1 the decimal value, column 2
    * the hex text.
    */
   static Object[][] inputRegisterTableData=new Object[ServoSetUp.MAX_SERVO_REGISTERS][3];
   static JPanel servoOutputRegisterPanel;
   static JLabel servoOutputRegisterHeading;
   static JScrollPane servoOutputRegisterScroll;
   static JTable servoOutputRegisterTable;
   static Object[][] outputRegisterTableData=new Object[ServoSetUp.MAX_SERVO_REGISTERS][3];
   static JPanel servoHMIPanel;
   static JScrollPane servoHMIPanelScroll;
   
   /**
    * Set from the servo's open reply and capped at the table length, so a scan never targets rows
    * that do not exist.
    */
   static int servo_inputs_to_scan;
   static int servo_outputs_to_scan;
   /**
    * Registers requested per scan message; OPEN_SERVO sets it to 32.
    */
   static int servo_registers_to_scan;
   /**
    * Index of the first register in the next scan request; it is reset to 0 when a scan wraps.
    */
   static int servo_register_start;
   /**
    * True marks an output register the user edited that has not yet been written.
    * WRITE_SERVO_OUTPUTS sends it and clears the flag, and SCAN_SERVO_OUTPUTS skips it so a stale
    * device value cannot overwrite the edit.
    */
   static boolean servoOutputRegisterLock[]=new boolean[ServoSetUp.MAX_SERVO_REGISTERS];
   
   static JButton servoStatsResetButton;
   /**
    * Set by the reset button and consumed by the next SET_SERVO_MODE, which sends it as bit 0 of
    * request byte 3.
    */
   static boolean reset_servo_stats;
   
   static JPanel servoStatsPanel;
   static JTextArea servoStatsText;
   static JLabel servoStatsTextHeading;
   static JPanel servoInfoPanel;
   
	ServoHMI()
	{
      // Toolkit.getImage takes a file path, so the icons are looked up relative to the working
      // directory.
      Image img=Toolkit.getDefaultToolkit().getImage("Images/servo.gif");
      ImageIcon servoButtonIcon=new ImageIcon(img);
		
      img=Toolkit.getDefaultToolkit().getImage("Images/copy.gif");
      ImageIcon copyButtonIcon=new ImageIcon(img);
      
      img=Toolkit.getDefaultToolkit().getImage("Images/reset.gif");
      ImageIcon resetButtonIcon=new ImageIcon(img);

      servoButton=new JButton(servoButtonIcon);
      servoButton.setToolTipText("servo parameter HMI");
      servoButton.setBorder(BorderFactory.createRaisedBevelBorder());
      servoButton.setFocusable(false);
      servoButton.addActionListener(this);
      // Starts disabled, so the HMI cannot be opened until something enables the button.
      servoButton.setEnabled(false);

      String[] selections = {"Show stats"};
      // A single "Show stats" box; its item listener adds or removes the statistics panel.
      servoView=new CheckBox("Modbus statistics",SelsaVan.fontS,1,selections);
      servoView.checkBox[0].setSelected(false);
      servoView.checkBox[0].addItemListener(this);
      
		String[] pinchOptions = {"Touchdown","Pinch"};
		// Index 0 is Touchdown and 1 is Pinch. OPEN_SERVO selects one from reply byte 0, and
		// SET_SERVO_MODE sends the selected index back.
		servoPinchMode=new RadioButtonBox("Set servo Pinch mode",SelsaVan.fontS,2,pinchOptions);
      
      servoCopyButton=new JButton(copyButtonIcon);
      servoCopyButton.setToolTipText("copy output registers to clipboard");
      servoCopyButton.setBorder(BorderFactory.createRaisedBevelBorder());
      servoCopyButton.setFocusable(false);
      servoCopyButton.addActionListener(this);
      
      JToolBar servobar=new JToolBar(JToolBar.HORIZONTAL);
      servobar.setBackground(Color.LIGHT_GRAY);
      servobar.setFloatable(false);
      servobar.addSeparator();
      servobar.add(servoPinchMode.panel);
      servobar.addSeparator();
      servobar.add(servoView.panel);
      servobar.addSeparator();
      servobar.add(servoCopyButton);

      servoInputRegisterHeading=new JLabel();
      servoInputRegisterHeading.setFont(SelsaVan.fontB);
      servoInputRegisterHeading.setText("Input from Servo MODBUS");
      
      servoInputRegisterTable=new JTable(new inputRegisterTableModel());
      servoInputRegisterTable.setFillsViewportHeight(true);
      servoInputRegisterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      servoInputRegisterTable.setColumnSelectionAllowed(false);
      servoInputRegisterTable.setRowSelectionAllowed(false);
      servoInputRegisterTable.setGridColor(Color.CYAN);
      
      servoInputRegisterScroll=new JScrollPane(servoInputRegisterTable);
      servoInputRegisterScroll.setBorder(BorderFactory.createLoweredBevelBorder());
      
      servoInputRegisterPanel=new JPanel(new BorderLayout());
      servoInputRegisterPanel.add(servoInputRegisterHeading,BorderLayout.NORTH);
      servoInputRegisterPanel.add(servoInputRegisterScroll,BorderLayout.CENTER);
      
      servoOutputRegisterHeading=new JLabel();
      servoOutputRegisterHeading.setFont(SelsaVan.fontB);
      servoOutputRegisterHeading.setText("Output to Servo MODBUS");
      
      servoOutputRegisterTable=new JTable(new outputRegisterTableModel());
      servoOutputRegisterTable.setFillsViewportHeight(true);
      servoOutputRegisterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      servoOutputRegisterTable.setColumnSelectionAllowed(false);
      servoOutputRegisterTable.setRowSelectionAllowed(false);
      servoOutputRegisterTable.setGridColor(Color.CYAN);
      
      servoOutputRegisterScroll=new JScrollPane(servoOutputRegisterTable);
      servoOutputRegisterScroll.setBorder(BorderFactory.createLoweredBevelBorder());
      
      servoOutputRegisterPanel=new JPanel(new BorderLayout());
      servoOutputRegisterPanel.add(servoOutputRegisterHeading,BorderLayout.NORTH);
      servoOutputRegisterPanel.add(servoOutputRegisterScroll,BorderLayout.CENTER);
      
      // Numbers the rows and zeroes the values, e.g. output row 0 is shown as 40001 and row 5 as
      // 40006, while input row 0 is 40101. Every lock flag starts false, so nothing is written
      // until the user edits a register.
      for(int n=0; n<ServoSetUp.MAX_SERVO_REGISTERS; n++)
      {
         inputRegisterTableData[n][0]=40101+n;
         inputRegisterTableData[n][1]=0;
         inputRegisterTableData[n][2]=0;
         outputRegisterTableData[n][0]=40001+n;
         outputRegisterTableData[n][1]=0;
         outputRegisterTableData[n][2]=0;
         servoOutputRegisterLock[n]=false;
      }
      
      servoStatsTextHeading=new JLabel();
      servoStatsTextHeading.setFont(SelsaVan.fontB);
      servoStatsTextHeading.setText("MODBUS statistics");

      servoStatsText=new JTextArea();
      servoStatsText.setFont(SelsaVan.font);
      servoStatsText.setBorder(BorderFactory.createLineBorder(Color.gray));
      servoStatsText.setEditable(false);
      servoStatsText.setLineWrap(true);
      
      servoStatsResetButton=new JButton(resetButtonIcon);
      servoStatsResetButton.setToolTipText("Reset servo statistics");
      servoStatsResetButton.setBorder(BorderFactory.createRaisedBevelBorder());
      servoStatsResetButton.setFocusable(false);
      servoStatsResetButton.addActionListener(this);
      reset_servo_stats=false;
      
      Box servoStatsHeaderPanel = Box.createHorizontalBox();
      servoStatsHeaderPanel.add(servoStatsTextHeading);
      servoStatsHeaderPanel.add(Box.createGlue());
      servoStatsHeaderPanel.add(servoStatsResetButton);

      servoStatsPanel=new JPanel(new BorderLayout());
      servoStatsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
      servoStatsPanel.add(servoStatsHeaderPanel,BorderLayout.NORTH);
      servoStatsPanel.add(servoStatsText,BorderLayout.CENTER);
      
      // A two-row grid with only the statistics panel added, so the panel fills the top half.
      servoInfoPanel=new JPanel(new GridLayout(2,1));
      servoInfoPanel.add(servoStatsPanel);
      
      // Holds the two register panels; ticking the statistics box appends servoInfoPanel as a
      // further column.
      servoHMIPanel=new JPanel(new GridLayout(1,5));
      servoHMIPanel.add(servoInputRegisterPanel);
      servoHMIPanel.add(servoOutputRegisterPanel);
      servoHMIPanelScroll=new JScrollPane(servoHMIPanel);
      
      panel=new JPanel(new BorderLayout());
		panel.add(servobar,BorderLayout.NORTH);
      panel.add(servoHMIPanelScroll,BorderLayout.CENTER);
      
		// Stays hidden until OPEN_SERVO runs.
		panel.setVisible(false);

     	// Resizable, closable and maximizable, but not iconifiable.
     	frame=new JInternalFrame("Servo HMI",true,true,true,false);
     	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(900,700);
     	frame.setVisible(false);
     	frame.setFrameIcon(servoButtonIcon);
     	frame.addInternalFrameListener(this);
      frame.add(panel);
      
      // The poller does nothing until the servo button requests OPEN_SERVO.
      comThreadState=comState.IDLE;
	}

   /**
    * Modal dialog over the frame; comThread uses it to report every failed exchange.
    */
   public static void errorDialog(String s){JOptionPane.showMessageDialog(frame,s,"ERROR",JOptionPane.ERROR_MESSAGE);}
   public static void noResponse(){errorDialog("No response from this IP Address");}
	
	/**
	 * Closing only requests shutdown; the next comThread call closes the connection and hides the
	 * frame.
	 */
	@Override public void internalFrameClosing(InternalFrameEvent e)
	{if(e.getSource()==frame){comThreadState=comState.CLOSE_SERVO;}}
	
	@Override public void internalFrameClosed(InternalFrameEvent e){}	
	@Override public void internalFrameOpened(InternalFrameEvent e){}
	@Override public void internalFrameIconified(InternalFrameEvent e){}
	@Override public void internalFrameDeiconified(InternalFrameEvent e){}
	@Override public void internalFrameActivated(InternalFrameEvent e){}
	@Override public void internalFrameDeactivated(InternalFrameEvent e){}
	
	/**
	 * Every button is ignored while Flash.interlock is set.
	 */
	@Override public void actionPerformed(ActionEvent e) 
	{
      if(Flash.interlock){return;}
      if(e.getSource()==servoButton)
      {
         if(!Flash.interlock)
         {
	         // The frame is maximized before the ping check, but it is shown and the connection
	         // requested only when the ping check passes.
	         try{frame.setMaximum(true);}catch(PropertyVetoException j){}
	         if(SelsaVan.networks.ping_check(frame))
            {
		   		try{frame.setSelected(true);}catch(PropertyVetoException j){}
		   		frame.setVisible(true);
	   			comThreadState=comState.OPEN_SERVO;
	   		}
	   	}
      }
      if(e.getSource()==servoStatsResetButton){reset_servo_stats=true;}
      if(e.getSource()==servoCopyButton)
      {
         // Each row array is cloned, so scans that later replace cells in outputRegisterTableData
         // do not change the clipboard copy.
         Object[][] copy=new Object[outputRegisterTableData.length][];		// the values as they are now
         for(int i=0;i<copy.length;i++)copy[i]=outputRegisterTableData[i].clone();
         // Hands the snapshot to the set-up screen and enables its paste button.
         SelsaVan.servoSetUp.servoClipboard=copy;
         SelsaVan.servoSetUp.servoPasteButton.setEnabled(true);
      }
	}
	
	@Override public void itemStateChanged(ItemEvent e) 
	{
		Object source = e.getSource();
		if(source==servoView.checkBox[0])
      {
         // Re-applying the frame's bounds and revalidating makes the grid lay out again with the
         // column added or removed.
         if(servoView.checkBox[0].isSelected()){servoHMIPanel.add(servoInfoPanel);}
         else{servoHMIPanel.remove(servoInfoPanel);}
         frame.setBounds(frame.getBounds());
         servoHMIPanel.revalidate(); servoHMIPanel.repaint();
      }
	}
	
   @Override public void tableChanged(TableModelEvent e){}
   
 	@Override public void stateChanged(ChangeEvent e)
   {
	}
	
   /**
    * Runs one step per call and keeps all progress in the static fields. Requests are built in
    * buffer as two letters followed by little-endian 16-bit fields, and replies are read from
    * SelsaVan.reply. A reply length of zero or less is treated as failure and leads to
    * CLOSE_SERVO.
    */
   static void comThread()
   {
      // Allocated fresh on each call, so any request byte not set below goes out as zero.
      byte[] buffer=new byte[1024];
      int reply_length;
      
      switch(comThreadState)
      {
         case IDLE:
            break;
         case OPEN_SERVO:
         {
            if(SelsaVan.com.openConnection(SelsaVan.networks.ip))
            {
               // The NC reply carries the mode in byte 0, the input and output register counts in
               // bytes 1 to 4, and the fragment size in bytes 5 and 6, each count built from two
               // bytes by bytesToInt.
               buffer[0]='N'; buffer[1]='C';
               if((reply_length=SelsaVan.doComm(buffer,2,0))>0)
               {
                  if(SelsaVan.reply[0]==0){servoPinchMode.button[0].setSelected(true);}
                  else{servoPinchMode.button[1].setSelected(true);}
                  // Math.min caps the device's count, e.g. a reported 500 inputs with a smaller
                  // table scans only as many rows as the table has.
                  servo_inputs_to_scan=Math.min(SelsaVan.bytesToInt(SelsaVan.reply[1],SelsaVan.reply[2]),inputRegisterTableData.length);
                  servo_outputs_to_scan=Math.min(SelsaVan.bytesToInt(SelsaVan.reply[3],SelsaVan.reply[4]),outputRegisterTableData.length);
                  fragmentSize=SelsaVan.bytesToInt(SelsaVan.reply[5],SelsaVan.reply[6]);
                  servo_register_start=0;
                  servo_registers_to_scan=32;
                  comThreadState=comState.SCAN_SERVO_INPUTS;
               }
               else{errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;}
            }
            else{noResponse();comThreadState=comState.CLOSE_SERVO;}
            // The panel is shown and the progress bar hidden whether or not the open succeeded.
            panel.setVisible(true);
            SelsaVan.progressBarPanel.setVisible(false);
            break;
         }
         case SCAN_SERVO_INPUTS:
         {
            int n;
            buffer[0]='N'; buffer[1]='I';
            // Start and count are each sent low byte first, e.g. start 32 and count 32 become
            // 0x20,0x00,0x20,0x00.
            buffer[2]=(byte)servo_register_start; buffer[3]=(byte)(servo_register_start>>8);
            buffer[4]=(byte)servo_registers_to_scan; buffer[5]=(byte)(servo_registers_to_scan>>8);
            if((reply_length=SelsaVan.doComm(buffer,6,0))>0)
            {
               int address=servo_register_start;
               int data;
               // Each register takes two reply bytes, so n runs to twice the count. The address
               // test stops at the table end even when the last chunk asks for more rows than
               // exist.
               for(n=0; n<(servo_registers_to_scan<<1) && address<inputRegisterTableData.length; n+=2,address++)
               {
                  data=SelsaVan.bytesToInt(SelsaVan.reply[n],SelsaVan.reply[n+1]);
                  // JTable.setValueAt passes the value to the model's setValueAt, which also fills
                  // in the hex column.
                  servoInputRegisterTable.setValueAt(data,address,1);
               }
               servo_register_start+=servo_registers_to_scan;

               // With 40 inputs, the first call covers 0 to 31 and the second starts at 32; start
               // then becomes 64, which is at least 40, so the scan wraps. CLOSE_SERVO is kept if
               // the frame was closed during the exchange.
               if(servo_register_start>=servo_inputs_to_scan)
               {
                  servo_register_start=0;
                  if(comThreadState!=comState.CLOSE_SERVO)
                  {comThreadState=comState.WRITE_SERVO_OUTPUTS;}
               }
            }
            else{errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;}
            break;
         }
         case WRITE_SERVO_OUTPUTS:
         {
            int data;
            //Locations in outputRegisterTableData that were changed
            //are indicated with a TRUE in servoOutputRegisterLock
            outputRegisterTableModel outputRegisterModel=(outputRegisterTableModel)servoOutputRegisterTable.getModel();
            // Only flagged registers are sent, one NW request each, holding the address, a count
            // of 1 and the 16-bit value, all low byte first.
            for(int m=0; m<servo_outputs_to_scan; m++)
            {
               if(servoOutputRegisterLock[m])
               {
                  buffer[0]='N'; buffer[1]='W';
                  buffer[2]=(byte)m; buffer[3]=(byte)(m>>8); 
                  buffer[4]=1; buffer[5]=0;
                  Object o=outputRegisterModel.getValueAt(m,1);
                  // The decimal column is parsed from its text form, so both Integer and String
                  // cells work.
                  data=Integer.parseInt(o.toString());
                  buffer[6]=(byte)data; buffer[7]=(byte)(data>>8);
                  if((reply_length=SelsaVan.doComm(buffer,8,0))<=0)
                  {errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;break;}
                  // The flag is cleared only after the servo has answered.
                  servoOutputRegisterLock[m]=false;
               }
            }
            if(comThreadState!=comState.CLOSE_SERVO){comThreadState=comState.SCAN_SERVO_OUTPUTS;}
            break;
         }
         case SCAN_SERVO_OUTPUTS:
         {
            int n;
            buffer[0]='N'; buffer[1]='O';
            buffer[2]=(byte)servo_register_start; buffer[3]=(byte)(servo_register_start>>8);
            buffer[4]=(byte)servo_registers_to_scan; buffer[5]=(byte)(servo_registers_to_scan>>8);
            if((reply_length=SelsaVan.doComm(buffer,6,0))>0)
            {
               int address=servo_register_start;
               int data;
               outputRegisterTableModel outputRegisterModel=(outputRegisterTableModel)servoOutputRegisterTable.getModel();
               for(n=0; n<(servo_registers_to_scan<<1) && address<outputRegisterTableData.length; n+=2,address++)
               {
                  // A flagged row keeps the user's value until the next write pass has sent it.
                  if(!servoOutputRegisterLock[address])
                  {
                     data=SelsaVan.bytesToInt(SelsaVan.reply[n],SelsaVan.reply[n+1]);
                     //updates the table without marking the register as changed
                     outputRegisterModel.setDataAt(data,address,1);
                  }
               }
               // Advances and wraps the same way as the input scan, using the output count.
               servo_register_start+=servo_registers_to_scan;

               if(servo_register_start>=servo_outputs_to_scan)
               {
                  servo_register_start=0;
                  if(comThreadState!=comState.CLOSE_SERVO)
                  {comThreadState=comState.SET_SERVO_MODE;}
               }
            }
            else{errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;}
            break;
         }
         case SET_SERVO_MODE:
         {
            buffer[0]='N'; buffer[1]='M';
            // Byte 2 is the pinch mode index and byte 3 holds flags. The request length of 8 sends
            // bytes 6 and 7 as zero from the fresh buffer.
            buffer[2]=(byte)servoPinchMode.getSelectedIndex();
            buffer[3]=0;
            // The reset request is cleared as soon as it is placed in the buffer, even if this
            // exchange then fails.
            if(reset_servo_stats){buffer[3]|=1; reset_servo_stats=false;}
            buffer[4]=0;
            buffer[5]=0;
            if((reply_length=SelsaVan.doComm(buffer,8,0))>0)
            {
               if(comThreadState!=comState.CLOSE_SERVO){comThreadState=comState.GET_SERVO_STATS;}
            }
            else{errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;}
            break;
         }
         case GET_SERVO_STATS:
         {
            buffer[0]='N'; buffer[1]='S';
            if((reply_length=SelsaVan.doComm(buffer,2,0))>0)
            {
               // Rebuilds the text from the reply: CR becomes a newline, and bytes below 0x14 are
               // dropped. Because Java bytes are signed, bytes of 0x80 and above are negative and
               // are dropped too; every other byte is appended as one character.
               servoStatsText.setText(null);
               for(int n=0; n<reply_length; n++)
               {
                  if(SelsaVan.reply[n]==CR){servoStatsText.append("\n");}
                  else if(SelsaVan.reply[n]>=0x14){servoStatsText.append(new String(SelsaVan.reply,n,1));}
               }
               // Closes the loop back to the input scan.
               if(comThreadState!=comState.CLOSE_SERVO){comThreadState=comState.SCAN_SERVO_INPUTS;}
            }
            else{errorDialog("No valid response.");comThreadState=comState.CLOSE_SERVO;}
            break;
         }
         case CLOSE_SERVO:
         {
            // IDLE is set first so later calls do nothing, then the connection is closed and the
            // frame hidden.
            comThreadState=comState.IDLE;
            SelsaVan.com.closeConnection();
            frame.setVisible(false);
            break;
         }
         default: comThreadState=comState.IDLE; break;
      }
   }
   
   /**
    * Read-only model over inputRegisterTableData; only the poller writes to it, through
    * JTable.setValueAt.
    */
   public static class inputRegisterTableModel extends AbstractTableModel
   {
      String[] registerTableColNames= 
      {
         "Register","Value(dec)","Value(hex)"
      };
      
      @Override public int getColumnCount(){return registerTableColNames.length;}
      /**
       * The row count is always the full table size, whatever number of inputs the servo reported.
       */
      @Override public int getRowCount(){return inputRegisterTableData.length;}
      @Override public String getColumnName(int col){return registerTableColNames[col];}
      @Override public Object getValueAt(int row, int col){return inputRegisterTableData[row][col];}
      @Override public boolean isCellEditable(int row, int column){return false;}
      @Override public void setValueAt(Object value, int row, int col) 
      {
         try
         {
            // A decimal entry stores the value and its uppercase hex text, e.g. 300 gives "12C".
            // Values above 65535 are rejected with a dialog, and text that is not a number shows
            // "Error in input." instead.
            if(col==1)
            {
               int a=Integer.parseInt(value.toString());
               if(a>65535){errorDialog("Number must be<=65535");}
               else
               {
                  String s=Integer.toString(a,16).toUpperCase();
                  inputRegisterTableData[row][col]=value;
                  inputRegisterTableData[row][col+1]=s;
                  fireTableCellUpdated(row,col);
                  fireTableCellUpdated(row,col+1);
               }
            }
            else if(col==2)
            {
               // A hex entry is parsed base 16 and its decimal text stored in column 1, e.g. "1F"
               // gives "31".
               int a=Integer.parseInt(value.toString(),16);
               if(a>65535){errorDialog("Number must be<=0xFFFF");}
               else
               {
                  String s=Integer.toString(a);
                  inputRegisterTableData[row][col]=value;
                  inputRegisterTableData[row][col-1]=s;
                  fireTableCellUpdated(row,col);
                  fireTableCellUpdated(row,col-1);
               }
            }
         }
         catch(NumberFormatException nfe)
         {errorDialog("Error in input.");}
      }
   }
   
   /**
    * Model over outputRegisterTableData in which user edits mark registers for writing and poller
    * updates do not.
    */
   public static class outputRegisterTableModel extends AbstractTableModel
   {
      String[] registerTableColNames= 
      {
         "Register","Value(dec)","Value(hex)"
      };
      
      @Override public int getColumnCount(){return registerTableColNames.length;}
      @Override public int getRowCount(){return outputRegisterTableData.length;}
      @Override public String getColumnName(int col){return registerTableColNames[col];}
      /**
       * The class comes from whatever row 0 holds now, so it can change once that row is updated
       * with text.
       */
      @Override public Class getColumnClass(int col){return getValueAt(0,col).getClass();}
      @Override public Object getValueAt(int row, int col){return outputRegisterTableData[row][col];}
      @Override public boolean isCellEditable(int row, int column)
      {
         // The register number in column 0 is fixed, and both value columns are editable.
         if(column>0){return true;}
         else{return false;}
      }
      @Override public void setValueAt(Object value,int row,int col) 
      {
         //wait until the current output scan has finished
         while(comThreadState==comState.SCAN_SERVO_OUTPUTS);
         try
         {
            if(col==1)
            {
               int a=Integer.parseInt(value.toString());
               if(a>65535){errorDialog("Number must be<=65535");}
               else
               {
                  String s=Integer.toString(a,16).toUpperCase();
                  // This is a reference comparison, so a newly parsed object with an equal value
                  // still counts as a change and marks the register.
                  if(outputRegisterTableData[row][col]!=value)
                  {
                     outputRegisterTableData[row][col]=value;
                     outputRegisterTableData[row][col+1]=s;
                     fireTableCellUpdated(row,col);
                     fireTableCellUpdated(row,col+1);
                     // Queues the register for the next WRITE_SERVO_OUTPUTS pass.
                     servoOutputRegisterLock[row]=true;
                  }
               }
            }
            else if(col==2)
            {
               int a=Integer.parseInt(value.toString(),16);
               if(a>65535){errorDialog("Number must be<=0xFFFF");}
               else
               {
                  String s=Integer.toString(a);
                  if(outputRegisterTableData[row][col]!=value)
                  {
                     outputRegisterTableData[row][col]=value;
                     outputRegisterTableData[row][col-1]=s;
                     fireTableCellUpdated(row,col);
                     fireTableCellUpdated(row,col-1);
                     servoOutputRegisterLock[row]=true;
                  }
               }
            }
         }
         catch(NumberFormatException nfe)
         {errorDialog("Error in input.");}
		}
      
      /**
       * Used by the output scan to show device values; it leaves servoOutputRegisterLock
       * unchanged, so the value is not sent back to the servo, e.g. 4096 is stored with the hex
       * text "1000".
       */
      public void setDataAt(int value, int row, int col) 
		{
         String s=Integer.toString(value,16).toUpperCase();
	      outputRegisterTableData[row][col]=value;
	      outputRegisterTableData[row][col+1]=s;
         fireTableCellUpdated(row,col);
         fireTableCellUpdated(row,col+1);
      }
   }
}
