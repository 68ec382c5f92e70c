/*
 * Window titled 管理消息 whose getStemodel hands back an AdminMsg_ste bound to this frame; main
 * builds, packs and shows it on its own.
 */
package com.callebex.npserver.message.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class AdminMsg_frame extends Steframe {
	public AdminMsg_frame() throws HeadlessException {
		super("管理消息");
	}

	protected CSteModel getStemodel() {
		return new AdminMsg_ste(this);
	}

	public static void main(String[] argv) {
		AdminMsg_frame f = new AdminMsg_frame();
		f.pack();
		f.setVisible(true);
	}
}
