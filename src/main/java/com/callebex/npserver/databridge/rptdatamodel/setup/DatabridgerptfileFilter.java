/*
 * Lets a Swing file chooser show directories and files whose name, ignoring case, ends with
 * Constant.rptfilepostfix; the description names that same suffix.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.npserver.databridge.Constant;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for report data model files (*.rptmodel). */
public class DatabridgerptfileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(Constant.rptfilepostfix);
	}

	public String getDescription() {
		return "报表数据提取文件(*" + Constant.rptfilepostfix + ")";
	}
}
