package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UptTest {

	@BeforeClass
	public static void start() throws Exception {
		Program.start("src/test/resources/editor.txt");
	}

	@AfterClass
	public static void stop() throws Exception {
		Program.stop();
	}

	@Before
	public void editorOpenAndLoaded() throws Exception {
		Networks.setAsTarget("127.0.0.1");
		if (!Upt.onLine) {
			Upt.programButton.doClick();
			// The com thread state is switched to LOAD_FROM_TIMER straight after the click, and
			// onLine is then awaited for up to about 30 s.
			Upt.comThreadState = Upt.comState.LOAD_FROM_TIMER;
			assertTrue(Program.waitFor(() -> Upt.onLine));
		}
	}

	static void closeEditor() throws Exception {
		Upt.frame.doDefaultCloseAction();
		assertTrue(Program.waitFor(() -> Upt.comThreadState == Upt.comState.IDLE && !Upt.frame.isVisible()));
		Thread.sleep(1000);					// the com thread closes the frame once more
		assertEquals(0, iPAKcomm.connections);	// closing the editor ends the connection
	}

	static void reopen() throws Exception {
		closeEditor();
		Upt.programButton.doClick();
	}

	static int value(int index) {
		return UserData.var[index].value;
	}

	@Test
	public void a_loadFromControlReadsDescriptorDataMessagesAndExtracts() throws Exception {
		// A word of ControlStandIn's memory holds -5 as 0xFFFB, and a value past 0xFFFF such as
		// 70000 (0x11170) takes two words, 0x1170 then 1. These checks show the sign and the
		// second word put back.
		assertEquals(-5, value(0x100));
		assertEquals(70000, value(0x102));		// a 2-word value that starts a read block
		assertEquals(10, value(0x104));
		assertEquals("SV-0002", Upt.userExtract[0].getVal());
		assertEquals("Low air pressure", Upt.userErrorList.getMessage(0));
		assertTrue(Upt.parameterPane.isVisible());
		// The cache file is named by the descriptor's hashCode, made positive by Math.abs and
		// written in hex.
		int hash = Math.abs(ControlStandIn.descriptor.hashCode());
		assertTrue(new File("Cache/" + Integer.toHexString(hash) + ".txt").exists());

		// the second load takes the descriptor from the cache
		closeEditor();
		// ControlStandIn prints Q fragment for each fragment request, so an unchanged count of
		// pieces split on it means the second load asked for none.
		int before = Program.printed().split("Q fragment").length;
		editorOpenAndLoaded();
		assertEquals(before, Program.printed().split("Q fragment").length);
		assertEquals(70000, value(0x102));
	}

	@Test
	public void b_anEditReachesTheControl() throws Exception {
		Upt.userSpinner[2].sp.setValue(20);
		// In ControlStandIn only the X request writes memory, so this shows an X write arrived.
		assertTrue(Program.waitFor(() -> ControlStandIn.memory[0x104] == 20));
	}

	@Test
	public void c_liveValuesLandAtTheirAddressesWithTheirSign() throws Exception {
		// The lock is the class, the same one the static synchronized handle takes, so no poll
		// reads the memory half set.
		synchronized (ControlStandIn.class) {
			ControlStandIn.memory[0x100] = 0xFFF8;		// -8 on a signed spinner
			ControlStandIn.memory[0x102] = 5;
			ControlStandIn.memory[0x103] = 1;			// 65536 + 5
			ControlStandIn.memory[0x104] = 33;
			// 0x101 is left unmarked, so changedBlocks sends two blocks: one for 0x100 and one for
			// 0x102 to 0x104. 0xFFF8 is 65528 unsigned.
			for (int a = 0x100; a <= 0x104; a++) ControlStandIn.changed[a] = a != 0x101;
		}
		assertTrue(Program.waitFor(() -> value(0x104) == 33));
		assertEquals(65541, value(0x102));
		assertEquals(-8, value(0x100));
		Thread.sleep(500);
		assertEquals(0xFFF8, ControlStandIn.memory[0x100]);	// nothing clamped and written back
	}

	@Test
	public void d_buttonAndErrorListResetReachTheControlAsW() throws Exception {
		// buttons counts W requests; the codes 33 for the button and 34 for the error-list reset
		// are read from the W lines ControlStandIn prints.
		int before = ControlStandIn.buttons;
		// Continue answers the question the button click is expected to ask.
		Dialogs.answer("Continue");
		Upt.userButton[0].b.doClick();
		assertTrue(Program.waitFor(() -> ControlStandIn.buttons == before + 1));
		assertTrue(Program.waitFor(() -> Program.printed().contains("W button 33 programme 0")));	// printed after the count
		Dialogs.answer("Continue");
		Upt.userErrorList.resetButton.doClick();
		assertTrue(Program.waitFor(() -> ControlStandIn.buttons == before + 2));
		assertTrue(Program.waitFor(() -> Program.printed().contains("W button 34 programme 0")));	// printed after the count
	}

	@Test
	public void e_anIPAddressIsWrittenToTheSelectedProgramme() throws Exception {
		Upt.parameterPane.setSelectedIndex(0);
		Upt.userProgramSelect[0].sp.setValue(1);
		Upt.userIPAddress[0].text.setText("127.0.0.2");
		Upt.userIPAddress[0].text.postActionEvent();
		// The address typed ends in 2, the value awaited at 0x118, and programme 1, the one
		// selected, is expected at 0x108.
		assertTrue(Program.waitFor(() -> ControlStandIn.memory[0x118] == 2));
		assertEquals(1, value(0x108));
		Upt.userProgramSelect[0].sp.setValue(0);
	}

	@Test
	public void f_saveToFileWritesExtractsAndLogsOnceAndLoadsBack() throws Exception {
		File f = new File("target/saved.txt");
		f.delete();
		// A log line added here makes sure the saved file holds at least one <LOG> line.
		Upt.log.add("2026-01-01 10:00:00,write, 104: 20\n");
		Dialogs.answer("Save", f.getAbsolutePath());
		Upt.programSaveFileButton.doClick();
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(1, lines.stream().filter(s -> s.startsWith("<EXTSTR>")).count());
		assertEquals(1, lines.stream().filter(s -> s.startsWith("<LOGHEADER>")).count());
		long logs = lines.stream().filter(s -> s.startsWith("<LOG>")).count();
		assertTrue(logs > 0);

		// closed, loaded from that file and saved again: still once each, same values
		reopen();
		Dialogs.answer("Open", f.getAbsolutePath());
		Upt.programLoadFileButton.doClick();
		// The values c put into the control's memory come back from the file.
		assertEquals(33, value(0x104));
		assertEquals(65541, value(0x102));
		assertEquals(-8, value(0x100));
		Dialogs.answer("Save", f.getAbsolutePath());
		Dialogs.answer("Continue");					// File exists and will be overwritten.
		Upt.programSaveFileButton.doClick();
		lines = Files.readAllLines(f.toPath());
		assertEquals(1, lines.stream().filter(s -> s.startsWith("<EXTSTR>")).count());
		assertEquals(logs, lines.stream().filter(s -> s.startsWith("<LOG>")).count());
	}

	@Test
	public void g_saveToControlSendsTheDataFromAFile() throws Exception {
		reopen();
		Dialogs.answer("Open", new File("target/saved.txt").getAbsolutePath());
		Upt.programLoadFileButton.doClick();
		// Loaded from a file, the editor is off line, so the save below is what sends the data.
		assertFalse(Upt.onLine);
		Upt.userSpinner[2].sp.setValue(42);
		// Clearing 0x104 on the control first means the 42 can only come from this send.
		ControlStandIn.memory[0x104] = 0;
		Dialogs.answer("Continue");					// Send to control?
		Upt.programSaveButton.doClick();
		assertTrue(Program.waitFor(() -> Dialogs.seen.toString().contains("Data all sent.")));
		assertTrue(Program.waitFor(() -> Upt.comThreadState == Upt.comState.IDLE));
		assertEquals(42, ControlStandIn.memory[0x104]);
		// 65541 is 0x10005, so it goes out as 5 at 0x102 and 1 at 0x103.
		assertEquals(5, ControlStandIn.memory[0x102]);
		assertEquals(1, ControlStandIn.memory[0x103]);
	}

	@Test
	public void h_badFilesGiveTheEditorsOwnMessages() throws Exception {
		reopen();
		File bad = new File("target/bad.txt");
		Files.write(bad.toPath(), "<TAB>Weld\n<COLUMN>\n<SPIN>Squeeze,cycles,0,x,100\n<END>\n".getBytes());
		Dialogs.answer("Open", bad.getAbsolutePath());
		Dialogs.answer("Abort");
		Upt.programLoadFileButton.doClick();
		assertTrue(Dialogs.seen.toString(), Dialogs.seen.toString().contains("Bad number format (line 3)"));
		File csv = new File("target/bad.csv");
		// A file named .csv must be refused for its extension, whatever it holds.
		Files.write(csv.toPath(), "x".getBytes());
		Dialogs.answer("Open", csv.getAbsolutePath());
		Dialogs.answer("OK");
		Upt.programLoadFileButton.doClick();
		assertTrue(Dialogs.seen.toString().contains("Filename extension must be .txt"));
	}

	@Test
	public void i_aFailedLoadLeavesTheEditorUsableAndKeepsTheExportFile() throws Exception {
		// The export file set before the failed load must still be set after the next good one.
		Upt.exporter.exportFile = "target/export.csv";
		Networks.setAsTarget("127.0.0.2");				// nothing answers there
		reopen();
		Upt.comThreadState = Upt.comState.LOAD_FROM_TIMER;
		assertTrue(Program.waitFor(() -> Dialogs.seen.toString().contains("No response from this IP Address")));
		assertTrue(Upt.comThreadState.toString(), Program.waitFor(() -> Upt.comThreadState == Upt.comState.IDLE));
		assertTrue(Upt.parameterPane.isVisible());
		Networks.setAsTarget("127.0.0.1");
		editorOpenAndLoaded();
		assertEquals("target/export.csv", Upt.exporter.exportFile);
	}

	@Test
	public void j_logPanelRecordsGetsAndClearsTheControlsHistory() throws Exception {
		// Waits until the panel's count of records available equals ControlStandIn's log size.
		assertTrue(Program.waitFor(() -> Upt.log.recordsAvailable.getVal() == ControlStandIn.log.size()));
		File csv = new File("target/v1.2/log.csv");		// a dot in the folder, none in the name typed
		csv.getParentFile().mkdirs();
		csv.delete();
		Dialogs.answer("Save", new File("target/v1.2/log").getAbsolutePath());
		Upt.log.recordButton.doClick();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count is the number of
		// occurrences plus one, and a press must add exactly one.
		int presses = Upt.log.text.getText().split("button,33", -1).length;
		Dialogs.answer("Continue");
		Upt.userButton[0].b.doClick();						// a new record on the control
		assertTrue(Program.waitFor(() -> Upt.log.text.getText().split("button,33", -1).length == presses + 1));
		Upt.log.stopButton.doClick();
		assertTrue(Files.readAllLines(csv.toPath()).get(0).startsWith("System time: "));
		assertTrue(Files.readAllLines(csv.toPath()).stream().anyMatch(s -> s.contains("button,33")));
		List<String> recorded = Files.readAllLines(csv.toPath());
		Dialogs.answer("Save", new File("target/v1.2/log").getAbsolutePath());
		Dialogs.answer("close");							// File exists: closed, the file stays
		Upt.log.recordButton.doClick();
		assertEquals(recorded, Files.readAllLines(csv.toPath()));
		assertTrue(Upt.log.recordButton.isEnabled());

		// ControlStandIn's V get answers with the last min(2, log size) records and then a lone CR
		// on the next call, so two lines are expected in the panel.
		int lines = Upt.log.getLines();
		Upt.log.recordsToGet.putIntegerValue(2);
		Dialogs.answer("Get records");
		Upt.log.logButton.doClick();
		assertTrue(Program.waitFor(() -> Upt.log.getLines() == lines + 2));
		assertTrue(Program.printed().contains("V get 2 records"));

		// Clear history, then Continue; ControlStandIn's V handler then empties its log and resets
		// logSeen, so the records available must fall to 0.
		Dialogs.answer("Clear history");
		Dialogs.answer("Continue");
		Upt.log.logButton.doClick();
		assertTrue(Program.waitFor(() -> ControlStandIn.log.isEmpty() && Upt.log.recordsAvailable.getVal() == 0));
	}

	@Test
	public void k_copyProgrammesAndExportToCsv() throws Exception {
		Upt.parameterPane.setSelectedIndex(0);
		Upt.userProgramSelect[0].sp.setValue(0);
		// Programme 0 is copied to programme 1 only. Programme 1's words sit 0x10 above programme
		// 0's, as the pairs 0x104 and 0x114, and 0x102 and 0x112, show.
		Upt.copyToStart.putIntegerValue(1);
		Upt.copyToEnd.putIntegerValue(1);
		Dialogs.answer("Copy");
		Upt.copyButton.doClick();
		assertEquals(value(0x104), value(0x114));
		assertEquals(value(0x102), value(0x112));
		assertTrue(Program.waitFor(() -> ControlStandIn.memory[0x114] == value(0x104)));

		File csv = new File("target/export.csv");
		csv.delete();
		Upt.exporter.exportFile = csv.getPath();
		Upt.exporter.exportAll.doClick();
		Dialogs.answer("Continue");
		Upt.exportButton.doClick();
		assertTrue(Files.readAllLines(csv.toPath()).stream().anyMatch(s -> s.contains("Squeeze")));
	}

	@Test
	public void l_bitFieldsAndMetersKeepToTheirRange() throws Exception {
		UserVar v = new UserVar(0);								// a value wider than its bit field
		v.value = 0x0F0F;
		// 0x0F0F with all the 0x00F0 bits set is 0x0FFF, so only the field's four bits change
		// although 0x1F is wider. putData gives true when it changes the value and false the
		// second time, when nothing changes.
		assertTrue(v.putData(0x1F, 0x00F0));
		assertEquals(0x0FFF, v.value);
		assertFalse(v.putData(0x1F, 0x00F0));

		Upt.userMeter[0].loadValue();							// its divisor register holds 0
		assertEquals("7.00", Upt.userMeter[0].text.getText());
	}

	@Test
	public void m_aCachedDescriptorThatFailsToLoadIsFetchedAgain() throws Exception {
		File cache = new File("Cache/" + Integer.toHexString(Math.abs(ControlStandIn.descriptor.hashCode())) + ".txt");
		closeEditor();
		Files.write(cache.toPath(), "<TAB>Weld\n<COLUMN>\n<SPIN>Squeeze,cycles,0,x,100\n<END>\n".getBytes());
		Dialogs.seen.clear();
		Dialogs.answer("Abort");
		Upt.programButton.doClick();
		Upt.comThreadState = Upt.comState.LOAD_FROM_TIMER;
		assertTrue(Program.waitFor(() -> Dialogs.seen.toString().contains("Bad number format (line 3)")));
		assertTrue(Program.waitFor(() -> Upt.comThreadState == Upt.comState.IDLE));
		assertFalse(Upt.onLine);
		// The failed cached load removes the cache file. The next load fetches the descriptor from
		// the control again, brings back the Ratio meter and writes the cache anew.
		assertFalse(cache.exists());
		editorOpenAndLoaded();
		assertEquals("Ratio", Upt.userMeter[0].getHeader().trim());
		assertTrue(cache.exists());
	}
}
