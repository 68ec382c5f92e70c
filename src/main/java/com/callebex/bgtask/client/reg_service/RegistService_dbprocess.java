/*
 * Saves the service master rows (NP_TASK_SERVICE) and their parameter detail rows through the
 * MdeProcessor base class. Before delegating, doSave refuses to delete any service that is still
 * referenced by an entry in np_task.
 */
package com.callebex.bgtask.client.reg_service;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RegistService_dbprocess extends MdeProcessor{
	private static final Logger logger=Logger.getLogger(RegistService_dbprocess.class);
	@Override
	protected CMdeModel getMdeModel() {
		// The model is built with no parent frame and an empty title.
		return new RegistService_mde(null, "");
	}

	@Override
	protected String getMastertablename() {
		return "NP_TASK_SERVICE";
	}
	@Override
	protected String getDetailtablename() {
		return "NP_TASK_SERVICE_DEFUALTPARAM";
	}
	
	@Override
	public void doSave(Connection con,Userruninfo userinfo,
			DBTableModel masterdbmodel, DBTableModel detaildbmodel,
			Vector<ResultCommand> results, boolean commit) throws Exception {
		//判断服务删除条件
		for (int i=0;i<masterdbmodel.getRowCount();i++){
			// Status 3 marks a row flagged for deletion; rows with any other status are not
			// checked.
			if (masterdbmodel.getdbStatus(i)==3){ //删除标志
				String sql="select * from np_task where serviceid=?";
				String serviceid=masterdbmodel.getItemValue(i, "serviceid");
				SelectHelper sh = new SelectHelper(sql);
				sh.bindParam(serviceid);
				DBTableModel subtableModel = sh.executeSelect(con);
				// One referenced service aborts the whole save before super.doSave runs, so no
				// master or detail row of the batch is written.
				if (subtableModel!=null&&subtableModel.getRowCount()>0){
					throw new Exception("该服务已被引用不允许删除");
				}
			}
		}
		super.doSave(con, userinfo, masterdbmodel, detaildbmodel, results, commit);
	}

}
