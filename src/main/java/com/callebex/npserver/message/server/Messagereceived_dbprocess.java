package com.callebex.npserver.message.server;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * Save of MessageReceived_ste (the inbox): rows of np_message_received_v, written to np_message_received.
 */
public class Messagereceived_dbprocess extends SteProcessor {
	/**
	 * Only its save command is used: the screen's model needs the client's session to build.
	 */
	protected CSteModel getSteModel() {
		return new CSteModel() {
			public String getSaveCommandString() {
				return "com.callebex.npserver.message.client.MessageReceived_ste.消息管理";
			}
		};
	}

	protected String getTablename() {
		return "np_message_received_v";
	}

	public String getDbtablename() {
		return "np_message_received";
	}
}
