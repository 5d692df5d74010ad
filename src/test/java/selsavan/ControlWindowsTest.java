/*
 * JUnit 4 tests that drive the program's windows by clicking their buttons, with modal dialogs
 * answered in advance through Dialogs. Results are checked on ControlStandIn, the program's
 * printed output and its static fields. Program.start loads a descriptor once for the whole class,
 * and Program.stop ends it. The methods run in name order, a_ to j_, because later ones build on
 * what earlier ones left: d_ pastes what c_ copied, j_ uses the address h_ moved the control to,
 * and g_ and f_ put back the target address and protocol for those after them. Each check on
 * background work is passed as a condition to Program.waitFor, and its result is asserted.
 */
package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Without a fixed order, JUnit could run the methods in any order and break the chain of shared
 * state between them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlWindowsTest {

	@BeforeClass
	public static void start() throws Exception {
		Program.start("stubs/descriptor.txt");
	}

	@AfterClass
	public static void stop() throws Exception {
		Program.stop();
	}

	/**
	 * True once some answered dialog's title or text contains s. Every dialog Dialogs answers is
	 * recorded, so later checks also see earlier dialogs unless seen is cleared.
	 */
	static boolean seen(String s) throws Exception {
		return Program.waitFor(() -> Dialogs.seen.toString().contains(s));
	}

	/**
	 * Writes the lines under target/, one per line, and returns the file. An existing file of that
	 * name is overwritten.
	 */
	static File file(String name, String... lines) throws Exception {
		File f = new File("target/" + name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	@Test
	public void a_restartSendsFFAndWaitsForTheControl() throws Exception {
		// The answer is queued before the click, so the worker thread is ready for the dialog the
		// click shows.
		Dialogs.answer("Continue");
		SelsaVan.restartButton.doClick();
		assertTrue(Program.waitFor(() -> Program.printed().contains("FF restart")));
		// The restart must pass through RESTARTING, with the progress bar showing, before
		// returning to IDLE.
		assertTrue(Program.waitFor(() -> SelsaVan.comThreadState == SelsaVan.comState.RESTARTING));
		assertTrue(SelsaVan.progressBarPanel.isVisible());
		assertTrue(Program.waitFor(() -> SelsaVan.comThreadState == SelsaVan.comState.IDLE));
	}

	@Test
	public void b_debugShowsNamesValuesAndBytesAndClosesTheConnection() throws Exception {
		Debug.debugButton.doClick();
		// Waits until both debug tables hold data, the first with "requests" in its top-left cell.
		assertTrue(Program.waitFor(() -> "requests".equals(Debug.debugTableData[0][0]) && Debug.debugTableData2[0][1] != null));
		assertEquals("servo_writes", Debug.debugTableData[9][0]);
		Debug.frame.doDefaultCloseAction();
		// Closing the debug window must bring the connection count back to zero.
		assertTrue(Program.waitFor(() -> iPAKcomm.connections == 0));
	}

	@Test
	public void c_servoHMIWritesAnOutputAndResetsItsStatistics() throws Exception {
		ServoHMI.servoButton.doClick();
		assertTrue(Program.waitFor(() -> Program.printed().contains("N S")));
		// Writing 123 into row 5 of the output table must reach the control's output 5 and come
		// back in row 5 of the input register table.
		ServoHMI.servoOutputRegisterTable.getModel().setValueAt("123", 5, 1);
		assertTrue(Program.waitFor(() -> ControlStandIn.servoOut[5] == 123));
		assertTrue(Program.waitFor(() -> "123".equals(String.valueOf(ServoHMI.inputRegisterTableData[5][1]))));
		ServoHMI.servoStatsResetButton.doClick();
		assertTrue(Program.waitFor(() -> ServoHMI.servoStatsText.getText().contains("Output writes: 0")));
		// Copies the HMI values; d_ pastes them.
		ServoHMI.servoCopyButton.doClick();
		ServoHMI.frame.doDefaultCloseAction();
		assertTrue(Program.waitFor(() -> ServoHMI.comThreadState == ServoHMI.comState.IDLE && iPAKcomm.connections == 0));
	}

	@Test
	public void d_servoSetUpGoesToAndFromTheControlAndAnSsdFile() throws Exception {
		ServoSetUp.editButton.doClick();
		ServoSetUp.servoSaveButton.doClick();				// nothing loaded yet: placeholders
		assertTrue(seen("Error in input: ?"));
		assertTrue(Program.waitFor(() -> ServoSetUp.comThreadState == ServoSetUp.comState.IDLE && iPAKcomm.connections == 0));
		ServoSetUp.servoPasteButton.doClick();				// what the HMI copied
		assertEquals("123", String.valueOf(ServoSetUp.servoSetUpTableData[5][1]));
		ServoSetUp.servoSaveButton.doClick();
		assertTrue(seen("Data saved in control."));
		assertEquals(123, ControlStandIn.servoSetUp[5]);
		// Entry 6 is changed directly in the control, so the load below can be seen to bring 77
		// back.
		ControlStandIn.servoSetUp[6] = 77;
		ServoSetUp.servoLoadButton.doClick();
		assertTrue(seen("Data loaded from control."));
		assertEquals("77", String.valueOf(ServoSetUp.servoSetUpTableData[6][1]));
		File ssd = new File("target/servo.ssd");
		ssd.delete();
		// The Save answer puts the path into the chooser's text field. The old file is deleted
		// first, so the file read back holds only what this save wrote.
		Dialogs.answer("Save", ssd.getAbsolutePath());
		ServoSetUp.servoSaveFileButton.doClick();
		// The file holds one value per line, so entry 6 is line index 6.
		assertEquals("77", Files.readAllLines(ssd.toPath()).get(6));
		// readAllLines(...).toString() gives "[a, b, ...]". After 77 becomes 88, removing brackets
		// and spaces and turning commas into newlines writes the values back one per line.
		Files.write(ssd.toPath(), Files.readAllLines(ssd.toPath()).toString().replace("77", "88").replaceAll("[\\[\\] ]", "").replace(',', '\n').getBytes());
		Dialogs.answer("Open", ssd.getAbsolutePath());
		ServoSetUp.servoLoadFileButton.doClick();
		assertEquals("88", String.valueOf(ServoSetUp.servoSetUpTableData[6][1]));
		// The third line is not a number. After the error, the rows checked below keep 88 and 123,
		// so the bad file changes neither of them.
		Files.write(ssd.toPath(), "1\n2\nx\n".getBytes());
		Dialogs.answer("Open", ssd.getAbsolutePath());
		ServoSetUp.servoLoadFileButton.doClick();
		assertTrue(seen("Bad number format (line 3)"));
		assertEquals("88", String.valueOf(ServoSetUp.servoSetUpTableData[6][1]));
		assertEquals("123", String.valueOf(ServoSetUp.servoSetUpTableData[5][1]));
		ServoSetUp.frame.doDefaultCloseAction();
	}

	@Test
	public void e_flash502SendsAnMhxFileAndRefusesABadRecord() throws Exception {
		// With INTEL196, the flash tool connects into READY_196 and sends the three-record file,
		// and the control must end up holding three entries in memory B.
		SelsaVan.setProtocol(SelsaVan.INTEL196);
		File mhx = file("app.MHX", "S00600004844521B", "S1FBEC24391584299FA6300771B382C9AA4DD22F0F", "S9030000FC");
		Flash.flashToolButton.doClick();
		SelsaVan.flash.setSource(mhx.getAbsolutePath());
		Flash.flashConnectButton.doClick();
		assertTrue(Program.waitFor(() -> Flash.comThreadState == Flash.comState.READY_196));
		Flash.flashGoButton.doClick();
		assertTrue(Program.waitFor(() -> Flash.flashTextBox.getText().contains("Done.")));
		assertEquals(3, ControlStandIn.memoryB.size());
		assertTrue(Program.printed().contains("O E 8, memory B"));

		// This record differs from the second record above only in its last character. The control
		// answers with a MODBUS exception, the transfer stops and the tool returns to READY_196.
		File bad = file("bad.MHX", "S1130000285F245F2212226A000424290008237C2B");
		SelsaVan.flash.setSource(bad.getAbsolutePath());
		assertTrue(Program.waitFor(() -> Flash.comThreadState == Flash.comState.READY_196 && Flash.flashGoButton.isEnabled()));
		Flash.flashGoButton.doClick();
		assertTrue(Program.waitFor(() -> Flash.flashTextBox.getText().contains("Error, transfer terminated.")));
		assertTrue(seen("MODBUS Exception"));
		assertTrue(Program.waitFor(() -> Flash.comThreadState == Flash.comState.READY_196));
		Flash.frame.doDefaultCloseAction();
		// Closing the flash window must release the interlock that Users.actionPerformed checks.
		assertTrue(Program.waitFor(() -> !Flash.interlock));
	}

	@Test
	public void f_flash503ErasesWithProgressAndSendsTheApplication() throws Exception {
		// BLACKFIN switches the flash tool to the path that ends in READY_BF. The protocol is put
		// back to INTEL196 at the end, for the tests after.
		SelsaVan.setProtocol(SelsaVan.BLACKFIN);
		File hex = file("E7kV1.hex", ":0600000945376B56310084", ":0400000001020304F2", ":0100000100FE");
		Flash.flashToolButton.doClick();
		SelsaVan.flash.setSource(hex.getAbsolutePath());
		assertTrue(Program.waitFor(() -> Flash.flashConnectButton.isEnabled()));
		Flash.flashConnectButton.doClick();
		assertTrue(Program.waitFor(() -> Flash.comThreadState == Flash.comState.READY_BF));
		// The Memory B answer picks the memory to write, and all three records must arrive there.
		Dialogs.answer("Memory B");
		Flash.flashGoButton.doClick();
		assertTrue(Program.waitFor(() -> Flash.flashTextBox.getText().contains("Done.")));
		assertEquals(3, ControlStandIn.memoryB.size());
		assertTrue(Program.printed().contains("O P, memory B"));
		assertTrue(Program.waitFor(() -> Flash.comThreadState == Flash.comState.READY_BF && Flash.flashABButton.isEnabled()));
		Dialogs.answer("Memory B");
		Flash.flashABButton.doClick();						// change the active memory
		assertTrue(seen("Please restart control to"));
		// The switch must leave B active in the control and show the restart notice.
		assertEquals('B', ControlStandIn.active);
		assertTrue(Program.waitFor(() -> !Flash.interlock));
		SelsaVan.setProtocol(SelsaVan.INTEL196);
	}

	@Test
	public void g_aBadTargetAddressAndNoResponseGiveTheProgramsMessages() throws Exception {
		// A double click, click count 2, on the address field opens the address dialog.
		java.awt.event.MouseEvent twice = new java.awt.event.MouseEvent(Networks.ipAddressText,
				java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false);
		// An address with only three parts and one above 255 is refused, and the target stays
		// 127.0.0.1.
		Dialogs.answer("OK", "300.1.2");
		Networks.ipAddressText.dispatchEvent(twice);
		assertTrue(seen("Not a valid IP address."));
		assertEquals("127.0.0.1", Networks.ip);
		Dialogs.answer("OK", "127.0.0.2");
		Networks.ipAddressText.dispatchEvent(twice);
		assertEquals("127.0.0.2", Networks.ip);
		Debug.debugButton.doClick();						// nothing answers there
		assertTrue(seen("No response from this IP Address"));
		// Puts the target back for the later tests.
		Networks.setAsTarget("127.0.0.1");
	}

	@Test
	public void h_scanFindsTheControlAndChangeIPMovesIt() throws Exception {
		Networks.networksButton.doClick();
		// The scan runs on the loopback broadcast address, starting from a target that nothing
		// answers. Finding the control and setting it as target therefore shows as the address
		// returning to 127.0.0.1.
		Networks.broadcastIp = "127.0.0.255";
		Networks.setAsTarget("127.0.0.3");
		Dialogs.answer("OK");								// the control found
		Dialogs.answer("Set as target IP address");
		Networks.scanButton.doClick();
		assertTrue(Program.waitFor(() -> Networks.ip.equals("127.0.0.1")));

		Dialogs.answer("OK", "127.0.0.7");
		Dialogs.answer("Continue");
		Networks.changeIPButton.doClick();
		assertTrue(seen("New address sent."));
		assertTrue(Program.waitFor(() -> Networks.ip.equals("127.0.0.7")));
		assertTrue(Program.waitFor(() -> ControlStandIn.address.equals("127.0.0.7")));
		Networks.frame.doDefaultCloseAction();
	}

	@Test
	public void i_legacyHistoryAddsRowsOnLineRecordsThemAndFollowsTheLogBoxes() throws Exception {
		Upt.programButton.doClick();
		// Forces a load from the control, so the window goes on line and history rows appear.
		Upt.comThreadState = Upt.comState.LOAD_FROM_TIMER;
		assertTrue(Program.waitFor(() -> Upt.onLine));
		HistoryList history = Upt.legacyHistory;
		assertTrue(Program.waitFor(() -> !" ".equals(history.historyData[1][0])));
		assertEquals("15.00  kA", history.historyData[0][1]);

		// The chooser is given target/history without an extension, while the file checked is
		// history.csv.
		File csv = new File("target/history.csv");
		csv.delete();
		Dialogs.answer("Save", new File("target/history").getAbsolutePath());
		history.recordButton.doClick();
		Thread.sleep(1000);
		history.stopButton.doClick();
		Dialogs.answer("Save", new File("target/history").getAbsolutePath());
		// The second recording into the same file answers Append, so the file ends with two header
		// lines starting "Time,".
		Dialogs.answer("Append");
		history.recordButton.doClick();
		Thread.sleep(1000);
		history.stopButton.doClick();
		java.util.List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.stream().filter(l -> l.startsWith("Time,")).count());
		// A recorded row must end with ",15.00,22", in line with the 15.00 kA shown in the first
		// history row.
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(",15.00,22")));
		Dialogs.answer("Save", new File("target/history").getAbsolutePath());
		Dialogs.answer("close");							// File exists: closed, the file stays
		history.recordButton.doClick();
		// Closing the file-exists question must leave the file as it was and the record button
		// usable.
		assertEquals(lines, Files.readAllLines(csv.toPath()));
		assertTrue(history.recordButton.isEnabled());

		int columns = history.historyTable.getColumnCount();	// the first meter is not logged
		// Unticking the second meter's box removes its column, so column 1 becomes " Last force".
		// Ticking it again brings " Last current" back.
		Upt.userMeter[1].cb.doClick();
		assertEquals(columns - 1, history.historyTable.getColumnCount());
		assertEquals(" Last force", history.historyTable.getColumnName(1));
		Upt.userMeter[1].cb.doClick();
		assertEquals(columns, history.historyTable.getColumnCount());
		assertEquals(" Last current", history.historyTable.getColumnName(1));

		// gray-out and hide rules, a GOTO, the metrics window and the graph of the same descriptor
		Upt.parameterPane.setSelectedIndex(0);
		Upt.userCheckBox[0].cb.doClick();					// Weld on off: Weld time grays
		assertTrue(Program.waitFor(() -> !Upt.userSpinner[1].sp.isEnabled()));
		Upt.userCheckBox[0].cb.doClick();
		assertTrue(Program.waitFor(() -> Upt.userSpinner[1].sp.isEnabled()));
		Upt.userRadioButton[0].rb1.doClick();				// Repeat hides Electrode
		assertTrue(Program.waitFor(() -> !Upt.userComboBox[0].panel.isVisible()));
		// Choosing Repeat must also write 1 at address 0x104 of the control's memory.
		assertTrue(Program.waitFor(() -> ControlStandIn.memory[0x104] == 1));
		// The first GOTO link switches the parameter tabs to index 1.
		Upt.userGoTo[0].linkButton.doClick();
		assertEquals(1, Upt.parameterPane.getSelectedIndex());
		Upt.userRadioButton[1].rb1.doClick();				// imperial units
		assertEquals(" lbf", Upt.userMeter[2].getUnits());
		Upt.userRadioButton[1].rb0.doClick();
		assertEquals(" daN", Upt.userMeter[2].getUnits());
		// The metrics window must open from its button.
		Upt.metricsButton.doClick();
		assertTrue(Upt.metricsFrame.isVisible());
		assertEquals(2, Upt.ds[0][0].getItemCount(0));
		Upt.frame.doDefaultCloseAction();
	}

	/**
	 * Searches depth first and selects every ComTarget node with this name. setSelectionPath
	 * replaces the selection, so with duplicates the last one visited stays selected.
	 */
	static void select(String name) {
		java.util.Enumeration<?> nodes = Networks.rootNode.depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			javax.swing.tree.DefaultMutableTreeNode n = (javax.swing.tree.DefaultMutableTreeNode) nodes.nextElement();
			if (n.getUserObject() instanceof ComTarget && ((ComTarget) n.getUserObject()).name.equals(name)) {
				Networks.tree.setSelectionPath(new javax.swing.tree.TreePath(n.getPath()));
			}
		}
	}

	@Test
	public void j_networksAddEditTargetPingAndRemoveAControl() throws Exception {
		Networks.networksButton.doClick();
		int before = ComTarget.targets;
		// The four texts fill the add dialog's fields in order. The new control appears three
		// levels down, under its plant and line nodes, labelled with its name and address.
		Dialogs.answer("OK", "Plant", "Line 1", "Stand-in", "127.0.0.7");
		Networks.addTimerButton.doClick();
		assertEquals(before + 1, ComTarget.targets);
		assertEquals("Stand-in  (127.0.0.7)", Networks.rootNode.getChildAt(0).getChildAt(0).getChildAt(0).toString());

		select("Stand-in");
		Dialogs.answer("OK", "Plant", "Line 2", "Stand-in", "127.0.0.7");
		Networks.editTimerLocationButton.doClick();
		assertEquals("Line 2", Networks.rootNode.getChildAt(0).getChildAt(0).toString());
		select("Stand-in");									// a control's label is not edited into a name
		// Starting and stopping an edit on the selected control must leave it a selectable
		// ComTarget, so getSelected stays at 0 or above.
		Networks.tree.startEditingAtPath(Networks.tree.getSelectionPath());
		Networks.tree.stopEditing();
		assertTrue(Networks.getSelected() >= 0);

		Networks.setAsTarget("127.0.0.1");
		select("Stand-in");
		Dialogs.answer("Yes");
		Networks.setTargetButton.doClick();
		assertEquals("127.0.0.7", Networks.ip);

		// Cleared so the check below sees only the dialogs of this failed addition.
		Dialogs.seen.clear();
		// An address of two parts is refused. The later answers, OK and then Cancel, go to the
		// next two dialogs, and the target count must stay the same.
		Dialogs.answer("OK", "Plant", "Line 1", "Other", "300.1");
		Dialogs.answer("OK");
		Dialogs.answer("Cancel");
		Networks.addTimerButton.doClick();
		assertTrue(Dialogs.seen.toString().contains("Error in input"));
		assertEquals(before + 1, ComTarget.targets);

		// The ping must get a response and leave the thread IDLE with the remove button enabled
		// again.
		Networks.pingButton.doClick();
		assertTrue(seen("Response received."));
		assertTrue(Program.waitFor(() -> Networks.comThreadState == Networks.comState.IDLE && Networks.removeTimerButton.isEnabled()));

		select("Stand-in");
		// Removing the control after Yes brings the count back to where the test began.
		Dialogs.answer("Yes");
		Networks.removeTimerButton.doClick();
		assertEquals(before, ComTarget.targets);
		Networks.frame.doDefaultCloseAction();
	}
}
