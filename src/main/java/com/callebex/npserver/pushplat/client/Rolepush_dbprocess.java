/*
 * Adapts Rolepush_mde to MdeProcessor's save. np_push is the master table, and the detail rows are
 * read through np_role_push_v.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

/**
 * Saves the roles of a push: the detail rows of np_role_push_v are written to np_role_push
 * (roleid, pushid).
 */
public class Rolepush_dbprocess extends MdeProcessor {
	protected CMdeModel getMdeModel() {
		// Built with a null frame and an empty title, for the server-side save.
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
}
