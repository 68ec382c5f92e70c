package com.callebex.efiles.dirauth;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 选择人员(多选). Callers read employeeid and employeename of the rows selected in getDlgtable().
 */
public class Employee_hov extends CMultiHov {

	public Employee_hov() {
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
		return new DBTableModel(defs);
	}

	public String getDefaultsql() {
		return "select a.employeeid,a.opcode,a.employeename,a.deptid,b.companyname deptname,a.usestatus from pub_employee a,pub_company b where a.deptid=b.companyid order by a.employeeid";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("employeename", "varchar", "姓名", true)));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("employeeid", "number", "人员ID")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("deptid", "number", "部门ID")));
		dbc = new DBColumnDisplayInfo("a.usestatus", "number", "状态", false);
		dbc.setEditcomptype("combobox");
		dbc.addComboxBoxItem("0", "停用");
		dbc.addComboxBoxItem("1", "正常");
		qc.add(new Querycondline(qc, dbc));
		return qc;
	}

	public String[] getColumns() {
		return new String[] { "employeeid", "opcode", "employeename" };
	}

	public String getDesc() {
		return "选择人员";
	}
}
