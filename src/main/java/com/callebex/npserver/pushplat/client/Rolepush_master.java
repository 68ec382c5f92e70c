/*
 * Master side of the role-push editor. It lists the pushes of np_push under the title 推送.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

/**
 * The pushes (pushid, pushname) whose roles Rolepush_detail lists.
 */
public class Rolepush_master extends CMasterModel {
	public Rolepush_master(CFrame frame, CMdeModel mdemodel) throws HeadlessException {
		super(frame, "推送", mdemodel);
	}

	public String getTablename() {
		return "np_push";
	}

	public String getSaveCommandString() {
		// Returns null, so the master names no save command of its own. Rolepush_mde supplies the
		// save command for the editor.
		return null;
	}
}
