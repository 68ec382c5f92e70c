/*
 * Builds a query-only model from a dynamic report's zx file. Because the superclass constructor
 * already calls getTablename and loadDBColumnInfos, the file is read inside the super(...)
 * argument and its settings are passed through a per-thread slot. config() copies that slot into
 * zxconfig on first use.
 */
package com.callebex.npbireport.dynreport;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npbireport.dynreport.base.CReportZipReader;
import com.callebex.npx.ste.SteframeGeneral;
import com.callebex.npx.ste.Zxconfig;

import java.io.File;
import java.util.Vector;

/**
 * 动态报表的数据：按专项文件的视图(或表)查询，列用专项文件的列定义，没有时从数据库取。只查询不保存。
 */
public class CDynReportSteGeneral extends CSteModel {
	/** The settings read for the model being built: CSteModel's constructor already asks for the table and columns. */
	private static final ThreadLocal<Zxconfig> READING = new ThreadLocal<Zxconfig>();
	/**
	 * This field must have no initializer. An initializer would run after super() returns and wipe
	 * the value that config() stored during construction, and later reads would then find the slot
	 * already cleared.
	 */
	protected Zxconfig zxconfig;

	public CDynReportSteGeneral(CFrame frame, String title, File zxfile, String opid) throws Exception {
		super(frame, read(zxfile, title));
		// The slot is cleared once the superclass is built, so the thread keeps no settings for
		// the next model.
		READING.remove();
		setOpid(opid);
	}

	static String read(File zxfile, String title) throws Exception {
		CReportZipReader reader = new CReportZipReader();
		reader.readOp(zxfile);
		READING.set(reader.getConfig());
		return title;
	}

	Zxconfig config() {
		if (zxconfig == null)
			zxconfig = READING.get();
		return zxconfig;
	}

	public String getTablename() {
		return SteframeGeneral.zxtable(config().viewname, config().tablename);
	}

	public String getSaveCommandString() {
		return "";
	}

	protected void loadDBColumnInfos() {
		// When the file lists no columns, the database columns are loaded through CSteModel.
		// Otherwise the file's columns are copied into a new vector and the data and sum models
		// are rebuilt on it.
		if (config().rptmodelcols.isEmpty()) {
			super.loadDBColumnInfos();
			return;
		}
		formcolumndisplayinfos = new Vector<DBColumnDisplayInfo>(config().rptmodelcols);
		dbmodel = new DBTableModel(formcolumndisplayinfos);
		sumdbmodel = new Sumdbmodel(dbmodel);
	}
}
