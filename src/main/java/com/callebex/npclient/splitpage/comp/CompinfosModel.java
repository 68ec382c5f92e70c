/*
 * Defines a table model with four varchar columns for component name, type, description and
 * special class name. A static helper builds their display infos and passes them to the
 * DBTableModel constructor, with initial table widths of 200, 100, 400 and 200.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class CompinfosModel extends DBTableModel {

	private static final long serialVersionUID = 1L;

	public CompinfosModel() {
		super(createColumns());
	}

	/**
	 * The helper is static so it can run inside the super call, before the instance exists. The
	 * order of additions here is the model's column order.
	 */
	private static Vector<DBColumnDisplayInfo> createColumns() {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();

		DBColumnDisplayInfo coldispinfo_compname = new DBColumnDisplayInfo(
				"compname", "varchar", "元件名");
		coldispinfo_compname.setTablecolumnwidth(200);
		v.add(coldispinfo_compname);

		DBColumnDisplayInfo coldispinfo_comptype = new DBColumnDisplayInfo(
				"comptype", "varchar", "元件类型");
		coldispinfo_comptype.setTablecolumnwidth(100);
		v.add(coldispinfo_comptype);
		
		DBColumnDisplayInfo coldispinfo_compdesc = new DBColumnDisplayInfo(
				"compdesc", "varchar", "元件说明");
		coldispinfo_compdesc.setTablecolumnwidth(400);
		v.add(coldispinfo_compdesc);
		
		DBColumnDisplayInfo coldispinfo_classname = new DBColumnDisplayInfo(
				"classname", "varchar", "特殊类名");
		coldispinfo_classname.setTablecolumnwidth(200);
		v.add(coldispinfo_classname);

		return v;
	}
}
