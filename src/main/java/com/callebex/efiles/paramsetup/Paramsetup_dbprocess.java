/*
 * A server-side save handler for the Np_efiles_param table. After each save it makes sure the
 * configured root folder exists on disk. It then reloads the root in FileuriManagerServer and
 * creates or renames the base directory record, whose dirid is 0.
 */
package com.callebex.efiles.paramsetup;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.sql.Connection;

public class Paramsetup_dbprocess extends SteProcessor {

	protected CSteModel getSteModel() {
		return new Paramsetup_ste(null);
	}

	protected String getTablename() {
		return "Np_efiles_param";
	}
	
	@Override
	public void on_aftersave(Connection con
			,Userruninfo userrininfo
			,DBTableModel saveddbmodel,int saveddbmodel_formrow)throws Exception{
		super.on_aftersave(con, userrininfo, saveddbmodel, saveddbmodel_formrow);
		//创建根目录
		SelectHelper helper=new SelectHelper("select * from np_efiles_param where paramname=?");
		helper.bindParam(Efilesparam.PARAMNAME_ROOTDIR);
		DBTableModel model=helper.executeSelect(con, 0, 1);
		if(model.getRowCount()>0){
			String rootdir=model.getItemValue(0, "paramvalue");
			File dir=new File(rootdir);
			// mkdirs may fail. The check that follows then throws, which aborts the handler before
			// the commit and before any directory record is written.
			if(!dir.exists()){
				dir.mkdirs();
			}
			if(!dir.exists()){
				throw new Exception("建目录失败:"+dir.getAbsolutePath());
			}
			// The saved parameters are committed before the root is reloaded and before the
			// directory table is touched.
			con.commit();
			//重新加载
			FileuriManagerServer.getInstance().loadEfilerootdir();
			//检查base是否存在
			DBTableModel result=new SelectHelper("select * from Np_efiles_dir where dirid=0").executeSelect(con, 0, 1);
			// When the base record is missing, it is created as its own parent (Parentdirid 0).
			// When it exists, only its name is refreshed. In both cases the name is the last path
			// element, so a root of D:\arch\store gives "store".
			if(result.getRowCount()==0){
				//没有，进行创建
				InsertHelper insert=new InsertHelper("np_efiles_dir");
				insert.bindParam("dirid", "0");
				insert.bindParam("dirname",  dir.getName());
				insert.bindParam("diruri", FileURI.createEfileroot().toString());
				insert.bindParam("comefrom", String.valueOf(Efilesparam.COMEFROM_INDEPENDENT));
				insert.bindSysdate("credate");
				insert.bindParam("Creemployeeid",  userrininfo.getUserid());
				insert.bindParam("Parentdirid", "0");
				insert.executeInsert(con);
				con.commit();
			}else{
				UpdateHelper u=new UpdateHelper("update Np_efiles_dir set Dirname=? where Dirid=0");
				u.bindParam(dir.getName());
				u.executeUpdate(con);
				con.commit();
			}
		}
	}
}
