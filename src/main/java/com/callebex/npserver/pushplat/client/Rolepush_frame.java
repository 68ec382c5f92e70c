/*
 * Window titled 角色推送 that edits which roles each push goes to, using a Rolepush_mde built with
 * this frame.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

import java.awt.HeadlessException;

public class Rolepush_frame extends MdeFrame {
	public Rolepush_frame() throws HeadlessException {
		super("角色推送");
	}

	protected CMdeModel getMdeModel() {
		return new Rolepush_mde(this, "角色推送");
	}

	/**
	 * Starts the window on its own: it is sized by pack, then shown.
	 */
	public static void main(String[] argv) {
		Rolepush_frame frm = new Rolepush_frame();
		frm.pack();
		frm.setVisible(true);
	}
}
