package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and Blackfin loader files (*.ldr)

public class LDRFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".ldr");
	}

	public String getDescription() {
		return "Loader files (*.ldr)";
	}
}
