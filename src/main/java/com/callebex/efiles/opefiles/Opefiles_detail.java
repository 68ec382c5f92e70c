/*
 * Detail grid of the function e-file settings, holding the file classes in np_efiles_op_class for
 * the selected function. After each retrieve it fills the steclassname drop-down with the STE
 * titles of the master row's function. New rows get a default class, and rows are checked for a
 * usable class name.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CComboBoxModel;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;
import java.util.Vector;

import org.apache.log4j.Category;

public class  Opefiles_detail extends CDetailModel{
	Category detailLog =Category.getInstance(Opefiles_detail.class);
public Opefiles_detail(CFrame frame,String title,CMdeModel mdemodel)throws HeadlessException{
	super(frame,title,mdemodel);
}
public String getTablename(){
	return "np_efiles_op_class";
}
protected void on_retrieved(){
    super.on_retrieved();
	//根据功能选择，来决定 steclassname的下拉框选项
	

	Opefiles_mde mde = (Opefiles_mde) mdemodel;
	// With no selected master row (row -1) or an empty opid, the drop-down keeps its previous
	// options.
	int row = mde.getMasterModel().getRow();
	if(row>=0){
		String opid=mde.getMasterModel().getItemValue(row, "opid");
		if(opid.length()>0){
			Vector col=new Vector();
			col.add(new DBColumnDisplayInfo("key","varchar"));
			col.add(new DBColumnDisplayInfo("value","varchar"));
			DBTableModel cbdbmodel=new DBTableModel(col);
			try {
				
				// Each title is used as both key and value, so the stored steclassname is the
				// title itself.
				String[] opstel=OpefilesHelper.getOpsteclassname(opid);
				detailLog.debug("xd开始设置下拉,opid="+opid);
				for(int k=0;k<opstel.length;k++){
					int newrow=cbdbmodel.getRowCount();
					cbdbmodel.appendRow();
					cbdbmodel.setItemValue(newrow, "key", opstel[k]);
					cbdbmodel.setItemValue(newrow, "value", opstel[k]);
					
					detailLog.debug("set "+opstel[k]);
				}
				
				CComboBoxModel cbm=new CComboBoxModel(cbdbmodel,"key","value");
				
				DBColumnDisplayInfo dbcinfo=dbmodel.getDBColumnDisplayInfo("steclassname");
				// 旧版本的DBColumnDisplayInfo没有getTableeditcomp
				boolean existm=true;
				try {
					DBColumnDisplayInfo.class.getDeclaredMethod("getTableeditcomp");
				}
				catch (Exception e) {
					existm=false;
					
					e.printStackTrace();
				}
				CComboBox jc=null;
				// Either accessor's result is cast to CComboBox; the data model is also set on the
				// column info so on_new can read it.
				if(existm){
					jc=(CComboBox) dbcinfo.getTableeditcomp();
					
				}else{
					jc=(CComboBox) dbcinfo.getEditComponent();
							
				}
				
				dbcinfo.setCbdbmodel(cbdbmodel);
				
				
				jc.setModel(cbm);
			}catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
protected int on_new(int row){
	int rc=super.on_new(row);
	if(rc==0){
		// A row after the first copies the steclassname of the row above; row 0 takes the second
		// drop-down entry when there are at least two, e.g. the detail title of an MDE function,
		// and otherwise stays unset.
		if(row>0){
			String preconfig=dbmodel.getItemValue(row-1, "steclassname");
			dbmodel.setItemValue(row, "steclassname", preconfig);
		}else{
			DBTableModel cbdbmodel=dbmodel.getDBColumnDisplayInfo("steclassname").getCbdbmodel();
			if(cbdbmodel.getRowCount()>1){
				dbmodel.setItemValue(row, "steclassname", cbdbmodel.getItemValue(1, "key"));
			}
			
		}
	}
	return rc;
}
protected boolean isColumneditable(int row,String colname){
	if(colname.equals("classname")||colname.equals("steclassname")){
		int status=dbmodel.getdbStatus(row);
		// classname and steclassname can be edited only while the row's db status is 1.
		if(status!=1){
			return false;
		}
	}
	return super.isColumneditable(row,colname);
}
protected int on_checkrow(int row, DBTableModel dbmodel) {
	 String classname=dbmodel.getItemValue(row, "classname");
	 if(classname.length()==0){
		 errorMessage("错误","必须输入分类名");
		 return -1;
	 }
	 // A class name fails if it contains any of these characters, e.g. "a b" fails on the space
	 // and "a/b" on the slash.
	 String invalidchars=" \t!@#$%^&*(){}[]|\\;:'\"<>?,./=+";
	 for(int i=0;i<invalidchars.length();i++){
		 if(classname.indexOf(invalidchars.charAt(i))>=0){
			 errorMessage("错误","分类名中不能有空格，字符:"+classname);
			 return -1;
		 }
	 }
	return super.on_checkrow(row, dbmodel);
}
}
