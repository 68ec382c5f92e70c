/*
 * Window for maintaining np_service records that supplies an Npservice_ste as its model. main
 * fills in the DefaultNPParam debug flags and database connection fields before creating, packing
 * and showing the frame.
 */
package com.callebex.npclient.util;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Npservice_frame extends Steframe {

	public Npservice_frame() throws HeadlessException {
		super("np服务管理");
	}

	@Override
	protected CSteModel getStemodel() {
		return new Npservice_ste(this);
	}
	
	public static void main(String argv[]){
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.245";
		DefaultNPParam.debugdbusrname="testuser";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		Npservice_frame frm = new Npservice_frame();
		frm.pack();
		frm.setVisible(true);
		
	}

}
