/*
 * The desktop window for the parameter-setup editor. Steframe obtains its model from getStemodel,
 * which returns a Paramsetup_ste bound to this frame. main sets up a debug database connection and
 * then shows the window.
 */
package com.callebex.efiles.paramsetup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Paramsetup_frame extends Steframe {

	public Paramsetup_frame() throws HeadlessException {
		super("参数设置");
	}

	@Override
	protected CSteModel getStemodel() {
		return new Paramsetup_ste(this);
	}
	
	public static void main(String[] argv) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		
		DefaultNPParam.debugdbsid="data";

		DefaultNPParam.debugdbip="203.0.113.1";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd="<DB_PASSWORD>";
		DefaultNPParam.prodcontext="npserver";
		Paramsetup_frame paramsetup_frame = new Paramsetup_frame();
		
		paramsetup_frame.pack();
		paramsetup_frame.setVisible(true);
	}
}
