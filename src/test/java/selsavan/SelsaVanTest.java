/*
 * Tests SelsaVan on its own, without Program. It covers the shipped settings read at start,
 * settings and user identities written to sysconf.nfl and read back, a file with one changed byte
 * refused, and a TCP transaction carried by tcpip to a local listener. sysconf.nfl is copied to
 * target before the class runs and copied back after it, because these tests rewrite and alter
 * that file.
 */
package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;

import javax.swing.JToolBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SelsaVanTest {
	static File settings = new File("sysconf.nfl");
	static File saved = new File("target/sysconf.nfl.saved");
	static SelsaVan program;

	@BeforeClass
	public static void start() throws Exception {
		Files.copy(settings.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		program = new SelsaVan();			// reads the shipped sysconf.nfl
	}

	@AfterClass
	public static void restore() throws Exception {
		Files.copy(saved.toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void startsFromTheShippedSettingsWithEveryToolbarButton() {
		assertEquals("127.0.0.1", Networks.ip);
		assertEquals("127.0.0.1", Networks.ipAddressText.getText());
		Users.logIn();
		SelsaVan.enableAllButtons();
		// The toolbar is taken as the restart button's parent, so each listed button must sit in
		// that same bar and be enabled once logIn and enableAllButtons have run.
		JToolBar topbar = (JToolBar) SelsaVan.restartButton.getParent();
		for (javax.swing.JButton b : new javax.swing.JButton[] {Upt.programButton, Networks.networksButton,
				SelsaVan.restartButton, Flash.flashToolButton, Users.securityButton, Tools.toolsButton,
				Debug.debugButton, ServoHMI.servoButton, ServoSetUp.editButton, SelsaVan.protocolButton}) {
			assertTrue(b.getToolTipText(), b.getParent() == topbar && b.isEnabled());
		}
	}

	@Test
	public void settingsAndIdentitiesRoundTripThroughSysconf() throws Exception {
		Networks.setAsTarget("127.0.0.2");
		Users.identities = 0;
		Users.add("boss,0,secret");
		Users.add("op,2,p,w");
		String boss = Users.getIdentityAsString(0);
		assertTrue(boss.startsWith("boss,0,") && !boss.contains("secret"));	// a password is saved as its hash
		Users.setEnabled("true");
		SelsaVan.writeSysFile(program.getBounds());

		// Everything set from here on differs from what was written, so readSysFile must bring
		// back the saved target, both identities and enabled security.
		Networks.setAsTarget("10.0.0.1");
		Users.identities = 0;
		Users.setEnabled("false");
		assertTrue(SelsaVan.readSysFile());
		assertEquals("127.0.0.2", Networks.ip);
		assertEquals(2, Users.identities);
		assertEquals(boss, Users.getIdentityAsString(0));
		// The password p,w holds a comma, the separator of the string add takes, and it must still
		// match after the round trip.
		assertTrue(Users.matches(Users.identity[1].password, "p,w".toCharArray()));
		assertEquals(2, Users.identity[1].scope);
		assertEquals("true", Users.getEnabled());
	}

	@Test
	public void aChangedByteInSysconfIsRefused() throws Exception {
		SelsaVan.writeSysFile(program.getBounds());
		RandomAccessFile f = new RandomAccessFile(settings, "rw");
		// The byte at offset 2 is read and written back plus one; write keeps only the low 8 bits,
		// so 255 becomes 0 and the file still differs in that one byte.
		f.seek(2);
		int b = f.read();
		f.seek(2);
		f.write(b + 1);
		f.close();
		SecurityManager old = System.getSecurityManager();
		// This manager allows everything but System.exit, which it turns into a SecurityException,
		// so an exit after the error message lands in the catch below instead of ending the test
		// run.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		// The answer is given before the call that is expected to show the error message.
		Dialogs.answer("OK");
		try {
			SelsaVan.readSysFile();
			fail("a changed file was read");
		} catch (SecurityException e) {
			assertTrue(Dialogs.seen.toString().contains("Configuration file error."));
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void tcpipCarriesATransactionToAListener() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The listener reads a 9-byte header and takes header byte 5 minus 3 as the payload
		// length. It sends back the header with byte 5 set to payload length plus 4, each payload
		// byte plus one, and a closing 0x0D. For AB that is 9 + 2 + 1 = 12 bytes ending in B, C,
		// 0x0D.
		Thread control = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[9];
					in.readFully(head);
					byte[] payload = new byte[head[5] - 3];
					in.readFully(payload);
					byte[] reply = new byte[9 + payload.length + 1];
					System.arraycopy(head, 0, reply, 0, 9);
					reply[5] = (byte) (payload.length + 4);
					for (int i = 0; i < payload.length; i++) reply[9 + i] = (byte) (payload[i] + 1);
					reply[9 + payload.length] = 0x0D;
					OutputStream out = s.getOutputStream();
					out.write(reply);
					out.flush();
					// The socket stays open half a second after the reply, while the client reads
					// it.
					Thread.sleep(500);
					s.close();
				} catch (Exception e) {}
			}
		};
		control.start();
		iPAKcomm.tcp = new tcpip(InetAddress.getLoopbackAddress(), server.getLocalPort());
		assertTrue(iPAKcomm.tcp.s != null);
		byte[] request = {'A', 'B'};
		assertEquals(12, iPAKcomm.transact(request, 2, 0));
		byte[] reply = iPAKcomm.getReply();
		assertEquals('B', reply[9]);
		assertEquals('C', reply[10]);
		assertEquals(0x0D, reply[11]);
		tcpip open = iPAKcomm.tcp;
		iPAKcomm.connections = 1;
		assertFalse(iPAKcomm.openConnection("999.1.1.1"));	// a mistyped address leaves the open connection
		assertTrue(iPAKcomm.tcp == open);
		iPAKcomm.closeConnection();
		assertTrue(open.s == null && iPAKcomm.tcp == null);
		// Nothing is expected to listen on loopback port 1; available() on that tcpip must still
		// give 0.
		assertEquals(0, new tcpip(InetAddress.getLoopbackAddress(), 1).available());
		server.close();
	}
}
