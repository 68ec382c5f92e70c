/*
 * A developer launcher that switches on debug and develop mode, points DefaultNPParam at a test
 * database and opens the SteGeneralTool window.
 */
package com.callebex.efiles.paramsetup;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SteGeneralTool;

public class Gen {
	public static void main(String[] args){
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		
		DefaultNPParam.debugdbsid="orcl";

		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="dbuser";
		DefaultNPParam.debugdbpasswd="<DB_PASSWORD>";
		DefaultNPParam.prodcontext="npserver";
		SteGeneralTool tool=new SteGeneralTool();
		tool.pack();
		tool.setVisible(true);
	}
}
