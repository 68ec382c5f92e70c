/*
 * Multi-select employee lookup. It defines the grid columns, the SQL that fills them, the search
 * conditions offered in search mode, and the three columns returned for the picked rows.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

public class EmployeeMuti_hov extends CMultiHov {

	public EmployeeMuti_hov() {
		super();
		setUsesearchmode(true);
		setSearchtitle("搜索人员");
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("employeename", "varchar", "姓名"));
		defs.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		defs.add(new DBColumnDisplayInfo("employeeid", "number", "人员ID"));
		defs.add(new DBColumnDisplayInfo("deptname", "varchar", "部门"));
		defs.add(new DBColumnDisplayInfo("deptid", "number", "部门ID"));
		// usestatus shows through a combobox that maps the stored codes 0 and 1 to the labels 停用
		// and 正常.
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("usestatus", "number",
				"状态", false);
		dbc.setEditcomptype("combobox");
		dbc.addComboxBoxItem("0", "停用");
		dbc.addComboxBoxItem("1", "正常");
		defs.add(dbc);
		DBTableModel mbmodel = new DBTableModel(defs);
		return mbmodel;
	}

	public String getDefaultsql() {
		// The department name comes from pub_company joined on deptid. Because this is an inner
		// join, employees whose deptid matches no companyid are left out. Rows come back by
		// ascending employeeid.
		return "Select a.employeeid,a.opcode,a.employeename,a.deptid, b.companyname as deptname,a.usestatus from pub_employee a,pub_company b where a.deptid = b.companyid order by employeeid asc";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar",
				"操作码");
		// Only the opcode condition is marked uppercase.
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		DBColumnDisplayInfo dbc1 = new DBColumnDisplayInfo("employeename",
				"varchar", "姓名",true);
		qc.add(new Querycondline(qc, dbc1));
		DBColumnDisplayInfo dbc2 = new DBColumnDisplayInfo("employeeid",
				"number", "人员ID");
		qc.add(new Querycondline(qc, dbc2));
		DBColumnDisplayInfo dbc3 = new DBColumnDisplayInfo("deptid", "number",
				"部门ID");
		qc.add(new Querycondline(qc, dbc3));
		DBColumnDisplayInfo dbc4 = new DBColumnDisplayInfo("usestatus",
				"number", "状态", false);
		dbc4.setEditcomptype("combobox");
		dbc4.addComboxBoxItem("0", "停用");
		dbc4.addComboxBoxItem("1", "正常");
		qc.add(new Querycondline(qc, dbc4));

		return qc;
	}

	/**
	 * The returned columns are employeeid, opcode and employeename, in that order; deptid,
	 * deptname and usestatus are not among them.
	 */
	public String[] getColumns() {
		return new String[] { "employeeid", "opcode", "employeename" };
	}

	public String getDesc() {
		return "选择人员(多选)";
	}
}
