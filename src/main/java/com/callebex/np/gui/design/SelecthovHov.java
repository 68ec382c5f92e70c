/*
 * Hov for choosing a registered hov entry, listing hovname and classname rows from the np_hov
 * table sorted by hovname. The table model, query condition and column list all use the same two
 * columns, so the search form, the grid and the returned values line up.
 */
package com.callebex.np.gui.design;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Picks a registered hov (np_hov): returns hovname and the hov classname.
 */
public class SelecthovHov extends CHovBase {
	/**
	 * Turns on search mode with a titled search form; the search fields come from getQuerycond.
	 */
	public SelecthovHov() {
		setUsesearchmode(true);
		setSearchtitle("搜索HOV");
	}

	/**
	 * Display columns must match the select list of getDefaultsql by name so query results bind to
	 * the grid.
	 */
	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("hovname", "varchar", "HOV名"));
		cols.add(new DBColumnDisplayInfo("classname", "varchar", "类名"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select hovname,classname from np_hov order by hovname";
	}

	/**
	 * Builds one condition line per column, each owned by the same Querycond, so users can filter
	 * on either name.
	 */
	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("hovname", "varchar", "HOV名")));
		qc.add(new Querycondline(qc, new DBColumnDisplayInfo("classname", "varchar", "类名")));
		return qc;
	}

	/**
	 * Same names and order as the select list of getDefaultsql.
	 */
	public String[] getColumns() {
		return new String[] { "hovname", "classname" };
	}

	public String getDesc() {
		return "选择HOV";
	}
}
