/*
 * Manages who may use the program: a fixed table of identities, each with a name, an access level
 * and a salted password hash, shown as a tree grouped by level in a hideable internal window. All
 * state is static, so the constructor must run once before any other method, because it builds the
 * buttons, the tree and the tree model that the others touch. Identities come in through add, one
 * saved line each, and go back out through getIdentityAsString. logIn sets the current level, and
 * enableButtons, together with the calls into SelsaVan, Flash and Networks, makes the controls
 * follow it.
 */
package selsavan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

// the security window: identities, their access levels, and log in

public class Users extends JFrame implements ActionListener, InternalFrameListener {

	static JInternalFrame frame;
	static Dimension frameSize;

	static JPanel panel;
	static JPanel subPanel;

	static JButton securityButton;
	static JButton logInButton;
	static JButton addUserButton;
	static JButton editUserButton;
	static JButton removeUserButton;
	static JCheckBox secureBox;

	// access levels, full access first
	static final String[] securityScope = {"Supervisor", "Engineer", "Operator"};
	/**
	 * Index into securityScope of the current user's level. Only 0 unlocks user editing, the
	 * security box and, through logIn, all main buttons.
	 */
	static int scope = 0;
	/**
	 * Whether security is on. While false, logIn grants level 0 without asking for a password.
	 */
	static boolean enabled = false;

	/**
	 * Slots 0 to identities-1 are in use, and each entry's index field equals its slot. add,
	 * editUser and removeUser keep that true, and getSelected relies on it to map a tree node back
	 * to a slot.
	 */
	static Identity[] identity = new Identity[200];
	static int identities = 0;

	protected static DefaultMutableTreeNode rootNode;
	protected static DefaultTreeModel treeModel;
	protected static JTree tree;
	static JScrollPane treeScroll;
	static DefaultTreeCellRenderer renderer;
	static ImageIcon userIcon;

	/**
	 * Shows the name of the last successful log in, and prefills the user name in the next log-in
	 * dialog.
	 */
	static JTextField username = new JTextField();
	static JLabel scopeLabel = new JLabel();
	static JPanel userBox;

	Users(Font font) {

		// main window
		Image security = Toolkit.getDefaultToolkit().getImage("Images/security.gif");
		ImageIcon securityIcon = new ImageIcon(security);

		Image user = Toolkit.getDefaultToolkit().getImage("Images/User.gif");
		// Kept in a field because createTree, called below, sets it as the tree's leaf icon, so it
		// must be loaded first.
		userIcon = new ImageIcon(user);

		Image logIn = Toolkit.getDefaultToolkit().getImage("Images/logIn.gif");
		ImageIcon logInIcon = new ImageIcon(logIn);

		Image addUser = Toolkit.getDefaultToolkit().getImage("Images/AddUser.gif");
		ImageIcon addUserIcon = new ImageIcon(addUser);

		Image deleteUser = Toolkit.getDefaultToolkit().getImage("Images/DeleteUser.gif");
		ImageIcon deleteUserIcon = new ImageIcon(deleteUser);

		Image editUser = Toolkit.getDefaultToolkit().getImage("Images/EditUser.gif");
		ImageIcon editUserIcon = new ImageIcon(editUser);

		// security icon
		securityButton = new JButton(securityIcon);
		securityButton.setToolTipText("Security");
		securityButton.setBorder(BorderFactory.createRaisedBevelBorder());
		securityButton.setFocusable(false);
		securityButton.addActionListener(this);
		securityButton.setEnabled(false);

		// log in as another user
		logInButton = new JButton(logInIcon);
		logInButton.setToolTipText("Log in as another user.");
		logInButton.setBorder(BorderFactory.createRaisedBevelBorder());
		logInButton.setFocusable(false);
		logInButton.addActionListener(this);

		// add user
		addUserButton = new JButton(addUserIcon);
		addUserButton.setToolTipText("Add user.");
		addUserButton.setBorder(BorderFactory.createRaisedBevelBorder());
		addUserButton.setFocusable(false);
		addUserButton.addActionListener(this);
		// The user-editing controls start disabled; enableButtons turns them on only when scope is
		// 0.
		addUserButton.setEnabled(false);

		// edit user
		editUserButton = new JButton(editUserIcon);
		editUserButton.setToolTipText("Edit user.");
		editUserButton.setBorder(BorderFactory.createRaisedBevelBorder());
		editUserButton.setFocusable(false);
		editUserButton.addActionListener(this);
		editUserButton.setEnabled(false);

		// remove user
		removeUserButton = new JButton(deleteUserIcon);
		removeUserButton.setToolTipText("Remove user.");
		removeUserButton.setBorder(BorderFactory.createRaisedBevelBorder());
		removeUserButton.setFocusable(false);
		removeUserButton.addActionListener(this);
		removeUserButton.setEnabled(false);

		// security on or off
		secureBox = new JCheckBox("Security on");
		secureBox.setFont(font);
		secureBox.setFocusable(false);
		secureBox.addActionListener(this);
		secureBox.setEnabled(false);

		JToolBar userbar = new JToolBar();
		userbar.setFloatable(false);
		userbar.addSeparator();
		userbar.add(logInButton);
		userbar.addSeparator();
		userbar.add(addUserButton);
		userbar.addSeparator();
		userbar.add(editUserButton);
		userbar.addSeparator();
		userbar.add(removeUserButton);
		userbar.addSeparator();
		userbar.add(secureBox);
		userbar.addSeparator();

		createTree();
		populateTree();

		// layout elements of security window
		subPanel = new JPanel(new GridLayout(1,0));
		subPanel.add(treeScroll);

		panel = new JPanel(new BorderLayout());
		panel.add(userbar, BorderLayout.NORTH);
		panel.add(subPanel, BorderLayout.CENTER);

		// The window is resizable, closable, not maximizable and iconifiable. Hiding on close
		// keeps the window and its tree, so the security button can show it again.
		frame = new JInternalFrame("Security", true, true, false, true);
		frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		frameSize = new Dimension(400, 600);
		frame.setSize(frameSize);
		frame.setVisible(false);
		frame.setFrameIcon(securityIcon);
		frame.addInternalFrameListener(this);
		frame.add(panel);

		JLabel userLabel = new JLabel("User ", SwingConstants.RIGHT);
		userLabel.setFont(font);
		username.setBorder(BorderFactory.createLoweredBevelBorder());
		username.setFont(font);
		username.setColumns(8);
		username.setEditable(false);
		scopeLabel.setFont(font);

		// Holds the current user name and level for display; it is not placed in this window's
		// panel.
		userBox = new JPanel();
		userBox.add(userLabel);
		userBox.add(username);
		userBox.add(scopeLabel);
	}

	/**
	 * Also copies enabled into the check box and shows the level in brackets, so scope 1 gives
	 * "(Engineer)".
	 */
	static void enableButtons() {
		boolean b = (scope == 0);
		addUserButton.setEnabled(b);
		editUserButton.setEnabled(b);
		removeUserButton.setEnabled(b);
		secureBox.setEnabled(b);
		secureBox.setSelected(enabled);
		scopeLabel.setText("(" + securityScope[scope] + ")");
	}

	public static void createTree(){
		rootNode = new DefaultMutableTreeNode("Users");
		treeModel = new DefaultTreeModel(rootNode);
		tree = new JTree(treeModel);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(true);
		treeScroll = new JScrollPane(tree);

		renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(userIcon);
		tree.setCellRenderer(renderer);
	}

	/**
	 * Appends child as the last child of parent through the model, so the view updates, then
	 * scrolls it into view. The node is returned so populateTree can hang identities under a level
	 * node.
	 */
	static DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child){
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
		tree.scrollPathToVisible(new TreePath(childNode.getPath()));
		return childNode;
	}

	// one node for each access level, its identities as leaves
	public static void populateTree(){
		// Rebuilds from scratch, so it is called after every change to the identity table. Within
		// a level, leaves follow slot order.
		rootNode.removeAllChildren();
		treeModel.reload();

		for (int s=0; s<securityScope.length; s++) {
			DefaultMutableTreeNode scopeNode = addObject(rootNode, securityScope[s]);
			for (int i=0; i<identities; i++) {
				if (identity[i].scope == s) addObject(scopeNode, identity[i]);
			}
		}
	}

	/**
	 * Returns the slot of the selected identity, or -1 when nothing, the root or a level node is
	 * selected.
	 */
	public static int getSelected(){
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if ((node != null) && (node.getUserObject() instanceof Identity)) {
			return ((Identity)node.getUserObject()).index;
		}
		return -1;
	}

	// a password is kept and saved only as "salt:hash" (PBKDF2, Base64)
	static char[] hash(char[] password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password, salt, 10000, 256);
			byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return (Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(h)).toCharArray();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Draws a fresh 16-byte salt on each call, so the same password hashed twice gives two
	 * different strings. Check a password with matches, not by comparing against a new hash.
	 */
	static char[] hash(char[] password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hash(password, salt);
	}

	/**
	 * Reads the salt back from the text before the first ':', hashes the given password with it
	 * and compares the whole "salt:hash" arrays, so a match needs both parts equal.
	 */
	static boolean matches(char[] stored, char[] password) {
		String s = new String(stored);
		byte[] salt = Base64.getDecoder().decode(s.substring(0, s.indexOf(':')));
		return Arrays.equals(stored, hash(password, salt));
	}

	// one [ID]= line of sysconf.nfl: name,scope,password hash (a password in clear, from before, is hashed)
	public static void add(String s) {
		// A limit of 3 leaves any further commas inside the password field, while the first comma
		// always ends the name. A line is dropped without a message if it has fewer than three
		// fields, if the table is full, or if its level is non-numeric or out of range.
		String[] param = s.split(",", 3);
		if ((param.length < 3) || (identities >= identity.length)) return;
		try {
			Identity id = new Identity(Integer.parseInt(param[1]));
			if ((id.scope < 0) || (id.scope >= securityScope.length)) return;
			id.name = param[0];
			// 22 characters plus "==" is the 24-character salt, and 43 plus "=" is the
			// 44-character hash that hash produces. Anything else is taken as a clear password and
			// hashed with a new salt; for example, "op,2,1234" becomes an Operator whose stored
			// value is the hash of 1234.
			id.password = param[2].matches("[A-Za-z0-9+/]{22}==:[A-Za-z0-9+/]{43}=") ? param[2].toCharArray() : hash(param[2].toCharArray());
			id.index = identities;
			identity[identities++] = id;
		} catch (NumberFormatException nfe) {
			return;
		}
	}

	public static String getIdentityAsString(int i) {
		// Writes the same name,scope,salt:hash form that add reads, so a saved identity reloads
		// with its hash kept as it is.
		return identity[i].name + "," + identity[i].scope + "," + new String(identity[i].password);
	}

	public static String getEnabled() {
		return Boolean.toString(enabled);
	}

	public static void setEnabled(String s) {
		// Any text other than "true", in any case, turns security off.
		enabled = Boolean.valueOf(s).booleanValue();
	}

	/**
	 * Exact, case-sensitive match. With two identities of the same name, the lower slot wins.
	 */
	static int find(String name) {
		for (int i=0; i<identities; i++) {
			if (identity[i].name.equals(name)) return i;
		}
		return -1;
	}

	public static void logIn() {
		// With security on, a cancelled dialog, an unknown name and a wrong password all drop the
		// level to the last one, Operator, and show the same error, while the name field keeps the
		// previous user.
		if (!enabled) {
			scope = 0;
		}
		else {
			JTextField s1 = new JTextField(username.getText());
			JPasswordField s2 = new JPasswordField();
			Object[] logInData = {"User name:", s1, "Password:", s2};
			int x = JOptionPane.showConfirmDialog(new JFrame(), logInData, "Log in", JOptionPane.OK_CANCEL_OPTION);
			int i = find(s1.getText());
			if ((x == JOptionPane.OK_OPTION) && (i >= 0) && matches(identity[i].password, s2.getPassword())) {
				scope = identity[i].scope;
				username.setText(identity[i].name);
			}
			else {
				scope = securityScope.length - 1;
				SelsaVan.errorDialog("Wrong user name or password.");
			}
		}
		enableButtons();

		// the buttons that depend on the access level follow it
		if (scope == 0) {
			SelsaVan.enableAllButtons();
		}
		else {
			// Below level 0, only restart and the flash tool are turned off here.
			SelsaVan.restartButton.setEnabled(false);
			Flash.flashToolButton.setEnabled(false);
		}
		// The network window's buttons are refreshed only while that window is visible.
		if (Networks.frame.isVisible()) Networks.enableButtons(true);
	}

	// add a new identity, or edit identity y
	public static void editUser(int y) {
		// The dialog is shown again until it succeeds or is cancelled. A new identity needs both a
		// name and a password, an edited one only a name, and a new one starts at the lowest
		// level.
		String title = (y < 0) ? "Add user" : "Edit user";
		JTextField s1 = new JTextField();
		JPasswordField s2 = new JPasswordField();
		JComboBox<String> s3 = new JComboBox<String>(securityScope);
		s3.setSelectedIndex(securityScope.length - 1);
		if (y >= 0) {
			s1.setText(identity[y].name);					// the password stays as it is when left empty
			s3.setSelectedIndex(identity[y].scope);
		}
		Object[] newUser = {"User name:", s1, "Password:", s2, "Access level:", s3};

		boolean done = false;
		do {
			int x = JOptionPane.showInternalConfirmDialog(frame, newUser, title, JOptionPane.OK_CANCEL_OPTION);
			if (x == JOptionPane.OK_OPTION) {
				if ((s1.getText().length() > 0) && ((s2.getPassword().length > 0) || (y >= 0))) {
					// A new Identity object replaces the old one in slot y. When the password
					// field is empty, it takes the old hash.
					Identity id = new Identity(s3.getSelectedIndex());
					id.name = s1.getText();
					id.password = (s2.getPassword().length > 0) ? hash(s2.getPassword()) : identity[y].password;
					// A new identity is appended in the next free slot.
					if (y < 0) y = identities++;
					id.index = y;
					identity[y] = id;
					populateTree();
					subPanel.repaint();
					done = true;
				}
				else JOptionPane.showMessageDialog(frame, "User name and password must not be empty.", title, JOptionPane.ERROR_MESSAGE);
			}
			else
				done = true;
		} while (!done);
	}

	public static void removeUser() {
		int y = getSelected();
		if (y >= 0) {
			// ask the user to confirm the removal
			if (JOptionPane.showInternalConfirmDialog(frame, "Remove "+identity[y]+ " ?",
					"Remove user", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Each later entry moves down one slot and gets its new slot as index. Removing
				// slot 1 of 3 moves slot 2 to 1 and leaves identities at 2.
				for (int j=y; j<identities-1; j++) {
					identity[j] = identity[j+1];
					identity[j].index = j;
				}
				identities--;
				populateTree();
				subPanel.repaint();
			}
		}
		else {
			JOptionPane.showMessageDialog(frame, "No user selected.", "Remove user", JOptionPane.INFORMATION_MESSAGE);
		}
	}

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

	public void actionPerformed(ActionEvent e) {

		// While Flash holds its interlock, every button and the check box of this window are
		// ignored.
		if (Flash.interlock) return;

		if (e.getSource() == securityButton) {
			enableButtons();
			// A vetoed selection is ignored, and the window is shown anyway.
			try { frame.setSelected(true); }
			catch (PropertyVetoException i) {}
			frame.setVisible(true);
		}
		if (e.getSource() == logInButton) {
			logIn();
		}
		if (e.getSource() == addUserButton) {
			editUser(-1);
		}
		if (e.getSource() == editUserButton) {
			int y = getSelected();
			if (y >= 0) editUser(y);
			else JOptionPane.showMessageDialog(frame, "No user selected.", "Edit user", JOptionPane.INFORMATION_MESSAGE);
		}
		if (e.getSource() == removeUserButton) {
			removeUser();
		}
		if (e.getSource() == secureBox) {
			// Security can be turned on only while at least one identity has level 0, so someone
			// can still log in with full access. Otherwise the box is cleared before enabled is
			// copied from it.
			boolean supervisor = false;
			for (int i=0; i<identities; i++) if (identity[i].scope == 0) supervisor = true;
			if (secureBox.isSelected() && !supervisor) {
				JOptionPane.showMessageDialog(frame, "Add a " + securityScope[0] + " user first.", "Security", JOptionPane.INFORMATION_MESSAGE);
				secureBox.setSelected(false);
			}
			enabled = secureBox.isSelected();
		}
	}
}
