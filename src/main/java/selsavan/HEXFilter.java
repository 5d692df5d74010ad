package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and Intel hex files (*.hex)

public class HEXFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".hex");
	}

	public String getDescription() {
		return "Hex files (*.hex)";
	}
}
