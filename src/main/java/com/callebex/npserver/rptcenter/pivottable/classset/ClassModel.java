/*
 * Pairs the class and class-detail query results for one classified report column.
 */
package com.callebex.npserver.rptcenter.pivottable.classset;

import com.callebex.np.gui.control.DBTableModel;

public class ClassModel {
	
	//分类
	public DBTableModel classdm;
	
	//分类明细
	public DBTableModel classdtldm;
	
}
