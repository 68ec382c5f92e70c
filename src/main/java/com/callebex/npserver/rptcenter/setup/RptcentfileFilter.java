/*
 * File-chooser filter that shows folders and report-centre files.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.npserver.databridge.Constant;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** JFileChooser filter for report centre files (*.rptcent). */
public class RptcentfileFilter extends FileFilter {
	public boolean accept(File f) {
		// Folders are always accepted so the user can browse. Files are matched on their
		// lower-cased name against Constant.rptcentposfix.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(Constant.rptcentposfix);
	}

	public String getDescription() {
		return "报表中心文件(*" + Constant.rptcentposfix + ")";
	}
}
