/*
 * Plugs the group editor into MdeProcessor. np_message_group is the master table, and member rows
 * come through np_message_group_user_v and are written to np_message_group_user.
 */
package com.callebex.npserver.message.server;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;
import com.callebex.npserver.message.client.UserGroup_mde;

/**
 * Save of UserGroup_mde: groups (np_message_group) and their members, rows of
 * np_message_group_user_v written to np_message_group_user.
 */
public class Usergroup_dbprocess extends MdeProcessor {
	protected CMdeModel getMdeModel() {
		// Built without a frame and with an empty title, for server-side use only.
		return new UserGroup_mde(null, "");
	}

	protected String getMastertablename() {
		return "np_message_group";
	}

	protected String getDetailtablename() {
		return "np_message_group_user_v";
	}

	public String getDbDetailtablename() {
		return "np_message_group_user";
	}
}
