/*
 * Resolves a user's three rights on a report-center directory: manage, query and export. Both
 * getAuth variants follow one order: user id "0" gets all rights; otherwise the directory itself
 * is checked, then each parent in the order given, stopping at the first result. If nothing
 * matches, an instance with all flags false is returned. For a single directory, its inputman gets
 * full rights; otherwise an employee grant wins over a role grant. One variant queries the
 * database remotely; the other reads the in-memory models of RptcentCacheHelper.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.rptcenter.wrap.RptcentCacheHelper;

import java.awt.Frame;
import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Category;

public class DirauthInfo {
	boolean masterflag;
	boolean queryflag;
	boolean exportflag;
	public boolean isMasterflag() {
		return masterflag;
	}
	public void setMasterflag(boolean masterflag) {
		this.masterflag = masterflag;
	}
	public boolean isQueryflag() {
		return queryflag;
	}
	public void setQueryflag(boolean queryflag) {
		this.queryflag = queryflag;
	}
	public boolean isExportflag() {
		return exportflag;
	}
	public void setExportflag(boolean exportflag) {
		this.exportflag = exportflag;
	}
	
	/**
	 * A null from queryAuthFromDb means "no grant here", so the search moves on to the parents. A
	 * grant row whose flags are all "0" still counts as found and stops the search with no rights.
	 */
	public static DirauthInfo getAuth(Vector<String> parentdirids,String dirid,String userid,String roleid){
		DirauthInfo result=null;
		if(userid.equals("0")){
			result=new DirauthInfo();
			result.masterflag=true;
			result.queryflag=true;
			result.exportflag=true;
			return result;
		}
		result=queryAuthFromDb(dirid, userid, roleid);
		if(result==null){
			for(String pdirid:parentdirids){
				result=queryAuthFromDb(pdirid, userid, roleid);
				if(result!=null)
					return result;
			}
		}
		if(result==null){
			result=new DirauthInfo();
		}
		return result;
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		return value==null ? null : value.replace("'", "''");
	}
	
	/**
	 * The first query fetches the directory row. If it is absent the method returns null; if the
	 * employee is its inputman, all rights are granted.
	 */
	private static DirauthInfo queryAuthFromDb(String dirid,String employeeid,String roleid){
		DirauthInfo result=null;
		String sql="select * from np_rptcent_dir where dirid='"+escapeSql(dirid)+"'";
		RemotesqlHelper helper=new RemotesqlHelper();
		DBTableModel tm=null;
		
		try{
			tm=helper.doSelect(sql, 0, 1);
			if(tm.getRowCount()==0)
				return result;
			
			// The directory's own inputman gets full rights. A null inputmanid matches nobody.
			if(employeeid.equals(tm.getItemValue(0, "inputmanid"))){
				result=new DirauthInfo();
				result.masterflag=true;
				result.queryflag=true;
				result.exportflag=true;
				return result;
			}
		}catch(Exception e){
			Category.getInstance(DirauthInfo.class).error("error", e);
			CMessageDialog.errorMessage((Frame)null, "错误", e.getMessage());
			return result;
		}
		
		// Selects this directory's rows that are either role grants for roleid or employee grants
		// for employeeid; the parentheses keep the dirid condition applying to both branches.
		sql="select * from np_rptcent_dir_auth where dirid='"+escapeSql(dirid)+"' and (authtype=1 and roleid='"+escapeSql(roleid)+
				"' or authtype=2 and employeeid='"+escapeSql(employeeid)+"')";	
		tm=null;
		try{
			tm=helper.doSelect(sql, 0, 1000);
		}catch(Exception e){
			CMessageDialog.errorMessage((Frame)null, "错误", e.getMessage());
			return result;
		}
		
		// Employee rows are checked first, so an employee grant wins even when a role row comes
		// earlier in the result.
		for(int i=0;i< tm.getRowCount();i++){
			if(employeeid.equals(tm.getItemValue(i, "employeeid"))){
				result=new DirauthInfo();
				result.loadFlags(tm, i);
				return result;
				
			}
		}
		for(int i=0;i< tm.getRowCount();i++){
			if(roleid.equals(tm.getItemValue(i, "roleid"))){
				result=new DirauthInfo();
				result.loadFlags(tm, i);
				return result;
				
			}
		}
		return result;
	}
	public static DirauthInfo getAuth(Connection con,Vector<String> parentdirids,String dirid,String userid,String roleid){
		DirauthInfo result=null;
		if(userid.equals("0")){
			result=new DirauthInfo();
			result.masterflag=true;
			result.queryflag=true;
			result.exportflag=true;
			return result;
		}
		result=queryAuthFromCache(con,dirid, userid, roleid);
		if(result==null){
			for(String pdirid:parentdirids){
				result=queryAuthFromCache(con,pdirid, userid, roleid);
				if(result!=null)
					return result;
			}
		}
		if(result==null){
			result=new DirauthInfo();
		}
		return result;		
	}
	/**
	 * searchByindex returns matching positions or null, and only the first position is used.
	 * Lookups go in this order: directory inputman, employee index keyed by dirid and employeeid,
	 * then role index keyed by dirid and roleid.
	 */
	private static DirauthInfo queryAuthFromCache(Connection con,String dirid,String employeeid,String roleid){
		DirauthInfo result=null;
		//检查目录的管理者
		int[] dirpos=
			RptcentCacheHelper.getInstance().rptcentDirModel.searchByindex(new String[] {dirid});
		if(dirpos==null){
			return result;
		}
		if(employeeid.equals(RptcentCacheHelper.getInstance().rptcentDirModel.getItemValue(dirpos[0],"inputmanid"))){
			result=new DirauthInfo();
			result.masterflag=true;
			result.queryflag=true;
			result.exportflag=true;
			return result;
		}
	
		//按人员查找授权
		int[] authpos=RptcentCacheHelper.getInstance().rptcentDirEmployeeAuthModel.searchByindex(
				new String[]{dirid,employeeid});
		if(authpos!=null){
			result=new DirauthInfo();
			result.loadFlags(RptcentCacheHelper.getInstance().rptcentDirEmployeeAuthModel,authpos[0]);
			return result;
		}
		//按角色查找授权
		authpos=RptcentCacheHelper.getInstance().rptcentDirRoleAuthModel.searchByindex(
				new String[]{dirid,roleid});
		if(authpos!=null){
			result=new DirauthInfo();
			result.loadFlags(RptcentCacheHelper.getInstance().rptcentDirRoleAuthModel,authpos[0]);
			return result;
		}
		
		return result;
	}
	/**
	 * Only the exact string "1" sets a flag; null, "0" or any other value gives false.
	 */
	private void loadFlags(DBTableModel tm,int lineno){
		masterflag="1".equals(tm.getItemValue(lineno, "masterflag"));
		queryflag="1".equals(tm.getItemValue(lineno, "queryflag"));
		exportflag="1".equals(tm.getItemValue(lineno, "exportflag"));
	}
}
