/*
 * Server-side save processor for the file authorization base table, paired with the Fileauth_ste
 * model. Before each row is saved it runs the parent's checks and then updates the cache change
 * point for that row's file id, so clients that cache that file's authorizations see a change.
 */
package com.callebex.efiles.fileauth;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

import java.sql.Connection;

public class Fileauth_dbprocess extends SteProcessor {

	public Fileauth_dbprocess() {
	}

	protected CSteModel getSteModel() {
		// A model with no frame is enough here, as no window is involved.
		return new Fileauth_ste(null);
	}

	protected String getTablename() {
		return "np_efiles_file_auth";
	}
	
	@Override
	public void on_beforesave(Connection con, Userruninfo userrininfo,
			DBTableModel dbmodel, int row) throws Exception {
		super.on_beforesave(con, userrininfo, dbmodel, row);
		
		String fileid=dbmodel.getItemValue(row,"fileid");
		// Rows with an empty file id leave the change point untouched.
		if (fileid.length()>0){
			//更新change point
			CachechangepointManager.getInstance().update("电子档案文件授权缓存", fileid);
		}
	}

}
