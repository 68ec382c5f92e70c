/*
 * Detail model with no database table (its table name is empty) whose five columns are declared in
 * code. loadDBColumnInfos calls the base version first, appends sid, id1, id2, waittable and sql,
 * then rebuilds dbmodel and sumdbmodel from the extended list. The models are created after the
 * columns are added, so they include all five columns.
 */
package com.callebex.npclient.querylock;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

/**
 * 被总单会话阻塞、等待同一锁(id1,id2)的会话。没有数据库表，由QuerylockMde.doQuery填入。
 */
public class LockwaitDetail extends CDetailModel {

	public LockwaitDetail(CFrame parentframe, String title, CMdeModel mdemodel) throws HeadlessException {
		super(parentframe, title, mdemodel);
	}

	public String getTablename() {
		return "";
	}

	protected void loadDBColumnInfos() {
		super.loadDBColumnInfos();
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("sid", "number", "会话"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("id1", "varchar", "id1"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("id2", "varchar", "id2"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("waittable", "varchar", "等待的表"));
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("sql", "varchar", "语句"));
		dbmodel = new DBTableModel(formcolumndisplayinfos);
		sumdbmodel = new Sumdbmodel(dbmodel);
	}
}
