/*
 * One level of grouping for GroupDBTableModel: the columns forming the group key, plus parallel
 * lists of subtotal columns and their method names.
 */
package com.callebex.np.gui.control;

import java.util.Vector;

/**
 * 一级分组:分组列,以及组小计时要计算的数据列和算法
 */
public class SplitGroupInfo {
	public static final String DATACOLUMN_SUM = "sum";

	Vector<String> groupcolumns = new Vector<String>();
	Vector<String> datacolumns = new Vector<String>();
	Vector<String> datamethods = new Vector<String>();

	public void addGroupColumn(String colname) {
		groupcolumns.add(colname);
	}

	/**
	 * Column and method are appended together so both lists stay the same length;
	 * GroupDBTableModel pairs them by index.
	 */
	public void addDataColumn(String colname, String method) {
		datacolumns.add(colname);
		datamethods.add(method);
	}
}
