/*
 * Plugs AdminMsg_ste into SteProcessor's generic save. Rows are read through the view
 * np_message_admin_v and written to np_message.
 */
package com.callebex.npserver.message.server;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.message.client.AdminMsg_ste;

/**
 * Save of AdminMsg_ste (all sent messages): rows of np_message_admin_v, written to np_message.
 */
public class Adminmsg_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		// On the server the model is built with a null frame.
		return new AdminMsg_ste(null);
	}

	protected String getTablename() {
		return "np_message_admin_v";
	}

	public String getDbtablename() {
		return "np_message";
	}
}
