/*
 * Maintains the program's list of network controls and shows it as a tree grouped by network and
 * area, inside an internal frame with a toolbar for adding, editing, removing, selecting, scanning
 * for, readdressing and pinging controls. All state is static and shared: the control array with
 * its count in ComTarget.targets, the current target address in ip, and the tree built from that
 * array. Editing actions change the array and then rebuild the whole tree with populateTree. The
 * scan, change-IP and ping buttons only set comThreadState; comThread later does the network work
 * for that state and sets it back to IDLE.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own listener for the toolbar buttons, the frame's close event, and mouse clicks on
 * the tree and on the target-address field.
 */
public class Networks extends JFrame implements ActionListener, InternalFrameListener, MouseListener {
	
	static JInternalFrame frame;
	static Dimension frameSize;

	static JPanel panel;		
	static JPanel subPanel;	
	
	static JToolBar netBar;
	static JButton networksButton;
	static JButton editTimerLocationButton;
	static JButton removeTimerButton;
	static JButton addTimerButton;
	static JButton setTargetButton;	
	static JButton scanButton;
	static JButton changeIPButton;
	static JButton pingButton;
	
	/**
	 * Only the first ComTarget.targets slots hold controls; addToNetwork writes the next one at
	 * slot targets, so the capacity is 200 entries.
	 */
	static ComTarget[] control = new ComTarget[200];
	
	protected static DefaultMutableTreeNode rootNode;
    protected static DefaultTreeModel treeModel;
    protected static JTree tree;
    static JScrollPane treeScroll;
    static DefaultTreeCellRenderer renderer;
    static ImageIcon timerIcon;
    static ImageIcon fileIcon;

    /**
     * Holds the local host's address text once the constructor has resolved it; it is not set when
     * lookup fails.
     */
    static String hostIPAddress;
    static JTextField hostIPText = new JTextField("0.0.0.0");
    static JPanel hostIPBox;
	
	static JTextField ipAddressText = new JTextField();
	final static String DEFAULT_IP = "192.168.0.101";
	/**
	 * The address every network action works on; setAsTarget(String) updates it together with
	 * ipAddressText so the field always shows it.
	 */
	static String ip = DEFAULT_IP;
	static JPanel ipBox;
	
	static String broadcastIp = "255.255.255.255";	// until the host's own network is known
	
	enum comState{IDLE, SCAN, CHANGEIP, PING};
	/**
	 * Set by actionPerformed and consumed by comThread, which performs the work for the value and
	 * then returns it to IDLE.
	 */
	static comState comThreadState;

	/**
	 * Loads every icon before createTree runs, because createTree gives the renderer timerIcon as
	 * its leaf icon.
	 */
	Networks(Font font) {
		
		// main window
		Image net = Toolkit.getDefaultToolkit().getImage("Images/network.gif");
		ImageIcon netIcon = new ImageIcon(net);
		
		Image timer = Toolkit.getDefaultToolkit().getImage("Images/Timer.gif");
		timerIcon = new ImageIcon(timer);
		
		Image file = Toolkit.getDefaultToolkit().getImage("Images/File.gif");
		fileIcon = new ImageIcon(file);
		
		Image addTimer = Toolkit.getDefaultToolkit().getImage("Images/AddTimer.gif");
		ImageIcon addTimerIcon = new ImageIcon(addTimer);
		
		Image deleteTimer = Toolkit.getDefaultToolkit().getImage("Images/DeleteTimer.gif");
		ImageIcon deleteTimerIcon = new ImageIcon(deleteTimer);
		
		Image editTimer = Toolkit.getDefaultToolkit().getImage("Images/EditTimer.gif");
		ImageIcon editTimerIcon = new ImageIcon(editTimer);
		
		Image selectTimer = Toolkit.getDefaultToolkit().getImage("Images/selectTimer.gif");
		ImageIcon selectIcon = new ImageIcon(selectTimer);
		
		Image netScan = Toolkit.getDefaultToolkit().getImage("Images/SearchTimer.gif");
		ImageIcon netScanIcon = new ImageIcon(netScan);

		Image changeIP = Toolkit.getDefaultToolkit().getImage("Images/changeIP.gif");
		ImageIcon changeIPIcon = new ImageIcon(changeIP);
		
		Image ping = Toolkit.getDefaultToolkit().getImage("Images/Ping.gif");
		ImageIcon pingIcon = new ImageIcon(ping);
		
		// Network control icon
        networksButton = new JButton(netIcon);
        networksButton.setToolTipText("Network configuration");
        networksButton.setBorder(BorderFactory.createRaisedBevelBorder());
        networksButton.setFocusable(false);
        networksButton.addActionListener(this);
        // Every action button except set-target and ping starts disabled; enableButtons turns them
        // on when the window is opened.
        networksButton.setEnabled(false);
        
        // edit location
        editTimerLocationButton = new JButton(editTimerIcon);
        editTimerLocationButton.setToolTipText("Edit control location.");
        editTimerLocationButton.setBorder(BorderFactory.createRaisedBevelBorder());
        editTimerLocationButton.setFocusable(false);
        editTimerLocationButton.addActionListener(this);
        editTimerLocationButton.setEnabled(false);  
        
        // add timer to network
        addTimerButton = new JButton(addTimerIcon);
        addTimerButton.setToolTipText("Add control to network.");
        addTimerButton.setBorder(BorderFactory.createRaisedBevelBorder());
        addTimerButton.setFocusable(false);
        addTimerButton.addActionListener(this);
        addTimerButton.setEnabled(false);  
        
        // remove timer from network
        removeTimerButton = new JButton(deleteTimerIcon);
        removeTimerButton.setToolTipText("Remove control from network.");
        removeTimerButton.setBorder(BorderFactory.createRaisedBevelBorder());
        removeTimerButton.setFocusable(false);
        removeTimerButton.addActionListener(this);
        removeTimerButton.setEnabled(false);
        
        // network scanner
	    scanButton = new JButton(netScanIcon);
	    scanButton.setToolTipText("Scan network for controls.");
	    scanButton.setBorder(BorderFactory.createRaisedBevelBorder());
	    scanButton.setFocusable(false);
	    scanButton.addActionListener(this);
	    scanButton.setEnabled(false);
	    
	     // change IP address
	    changeIPButton = new JButton(changeIPIcon);
	    changeIPButton.setToolTipText("Change IP address in control.");
	    changeIPButton.setBorder(BorderFactory.createRaisedBevelBorder());
	    changeIPButton.setFocusable(false);
	    changeIPButton.addActionListener(this);
	    changeIPButton.setEnabled(false);

	    // select timer
	    setTargetButton = new JButton(selectIcon);
	    setTargetButton.setToolTipText("Set as target IP address");
	    setTargetButton.setBorder(BorderFactory.createRaisedBevelBorder());
	    setTargetButton.setFocusable(false);
	    setTargetButton.addActionListener(this);	    
	    
	    // ping
	    pingButton = new JButton(pingIcon);
	    pingButton.setToolTipText("ping target IP address");
	    pingButton.setBorder(BorderFactory.createRaisedBevelBorder());
	    pingButton.setFocusable(false);
	    pingButton.addActionListener(this);

		JToolBar netbar = new JToolBar();
		netbar.setFloatable(false);
		netbar.addSeparator();
		netbar.add(editTimerLocationButton);
		netbar.addSeparator();
		netbar.add(addTimerButton);
		netbar.addSeparator();
		netbar.add(removeTimerButton);
		netbar.addSeparator();
		netbar.add(scanButton);
		netbar.addSeparator();
		netbar.add(changeIPButton);
		netbar.addSeparator();
		netbar.add(setTargetButton);
		netbar.addSeparator();	
		netbar.add(pingButton);
		netbar.addSeparator();
		
		createTree();
        // The tree must exist before populateTree fills it and before the mouse listener can be
        // attached.
        populateTree();
        setTreeScrollPosition(0);
        tree.addMouseListener(this);

		// layout elements of network window
		subPanel = new JPanel(new GridLayout(1,0));
		subPanel.add(treeScroll);

		panel = new JPanel(new BorderLayout());
		panel.add(netbar, BorderLayout.NORTH);
		panel.add(subPanel, BorderLayout.CENTER);

		// Resizable, closable and iconifiable, but not maximizable; closing only hides it, so its
		// state survives reopening.
		frame = new JInternalFrame("Networks", true, true, false, true);
		frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		frameSize = new Dimension(400, 600);
		frame.setSize(frameSize);
		frame.setVisible(false);
		frame.setFrameIcon(netIcon);
		frame.addInternalFrameListener(this);
		frame.add(panel);
		
		JLabel hostIPLabel = new JLabel("Host IP Address ", SwingConstants.RIGHT);
		hostIPLabel.setFont(font);
		hostIPText.setBorder(BorderFactory.createLoweredBevelBorder());
		hostIPText.setFont(font);	
		hostIPText.setEditable(false);
		
		hostIPBox = new JPanel();
		hostIPBox.add(hostIPLabel);
		hostIPBox.add(hostIPText);
		
		try {
			byte[] bip = InetAddress.getLocalHost().getAddress();
			bip[3] = -1;
			broadcastIp = InetAddress.getByAddress(bip).getHostAddress();
			hostIPAddress = InetAddress.getLocalHost().getHostAddress();
			hostIPText.setText(hostIPAddress);
		} catch (UnknownHostException e){};	
		

		JLabel ipaddrLabel = new JLabel("Target IP Address ", SwingConstants.RIGHT);
		ipaddrLabel.setFont(font);
		ipAddressText.setBorder(BorderFactory.createLoweredBevelBorder());
		ipAddressText.setFont(font);		
		ipAddressText.setText(ip);
		ipAddressText.setEditable(false);
		// A double click on this read-only field opens an input dialog in mouseClicked, so this is
		// how the user types a target by hand.
		ipAddressText.addMouseListener(this);
		
		ipBox = new JPanel();
		ipBox.add(ipaddrLabel);
		ipBox.add(ipAddressText);
	
	    // Starting in IDLE makes comThread do nothing until a button selects a task.
	    comThreadState = comState.IDLE;
	}
	
	/**
	 * With true, set-target and ping are always enabled, while the five editing and
	 * network-changing buttons are enabled only when Users.scope is 0. With false, all seven are
	 * disabled, as comThread does while a task runs.
	 */
	static void enableButtons(boolean b) {
		if (b) {
			setTargetButton.setEnabled(true);
			pingButton.setEnabled(true);			
			if (Users.scope == 0) {
				editTimerLocationButton.setEnabled(true);
				addTimerButton.setEnabled(true);
				removeTimerButton.setEnabled(true);
				scanButton.setEnabled(true);
				changeIPButton.setEnabled(true);
			}
			else {
				editTimerLocationButton.setEnabled(false);
				addTimerButton.setEnabled(false);
				removeTimerButton.setEnabled(false);
				scanButton.setEnabled(false);
				changeIPButton.setEnabled(false);
			}
		}
		else {
			editTimerLocationButton.setEnabled(false);
	        addTimerButton.setEnabled(false);
	        removeTimerButton.setEnabled(false);
	        scanButton.setEnabled(false);
	        changeIPButton.setEnabled(false);
	        setTargetButton.setEnabled(false);
	        pingButton.setEnabled(false);
		}
	}
	
	/**
	 * Rebuilds the tree, model and scroll pane from scratch; the constructor calls it, and it
	 * replaces the static references used by every other method.
	 */
	public static void createTree(){
        rootNode = new DefaultMutableTreeNode("Networks");
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel) {
        	public boolean isPathEditable(TreePath path) {	// a control stays a control: only group names are edited
        		return super.isPathEditable(path) && !treeModel.isLeaf(path.getLastPathComponent());
        	}
        };
        tree.setEditable(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true); 
        tree.setRootVisible(true);      
        treeScroll = new JScrollPane(tree);
        
        renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(timerIcon);
        tree.setCellRenderer(renderer);
        
        // A JTree shows no tooltips until it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);
    }
	
	/**
	 * Appends the child as the parent's last child through the model, so the tree view is
	 * notified, and scrolls it into view. It returns the new node so callers can nest further
	 * nodes under it.
	 */
	static DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child){
	   DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
	   treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
	   tree.scrollPathToVisible(new TreePath(childNode.getPath()));	   
	   return childNode;
	}
	
	/**
	 * Groups the controls by comparing each entry with the previous one, so sorting first is what
	 * places equal networks and equal areas next to each other. For example, the sorted entries
	 * (A,x), (A,x), (A,y), (B,x) give root → A → {x with two controls, y with one}, then B → x
	 * with one. The area text is reset when the network changes, so the same area name under a new
	 * network still gets its own node.
	 */
	public static void populateTree(){
		// Clearing the root and reloading the model removes the old nodes before the new ones are
		// inserted; otherwise every rebuild would add a second copy.
		rootNode.removeAllChildren();
		treeModel.reload();

		ComTarget.sort(control);
	
		String net = "";
		String grp = "";
		DefaultMutableTreeNode netNode = new DefaultMutableTreeNode(null);
		DefaultMutableTreeNode areaNode = new DefaultMutableTreeNode(null);
		for (int i=0 ;i<ComTarget.targets; i++) {
			
			if (!net.equals(control[i].network)) {
				net = control[i].network;
				netNode = addObject(rootNode,net);
				grp = "";
			}
				
			if (!grp.equals(control[i].area)) {
				grp = control[i].area;
				areaNode = addObject(netNode, grp);
			}			
			addObject(areaNode, control[i]);
		}
    }
	
	/**
	 * Clamps the requested row to 0 through targets-1 before scrolling. With no controls, -1 is
	 * raised to 0; a request for 9 with 5 controls scrolls to row 4.
	 */
	public static void setTreeScrollPosition(int i){
		int y = i;
		if(y >= ComTarget.targets)
			y = ComTarget.targets-1;
		if(y < 0)
			y = 0;
        
        tree.scrollRowToVisible(y);
	}
	
	/**
	 * Returns -1 when nothing is selected, when the list is empty, or when a network or area node
	 * with children is selected. Otherwise it returns the index field of the leaf's ComTarget,
	 * which callers use directly as a slot in control.
	 */
	public static int getSelected(){
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();		
		if ((node != null) && (ComTarget.targets > 0) && node.isLeaf()) {
			return ((ComTarget)node.getUserObject()).index;
		}		
		return -1;
	}

	/**
	 * Changes the target only after the user confirms the selected control in a yes/no dialog;
	 * without a selection it just reports that none is chosen.
	 */
	public static void setAsTarget(){
			
		int y = getSelected();
		if (y >= 0) {
			// ask the user to confirm the selected control as new target
			if (JOptionPane.showInternalConfirmDialog(frame, "Select "+control[y]+ " ?", 
					"Set as target IP address", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				setAsTarget(control[y].address.getHostAddress());
			}
		}
		else {
			JOptionPane.showMessageDialog(frame, "No control selected.", "Set as target IP address", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	public static void setAsTarget(String addr){
		ip = addr;
		ipAddressText.setText(addr);
	}
	
	public static void addToNetwork(String ip){
		int i = ComTarget.targets;
		
		Object[] newComTarget = new Object[8];
		
		JTextField s1 = new JTextField();
		
		JTextField s2 = new JTextField();
		
		JTextField s3 = new JTextField();
		
		JTextField s4 = new JTextField(ip);
		
		if (i > 0) {
			s1.setText(control[i-1].network);
			s2.setText(control[i-1].area);
			s3.setText(control[i-1].name);
			s4.setText(control[i-1].address.getHostAddress());
		}

		newComTarget[0] = "Network name:";
		newComTarget[1] = s1;
		newComTarget[2] = "Area:";
		newComTarget[3] = s2;
		newComTarget[4] = "ID:";
		newComTarget[5] = s3;
		newComTarget[6] = "IP Address (format n.n.n.n):";
		newComTarget[7] = s4;
		
		// The same text fields are shown again after a parse error, so the user's entries stay for
		// correction; OK is the only answer that does not leave the loop.
		boolean done = false;
		do {
			int x = JOptionPane.showInternalConfirmDialog(frame, newComTarget, "Add control to Network", JOptionPane.OK_CANCEL_OPTION);
			if (x == JOptionPane.OK_OPTION) {
			
				String s = s1.getText() + ","+s2.getText() + ","+s3.getText() + ","+s4.getText();				

				// parse it to get all the pieces separated by commas; returns null if unsuccessful
				if ((control[i]=ComTarget.parseString(s)) != null) {
					ComTarget.targets++;
					populateTree();	
					subPanel.repaint();
					setTreeScrollPosition(0);
					done = true;
				}
				else
					JOptionPane.showMessageDialog(frame, "Error in input", "Add control to Network", JOptionPane.ERROR_MESSAGE);
			}
			else
				done = true;
		} while (!done);
	}

	/**
	 * After confirmation, removes the selected slot by moving every later entry down one place and
	 * decrementing the count. For example, with 5 controls, deleting slot 2 moves slots 3 and 4 to
	 * 2 and 3, leaving 4. It then rebuilds the tree and scrolls near the old row.
	 */
	public static void deleteFromNetwork() {		
		
		int y = getSelected();
		if (y >= 0) {
			// ask the user to confirm the removal
			if (JOptionPane.showInternalConfirmDialog(frame, "Remove "+control[y]+ " ?", 
					"Remove control from Network", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				for (int j=y; j<ComTarget.targets-1; j++) {
					control[j] = control[j+1];				
				}
				ComTarget.targets--;
				populateTree();
				subPanel.repaint();
				setTreeScrollPosition(y);
			}
		}
		else {
			JOptionPane.showMessageDialog(frame, "No control selected", "Remove control from Network", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Shows the selected control's four values in the same form as addToNetwork and replaces the
	 * array entry with the parsed result only on success. A parse error shows the form again, and
	 * cancelling leaves the entry unchanged.
	 */
	public static void editLocation() {
		
		int y = getSelected();
		if (y >= 0) {
			Object[] newComTarget = new Object[8];
			JTextField s1 = new JTextField(control[y].network);
			JTextField s2 = new JTextField(control[y].area);
			JTextField s3 = new JTextField(control[y].name);
			JTextField s4 = new JTextField(control[y].address.getHostAddress());
			newComTarget[0] = "Network name:";
			newComTarget[1] = s1;
			newComTarget[2] = "Area:";
			newComTarget[3] = s2;
			newComTarget[4] = "ID:";
			newComTarget[5] = s3;
			newComTarget[6] = "IP Address (format n.n.n.n):";
			newComTarget[7] = s4;
			
			boolean done = false;
			do {
				int x = JOptionPane.showInternalConfirmDialog(frame, newComTarget, "Edit control location", JOptionPane.OK_CANCEL_OPTION);	
				if (x == JOptionPane.OK_OPTION) {
					String s = s1.getText() + ","+s2.getText() + ","+s3.getText() + ","+s4.getText();				
					ComTarget newData = ComTarget.parseString(s);
					if (newData != null) {
						control[y] = newData;
						// Sets index to the slot, so getSelected on the rebuilt tree still maps
						// this node back to position y.
						control[y].index = y;
						populateTree();	
						subPanel.repaint();
						done = true;
					}
					else JOptionPane.showMessageDialog(frame, "Error in input.", "Edit control location", JOptionPane.ERROR_MESSAGE);
				}
				else 
					done = true;
			} while (!done);
		}
		else {
			JOptionPane.showMessageDialog(frame, "No control selected.", "Edit control location", JOptionPane.INFORMATION_MESSAGE);
		}
	}
    /**
     * Runs the task chosen in comThreadState on the calling thread. Every case other than IDLE
     * disables the buttons while it works, then re-enables them and returns the state to IDLE.
     */
    static void comThread() {
	    
		switch (comThreadState) {
			case IDLE:
				break;
			case SCAN: {
				enableButtons(false);

				// Cuts the broadcast address after its last dot, for example "192.168.0." from
				// 192.168.0.255.
				int i = broadcastIp.lastIndexOf(".");				
				String net = broadcastIp.substring(0,i+1)+"xxx";
			    
			    udpip udp = new udpip();
		    	
		    	// When udp.s is null, no packet is sent, but the buttons are still re-enabled and
		    	// the state reset below.
		    	if (udp.s != null) {
		    		
		    		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    		
		    		byte[] seeker = { 0x00, 0x00, 0x00, (byte)0xf6 };
		    		udp.broadcast(broadcastIp, seeker);
		    			    
				    int len;
				    int numFound = 0;
				    String[] ipFound = new String[100];
				    
				    // Collects replies until response() returns zero or less, or until 100 are
				    // stored, which is the size of ipFound. Each entry reads "address
				    // (m0:m1:m2:m3:m4:m5)", built from reply bytes 24 to 29.
				    do {
				    	len = udp.response();
				    	if (len > 0) {
				    		SelsaVan.reply = udpip.reply;
				    		
				    		ipFound[numFound] = udpip.ipaddr + "  ("+
				    		byteToHexString(SelsaVan.reply[24]) +":"+
					    	byteToHexString(SelsaVan.reply[25]) +":"+
					    	byteToHexString(SelsaVan.reply[26]) +":"+
					    	byteToHexString(SelsaVan.reply[27]) +":"+
					    	byteToHexString(SelsaVan.reply[28]) +":"+
					    	byteToHexString(SelsaVan.reply[29]) +")";
				    		numFound++;
				    	}
				    } while ((len > 0) && (numFound < 100));
				    udp.disconnect();
				    
				    frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				   
				    if (numFound == 0) {
				    	JOptionPane.showMessageDialog(frame, "No controls found", "Network scan", JOptionPane.INFORMATION_MESSAGE);
				    }

				    else {				    	
				    	Arrays.sort(ipFound,0,numFound);					    	
				    	String ipSelected = (String) JOptionPane.showInputDialog(frame, 
			        			"Select an IP (MAC) address:", "Network scan",
			        			JOptionPane.INFORMATION_MESSAGE, null, ipFound, null);
			        	if (ipSelected != null) {
			        		// Keeps only the text before the first space, which is the address
			        		// part of the chosen entry.
			        		ipSelected = ipSelected.substring(0,ipSelected.indexOf(" "));
			        		Object[] options = {"Set as target IP address","Cancel"};			        		
			        		int x = JOptionPane.showOptionDialog(frame, "IP address = "+ipSelected,
			        			"Network scan", JOptionPane.YES_NO_OPTION,
			        			JOptionPane.INFORMATION_MESSAGE, null, options, null);
			    			if (x == 0) setAsTarget(ipSelected);			        			    		        	
			        	}
				    }
			    }
		    	enableButtons(true);
	    		comThreadState = comState.IDLE;
			    break;
			}
			case CHANGEIP: {
				enableButtons(false);
				// Captures the current target before the dialog, since the probe and the command
				// below must go to the old address, while setAsTarget later switches ip to the new
				// one.
				String targetIp = ip;
				String ipSelected = (String) JOptionPane.showInputDialog(frame, 
	        			"Enter new IP address:", "Change IP address in control",
	        			JOptionPane.INFORMATION_MESSAGE, null, null, targetIp);
	        	if (ipSelected != null) {
	        		// An unchanged address or a cancelled dialog skips the network work entirely.
	        		if (!ipSelected.equals(ip)) {
	        			if (acceptDialog("Change control IP address\nfrom " + ip + "\n to " + ipSelected + " ?") == JOptionPane.YES_OPTION) {
	        				
	        				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					    	udpip udp = new udpip();
					    	if (udp.s != null) {
					    		
					    		byte[] seeker = { 0x00, 0x00, 0x00, (byte)0xf6 };
					    		udp.broadcast(targetIp, seeker);
					    		int len = udp.response();
					    		if (len > 0) {
					    			
					    			SelsaVan.reply = udpip.reply;
					    			
					    			// When bytes 8 and 9 of the reply hold this pair of values,
					    			// the command is not sent; the user is told to use another
					    			// tool.
					    			if ((SelsaVan.reply[8] == 65) && (SelsaVan.reply[9] == 49)) {
					    				JOptionPane.showMessageDialog(frame, 
					    						"Function not supported on this type of port.\n"+
					    						"Please use DeviceInstaller to change IP address. ",
					    						"Change IP address.", JOptionPane.ERROR_MESSAGE);
					    				
					    			}
					    			
					    			else {
						    			// Copies the six reply bytes 24 to 29. Only the last two,
						    			// mac[4] and mac[5], go into the command below.
						    			byte[] mac = new byte[6];
						    			for (int x=0; x<6; x++)
						    				mac[x] = SelsaVan.reply[24+x];
						    			
						    			try {
						    				// getByName on dotted IPv4 text gives four bytes,
						    				// which fill the last four command bytes; text that
						    				// does not resolve lands in the catch below.
						    				byte[] newIP = InetAddress.getByName(ipSelected).getAddress();
						    	    		
						    	    		byte[] cmd = { 0x00, 0x00, 0x00, (byte)0xfc,
						    	    				0x49, 0x50, 0x2d, 0x53, 0x45, 0x54, 0x55, 0x50, // "IP-SETUP"
						    	    				0x0, 0x0,
						    	    				mac[4], mac[5],
						    	    				newIP[0], newIP[1], newIP[2], newIP[3] };
						    	    		
						    	    		udp.broadcast(targetIp, cmd);
						    	    		
					    					JOptionPane.showMessageDialog(frame, "New address sent.\n Please wait for unit to restart.",
					    						"Info", JOptionPane.INFORMATION_MESSAGE);
					    					
											// The target is switched right after the command is
											// sent, without waiting for any reply from the unit.
											setAsTarget(ipSelected);
						    				
						            	} catch (UnknownHostException ue)	{
						            		JOptionPane.showMessageDialog(frame, "Not a valid IP address.", "Change IP address.", JOptionPane.ERROR_MESSAGE);
						            	};									    	    		
					    			}					    			
					    		}
					    		else {
					    			JOptionPane.showMessageDialog(frame, "address "+ip+" not found",
					    				"Error", JOptionPane.ERROR_MESSAGE);
					    		}
					    		udp.disconnect();
					    	}					    	
					    	frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				    	}	        		        	
	        		}			    
			    }
	        	enableButtons(true);
	    		comThreadState = comState.IDLE;
			    break;
			}
			case PING:
				enableButtons(false);
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					int attempts;
					// Tries up to four times with a 2000 ms timeout each. The break leaves
					// attempts above zero, so reaching zero means every try failed.
					for (attempts=4; attempts>0; attempts--) {
						if (ComTarget.toInetAddress(ip).isReachable(2000)) {
							JOptionPane.showMessageDialog(frame, "Response received.", "Ping "+ip, JOptionPane.INFORMATION_MESSAGE);
							break;
						}
					}
					if (attempts == 0) {
						JOptionPane.showMessageDialog(frame, "No reply.", "Ping "+ip, JOptionPane.ERROR_MESSAGE);					
					}					
				} catch (IOException e){
					JOptionPane.showMessageDialog(frame, "No reply.", "Ping "+ip, JOptionPane.ERROR_MESSAGE);
				};
				enableButtons(true);
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				comThreadState = comState.IDLE;
				break;
			default:
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				comThreadState = comState.IDLE;
				break;
		}
	    return;
	}

    /**
     * Wraps ping_check with a wait cursor on the given frame and restores the default cursor
     * before returning the result.
     */
    public static boolean ping_check(JInternalFrame f) {
		f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean b = ping_check();
		f.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		return b;
	}
    
    /**
     * Makes two reachability attempts of 2000 ms each and returns true at the first success. After
     * both fail it reports the failure in a dialog owned by a new JFrame and returns false; an
     * IOException returns false without a dialog.
     */
    public static boolean ping_check() {
		try {
			int attempts;
			for (attempts=2; attempts>0; attempts--) {
				if (toInetAddress(ip).isReachable(2000))
					return true;
			}
			
			if (attempts == 0) {
				JOptionPane.showMessageDialog(new JFrame(), "No response from "+ip, "No reply.", JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException e){};
		return false;
	}
    
    public static InetAddress toInetAddress(String s) {
    	byte[] b = {0,0,0,0};
    	int j;
    	for (j=0; j<3; j++) {	
    		int i = s.indexOf(".");
    		if (i <= 0) return null;
    		try {
    			// The cast keeps only the low eight bits, so 200 becomes the byte -56, which
    			// getByAddress reads back as 200.
    			b[j] = (byte) Integer.parseInt(s.substring(0, i));
    		} catch (NumberFormatException nfe) {
    			return null;
    		}
    		s = s.substring(i + 1, s.length());
    	}
    	
    	if (s.length() > 0) {
    		try {
    			b[3] = (byte) Integer.parseInt(s);
    		} catch (NumberFormatException nfe) {
    			return null;
    		}
    		try {
    			return InetAddress.getByAddress(b);
    		}catch (UnknownHostException uhe){ 
    			return null;
    		}
    	}
    	
    	return null;
	}
	
	/**
	 * Returns the option dialog's result: 0 (YES_OPTION) for Continue, 1 for Abort, and -1 when
	 * the dialog is closed, so callers compare against YES_OPTION.
	 */
	public static int acceptDialog(String s) {
		//Custom button text
		Object[] options = {"Continue", "Abort"};
		
		int n = JOptionPane.showOptionDialog(frame, s,"Warning",
		    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
		    null, options, options[0]);	
		
		return n;
	}
	
	/**
	 * Turns the signed byte into 0 to 255 before printing it in base 16. For example, (byte)0xf6
	 * is -10, which becomes 246 and prints as "f6"; values below 16 give a single digit.
	 */
	public static String byteToHexString(byte lo) {
		int j = lo;
	    if (j < 0)
	        j += 256;
	    return Integer.toString(j,16);
	}
	
	/**
	 * Hides rather than disposes, matching HIDE_ON_CLOSE, so the static components stay usable.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		
		if (e.getSource() == frame) {
			frame.setVisible(false);
		}
	}

	public void internalFrameClosed(InternalFrameEvent e) {	}

	public void internalFrameOpened(InternalFrameEvent e) {	}

	public void internalFrameIconified(InternalFrameEvent e) {}

	public void internalFrameDeiconified(InternalFrameEvent e) {}

	public void internalFrameActivated(InternalFrameEvent e) {}

	public void internalFrameDeactivated(InternalFrameEvent e) {}

	/**
	 * While Flash.interlock is set, every button is ignored. Scan, change-IP and ping only choose
	 * a state here for comThread to run; the other buttons do their work immediately on the event
	 * thread.
	 */
	public void actionPerformed(ActionEvent e) {
		
		if (Flash.interlock) return;
		
		if (e.getSource() == networksButton) {
			// Opening the window is what enables the action buttons, since the constructor leaves
			// most of them disabled.
			enableButtons(true);
			try { frame.setSelected(true); }
			catch (PropertyVetoException i) {}
			frame.setVisible(true);
		}
		if (e.getSource() == scanButton) {
			comThreadState = comState.SCAN;
		}
		if (e.getSource() == changeIPButton) {
			comThreadState = comState.CHANGEIP;
		}
		
	    if (e.getSource() == pingButton) {
	    	comThreadState = comState.PING;
		}
	    
	    if (e.getSource() == addTimerButton) {
	    	addToNetwork(ip);
	    }
	    
	    if (e.getSource() == removeTimerButton) {
	    	deleteFromNetwork();
	    }
	    
	    if (e.getSource() == editTimerLocationButton) {
	    	editLocation();
	    }
	    
	    if (e.getSource() == setTargetButton) {
	    	setAsTarget();
	    }		
	}
	
	/**
	 * Flash.interlock also blocks clicks. A double click on the tree offers the selected control
	 * as the target; a double click on the target field asks for an address and accepts it only if
	 * ComTarget.toInetAddress can parse it.
	 */
	public void mouseClicked(MouseEvent e) {
		
		if (Flash.interlock) return;			
		
		// get timer selected for programming
		if (e.getSource() == tree) {
			if (e.getClickCount() == 2) {
				setAsTarget();
			}
		}	
		
		if (e.getSource() == ipAddressText) {
			if (e.getClickCount() == 2) {
				String ipSelected = (String) JOptionPane.showInputDialog(new JFrame(), 
	        		"Enter IP address:","Change target IP address",
	        		JOptionPane.INFORMATION_MESSAGE, null, null, ip);
	        	if (ipSelected != null) {
	        		if (ComTarget.toInetAddress(ipSelected) != null)
	        			setAsTarget(ipSelected);
	        		else
	        			JOptionPane.showMessageDialog(new JFrame(), "Not a valid IP address.",
								"Change target IP address", JOptionPane.ERROR_MESSAGE);
	        	}
			}
		}
	}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}
}
