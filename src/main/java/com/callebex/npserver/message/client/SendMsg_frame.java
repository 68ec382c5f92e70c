/*
 * A window titled "发送消息" whose getStemodel supplies a SendMsg_ste bound to this frame; main packs
 * and shows it so the screen can run on its own.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class SendMsg_frame extends Steframe {
	private static final long serialVersionUID = 1L;

	public SendMsg_frame() throws HeadlessException {
        super("发送消息");
    }

    protected CSteModel getStemodel() {
        return new SendMsg_ste(this);
    }

    public static void main(String[] argv) {
        SendMsg_frame msg_frame = new SendMsg_frame();
        msg_frame.pack();
        msg_frame.setVisible(true);
    }
}
