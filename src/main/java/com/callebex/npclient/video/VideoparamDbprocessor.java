/*
 * Server-side save processor for the np_param table behind VideoparamSte. It builds its model from
 * that editor with no frame and, after each save, reloads ServerParam so the server picks up
 * changed values.
 */
package com.callebex.npclient.video;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.server.ServerParam;

import java.sql.Connection;

public class VideoparamDbprocessor extends SteProcessor {

	@Override
	protected CSteModel getSteModel() {
		return new VideoparamSte(null,"");
	}

	@Override
	protected String getTablename() {
		return "np_param";
	}
	@Override
	public ResultCommand doSave(Connection con, Userruninfo userinfo,
			DBTableModel dbmodel, boolean detectcheckoutstatus) throws Exception {
		ResultCommand cmd= super.doSave(con, userinfo, dbmodel, detectcheckoutstatus);
		// Skipped when super.doSave throws.
		ServerParam.getInstance().load();
		return cmd;
	}

}
