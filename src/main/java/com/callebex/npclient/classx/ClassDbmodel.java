/*
 * Table model for class rows whose fixed column set comes from buildColumns and is passed to the
 * DBTableModel constructor.
 */
package com.callebex.npclient.classx;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class ClassDbmodel extends DBTableModel {

	public ClassDbmodel() {
		super(buildColumns());
	}

	static Vector<DBColumnDisplayInfo> buildColumns() {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();
		// classid is flagged as the primary key column.
		DBColumnDisplayInfo ci = new DBColumnDisplayInfo("classid", "number", "分类ID");
		ci.setIspk(true);
		v.add(ci);
		v.add(new DBColumnDisplayInfo("classtypeid", "number", "分类ID"));
		v.add(new DBColumnDisplayInfo("classno", "varchar", "分类编码"));
		v.add(new DBColumnDisplayInfo("classname", "varchar", "分类"));
		v.add(new DBColumnDisplayInfo("Leafflag", "number", "叶结点"));
		v.add(new DBColumnDisplayInfo("Parentclassid", "number", "上级分类ID"));
		v.add(new DBColumnDisplayInfo("inputmanid", "number", "录入人ID"));
		// inputmanname is flagged as neither a database column nor updateable.
		DBColumnDisplayInfo it = new DBColumnDisplayInfo("inputmanname", "varchar", "录入人");
		it.setDbcolumn(false);
		it.setUpdateable(false);
		v.add(it);
		v.add(new DBColumnDisplayInfo("credate", "date", "录入日期"));
		return v;

	}
}
