package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and descriptor text files (*.txt)

public class TXTFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".txt");
	}

	public String getDescription() {
		return "Text files (*.txt)";
	}
}
