/*
 * Connects MessageSend_ste to SteProcessor's save. getTablename gives the view for the rows, and
 * getDbtablename gives the table np_message they are written to.
 */
package com.callebex.npserver.message.server;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;
import com.callebex.npserver.message.client.MessageSend_ste;

/**
 * Save of MessageSend_ste (sent messages): rows of np_message_send_v, written to np_message.
 */
public class Messagesend_dbprocess extends SteProcessor {
	protected CSteModel getSteModel() {
		// A null frame is passed because the model only serves the save here.
		return new MessageSend_ste(null);
	}

	protected String getTablename() {
		return "np_message_send_v";
	}

	public String getDbtablename() {
		return "np_message";
	}
}
