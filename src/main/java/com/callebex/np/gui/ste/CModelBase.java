/*
 * Holds what single-table and master/detail models share: the op id, the query-thread flag,
 * lookups of attachment classes, and a quick-approval runner that reaches the approval engine only
 * through reflection. doQfaction picks the document model (the master for a master/detail model)
 * and finds the flow and the document's approval instance. It then calls every doAction method of
 * the engine and requeries, so the screen shows the new state.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Common base of the single-table model (CSteModel) and the master/detail model (CMdeModel):
 * op id, query thread flag, quick-approval action and the attachment hooks.
 */
public abstract class CModelBase implements ActionListener {
	protected String opid = "";
	/**
	 * true: queries run in a background thread with a progress dialog.
	 */
	protected boolean usequerythread = true;

	public String getOpid() {
		return opid;
	}

	public void setOpid(String opid) {
		// Null is stored as "", so getOpid never returns null and length checks need no null
		// guard.
		this.opid = opid == null ? "" : opid;
	}

	public void setUsequerythread(boolean usequerythread) {
		this.usequerythread = usequerythread;
	}

	/**
	 * Attachment classes ("classname" of np_efiles_op_class) of one ste of this op.
	 */
	public String[] getOpefileClassnames(String opid, String steclassname) throws Exception {
		// numberLiteral puts opid in unquoted only when it is a number, and otherwise the word
		// null. steclassname is quoted, with its single quotes doubled.
		String sql = "select classname from np_efiles_op_class where opid=" + numberLiteral(opid)
				+ " and steclassname='" + (steclassname == null ? "" : steclassname.replace("'", "''"))
				+ "' order by classname";
		// At most 1000 class names are read.
		DBTableModel dm = new RemotesqlHelper().doSelect(sql, 0, 1000);
		String[] names = new String[dm.getRowCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = dm.getItemValue(i, "classname");
		}
		return names;
	}

	/**
	 * Called after the attachments of a record changed (upload or delete).
	 */
	public void onUploadefilesuccess(String opid, String pkid) {
	}

	/**
	 * Adds files (clipboard or chooser) as attachments of the record pkid. 0 = uploaded.
	 */
	public int pasteUploadefiles(String pkid) {
		// -1 means nothing was uploaded; CSteModel overrides this method.
		return -1;
	}

	/**
	 * Runs a quick-approval action ("审批通过", "审批驳回", ...) of flow pid on the current
	 * document (row getRow() of the master/single table). The engine (com.callebex.qf.common) is
	 * looked up at run time, as the quick-approval package builds on this one.
	 */
	public void doQfaction(String pid, String action, String msg) {
		CSteModel doc;
		DBTableModel dtldm = null;
		// For a master/detail model the document is the master's current row, and the detail rows
		// go along with it; a single table sends no detail model.
		if (this instanceof CMdeModel) {
			doc = ((CMdeModel) this).getMasterModel();
			dtldm = ((CMdeModel) this).getDetailModel().getDBtableModel();
		} else {
			doc = (CSteModel) this;
		}
		int row = doc.getRow();
		// Without a current row nothing runs and no message is shown.
		if (row < 0)
			return;
		try {
			DBTableModel dm = doc.getDBtableModel();
			// The document id is the primary key value of the current row.
			String docid = dm.getItemValue(row, dm.getPkcolname());
			ClassLoader cl = DefaultNPParam.classloader;
			Class<?> eng = Class.forName("com.callebex.qf.common.QfEngineer", true, cl);
			Object opqfs = eng.getMethod("downloadOpqfsDesignmode", String.class).invoke(null, getOpid());
			Object qf = opqfs.getClass().getMethod("getQf", String.class).invoke(opqfs, pid);
			if (qf == null)
				throw new Exception("找不到审批流程" + pid);
			DBTableModel inst = (DBTableModel) eng.getMethod("queryQfinstance", String.class, String.class,
					String.class).invoke(null, getOpid(), pid, docid);
			String instid = "", instdtlid = "";
			int levelid = 0;
			// With no instance row yet, the ids stay empty and the level is 0. An empty nextlevel
			// also gives 0, while "3" gives level 3.
			if (inst.getRowCount() > 0) {
				instid = inst.getItemValue(0, "instid");
				instdtlid = inst.getItemValue(0, "instdtlid");
				String next = inst.getItemValue(0, "nextlevel");
				levelid = next == null || next.length() == 0 ? 0 : Integer.parseInt(next);
			}
			Object mgr = Class.forName("com.callebex.qf.common.QfEngineerManager", true, cl).getMethod("getInstance")
					.invoke(null);
			Object engine = mgr.getClass().getMethod("createQfEngineer").invoke(mgr);
			// Every public method named doAction is invoked with these ten arguments on the engine
			// object made by the manager.
			for (Method m : eng.getMethods()) {
				if (m.getName().equals("doAction"))
					m.invoke(engine, this, dm, dtldm, docid, qf, instid, instdtlid, levelid, action, msg);
			}
			doc.doRequery();
		} catch (InvocationTargetException e) {
			doc.errorMessage("错误", e.getCause().getMessage());
		} catch (Exception e) {
			doc.errorMessage("错误", e.getMessage());
		}
	}

	static String numberLiteral(String s) {
		// Accepts an optional minus sign, digits and an optional decimal part: "12" and "-3.5"
		// pass, while "1e3" and "" give "null".
		if (s == null || !s.matches("-?[0-9]+(\\.[0-9]+)?"))
			return "null";
		return s;
	}
}
