/*
 * Window titled 已发送信息 whose getStemodel returns a MessageSend_ste bound to this frame.
 * MessageReceived_ste opens it at 800x600, and main shows it on its own.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class MessageSend_frame extends Steframe {

	public MessageSend_frame() throws HeadlessException {
		super("已发送信息");
	}

	protected CSteModel getStemodel() {
		return new MessageSend_ste(this);
	}

	public static void main(String[] argv) {
		MessageSend_frame f = new MessageSend_frame();
		f.pack();
		f.setVisible(true);
	}
}
