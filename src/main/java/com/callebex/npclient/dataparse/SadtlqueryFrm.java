/*
 * A Steframe whose model is a SadtlquerySte built with an empty title. main sets debug connection
 * values in DefaultNPParam, sets the current user id and the operation id, and then shows the
 * frame.
 */
package com.callebex.npclient.dataparse;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

public class SadtlqueryFrm extends Steframe {
	private static final long serialVersionUID = 1L;

	public SadtlqueryFrm() {
		super();
	}
	
	protected CSteModel getStemodel() {
		return new SadtlquerySte(this,"");
	}

	/**
	 * Runs the frame on its own, with the debug and develop flags set before the frame is created.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd = "PASSWORD_PLACEHOLDER";
		DefaultNPParam.prodcontext = "npserver";
		ClientUserManager.getCurrentUser().setUserid("1");
		SadtlqueryFrm to = new SadtlqueryFrm();
		to.setOpid("10001");
		to.pack();
		to.setVisible(true);

	}

}
