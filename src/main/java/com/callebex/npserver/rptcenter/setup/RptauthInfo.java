/*
 * Works out the query, edit, delete and export rights that one user and role hold on a report
 * inside a report directory. Both getAuth overloads check in the same order: directory master
 * rights, user "0", the report's creator, then explicit grant rows for the report. When no grant
 * row applies, the directory's query and export rights are the fallback. The first overload reads
 * np_rptcent and np_rptcent_auth through RemotesqlHelper and shows errors in a dialog. The second
 * passes the Connection to the directory check, reads the report tables from the
 * RptcentCacheHelper singleton and lets exceptions propagate.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.rptcenter.wrap.RptcentCacheHelper;

import java.awt.Frame;
import java.sql.Connection;
import java.util.Vector;

public class RptauthInfo {
	/**
	 * All four flags start false, so any early return that sets none of them denies every right.
	 */
	boolean queryflag;
	boolean editflag;
	boolean delflag;
	boolean exportflag;

	public boolean isQueryflag() {
		return queryflag;
	}

	public void setQueryflag(boolean queryflag) {
		this.queryflag = queryflag;
	}

	public boolean isEditflag() {
		return editflag;
	}

	public void setEditflag(boolean editflag) {
		this.editflag = editflag;
	}

	public boolean isDelflag() {
		return delflag;
	}

	public void setDelflag(boolean delflag) {
		this.delflag = delflag;
	}

	public boolean isExportflag() {
		return exportflag;
	}

	public void setExportflag(boolean exportflag) {
		this.exportflag = exportflag;
	}

	public static RptauthInfo getAuth(Vector<String> parentdirids, String dirid,
			String rptid, String userid, String roleid) {
		RptauthInfo obj = new RptauthInfo();
		DirauthInfo dirauth = DirauthInfo.getAuth(parentdirids, dirid, userid,
				roleid);
		if (dirauth.isMasterflag()) {
			obj.queryflag = true;
			obj.editflag = true;
			obj.delflag = true;
			obj.exportflag = true;
			return obj;
		}
		// A user id of "0" gets every right, whatever the directory and report rows say.
		if (userid.equals("0")) {
			obj.queryflag = true;
			obj.editflag = true;
			obj.delflag = true;
			obj.exportflag = true;
			return obj;
		}
		String sql = "select * from np_rptcent where id=" + sqlString(rptid);
		RemotesqlHelper sqlhelper = new RemotesqlHelper();
		Exception ee = null;
		DBTableModel model = null;
		try {
			model = sqlhelper.doSelect(sql, 0, 1000);
			// For an unknown report id all four flags stay false.
			if (model.getRowCount() == 0)
				return obj;
			// The user recorded as the report's creator (inputmanid) gets every right.
			if (model.getItemValue(0, "inputmanid").equals(userid)) {
				obj.queryflag = true;
				obj.editflag = true;
				obj.delflag = true;
				obj.exportflag = true;
				return obj;
			}

		} catch (Exception e) {
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			return obj;
		}

		// Matches grant rows for this directory and report that target either the role (authtype
		// 1) or the employee (authtype 2); and binds tighter than or, which groups each pair.
		sql = "select * from np_rptcent_auth where dirid=" + sqlString(dirid)
				+ " and  id=" + sqlString(rptid) + " and "
				+ "(authtype=1 and roleid=" + sqlString(roleid) + " or authtype=2 and employeeid="
				+ sqlString(userid) + ")";
		sqlhelper = new RemotesqlHelper();
		ee = null;
		model = null;
		try {
			model = sqlhelper.doSelect(sql, 0, 1000);
			// With no grant row, the directory decides: query is allowed, edit and delete are
			// refused, and export follows the directory. If the directory gives no query right
			// either, the empty loops below leave every flag false.
			if (model.getRowCount() == 0 && dirauth.queryflag) {
				obj.queryflag = true;
				obj.editflag = false;
				obj.delflag = false;
				obj.exportflag = true;
				if(dirauth.exportflag==false)
					obj.exportflag=false;
				return obj;
			}

		} catch (Exception e) {
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			return obj;
		}
		// An employee grant wins over a role grant when both match.
		for (int i = 0; i < model.getRowCount(); i++) {
			if (userid.equals(model.getItemValue(i, "employeeid"))) {
				obj.loadFlags(model, i);
				return obj;
			}
		}
		for (int i = 0; i < model.getRowCount(); i++) {
			if (roleid.equals(model.getItemValue(i, "roleid"))) {
				obj.loadFlags(model, i);
				return obj;
			}

		}
		return obj;

	}

	public static RptauthInfo getAuth(Connection con,Vector<String> parentdirids, String dirid,
			String rptid, String userid, String roleid) throws Exception {
		RptauthInfo obj = new RptauthInfo();
		DirauthInfo dirauth = DirauthInfo.getAuth(con,parentdirids, dirid, userid,
				roleid);
		if (dirauth.isMasterflag()) {
			obj.queryflag = true;
			obj.editflag = true;
			obj.delflag = true;
			obj.exportflag = true;
			return obj;
		}
		if (userid.equals("0")) {
			obj.queryflag = true;
			obj.editflag = true;
			obj.delflag = true;
			obj.exportflag = true;
			return obj;
		}
		// searchByindex returns null when the key is absent; otherwise only the first matching row
		// is used.
		int selectedrows[]=RptcentCacheHelper.getInstance().rptcentModel.searchByindex(new String[] {rptid});
		if(selectedrows==null)
			return obj;
		if (RptcentCacheHelper.getInstance().rptcentModel.getItemValue(selectedrows[0], "inputmanid").equals(userid)) {
			obj.queryflag = true;
			obj.editflag = true;
			obj.delflag = true;
			obj.exportflag = true;
			return obj;
		}

		// Employee and role grants sit in separate cached models, keyed by report, directory, and
		// user or role.
		selectedrows=RptcentCacheHelper.getInstance().rptcentEmployeeAuthModel.searchByindex(new String[] {rptid,dirid,userid});
		int selectedrolerows[]=RptcentCacheHelper.getInstance().rptcentRoleAuthModel.searchByindex(new String[] {rptid,dirid,roleid});
		if(selectedrows==null&&selectedrolerows==null&&dirauth.queryflag) {
				obj.queryflag = true;
				obj.editflag = false;
				obj.delflag = false;
				obj.exportflag = true;
				if(dirauth.exportflag==false)
					obj.exportflag=false;
				return obj;
		}
		// Employee grant first, role grant second, as in the SQL overload.
		if(selectedrows!=null) {
			obj.loadFlags(RptcentCacheHelper.getInstance().rptcentEmployeeAuthModel, selectedrows[0]);
			return obj;
		}
		if(selectedrolerows!=null) {
			obj.loadFlags(RptcentCacheHelper.getInstance().rptcentRoleAuthModel, selectedrolerows[0]);
			return obj;
		}
		return obj;

	}
	/**
	 * Builds a quoted SQL literal with embedded quotes doubled, so O'Neil becomes 'O''Neil'; null
	 * becomes the bare word null.
	 */
	private static String sqlString(String value) {
		if (value == null)
			return "null";
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Only the string "1" sets a flag; null, "0" or any other value clears it.
	 */
	void loadFlags(DBTableModel model, int row) {
		this.queryflag = "1".equals(model.getItemValue(row, "queryflag"));
		this.editflag = "1".equals(model.getItemValue(row, "editflag"));
		this.delflag = "1".equals(model.getItemValue(row, "delflag"));
		this.exportflag = "1".equals(model.getItemValue(row, "exportflag"));
	}
}
