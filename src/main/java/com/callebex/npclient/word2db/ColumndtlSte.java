/*
 * Defines a detail model whose four varchar columns hold table name, column name, type and
 * meaning, with no database table behind it. loadDBColumnInfos first runs the parent's setup, then
 * appends these columns and rebuilds both the table model and its summary model from them.
 */
package com.callebex.npclient.word2db;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

/**
 * 表的各列。没有数据库表，列由Word2dbMde从剪贴板填入。
 */
public class ColumndtlSte extends CDetailModel {

	public ColumndtlSte(CFrame frame, String name, CMdeModel parent) throws HeadlessException {
		super(frame, name, parent);
	}

	/**
	 * The empty table name ties this model to no database table.
	 */
	public String getTablename() {
		return "";
	}

	protected void loadDBColumnInfos() {
		super.loadDBColumnInfos();
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("tablename", "varchar", "表名"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("colname", "varchar", "列名"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("coltype", "varchar", "类型"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("coldesc", "varchar", "中文含意"));
		dbmodel = new DBTableModel(formcolumndisplayinfos);
		sumdbmodel = new Sumdbmodel(dbmodel);
	}
}
