package com.callebex.npserver.message.server;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * Save of AdminMsg_ste (all sent messages): rows of np_message_admin_v, written to np_message.
 */
public class Adminmsg_dbprocess extends SteProcessor {
	/**
	 * Only its save command is used: the screen's model needs the client's session to build.
	 */
	protected CSteModel getSteModel() {
		return new CSteModel() {
			public String getSaveCommandString() {
				return "npmessage.管理消息";
			}
		};
	}

	protected String getTablename() {
		return "np_message_admin_v";
	}

	public String getDbtablename() {
		return "np_message";
	}
}
