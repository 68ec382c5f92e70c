/*
 * Multi-select lookup over the np_task_service table, ordered by serviceid, with a search mode
 * titled "搜索服务". The table model shows five columns. servicetype is shown through a combobox that
 * maps 0, 1 and 2 to their labels. The query conditions filter on servicename, describ and
 * classname. getColumns names only four of the five columns and leaves servicetype out.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 选择可执行服务(多选), over the registered services (np_task_service). NP_task_ste makes one task
 * row for each selected service.
 */
public class ServiceHov extends CMultiHov {

	public ServiceHov() {
		setUsesearchmode(true);
		setSearchtitle("搜索服务");
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("serviceid", "number", "服务ID"));
		defs.add(new DBColumnDisplayInfo("servicename", "varchar", "服务名"));
		defs.add(new DBColumnDisplayInfo("describ", "varchar", "描述"));
		defs.add(new DBColumnDisplayInfo("classname", "varchar", "类名"));
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("servicetype", "number", "服务类型");
		// The stored number stays 0, 1 or 2, and only its label is shown, so a value of 1 appears
		// as 存储过程.
		dbc.setEditcomptype("combobox");
		dbc.addComboxBoxItem("0", "用户定义");
		dbc.addComboxBoxItem("1", "存储过程");
		dbc.addComboxBoxItem("2", "日志服务");
		defs.add(dbc);
		return new DBTableModel(defs);
	}

	public String getDefaultsql() {
		return "select serviceid,servicename,describ,classname,servicetype from np_task_service order by serviceid";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("servicename", "varchar", "服务名")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("describ", "varchar", "描述")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("classname", "varchar", "类名")));
		return qc;
	}

	public String[] getColumns() {
		return new String[] { "serviceid", "servicename", "describ", "classname" };
	}

	public String getDesc() {
		return "选择服务";
	}
}
