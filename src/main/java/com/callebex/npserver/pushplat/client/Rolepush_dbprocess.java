package com.callebex.npserver.pushplat.client;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

import java.sql.Connection;
import java.util.Vector;

/**
 * Saves the roles of a push: the detail rows of np_role_push_v are written to np_role_push
 * (roleid, pushid); rolename and pushname are the view's own.
 */
public class Rolepush_dbprocess extends MdeProcessor {
	protected CMdeModel getMdeModel() {
		return new Rolepush_mde(null, "");
	}

	protected String getMastertablename() {
		return "np_push";
	}

	protected String getDetailtablename() {
		return "np_role_push_v";
	}

	public String getDbDetailtablename() {
		return "np_role_push";
	}

	public void doSave(Connection con, Userruninfo userinfo, DBTableModel masterdbmodel,
			DBTableModel detaildbmodel, Vector<ResultCommand> results, boolean commit) throws Exception {
		for (DBColumnDisplayInfo ci : detaildbmodel.getDisplaycolumninfos()) {
			if (ci.getColname().equalsIgnoreCase("rolename") || ci.getColname().equalsIgnoreCase("pushname"))
				ci.setUpdateable(false);
		}
		super.doSave(con, userinfo, masterdbmodel, detaildbmodel, results, commit);
	}
}
