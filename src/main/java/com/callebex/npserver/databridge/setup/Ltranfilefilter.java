/*
 * Lets a Swing file chooser show directories and files whose name, ignoring case, ends with
 * .ltran.
 */
package com.callebex.npserver.databridge.setup;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for 逻辑转换文件 files (*.ltran). */
public class Ltranfilefilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".ltran");
	}

	public String getDescription() {
		return "逻辑转换文件(*.ltran)";
	}
}
