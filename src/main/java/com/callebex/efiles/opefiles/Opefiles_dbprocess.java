/*
 * Server-side save handler for the function e-file settings, pairing master table np_efiles_op
 * with detail table np_efiles_op_class. Before the inherited save runs, each master row's opid is
 * looked up in np_op to find its frame class. The frame is instantiated without a window and asked
 * for its model. The model's save command is resolved through np_service to a processor class, and
 * that processor's table name, with the model's primary-key column, is written back into the row.
 * The e-file cache change point is also updated for each opid.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MMdeFrame;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.MultisteFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.server.process.MdeProcessor;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 电子档案设置处理.
 * 保存时根据所选功能填写 tablename 和 pkcolname.
 */
public class Opefiles_dbprocess extends MdeProcessor {
	 Category logger =Category.getInstance(Opefiles_dbprocess.class);

	protected CMdeModel getMdeModel() {
		return new Opefiles_mde(null,"");
	}

	protected String getMastertablename() {
		return "np_efiles_op";
	}

	protected String getDetailtablename() {
		return "np_efiles_op_class";
	}
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
	
		return super.process(userinfo, req, resp);
	}
	public void doSave(Connection con, Userruninfo userinfo, DBTableModel masterdbmodel, DBTableModel detaildbmodel, Vector<ResultCommand> crvector, boolean ispromissfully) throws Exception {
		// Each master row is filled in place before super.doSave, so the tablename and pkcolname
		// set here are what gets stored.
		for(int i=0;i<masterdbmodel.getRowCount();i++){
			String opid=masterdbmodel.getItemValue(i, "opid");
			
			 //更新电子档案缓存
			  CachechangepointManager.getInstance().update("功能是否启用电子档案缓存", opid);
			
			String tablename=masterdbmodel.getItemValue(i, "tablename");
		
				// A failure for one function is logged and swallowed, leaving that row's tablename
				// and pkcolname as they were while the remaining rows and the save continue.
				try {
						fillTableInfo(con,masterdbmodel,i, opid);
					 
				} catch (Exception e) {
					logger.error("",e);
				}
		}
		super.doSave(con, userinfo, masterdbmodel, detaildbmodel, crvector, ispromissfully);
	}
	void fillTableInfo(Connection con, DBTableModel dbmodel,int row,String opid) throws Exception {
		COpframe mde = null;

		SelectHelper opclasshelper = new SelectHelper("select classname from np_op where opid=?");
		opclasshelper.bindParam(opid);
		DBTableModel opclassdbmodel = opclasshelper.executeSelect(con);
		// An opid with no np_op entry leaves the row unchanged.
		if (opclassdbmodel.getRowCount() == 0) return ;

		String classname = opclassdbmodel.getItemValue(0, "classname");
		// The frame is made without its constructor, so no window is built (the server has no
		// display); only its model is asked for. Reflection errors propagate to doSave, which logs them.
		mde=(COpframe)sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(
				Class.forName(classname),Object.class.getDeclaredConstructor()).newInstance();
		
		if(mde==null) return;
		
		String cmdstring="";
		// STE, MMDE and multi-STE frames take the table from the STE processor of their created
		// STE model and the key from that model; an MDE frame uses the MDE processor's master
		// table and the master model's key.
		if(mde instanceof Steframe){
			Steframe steframe=(Steframe)mde;
			CSteModel stemodel=steframe.createStemodel();
			SteProcessor  steproc=(SteProcessor)findProcessor(con, stemodel.getSaveCommandString());
			String tablename=steproc.getDbtablename();
			String pkcolname=stemodel.getDBtableModel().getPkcolname();
			dbmodel.setItemValue(row, "tablename", tablename);
			dbmodel.setItemValue(row, "pkcolname", pkcolname);
		}else if(mde instanceof MdeFrame){
			MdeFrame mdeframe=(MdeFrame)mde;
			CMdeModel stemodel=mdeframe.createMdemodel();
			// The cast expects the command's service class to be an MdeProcessor; any other class
			// raises ClassCastException, which doSave logs.
			MdeProcessor  steproc=(MdeProcessor)findProcessor(con, stemodel.getSaveCommandString());
			
			String tablename=steproc.getDbMastertablename();
			String pkcolname=stemodel.getMasterModel().getDBtableModel().getPkcolname();
			
			dbmodel.setItemValue(row, "tablename", tablename);
			dbmodel.setItemValue(row, "pkcolname", pkcolname);
		}else if(mde instanceof MMdeFrame){
			MMdeFrame mdeframe=(MMdeFrame)mde;
			CSteModel stemodel=mdeframe.createStemodel();
			SteProcessor  steproc=(SteProcessor)findProcessor(con, stemodel.getSaveCommandString());
			String tablename=steproc.getDbtablename();
			String pkcolname=stemodel.getDBtableModel().getPkcolname();
			
			dbmodel.setItemValue(row, "tablename", tablename);
			dbmodel.setItemValue(row, "pkcolname", pkcolname);
		}else if(mde instanceof MultisteFrame){
			MultisteFrame mdeframe=(MultisteFrame)mde;
			CSteModel stemodel=mdeframe.createStemodel();
			SteProcessor  steproc=(SteProcessor)findProcessor(con, stemodel.getSaveCommandString());
			String tablename=steproc.getDbtablename();
			String pkcolname=stemodel.getDBtableModel().getPkcolname();
			
			dbmodel.setItemValue(row, "tablename", tablename);
			dbmodel.setItemValue(row, "pkcolname", pkcolname);
		}
			
	}
	 
	/**
	 * Resolves a save command string to a new processor: the first np_service row whose command
	 * matches gives the class name, which is loaded and created with its no-argument constructor.
	 * With no matching row it returns null, so the caller's next getter call throws and doSave
	 * logs it for that row.
	 */
	private RequestProcessorAdapter findProcessor(Connection con,String cmdstring)throws Exception{
		SelectHelper steproc_helper=new SelectHelper("select * from np_service where command=?");
		steproc_helper.bindParam(cmdstring);
		DBTableModel steproc_dbmodel = steproc_helper.executeSelect(con);
		if (steproc_dbmodel.getRowCount() == 0) return null;
		
		String classname = steproc_dbmodel.getItemValue(0, "classname");
		return (RequestProcessorAdapter)Class.forName(classname).newInstance();
	}
}
