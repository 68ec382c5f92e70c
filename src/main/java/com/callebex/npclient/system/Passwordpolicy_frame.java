/*
 * Hosts the password-policy editing model in a single-table frame. getStemodel hands the frame a
 * new Passwordpolicy_ste bound to it. main sets the static debug and development flags and the
 * debug database connection values, then builds, packs and shows the frame.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Passwordpolicy_frame extends Steframe {
	public Passwordpolicy_frame() throws HeadlessException {
		super("密码策略");
	}

	protected CSteModel getStemodel() {
		return new Passwordpolicy_ste(this);
	}

	public static void main(String[] argv) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;

		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "changeme";
		DefaultNPParam.prodcontext = "npserver";

		Passwordpolicy_frame passwordpolicy_frame = new Passwordpolicy_frame();
		passwordpolicy_frame.pack();
		passwordpolicy_frame.setVisible(true);
	}
}
