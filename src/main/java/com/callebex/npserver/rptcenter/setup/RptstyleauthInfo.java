/*
 * Decides whether an employee may query a report style, either through a live SQL lookup (getAuth)
 * or through the in-memory indexes in RptcentCacheHelper (query). Both treat the absence of any
 * grant for the employee or role as permission to query. Both prefer an employee grant over a role
 * grant and read the chosen row's queryflag, where 1 means allowed.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.rptcenter.wrap.RptcentCacheHelper;

import java.awt.Frame;
import java.sql.Connection;

/**
 * 缓存中的报表样式授权
 *
 */
public class RptstyleauthInfo {
	String rptid;
	boolean queryflag;


	public static RptstyleauthInfo getAuth(String rptid, String stylename,
			String employeeid, String roleid) {
		RptstyleauthInfo myauth = new RptstyleauthInfo();
		myauth.rptid=rptid;
		// Each value has its quotes doubled. A row matches as a role grant only with authtype 1
		// and as an employee grant only with authtype 2, and at most 1000 rows are read.
		String sql = "select * from np_rptcent_style_auth" +
		" where id='"+quoteLiteral(rptid)+"'" +
		" and stylename='"+quoteLiteral(stylename)+"'" +
		" and (authtype=1 and roleid='"+quoteLiteral(roleid)+"' or authtype=2 and employeeid='"+quoteLiteral(employeeid)+"')";

		RemotesqlHelper sqlHelper =new RemotesqlHelper();
		DBTableModel tempmodel = null;
		try {
			tempmodel = sqlHelper.doSelect(sql, 0, 1000);
		} catch (Exception e) {
			// On a failed query an error dialog is shown and null is returned, so callers must
			// handle null as well as a false flag.
			CMessageDialog.errorMessage((Frame)null, "错误",e.getMessage());
			return null;
		}
		if (tempmodel.getRowCount()==0){
			myauth.queryflag=true;
			return myauth;
		}

		// Employee rows are scanned before role rows, so an employee grant with queryflag 0 denies
		// access even when the role grant allows it.
		for (int i=0;i<tempmodel.getRowCount();i++){
			if (employeeid.equals(tempmodel.getItemValue(i, "employeeid"))){
				myauth.loadQueryflag(tempmodel,i);
				return myauth;
			}
		}

		for (int i=0;i<tempmodel.getRowCount();i++){
			if (roleid.equals(tempmodel.getItemValue(i, "roleid"))){
				myauth.loadQueryflag(tempmodel,i);
				return myauth;
			}
		}

		return null;
	}

	public static RptstyleauthInfo query(Connection con,
			String rptid,String stylename,String employeeid,String roleid) throws Exception {
		RptstyleauthInfo myauth = new RptstyleauthInfo();
		myauth.rptid=rptid;
		// The indexes are keyed by (report id, style name, employee id) and (report id, style
		// name, role id); only the first matching row of each is used.
		int[] rs1=RptcentCacheHelper.getInstance()
			.rptcentStyleEmployeeAuthModel.searchByindex(new String[]{rptid,stylename,employeeid});
		int[] rs2=RptcentCacheHelper.getInstance()
			.rptcentStyleRoleAuthModel.searchByindex(new String[] { rptid,stylename, roleid });
		if (rs1==null&&rs2==null){
			myauth.queryflag=true;
			return myauth;
		}
		if (rs1!=null){
			myauth.loadQueryflag(RptcentCacheHelper.getInstance()
					.rptcentStyleEmployeeAuthModel, rs1[0]);
			return myauth;
		}else if (rs2!=null){
			myauth.loadQueryflag(RptcentCacheHelper.getInstance()
					.rptcentStyleRoleAuthModel, rs2[0]);
			return myauth;
		}else {
			return null;
		}
	}

	private static String quoteLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	private void loadQueryflag(DBTableModel tempmodel, int r) {
		String value = tempmodel.getItemValue(r, "queryflag");
		// Any value other than 1 counts as no query permission.
		this.queryflag =value.equals("1");
	}

	public boolean isQueryflag() {
		return queryflag;
	}




}
