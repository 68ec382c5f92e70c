/*
 * Server-side save processor for task-instance rows, tied to the instance screen model and the
 * base table. For a row marked deleted, it locks that instance's rows in the temporary table with
 * select for update and deletes them on the same connection. Only after that does it hand the row
 * to the base save.
 */
package com.callebex.bgtask.client.mag_engine.instance;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class NP_task_instance_dbprocess extends SteProcessor{
	
	private static final Logger logger = Logger
			.getLogger(NP_task_instance_dbprocess.class);
	
	protected CSteModel getSteModel() {
		return new NP_task_instance_ste(null);
	}
	
	protected String getTablename() {
		return "NP_TASK_INSTANCE_DOC";
	}

	public void on_beforesave(Connection con, Userruninfo userrininfo,
			DBTableModel dbmodel, int row) throws Exception {
		// 3: 删除状态的行
		if (dbmodel.getdbStatus(row) == 3) {
			String id = dbmodel.getItemValue(row, "instanceid");
			SelectHelper sh = new SelectHelper(
					"select 1 from NP_TASK_INSTANCE_DOC_tmp where instanceid=? for update ");
			sh.bindParam(id);
			try{
				sh.executeSelect(con);
				DeleteHelper dh = new DeleteHelper("delete from NP_TASK_INSTANCE_DOC_tmp where instanceid=?");
				dh.bindParam(id);
				dh.executeDelete(con);
			}catch(Exception e){
				logger.error(e);
				// Any failure in locking or deleting becomes a message that the instance is still
				// executing. The throw also skips the base save for this row.
				throw new Exception("实例ID:"+id+"正在执行中，无法删除！");
			}
		}
		super.on_beforesave(con, userrininfo, dbmodel, row);
	}

}
