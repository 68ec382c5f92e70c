/*
 * Shows folders and files ending in .xls in any case; ".xlsx" files do not end in ".xls", so they
 * are excluded.
 */
package com.callebex.np.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for Excel 97-2003 files (*.xls). */
public class Excel97FileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xls");
	}

	public String getDescription() {
		return "Excel97-2003文件(*.xls)";
	}
}
