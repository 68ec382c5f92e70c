/*
 * Defines a hov over the np_op table: a four-column table model, a default select ordered by
 * opcode, and a query condition on opcode, opname and opid. getColumns gives the result columns in
 * the same order as the select, opid first. The hov searches in search mode under its own title.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Picks an op (function) of np_op to link to; returns opid, opcode, opname, classname.
 */
public class Relateophov extends CHovBase {
	public Relateophov() {
		setUsesearchmode(true);
		setSearchtitle("搜索功能");
	}

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		cols.add(new DBColumnDisplayInfo("opname", "varchar", "功能名"));
		cols.add(new DBColumnDisplayInfo("opid", "number", "功能ID"));
		cols.add(new DBColumnDisplayInfo("classname", "varchar", "类名"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select opid,opcode,opname,classname from np_op order by opcode";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
		// Input typed into the opcode condition is set to upper case.
		col.setUppercase(true);
		// The lines use the master flag, and no hov forms are set on qc, so no hov conditions are
		// attached to their hovs.
		qc.add(new Querycondline(qc, col));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("opname", "varchar", "功能名")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("opid", "number", "功能ID")));
		return qc;
	}

	public String[] getColumns() {
		return new String[] { "opid", "opcode", "opname", "classname" };
	}

	public String getDesc() {
		return "选择相关功能";
	}
}
