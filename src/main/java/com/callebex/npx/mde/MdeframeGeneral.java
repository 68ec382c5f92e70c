/*
 * A query-only master-detail frame built from a zx file. The constructor reads the Zxconfig once,
 * and every inner model reads view names, table names and key columns from that shared field.
 * getMdeModel returns ZxMdeModel, whose factory methods create ZxMaster over viewname or tablename
 * and ZxDetail over viewname1 or tablename1. The detail's fkcolname1 is linked to the master's
 * pkcolname, and every save command string is empty.
 */
package com.callebex.npx.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npx.ste.SteframeGeneral;
import com.callebex.npx.ste.Zxconfig;
import com.callebex.npx.ste.ZxzipWriter;

import java.io.File;

/**
 * 通用主从功能(np_op.classname=mdegeneral)：按专项文件的配置，总单为视图(或表)，
 * 细单为视图1(或表1)，细单的fkcolname1关联总单的pkcolname。没有通用的保存命令，只用于查询。
 */
public class MdeframeGeneral extends MdeFrame {
	protected Zxconfig zxconfig;

	public MdeframeGeneral(File zxfile) throws Exception {
		super();
		// zxconfig must hold a value before any model is built, because all three inner classes
		// read it. A missing file, or a zip without zxconfig.json, throws from readZxconfig, so
		// the frame is never set up.
		zxconfig = ZxzipWriter.readZxconfig(zxfile);
		setTitle(zxconfig.opname);
		setOpid(zxconfig.opid);
	}

	protected CMdeModel getMdeModel() {
		return new ZxMdeModel(this, zxconfig.opname);
	}

	/**
	 * The master and detail models get the op name as their title, and the detail adds 细单 to it.
	 */
	class ZxMdeModel extends CMdeModelAp {
		ZxMdeModel(CFrame frame, String title) {
			super(frame, title);
		}

		protected CMasterModel createMastermodel() {
			return new ZxMaster(frame, zxconfig.opname, this);
		}

		protected CDetailModel createDetailmodel() {
			return new ZxDetail(frame, zxconfig.opname + "细单", this);
		}

		public String getMasterRelatecolname() {
			return zxconfig.pkcolname;
		}

		public String getDetailRelatecolname() {
			return zxconfig.fkcolname1;
		}

		public String getSaveCommandString() {
			return "";
		}
	}

	class ZxMaster extends CMasterModel {
		ZxMaster(CFrame frame, String title, CMdeModel mdemodel) {
			super(frame, title, mdemodel);
		}

		public String getTablename() {
			return SteframeGeneral.zxtable(zxconfig.viewname, zxconfig.tablename);
		}

		public String getSaveCommandString() {
			return "";
		}
	}

	class ZxDetail extends CDetailModel {
		ZxDetail(CFrame frame, String title, CMdeModel mdemodel) {
			super(frame, title, mdemodel);
		}

		public String getTablename() {
			return SteframeGeneral.zxtable(zxconfig.viewname1, zxconfig.tablename1);
		}
	}
}
