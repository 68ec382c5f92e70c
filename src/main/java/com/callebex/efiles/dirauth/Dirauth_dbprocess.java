/*
 * Server-side save processor for the Np_efiles_dir_auth table, paired with Dirauth_ste as its
 * model.
 */
package com.callebex.efiles.dirauth;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

import java.sql.Connection;

public class Dirauth_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
        return new Dirauth_ste(null);
    }
    
	protected String getTablename() {
		 return "Np_efiles_dir_auth";
	}
	
	/**
	 * 保存之前的处理
	 * @param con Connection
	 * @param uinfo Userruninfo
	 * @param dbmodel DBTableModel
	 * @param row int
	 * @throws Exception
	 */
	public void on_beforesave(Connection con, Userruninfo uinfo,
			DBTableModel dbmodel, int row) throws Exception {
		super.on_beforesave(con, uinfo, dbmodel, row);

		String dirid = dbmodel.getItemValue(row,"dirid");
		// After the parent's pre-save step, each row with a non-empty dirid records a change on
		// the directory-authorization cache key for that directory. Rows with an empty dirid are
		// skipped.
		if (dirid.length() > 0) {
			CachechangepointManager.getInstance().update("电子档案目录授权缓存", dirid);
		}
	}
}
