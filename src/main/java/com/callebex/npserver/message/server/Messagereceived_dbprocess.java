/*
 * Plugs the inbox model MessageReceived_ste into SteProcessor's save. getTablename names the view
 * the rows are read from, and getDbtablename names the table that receives the writes.
 */
package com.callebex.npserver.message.server;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.message.client.MessageReceived_ste;

/**
 * Save of MessageReceived_ste (the inbox): rows of np_message_received_v, written to
 * np_message_received.
 */
public class Messagereceived_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		// Built with a null frame, since no window exists on the server.
		return new MessageReceived_ste(null);
	}

	protected String getTablename() {
		return "np_message_received_v";
	}

	public String getDbtablename() {
		return "np_message_received";
	}
}
