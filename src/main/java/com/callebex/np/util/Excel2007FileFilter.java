/*
 * Lets the file chooser show folders, for browsing, plus files ending in .xlsx in any letter case.
 */
package com.callebex.np.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for Excel 2007 files (*.xlsx). */
public class Excel2007FileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xlsx");
	}

	public String getDescription() {
		return "Excel2007文件(*.xlsx)";
	}
}
