/*
 * Fills a model with the functions that can be used in expressions, one row each, with the syntax
 * in "function" and a description in "desc".
 */
package com.callebex.qf.setup;

import com.callebex.np.gui.control.DBTableModel;

public class QfFuncutils {
	
	public static void listFunc(DBTableModel dm){
		appendFuncRow(dm,"sum(字段名)","求数字类型合计。参数为总单、细单字段名");	
		appendFuncRow(dm,"avg(字段名)","求数字类型平均。，参数为总单、细单字段名");	
	}
	
	private static void appendFuncRow(DBTableModel dm,String fun,String desc){
		// Writes at the old row count, so on an empty model the first function lands in row 0.
		int row=dm.getRowCount();
		dm.appendRow();
		dm.setItemValue(row,"function",fun);
		dm.setItemValue(row,"desc",desc);	
	}
}
