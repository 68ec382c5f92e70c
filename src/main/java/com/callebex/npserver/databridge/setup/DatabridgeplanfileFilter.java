/*
 * Lets a Swing file chooser show directories and files whose name, ignoring case, ends with .zip.
 */
package com.callebex.npserver.databridge.setup;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for 数据桥方案文件 files (*.zip). */
public class DatabridgeplanfileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip");
	}

	public String getDescription() {
		return "数据桥方案文件(*.zip)";
	}
}
