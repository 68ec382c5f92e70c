/*
 * Client model for file authorization rows, each granting a role (authtype "1") or an employee
 * (authtype "2") rights on a file. Shown rows belong to the first id in fileids, which
 * getOtherWheres selects, and the two toolbar commands add role or employee rows for that file. On
 * save, on_beforesave validates every row, then syncAuthRows copies the first file's grants onto
 * each other id by appending their rows to the same table model. on_aftersave re-queries
 * afterwards. dataLoaded keeps the sync to one run per set of edits.
 */
package com.callebex.efiles.fileauth;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.efiles.dirauth.Employee_hov;
import com.callebex.efiles.dirauth.Multi_role_hov;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;

import org.apache.log4j.Category;

public class Fileauth_ste extends CSteModelAp{

	Category logger=Category.getInstance(Fileauth_ste.class);
	/**
	 * While empty, queries match nothing and the add commands fall through to the parent.
	 */
	Vector<String> fileids=new Vector<String>();
	public Fileauth_ste(CFrame frame) throws HeadlessException {
		super(frame, "文件授权");
	}


	public String getTablename() {
		return "np_efiles_file_auth_v";
	}

	public String getSaveCommandString(){
		return "com.callebex.efiles.fileauth.Fileauth_ste.保存文件授权";
	}
	
	public Vector<String> getFileids() {
		return fileids;
	}

	public void setFileids(Vector<String> fileids) {
		this.fileids = fileids;
	}

	/**
	 * True once syncAuthRows has merged the other files' rows into dbmodel; any cell edit and
	 * every save clear it, so the next save rebuilds them.
	 */
	boolean dataLoaded=false;
	@Override
	public int on_beforesave() {
		if (super.on_beforesave()!=0) return -1;

		//检查数据完整性
		for (int i=0;i<dbmodel.getRowCount();i++){
			String fileid=dbmodel.getItemValue(i, "fileid");
			String authtype=dbmodel.getItemValue(i, "authtype");
			String roleid=dbmodel.getItemValue(i, "roleid");
			String employeeid=dbmodel.getItemValue(i, "employeeid");
			if (fileid.length()==0){
				warnMessage("提示","第"+(i+1)+"行必须输入fileid");
				return -1;
			}
			if (authtype.length()==0){
    			warnMessage("提示","第"+(i+1)+"行必须输入授权类型");
    			return -1;
			}
			if ("1".equals(authtype)){
				if (roleid.length()==0){
    				warnMessage("提示","第"+(i+1)+"行角色授权，必须输入角色");
    				return -1;
				}
			}else if ("2".equals(authtype)){
				if (employeeid.length()==0){
    				warnMessage("提示","第"+(i+1)+"行人员授权，必须输入人员");
    				return -1;
				}
			}
		}
		
		// A retried save with no edits in between skips the sync, as the merged rows are already
		// in dbmodel.
		if (!dataLoaded){
			try{
			    syncAuthRows();
			    dataLoaded=true;
			    // Refreshes the view, which now also lists the other files' rows.
			    tableChanged();
			}catch(Exception e){
				logger.error("error",e);
				errorMessage("错误", e.getMessage());
				return -1;
			}
		}
		
		//更新缓存
		DBTableModel changeData=dbmodel.getModifiedData();
		for (int i=0;i<changeData.getRowCount();i++){
			String fileid=changeData.getItemValue(i, "fileid");
			ChangepointClientCache.getInstance().cacheUpdate("电子档案文件授权缓存",fileid);
		}
		return 0;
	}
	
	/**
	 * For each file after the first, loads its stored rows and matches them with the first file's
	 * current rows by authorization key. Keys missing on that file are appended as new rows, keys
	 * on both get their non-key columns copied, and keys only on that file, or stored twice, are
	 * marked status 3 for deletion. The result is appended to dbmodel so one save writes every
	 * file.
	 */
	private void syncAuthRows() throws Exception{
		// Other files' rows left by an earlier sync whose save failed are dropped; they are rebuilt
		// below from the server's rows and the current edits.
		for (int r=dbmodel.getRowCount()-1;r>=0;r--){
			// indexOf > 0 matches only ids after the first, so the first file's own rows stay.
			if (fileids.indexOf(dbmodel.getItemValue(r, "fileid"))>0)
				dbmodel.getDataVector().removeElementAt(r);
		}
		// orgDbModel is the source of the first file's current grants that the loops below read.
		DBTableModel orgDbModel=dbmodel.copyStruct();
		orgDbModel.bindMemds(dbmodel);
		
		//已有的数据，原始信息KEY = ROW INDEX
		HashMap orgDataMap=new HashMap();
		for (int i=0;i<orgDbModel.getRowCount();i++){
			// Rows already marked 3 are left out, so a grant removed from the first file ends up
			// deleted on the other files too.
			if (orgDbModel.getdbStatus(i)==3) continue;
			String authKey=buildAuthKey(orgDbModel,i);
			// If two source rows share a key, the later row index wins.
			orgDataMap.put(authKey, i);
		}
		//为各个fileid增加权限设置
		for (int i=1;i<fileids.size();i++){
			String fileid=fileids.get(i);
			DBTableModel fmodel=loadAuthTable(fileid);
			//各文件的已有数据信息，KEY = ROW INDEX
			HashMap fdataMap=new HashMap();
			for (int j=0;j<fmodel.getRowCount();j++){
				String authKey=buildAuthKey(fmodel,j);
				//去除可能存在的重复数据
				if (fdataMap.get(authKey)!=null){
					fmodel.setdbStatus(j, 3);
				}else{
					fdataMap.put(authKey, j);
				}
			}
			
			//添加新增的权限行
			for (Iterator keys=orgDataMap.keySet().iterator();keys.hasNext();){
				String authKey=(String)keys.next();
				int orgIndex=((Integer)orgDataMap.get(authKey)).intValue();
				Integer fIndex=(Integer)fdataMap.get(authKey);
				if (fIndex==null){
					//fmodel中不存在该数据，应该添加新行
					int newRow=fmodel.getRowCount();
					fmodel.appendRow();
					fmodel.bindDbmodel(newRow, orgDbModel, orgIndex);
					fmodel.setItemValue(newRow, "seqid", "");
					fmodel.setItemValue(newRow, "fileid",fileid);

					fmodel.setdbStatus(newRow, 1);
					
					
				}else{
					//更新非KEY值
	    			int frow=fIndex.intValue();
    				// seqid and fileid keep this file's values and every other column takes the
    				// source's, and the row is marked status 2 even when nothing differs.
    				for (int col=0;col<orgDbModel.getColumnCount();col++){
    					String colname=orgDbModel.getColumnDBName(col);
    					if (colname.equalsIgnoreCase("seqid"))
    						continue;
    					if (colname.equalsIgnoreCase("fileid"))
    						continue;
    					fmodel.setItemValue(frow, colname, orgDbModel.getItemValue(orgIndex,colname));
    				}
    				
    				fmodel.setdbStatus(frow, 2);
				}
			}
			
			//修改没有出现的权限行
			for (Iterator keys=fdataMap.keySet().iterator();keys.hasNext();){
				String authKey=(String)keys.next();
				int orgIndex=((Integer)fdataMap.get(authKey)).intValue();
				if (orgDataMap.get(authKey)==null){
					//原始数据中不存在该数据, 应该删除
					fmodel.setdbStatus(orgIndex, 3);
				}
			}
			//把fmodel中的数据复制到dbmodel
			for (int i3=0;i3<fmodel.getRowCount();i3++){
				int newRow=dbmodel.getRowCount();
				dbmodel.appendRow();
				dbmodel.bindDbmodel(newRow, fmodel, i3);
			}
			
			fmodel.clearAll();
		}
	}
	
	/**
	 * Joins authtype, roleid and employeeid with ":", e.g. authtype "2", blank roleid and employee
	 * E9 give "2::E9"; permission columns, seqid and fileid are not part of it.
	 */
	private String buildAuthKey(DBTableModel dbmodel,int row){
    	StringBuffer oribuf=new StringBuffer();
		String authtype=dbmodel.getItemValue(row, "authtype");
		String roleid=dbmodel.getItemValue(row, "roleid");
		String employeeid=dbmodel.getItemValue(row, "employeeid");
		oribuf.append(authtype).append(":");
		oribuf.append(roleid).append(":");
		oribuf.append(employeeid);
		return oribuf.toString();
	}
	
	/**
	 * Selects every stored row for one file from the view, with the id quoted by toSqlLiteral.
	 */
	private DBTableModel loadAuthTable(String fileid) throws Exception{
    	String sql="select * from "+getTablename()+" where fileid="+toSqlLiteral(fileid);
    	RemotesqlHelper helper=new RemotesqlHelper();
    	return helper.doSelect(sql, 0, 1000000);
	}
	
	/**
	 * Wraps a value in single quotes and doubles any inside it, so O'Neil becomes 'O''Neil'; null
	 * becomes ''.
	 */
	private static String toSqlLiteral(String value){
		return "'"+(value==null?"":value.replace("'", "''"))+"'";
	}
	
	protected int on_actionPerformed(String command) {
		// With no file ids there is no target file, so every command goes to the parent.
		if (fileids.size()==0) return super.on_actionPerformed(command);
		String fileid=fileids.elementAt(0);

		if ("增加角色授权".equals(command)){
			//打开角色选择
    		Multi_role_hov hov=new Multi_role_hov();
    		DBTableModel rolemodel=hov.showDialog((Frame)null,"选角色","rolename","","");
    		// A cancelled or empty pick adds nothing; otherwise the chosen rows are read from the
    		// picker table's selection.
    		if (rolemodel==null) return 0;
    		if (rolemodel.getRowCount()==0) return 0;
    		
    		JTable roletable=hov.getDlgtable();
    		int[] selrow=roletable.getSelectedRows();
    		DBTableModel smodel=(DBTableModel)roletable.getModel();
    		for (int i=0;selrow!=null && i<selrow.length;i++){
    			int row=selrow[i];
    			String roleid=smodel.getItemValue(row,"roleid");
    			String rolename=smodel.getItemValue(row,"rolename");
    			// A role already on any row is skipped, so picking it twice adds one row.
    			int sameRow=dbmodel.searchColumnvalue("roleid",roleid);
    			if (sameRow<0){
    				//在角色描述中增加
    				int lastrow=dbmodel.getRowCount();
    				dbmodel.appendRow();
    				dbmodel.setItemValue(lastrow, "fileid", fileid);
    				dbmodel.setItemValue(lastrow, "authtype", "1");
    				dbmodel.setItemValue(lastrow, "roleid", roleid);
    				dbmodel.setItemValue(lastrow, "rolename", rolename);
    			    // New grants allow preview, download and print ("1") but not delete or modify
    			    // ("0").
    			    dbmodel.setItemValue(lastrow, "delfile", "0");
    			    dbmodel.setItemValue(lastrow, "modifyfile", "0");
    			    dbmodel.setItemValue(lastrow, "previewfile", "1");
    			    dbmodel.setItemValue(lastrow, "downloadfile", "1");
    			    dbmodel.setItemValue(lastrow, "printfile", "1");
    			}
    		}
    		tableChanged();
    		return 0;
		}else if ("增加人员授权".equals(command)){
			//打开人员选择界面
    		Employee_hov employee_hov=new Employee_hov();
    		DBTableModel employeemodel=employee_hov.showDialog((Frame)null,"选人员","employeename","","");
    		if (employeemodel==null) return 0;
    		if (employeemodel.getRowCount()==0) return 0;
    		
    		JTable employeetable=employee_hov.getDlgtable();
    		int[] selrow=employeetable.getSelectedRows();
    		DBTableModel smodel=(DBTableModel)employeetable.getModel();
    		for (int i=0;selrow!=null && i<selrow.length;i++){
    			int row=selrow[i];
    			String employeeid=smodel.getItemValue(row,"employeeid");
    			String employeename=smodel.getItemValue(row,"employeename");
    			// Same duplicate check as for roles, here on employeeid.
    			int sameRow=dbmodel.searchColumnvalue("employeeid",employeeid);
    			if (sameRow<0){
    				//在人员授权中增加
    				int lastrow=dbmodel.getRowCount();
    				dbmodel.appendRow();
    				dbmodel.setItemValue(lastrow, "fileid", fileid);
    				dbmodel.setItemValue(lastrow, "authtype", "2");
    				dbmodel.setItemValue(lastrow, "employeeid", employeeid);
    				dbmodel.setItemValue(lastrow, "employeename", employeename);
                    dbmodel.setItemValue(lastrow, "delfile", "0");
                    dbmodel.setItemValue(lastrow, "modifyfile", "0");
                    dbmodel.setItemValue(lastrow, "previewfile", "1");
                    dbmodel.setItemValue(lastrow, "downloadfile", "1");
                    dbmodel.setItemValue(lastrow, "printfile", "1");
    			}
    		}
    		tableChanged();
    		return 0;
    		
		}else{
			return super.on_actionPerformed(command);
		}
	}


	protected String getOtherWheres() {
		// "1=2" is never true, so an empty id list queries no rows.
		if (fileids.size()==0)
			return "1=2";
		else{
			String fileid=fileids.elementAt(0);
		    return "fileid="+toSqlLiteral(fileid);
		}
	}


	protected void on_aftersave() {
		// Re-queries so the table again holds the first file's stored rows, and the next save
		// syncs afresh.
		dataLoaded=false;
		doQuery("");
	}


	@Override
	protected void on_itemvaluechange(int row, String colname,
			String pre_itemvalue) {
		// Any edit makes the merged rows stale, so the next save syncs again.
		dataLoaded=false;
		super.on_itemvaluechange(row, colname, pre_itemvalue);
	}

	/**
	 * These command strings must match the ones compared in on_actionPerformed.
	 */
	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("增加角色授权", "增加角色授权");
		tb.addCommandbutton("增加人员授权", "增加人员授权");
		return tb;
	}
}
