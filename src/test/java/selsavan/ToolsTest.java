/*
 * Tests the tool panels on copies of resource files in target/tools. It covers the descriptor
 * converter's .s15 and .asm output written beside its input, the extractor that writes application
 * and BIOS Intel hex files from an LDR and a hex file, the hex namer, and the extractor's refusal
 * of lines that are not Intel hex. Results are checked by reading the written files.
 * Program.start(null) runs without ControlStandIn.
 */
package selsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {
	static File dir = new File("target/tools");

	@BeforeClass
	public static void start() throws Exception {
		Program.start(null);
		dir.mkdirs();
		// The resource files are copied into target/tools, so the outputs written beside them stay
		// out of src.
		for (String f : new String[] {"editor.txt", "tools.ldr", "tools.hex"}) {
			Files.copy(new File("src/test/resources/" + f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		Program.stop();
	}

	static List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	@Test
	public void convertsADescriptorToS15BesideIt() throws Exception {
		Tools.converter.frame.doDefaultCloseAction();		// the buttons wait for the last run's window to close
		Dialogs.answer("Open", new File(dir, "editor.txt").getAbsolutePath());
		Tools.converter.s15Button.doClick();
		List<String> s15 = lines("editor.s15");
		assertEquals("   NAME   Descriptor", s15.get(0));
		// <TAB> lines are expected in the .s15 output as DCB strings, <MESS> lines not at all.
		assertTrue(s15.contains("   DCB   '<TAB>Weld'"));
		assertTrue(!s15.contains("   DCB   '<MESS>Low air pressure'"));
		assertEquals("   END", s15.get(s15.size() - 1));
	}

	@Test
	public void convertsADescriptorToBlackfinAsmForTheControlType() throws Exception {
		Dialogs.answer("Open", new File(dir, "editor.txt").getAbsolutePath());
		// iPAK2 answers the control-type question the asm conversion asks; the label checked below
		// carries a 2.
		Dialogs.answer("iPAK2");
		Tools.converter.frame.doDefaultCloseAction();
		Tools.converter.BFButton.doClick();
		List<String> asm = lines("editor.asm");
		assertEquals("#include \"profiles.h\"", asm.get(0));
		assertTrue(asm.contains(".section L2_APP_code;"));
		assertTrue(asm.contains("_descriptor_2_end:"));
		assertTrue(asm.contains("   .ASCII   \"<TAB>Weld\";"));
		// The last line must be a .BYTE4 with lower-case hex digits.
		assertTrue(asm.get(asm.size() - 1).matches("   \\.BYTE4 = 0x[0-9a-f]+;"));
	}

	@Test
	public void extractsTheApplicationAndBiosFiles() throws Exception {
		Tools.extractor.extractorLDRFileName.setText(new File(dir, "tools.ldr").getAbsolutePath());
		Tools.extractor.extractorHEXFileName.setText(new File(dir, "tools.hex").getAbsolutePath());
		Tools.extractor.extractorAPPFileName.setText("E7kV1");
		Tools.extractor.extractorBIOSFileName.setText("E7kBIOS1");
		Tools.extractor.extractorSetBIOSName.setSelected(true);
		Tools.extractor.extractorRunButton.doClick();
		List<String> bios = lines("E7kBIOS1.hex");
		// Both output files are expected to start with a record of type 09, the two digits after
		// address 0000.
		assertTrue(bios.get(0).startsWith(":0900000945376B42494F533100"));
		assertEquals(":10000000000000AD000080FF0000000000000000C4", bios.get(1));
		// A type 04 record, the Intel hex extended linear address, with upper address 0002.
		assertTrue(bios.get(2).startsWith(":020000040002"));
		// An Intel hex checksum is the two's complement of the byte sum: 04+01+02+03+04 = 0x0E,
		// and 0x100 - 0x0E = 0xF2.
		assertEquals(":0400000001020304F2", bios.get(3));
		// Each file ends with the type 01 end-of-file record.
		assertEquals(":0100000100FE", bios.get(bios.size() - 1));
		List<String> app = lines("E7kV1.hex");
		assertTrue(app.get(0).startsWith(":0600000945376B563100"));
		assertTrue(app.contains(":0400000005060708E2"));
		// The run also points the flash panel at the BIOS file it wrote.
		assertEquals(new File(dir, "E7kBIOS1.hex").getAbsolutePath(), SelsaVan.flash.getSource());
	}

	@Test
	public void namesAnLdrFileAsHex() throws Exception {
		Tools.hexNamer.hexNamerLDRFileName.setText(new File(dir, "tools.ldr").getAbsolutePath());
		Tools.hexNamer.hexNamerAPPFileName.setText("E7kV2");
		Tools.hexNamer.hexNamerSetAPPName.setSelected(true);
		Tools.hexNamer.hexNamerRunButton.doClick();
		List<String> hex = lines("E7kV2.hex");
		assertTrue(hex.get(0).startsWith(":0600000945376B563200"));
		// The LDR file's first line is copied unchanged after the name record.
		assertEquals(lines("tools.ldr").get(0), hex.get(1));
		assertEquals(":0100000100FE", hex.get(3));
		assertEquals(new File(dir, "E7kV2.hex").getAbsolutePath(), SelsaVan.flash.getSource());
	}

	@Test
	public void aLineThatIsNotIntelHexStopsTheExtraction() throws Exception {
		// Eight hex digits without the leading colon.
		Files.write(new File(dir, "bad.ldr").toPath(), "10000000\n".getBytes());
		Tools.extractor.extractorLDRFileName.setText(new File(dir, "bad.ldr").getAbsolutePath());
		Tools.extractor.extractorRunButton.doClick();
		assertTrue(Tools.extractor.extractorTextBox.getText().contains("Record format error at line 1 Not Intel Hex."));
		// Cleared, so the next check sees only the second run's message.
		Tools.extractor.extractorTextBox.setText(null);
		Files.write(new File(dir, "bad.ldr").toPath(), ":1G000000000000AD\n".getBytes());	// not a hex digit in the count
		Tools.extractor.extractorRunButton.doClick();
		assertTrue(Tools.extractor.extractorTextBox.getText().contains("Record format error at line 1 Not Intel Hex."));
		// After an error the run button is enabled again.
		assertTrue(Tools.extractor.extractorRunButton.isEnabled());
	}
}
