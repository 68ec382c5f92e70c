/*
 * Window that hosts the file authorization editor; the parent Steframe gets its model from
 * getStemodel, which returns a Fileauth_ste bound to this frame. main opens it standalone with
 * debug database values, and since no file ids are set the model's query condition matches no
 * rows.
 */
package com.callebex.efiles.fileauth;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Fileauth_frame  extends Steframe {
	public Fileauth_frame() throws HeadlessException {
		super("文件授权");
	}

	protected CSteModel getStemodel() {
		return new Fileauth_ste(this);
	}

	public static void main(String[] argv) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "data";
		DefaultNPParam.debugdbip = "203.0.113.1";
		DefaultNPParam.debugdbusrname = "demo_user";
		DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
		DefaultNPParam.prodcontext = "npserver";

		Fileauth_frame demoframe = new Fileauth_frame();
		demoframe.pack();
		demoframe.setVisible(true);
	}
}
