/*
 * Builds the three-column grid model for foreign-column mappings. The column name and its Chinese
 * name are shown read-only. The third column holds a parent column name or a literal value; it is
 * the only editable one, and its input is forced to upper case.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Tableforeigncoldm extends DBTableModel {


	public Tableforeigncoldm() {
		super(createColumns());
	}
	
	static Vector<DBColumnDisplayInfo> createColumns(){
		Vector<DBColumnDisplayInfo> dcs = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo info = new DBColumnDisplayInfo("colname","varchar","列名");
		info.setTablecolumnwidth(200);
		info.setReadonly(true);
		dcs.add(info);
		
		info = new DBColumnDisplayInfo("cnname","varchar","中文列名");
		info.setTablecolumnwidth(100);
		info.setReadonly(true);
		dcs.add(info);
		
		info = new DBColumnDisplayInfo("foreigncolname","varchar","上级列名或数值");
		info.setTablecolumnwidth(200);
		info.setUppercase(true);
		dcs.add(info);

		return dcs;
	}
}
