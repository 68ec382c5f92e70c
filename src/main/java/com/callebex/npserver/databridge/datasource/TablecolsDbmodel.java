/*
 * Table model with five varchar columns for listing a table's columns: name, Chinese name, data
 * type, precision and scale.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class TablecolsDbmodel extends DBTableModel {
	
	public TablecolsDbmodel() {
		super(buildColumnInfos());
	}
	
	/**
	 * Static so the list exists before super() runs; only the two name columns get an explicit
	 * width of 100, and the other three keep the default.
	 */
	static Vector<DBColumnDisplayInfo> buildColumnInfos(){
		Vector<DBColumnDisplayInfo> colInfos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo ci;
		ci = new DBColumnDisplayInfo("colname", "varchar","列名");
		ci.setTablecolumnwidth(100);
		colInfos.add(ci);
		ci = new DBColumnDisplayInfo("cnname", "varchar","中文列名");
		ci.setTablecolumnwidth(100);
		colInfos.add(ci);
		colInfos.add(new DBColumnDisplayInfo("coltype", "varchar","类据类型"));
		colInfos.add(new DBColumnDisplayInfo("precision", "varchar","精度"));
		colInfos.add(new DBColumnDisplayInfo("scale", "varchar","小数位"));		
		return colInfos;
	}
}
