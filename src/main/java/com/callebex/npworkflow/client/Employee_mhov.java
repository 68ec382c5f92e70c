package com.callebex.npworkflow.client;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 选择人员(多选), employees in use. Callers read employeeid and employeename of the rows selected
 * in getDlgtable().
 */
public class Employee_mhov extends CMultiHov {

	public Employee_mhov() {
		setUsesearchmode(true);
		setSearchtitle("搜索人员");
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("employeename", "varchar", "姓名"));
		defs.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		defs.add(new DBColumnDisplayInfo("employeeid", "number", "人员ID"));
		defs.add(new DBColumnDisplayInfo("deptid", "number", "部门ID"));
		return new DBTableModel(defs);
	}

	public String getDefaultsql() {
		return "select employeeid,opcode,employeename,deptid from pub_employee where usestatus=1 order by employeeid";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("employeename", "varchar", "姓名")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("employeeid", "number", "人员ID")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("deptid", "number", "部门ID")));
		return qc;
	}

	public String[] getColumns() {
		return new String[] { "employeeid", "opcode", "employeename" };
	}

	public String getDesc() {
		return "选择人员(多选)";
	}
}
