package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and servo set-up data (*.ssd)

public class SSDFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".ssd");
	}

	public String getDescription() {
		return "Servo set-up files (*.ssd)";
	}
}
