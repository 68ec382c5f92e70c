/*
 * Lets a Swing file chooser show directories and files whose name, ignoring case, ends with
 * .model.
 */
package com.callebex.npserver.databridge.setup;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for 数据桥文件 files (*.model). */
public class DatabridgefileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".model");
	}

	public String getDescription() {
		return "数据桥文件(*.model)";
	}
}
