/*
 * Tests the sequence editor Upt.seqEdit on records loaded from src/test/resources/sequence.txt. It
 * checks the words in UserData.var after selections, edits, appends, inserts and deletes, and
 * checks the history recorder's question before a CSV file is overwritten. Program.start(null)
 * runs without ControlStandIn. Before each test the window is closed and the file loaded again, so
 * each test starts from the same records.
 */
package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SequencerTest {
	static Sequencer seq;

	@BeforeClass
	public static void start() throws Exception {
		Program.start(null);
	}

	@AfterClass
	public static void stop() throws Exception {
		Program.stop();
	}

	@Before
	public void loadFromFile() throws Exception {
		Upt.frame.doDefaultCloseAction();
		Upt.programButton.doClick();
		Dialogs.answer("Open", new File("src/test/resources/sequence.txt").getAbsolutePath());
		Upt.programLoadFileButton.doClick();
		seq = Upt.seqEdit;
	}

	static int value(int index) {
		return UserData.var[index].value;
	}

	@Test
	public void recordsShowTheirOwnValuesAndEditsStayInTheirRecord() {
		assertEquals("WELD7TIME1.234", seq.listModel.get(0).toString());
		seq.seqList.setSelectedIndex(0);
		assertEquals(7, ((Number) seq.varSP[0].getValue()).intValue());
		seq.seqList.setSelectedIndex(1);					// the same op-code as the record shown
		// Record 1 shares record 0's op-code, so the 9 shows the spinners were refilled from the
		// record selected and not left as they were.
		assertEquals(9, ((Number) seq.varSP[0].getValue()).intValue());
		assertEquals(2.5f, ((Number) seq.varSP[1].getValue()).floatValue(), 0.0001);
		seq.varSP[1].setValue(1.5f);
		assertEquals(1500, value(0x408));					// a float stored with its own multiplier
		assertEquals(1234, value(0x405));
		seq.opCodeCB.setSelectedIndex(1);					// WAIT: the record starts again
		assertEquals(1, value(0x406));
		assertEquals(0, value(0x407));
	}

	@Test
	public void appendInsertAndDeleteKeepTheRecordCount() {
		seq.appendButton.doClick();									// the memory after the last record holds op-code 5
		assertEquals(3, value(0x401));
		assertEquals(0, value(0x409));
		assertEquals(3, seq.listModel.getSize());
		seq.seqList.setSelectedIndex(0);
		seq.insertButton.doClick();
		assertEquals(4, value(0x401));
		assertEquals(7, value(0x407));						// the first record moved up
		seq.seqList.setSelectedIndex(0);
		seq.deleteButton.doClick();
		assertEquals(3, value(0x401));
		assertEquals(7, value(0x404));
	}

	@Test
	public void historyAsksBeforeOverwritingTheCsvFileAsNamed() throws Exception {
		File csv = new File("target/run.csv");
		Files.write(csv.toPath(), "kept\n".getBytes());
		Dialogs.seen.clear();
		// The name is typed without an extension; the file expected to be asked about and kept is
		// target/run.csv.
		Dialogs.answer("Save", new File("target/run").getAbsolutePath());
		// Cancel answers the File exists question.
		Dialogs.answer("Cancel");
		Upt.legacyHistory.recordButton.doClick();
		assertTrue(Dialogs.seen.toString(), Dialogs.seen.toString().contains("File exists."));
		assertEquals("kept", Files.readAllLines(csv.toPath()).get(0));
	}
}
