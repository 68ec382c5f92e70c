/*
 * Table model behind the directory authorization screen, reading Np_efiles_dir_auth_v for one
 * directory id and saving through a named server command. Two toolbar commands open pickers for
 * roles or employees, and each newly chosen entry becomes one appended row with default permission
 * flags. Before saving, every row is checked for a directory and a complete grant type, and the
 * directory of each modified row is sent to the client cache.
 */
package com.callebex.efiles.dirauth;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.Frame;
import java.awt.HeadlessException;

public class Dirauth_ste extends CSteModelAp {
	/**
	 * Directory whose rows are loaded and whose id is written into new rows; it stays "0" until
	 * setDirid is called.
	 */
	String dirId = "0";
	
	public Dirauth_ste(CFrame frame) throws HeadlessException {
		super(frame,"目录授权");
        setUsequerythread(false);//同步查询
	}
	
	/**
	 * 获取表模型的名字
	 * 
	 * @return 表名
	 */
	public String getTablename() {
		return "Np_efiles_dir_auth_v";
	}
	
	public String getSaveCommandString() {
		return "com.callebex.efiles.dirauth.Dirauth_ste.npserver.efiles.保存目录授权";
	}
	
	/**
	 * Stops at the first bad row, returning -1 with a warning that numbers rows from 1, so index 2
	 * is reported as row 3. An authtype of "1" needs roleid and "2" needs employeeid; any other
	 * non-empty type passes without those checks.
	 */
	public int on_beforesave() {
		for (int i = 0; i < dbmodel.getRowCount(); i++) {
			String dirid = dbmodel.getItemValue(i, "dirid");
	    	String authtype = dbmodel.getItemValue(i, "authtype");
	    	String roleid = dbmodel.getItemValue(i, "roleid");
	    	String employeeid = dbmodel.getItemValue(i, "employeeid");
	    	if (dirid.length() == 0) {
	    		warnMessage("提示", "第" + (i + 1) + "行必须输入dirid");
	            return -1;
	        }
	    	if (authtype.length() == 0) {
	    		warnMessage("提示", "第" + (i + 1) + "行必须输入授权类型");
	            return -1; 
	        }else{
	        	if("1".equals(authtype)){
	        		if(roleid.length() == 0){
	        			warnMessage("提示", "第" + (i + 1) + "行角色授权，必须输入角色");
	        			return -1;
	        		}
	        	}else if("2".equals(authtype)){
	        		if(employeeid.length() == 0){
	        			warnMessage("提示", "第" + (i + 1) + "行人员授权，必须输入人员");
            			return -1;
	        		}
	        	}
	        }
		}
		
		//更改缓存
		DBTableModel deldata = dbmodel.getModifiedData();
    	for(int i=0;i<deldata.getRowCount();i++){
    		String dirid = deldata.getItemValue(i, "dirid");
    		ChangepointClientCache.getInstance().cacheUpdate("电子档案目录授权缓存", dirid);
    	}
		return super.on_beforesave();
	}
	
	/**
	 * Handles the two toolbar commands and passes any other command to the parent. Both branches
	 * return 0, also when the picker is closed with nothing chosen.
	 */
	protected int on_actionPerformed(String strCommandString) {
		if("增加角色授权".equals(strCommandString)){
			Multi_role_hov hov = new Multi_role_hov();
			DBTableModel retDbModel = hov.showDialog((Frame) null,"选角色","rolename","","");
			if ((retDbModel == null) || (retDbModel.getRowCount() == 0)) {
	            return 0;
	        }
			// Values are read from the rows selected in the picker's own table, not from the
			// returned model.
			int[] selrows = hov.getDlgtable().getSelectedRows();
			DBTableModel dlgTableModel = (DBTableModel) hov.getDlgtable().getModel();
			for (int i = 0; selrows != null && i < selrows.length; i++) {
				int row = selrows[i];
				String roleid = dlgTableModel.getItemValue(row, "roleid");
				String rolename = dlgTableModel.getItemValue(row, "rolename");
				
				// A role already present in the roleid column is skipped, so choosing it twice
				// adds only one row. The new row index equals the old row count: with 5 rows, the
				// appended row is index 5.
				if(dbmodel.searchColumnvalue("roleid", roleid) < 0){
					int myrow = dbmodel.getRowCount();
	                dbmodel.appendRow();
	                dbmodel.setItemValue(myrow, "dirid",dirId);
	                dbmodel.setItemValue(myrow, "authtype","1");
	                dbmodel.setItemValue(myrow, "roleid",roleid);
	                dbmodel.setItemValue(myrow, "rolename",rolename);
	                // Defaults grant listing, preview, download and print (1). Creating or
	                // deleting directories, creating or changing files and changing authorization
	                // are not granted (0).
	                dbmodel.setItemValue(myrow, "createdir","0");
	                dbmodel.setItemValue(myrow, "deldir","0");
	                dbmodel.setItemValue(myrow, "listfiles","1");
	                dbmodel.setItemValue(myrow, "createfile","0");
	                dbmodel.setItemValue(myrow, "modifyfile","0");
	                dbmodel.setItemValue(myrow, "previewfile","1");
	                dbmodel.setItemValue(myrow, "downloadfile","1");
	                dbmodel.setItemValue(myrow, "printfile","1");
	                dbmodel.setItemValue(myrow, "modifyauth","0");
				}
			}
			
			tableChanged();
	        return 0;
		}else if("增加人员授权".equals(strCommandString)){
			Employee_hov hov = new Employee_hov();
			DBTableModel retDbModel = hov.showDialog((Frame) null,"选人员","employeename","","");
			if ((retDbModel == null) || (retDbModel.getRowCount() == 0)) {
	            return 0;
	        }
			int[] selrows = hov.getDlgtable().getSelectedRows();
			DBTableModel dlgTableModel = (DBTableModel) hov.getDlgtable().getModel();
			for (int i = 0; selrows != null && i < selrows.length; i++) {
				int row = selrows[i];
				String employeeid = dlgTableModel.getItemValue(row, "employeeid");
				String employeename = dlgTableModel.getItemValue(row, "employeename");
				
				// Same as the role branch, but keyed on employeeid with authtype "2".
				if(dbmodel.searchColumnvalue("employeeid", employeeid) < 0){
					int myrow = dbmodel.getRowCount();
	                dbmodel.appendRow();
	                dbmodel.setItemValue(myrow, "dirid",dirId);
	                dbmodel.setItemValue(myrow, "authtype","2");
	                dbmodel.setItemValue(myrow, "employeeid",employeeid);
	                dbmodel.setItemValue(myrow, "employeename",employeename);
	                dbmodel.setItemValue(myrow, "createdir","0");
	                dbmodel.setItemValue(myrow, "deldir","0");
	                dbmodel.setItemValue(myrow, "listfiles","1");
	                dbmodel.setItemValue(myrow, "createfile","0");
	                dbmodel.setItemValue(myrow, "modifyfile","0");
	                dbmodel.setItemValue(myrow, "previewfile","1");
	                dbmodel.setItemValue(myrow, "downloadfile","1");
	                dbmodel.setItemValue(myrow, "printfile","1");
	                dbmodel.setItemValue(myrow, "modifyauth","0");
				}
			}
			tableChanged();
	        return 0;
		}
		return super.on_actionPerformed(strCommandString);
	}

	public String getDirid() {
		return dirId;
	}

	public void setDirid(String dirid) {
		this.dirId = dirid;
	}
	
	/**
	 * For dirId "12" this yields dirid=12; the id is inserted as it is, without quotes.
	 */
	protected String getOtherWheres() {
		return "dirid=" + dirId;
	}

	/**
	 * Adds buttons whose command strings match the two names handled in on_actionPerformed.
	 */
	protected CStetoolbar createToolbar() {
		CStetoolbar tb = super.createToolbar();
		tb.addCommandbutton("增加角色授权", "增加角色授权");
		tb.addCommandbutton("增加人员授权", "增加人员授权");
		return tb;
	}
}
