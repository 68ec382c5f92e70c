/*
 * Builds the role-push editor from Rolepush_master and Rolepush_detail. The two models are linked
 * on the column pushid, and the editor saves them together through the command that the server
 * maps to Rolepush_dbprocess.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;

/**
 * Role push: a push (master) and the roles it is pushed to (detail).
 */
public class Rolepush_mde extends CMdeModelAp {
	public Rolepush_mde(CFrame frame, String title) {
		super(frame, title);
	}

	protected CMasterModel createMastermodel() {
		// Both child models get the same frame and this editor.
		return new Rolepush_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Rolepush_detail(frame, "推送角色", this);
	}

	/**
	 * Master and detail are joined on pushid: each detail row belongs to the push with the same
	 * pushid.
	 */
	public String getMasterRelatecolname() {
		return "pushid";
	}

	public String getDetailRelatecolname() {
		return "pushid";
	}

	public String getSaveCommandString() {
		return "npserver.pushplat.保存角色推送";
	}

	protected boolean isAllownodetail() {
		// Returns true to the base class's no-detail check, so a push with no role rows is
		// accepted.
		return true;
	}
}
