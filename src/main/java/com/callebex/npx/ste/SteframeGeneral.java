/*
 * A query-only single-table frame configured by a zx file. The constructor reads the Zxconfig into
 * a field shared with ZxSteModel, which reads from the view or table and takes its columns from
 * the file when the file lists any. The master-detail and report frames reuse zxtable.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.io.File;
import java.util.Vector;

/**
 * 通用单表功能(np_op.classname=stegeneral)：按专项文件的配置显示视图(或表)的数据。
 * 没有通用的保存命令，只用于查询。
 */
public class SteframeGeneral extends Steframe {
	protected Zxconfig zxconfig;

	public SteframeGeneral(File zxfile) throws Exception {
		super();
		zxconfig = ZxzipWriter.readZxconfig(zxfile);
		setTitle(zxconfig.opname);
		setOpid(zxconfig.opid);
	}

	protected CSteModel getStemodel() {
		return new ZxSteModel(this, zxconfig.opname);
	}

	/**
	 * 有视图用视图，否则用表
	 */
	public static String zxtable(String viewname, String tablename) {
		// A null or empty view name falls back to the table: zxtable("v_a","a") gives v_a, and
		// zxtable("","a") gives a.
		return viewname != null && viewname.length() > 0 ? viewname : tablename;
	}

	class ZxSteModel extends CSteModelAp {
		ZxSteModel(CFrame frame, String title) {
			super(frame, title);
		}

		public String getTablename() {
			return zxtable(zxconfig.viewname, zxconfig.tablename);
		}

		public String getSaveCommandString() {
			return "";
		}

		/**
		 * 专项文件有列定义时用它，否则从数据库取
		 */
		protected void loadDBColumnInfos() {
			if (zxconfig.rptmodelcols.isEmpty()) {
				super.loadDBColumnInfos();
				return;
			}
			// The column list is copied, so the model does not share the config's own vector.
			// dbmodel and sumdbmodel are rebuilt over these columns in place of the database
			// column lookup.
			formcolumndisplayinfos = new Vector<DBColumnDisplayInfo>(zxconfig.rptmodelcols);
			dbmodel = new DBTableModel(formcolumndisplayinfos);
			sumdbmodel = new Sumdbmodel(dbmodel);
		}
	}
}
