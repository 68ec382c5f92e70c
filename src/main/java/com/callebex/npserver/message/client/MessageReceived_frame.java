/*
 * Opens the inbox as a Steframe window titled 消息管理, with MessageReceived_ste as its model.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

/**
 * Inbox window over MessageReceived_ste: ops 19 (the new-message tooltip) and 38 (a line of 我的消息).
 */
public class MessageReceived_frame extends Steframe {
	private static final long serialVersionUID = 1L;

	public MessageReceived_frame() throws HeadlessException {
		super("消息管理");
	}

	protected CSteModel getStemodel() {
		// The frame passes itself to the model it creates.
		return new MessageReceived_ste(this);
	}

	/**
	 * Lets the window be started on its own: pack sizes it first, then it is shown.
	 */
	public static void main(String[] argv) {
		MessageReceived_frame f = new MessageReceived_frame();
		f.pack();
		f.setVisible(true);
	}
}
