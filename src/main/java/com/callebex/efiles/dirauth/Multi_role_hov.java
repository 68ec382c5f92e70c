/*
 * Multi-select role lookup over np_role with a search mode titled "搜索角色". The table shows
 * rolename, opcode and roleid in that order, while getColumns lists roleid, rolename and opcode.
 * The query conditions cover all three columns, and the opcode condition is set to upper case.
 */
package com.callebex.efiles.dirauth;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 选择角色(多选). Callers read roleid and rolename of the rows selected in getDlgtable().
 */
public class Multi_role_hov extends CMultiHov {

	public Multi_role_hov() {
		setUsesearchmode(true);
		setSearchtitle("搜索角色");
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("rolename", "varchar", "角色"));
		defs.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		defs.add(new DBColumnDisplayInfo("roleid", "number", "角色ID"));
		return new DBTableModel(defs);
	}

	public String getDefaultsql() {
		return "select roleid,opcode,rolename from np_role";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
		// setUppercase(true) is applied only to the opcode condition, so a typed opcode is taken
		// in upper case while rolename and roleid are taken as entered.
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("rolename", "varchar", "角色")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("roleid", "number", "角色ID")));
		return qc;
	}

	public String[] getColumns() {
		return new String[] { "roleid", "rolename", "opcode" };
	}

	public String getDesc() {
		return "选择角色(多选)";
	}
}
