/*
 * Desktop setup frame whose screen is supplied by a Connectpoolste model; main switches
 * DefaultNPParam into debug and develop mode with fixed database settings, then packs and shows
 * the frame.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

public class ConnectpoolsetupFrm extends Steframe{

	@Override
	protected CSteModel getStemodel() {
		return new  Connectpoolste(this,"");
	}
	public static void main(String[]args){
		
		// With debug at 1, local-datasource requests from ClientDatasourceExector go through
		// SendHelper in process.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd="DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		
		ConnectpoolsetupFrm frm=new ConnectpoolsetupFrm();
		
		frm.pack();
		frm.setVisible(true);
	}
	
}
