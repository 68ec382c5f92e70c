/*
 * Master-detail model that applies the current role's authorization attributes for its operation.
 * The constructor hides columns and sets initial values from the attributes. Hooks block query,
 * new, delete, modify, save and export when the matching attribute is "true". A blocked action
 * puts a message in the master model's status and returns -1, except export, which returns 0.
 */
package com.callebex.npx.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModelListenerAdaptor;
import com.callebex.npx.ap.Aphelper;
import com.callebex.npx.ste.ApIF;
import com.callebex.npx.ste.Apinfo;

import java.awt.HeadlessException;
import java.util.Vector;

/**
 * 按角色授权属性(Ap)控制的主从模型：总单禁止查询、新增、修改、删除
 */
public abstract class CMdeModelAp extends CMdeModel implements ApIF {
	Vector<Apinfo> selfdefapinfos = new Vector<Apinfo>();

	/**
	 * The no-argument constructor installs no listener and applies no column attributes.
	 */
	public CMdeModelAp() {
	}

	public CMdeModelAp(CFrame frame, String title) throws HeadlessException {
		super(frame, title);
		mastermodel.addActionListener(new ApListener());
		if (getRuleeng() != null)
			getRuleeng().process(this, "自定义授权属性");
		for (DBColumnDisplayInfo c : mastermodel.getFormcolumndisplayinfos()) {
			// Attribute names use the lower-cased column name. For example, column DEPTID is
			// hidden when hide_deptid is "true", and it takes initvalue_deptid as its initial
			// value when that is non-empty.
			if ("true".equals(getApvalue("hide_" + c.getColname().toLowerCase())))
				c.setHide(true);
			String init = getApvalue("initvalue_" + c.getColname().toLowerCase());
			if (init != null && init.length() > 0)
				c.setInitvalue(init);
		}
	}

	public String getApvalue(String apname) {
		return Aphelper.getApvalue(getOpid(), apname);
	}

	public Vector<Apinfo> getParamapinfos() {
		return selfdefapinfos;
	}

	/**
	 * 规则"自定义授权属性"定义的授权属性
	 */
	public void addSelfdefapinfos(Vector<Apinfo> apinfos) {
		selfdefapinfos.addAll(apinfos);
	}

	public boolean isApCanquery() {
		// Any value other than the exact text "true", including a missing attribute (""), allows
		// the action.
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDQUERY));
	}

	public boolean isApCannew() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDNEW));
	}

	public boolean isApCanmodify() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDMODIFY));
	}

	public boolean isApCandelete() {
		return !"true".equals(getApvalue(Apinfo.APNAME_FORBIDDELETE));
	}

	protected int on_beforesave() {
		if ("true".equals(getApvalue(Apinfo.APNAME_FORBIDSAVE))) {
			getMasterModel().setStatusmessage("你没有保存的授权");
			return -1;
		}
		return super.on_beforesave();
	}

	/**
	 * 导出命令（导出、…导出为）且授权禁止导出
	 */
	public boolean forbidsExport(String command) {
		return (command.equals("导出") || command.endsWith("导出为")) && "true".equals(getApvalue(Apinfo.APNAME_FORBIDEXPORT));
	}

	protected int on_actionPerformed(String command) {
		// A blocked export returns 0 instead of -1, and the superclass handler is not called for
		// it.
		if (forbidsExport(command)) {
			getMasterModel().setStatusmessage("你没有导出的授权");
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	protected int on_beforemodifymaster(int row) {
		if (!isApCanmodify()) {
			getMasterModel().setStatusmessage("你没有修改的授权");
			return -1;
		}
		return super.on_beforemodifymaster(row);
	}

	class ApListener extends CSteModelListenerAdaptor {
		public int on_beforequery() {
			return check(isApCanquery(), "你没有查询的授权");
		}

		public int on_beforenew() {
			return check(isApCannew(), "你没有新增的授权");
		}

		public int on_beforedel(int row) {
			return check(isApCandelete(), "你没有删除的授权");
		}

		int check(boolean can, String message) {
			if (can)
				return 0;
			getMasterModel().setStatusmessage(message);
			return -1;
		}
	}
}
