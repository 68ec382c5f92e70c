/*
 * Connects the service registry screen to SteProcessor's save path, writing to np_service. After
 * every saved row, on_aftersave clears ClusterManager's service cache.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npclient.util.Npservice_ste;
import com.callebex.npserver.server.sysproc.ClusterManager;

import java.sql.Connection;

/**
 * Save of the service registry screen (np_service: command -> processor class); the dispatcher
 * then reads the registry again.
 */
public class Npservice_dbprocess extends SteProcessor {
	/**
	 * Built with a null frame, as the save processors require.
	 */
	protected CSteModel getSteModel() {
		return new Npservice_ste(null);
	}

	protected String getTablename() {
		return "np_service";
	}

	public void on_aftersave(Connection con, Userruninfo userinfo, DBTableModel saveddbmodel, int row)
			throws Exception {
		// SteProcessor calls this once per row, after all rows were written and before process
		// commits. A save of n rows clears the cache n times.
		ClusterManager.getInstance().clearServicecache();
	}
}
