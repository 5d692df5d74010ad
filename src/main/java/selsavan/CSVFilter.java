package selsavan;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// file chooser filter: folders and comma separated values (*.csv)

public class CSVFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return f.getName().toLowerCase().endsWith(".csv");
	}

	public String getDescription() {
		return "CSV files (*.csv)";
	}
}
