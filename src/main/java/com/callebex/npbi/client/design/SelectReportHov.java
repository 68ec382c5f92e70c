/*
 * Supplies the settings for a report-picking lookup: it lists the np_op rows whose classname is
 * 'bireport', shows their code, name and function ID, and offers a search form on code and
 * function ID.
 */
package com.callebex.npbi.client.design;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.table.TableModel;

public class SelectReportHov extends CHovBase {

	public SelectReportHov() throws HeadlessException {
		super();
		// Turns on search mode, titled "Search reports".
		setUsesearchmode(true);
		setSearchtitle("搜索报表");
	}

	@Override
	protected TableModel createTablemodel() {
		// Column names must match the columns returned by getDefaultsql.
		Vector dispcolumns = new Vector();
		dispcolumns.add(new DBColumnDisplayInfo("opcode","varchar","操作码"));
		dispcolumns.add(new DBColumnDisplayInfo("opname","varchar","名称"));
		dispcolumns.add(new DBColumnDisplayInfo("opid","number","功能ID"));
		DBTableModel tm = new DBTableModel(dispcolumns);
		return tm;
	}

	@Override
	public String getDefaultsql() {
		// Selects every column, but only the three columns declared in createTablemodel are shown.
		String sql = "select * from np_op where classname='bireport'";
		return sql;
	}

	@Override
	public String getDesc() {
		return "选择主表";
	}

	@Override
	public Querycond getQuerycond() {
		// The search offers opcode and opid, not opname.
		Querycond cond = new Querycond();
		DBColumnDisplayInfo opcode = new DBColumnDisplayInfo("opcode","varchar","操作码");
		cond.add(new Querycondline(cond,opcode));
		DBColumnDisplayInfo opid = new DBColumnDisplayInfo("opid","number","功能ID");
		cond.add(new Querycondline(cond,opid));
		return cond;
	}

}
