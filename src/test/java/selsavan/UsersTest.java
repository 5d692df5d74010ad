/*
 * Tests user identities and log-in in Users. Security off gives scope 0 to anyone; a right
 * password gives its identity's scope and the matching button states; a wrong one gives the last
 * scope in securityScope. It also checks that a new user's password is kept only as a hash and
 * that the tree groups identities by scope. sysconf.nfl is copied to target before SelsaVan is
 * built and copied back after. Before each test the identities are reset to boss at scope 0 and op
 * at scope 2.
 */
package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsersTest {
	static File settings = new File("sysconf.nfl");
	static File saved = new File("target/sysconf.nfl.users");

	@BeforeClass
	public static void start() throws Exception {
		Files.copy(settings.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new SelsaVan();
		SelsaVan.enableAllButtons();
	}

	@AfterClass
	public static void restore() throws Exception {
		Files.copy(saved.toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Before
	public void identities() {
		Users.identities = 0;
		Users.add("boss,0,secret");
		Users.add("op,2,weld");
		Users.populateTree();
	}

	@Test
	public void withSecurityOffEveryoneHasFullAccess() {
		Users.setEnabled("false");
		// Scope starts at 2, so a 0 after logIn shows that logIn gave full access.
		Users.scope = 2;
		Users.logIn();
		assertEquals(0, Users.scope);
		assertTrue(SelsaVan.restartButton.isEnabled());
	}

	@Test
	public void theRightPasswordGivesThatIdentitysScope() {
		Users.setEnabled("true");
		// The answers give the user name and password for the log-in.
		Dialogs.answer("OK", "op", "weld");
		Users.logIn();
		assertEquals(2, Users.scope);
		assertEquals("op", Users.username.getText());
		assertFalse(SelsaVan.restartButton.isEnabled());
		assertFalse(Flash.flashToolButton.isEnabled());
		Networks.enableButtons(true);
		assertFalse(Networks.scanButton.isEnabled());
		assertFalse(Networks.changeIPButton.isEnabled());

		Dialogs.answer("OK", "boss", "secret");
		Users.logIn();
		assertEquals(0, Users.scope);
		assertTrue(SelsaVan.restartButton.isEnabled());
		Networks.enableButtons(true);
		assertTrue(Networks.scanButton.isEnabled());
	}

	@Test
	public void aWrongPasswordGivesTheLeastAccess() {
		Users.setEnabled("true");
		// Scope starts at 0, so the least access must come from the failed log-in; the second OK
		// answers the error message.
		Users.scope = 0;
		Dialogs.seen.clear();
		Dialogs.answer("OK", "boss", "wrong");
		Dialogs.answer("OK");
		Users.logIn();
		assertEquals(Users.securityScope.length - 1, Users.scope);
		assertTrue(Dialogs.seen.toString(), Dialogs.seen.toString().contains("Wrong user name or password."));
	}

	@Test
	public void aNewUsersPasswordIsKeptOnlyAsAHashAndStaysWhenEditedEmpty() {
		Dialogs.answer("OK", "eng", "spot");
		Users.addUserButton.doClick();
		// The new identity is the third, after boss and op.
		assertFalse(Users.getIdentityAsString(2).contains("spot"));
		Users.tree.setSelectionRow(Users.tree.getRowCount() - 1);
		// An empty password on edit; the later log-in with spot shows the stored hash was kept.
		Dialogs.answer("OK", "eng", "");
		Users.editUserButton.doClick();
		Users.setEnabled("true");
		Dialogs.answer("OK", "eng", "spot");
		Users.logIn();
		assertEquals("eng", Users.username.getText());
	}

	@Test
	public void theTreeGroupsIdentitiesByLevel() {
		// rootNode has one child per scope level, and op, at scope 2, sits under the third.
		assertEquals(Users.securityScope.length, Users.rootNode.getChildCount());
		assertEquals("boss", Users.rootNode.getChildAt(0).getChildAt(0).toString());
		assertEquals("op", Users.rootNode.getChildAt(2).getChildAt(0).toString());
	}
}
