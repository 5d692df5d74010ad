package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and Motorola S-record files (*.mhx)

public class MHXFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".mhx");
	}

	public String getDescription() {
		return "MHX files (*.mhx)";
	}
}
