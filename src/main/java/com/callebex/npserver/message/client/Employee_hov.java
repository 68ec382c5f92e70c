/*
 * Single-select employee lookup that AdminMsg_ste and MessageReceived_ste name for their touserid
 * and fromuserid columns. The methods below define its grid columns, the SQL that fills them, its
 * search conditions, and the returned employeeid, opcode and employeename.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.table.TableModel;

public class Employee_hov extends CHovBase {

	public Employee_hov() throws HeadlessException {
		super();
		// Search mode and its title are set in the constructor, so every instance gets them.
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
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("usestatus", "number", "状态", false);
		dbc.setEditcomptype("combobox");
		dbc.addComboxBoxItem("0", "停用");
		dbc.addComboxBoxItem("1", "正常");
		defs.add(dbc);
		DBTableModel mbmodel = new DBTableModel(defs);
		return mbmodel;
	}

	public String getDefaultsql() {
		// deptid is taken from b.companyid, which equals a.deptid under the join condition, and
		// deptname comes from companyname. Employees with no matching company are not listed.
		return "Select a.employeeid,a.opcode,a.employeename,b.companyid deptid,b.companyname deptname,a.usestatus from   pub_employee a,pub_company b where a.deptid = b.companyid  order by employeeid asc ";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		DBColumnDisplayInfo dbc1 = new DBColumnDisplayInfo("employeename", "varchar", "姓名",true);
		qc.add(new Querycondline(qc, dbc1));
		DBColumnDisplayInfo dbc2 = new DBColumnDisplayInfo("employeeid", "number", "人员ID");
		qc.add(new Querycondline(qc, dbc2));
		DBColumnDisplayInfo dbc3 = new DBColumnDisplayInfo("deptid", "number", "部门ID");
		qc.add(new Querycondline(qc, dbc3));
		// Only this condition is qualified with the alias a from getDefaultsql. Its combobox maps
		// 0 and 1 to 停用 and 正常, the same as the grid column.
		DBColumnDisplayInfo dbc4 = new DBColumnDisplayInfo("a.usestatus", "number", "状态", false);
		dbc4.setEditcomptype("combobox");
		dbc4.addComboxBoxItem("0", "停用");
		dbc4.addComboxBoxItem("1", "正常");
		qc.add(new Querycondline(qc, dbc4));

		return qc;
	}

	public String[] getColumns() {
		return new String[] { "employeeid", "opcode", "employeename" };
	}

	public String getDesc() {
		return "选择人员";
	}
}
