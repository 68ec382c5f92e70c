/*
 * File chooser filter that keeps every directory so the user can browse, and keeps only files
 * whose name ends with .scenario, matched case-sensitively.
 */
package com.callebex.npclient.presstest;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 压力测试场景文件(*.scenario)的选择过滤
 */
public class ScenarioFilefilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(".scenario");
	}

	@Override
	public String getDescription() {
		return "压力测试场景 (*.scenario)";
	}
}
