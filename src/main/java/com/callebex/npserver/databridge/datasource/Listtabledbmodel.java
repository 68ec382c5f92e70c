/*
 * Empty table model with two varchar columns, tablename and cnname, each 200 wide. These are the
 * same aliases that the OracleDatasource listtablenames queries return.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Listtabledbmodel extends DBTableModel {

	public Listtabledbmodel() {
		super(createColumnInfos());
	}

	static Vector<DBColumnDisplayInfo> createColumnInfos() {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("tablename",
				"varchar", "表名");
		dbc.setTablecolumnwidth(200);
		v.add(dbc);

		 dbc = new DBColumnDisplayInfo("cnname", "varchar", "中文表名");
		dbc.setTablecolumnwidth(200);
		v.add(dbc);

		return v;
	}
}
