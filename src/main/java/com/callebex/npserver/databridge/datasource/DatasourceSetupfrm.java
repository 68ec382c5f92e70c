/*
 * A window that hosts the data source editor: getStemodel supplies a Datasourcesetupste. main sets
 * debug and develop flags and a sample database login, then packs and shows the frame.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

public class DatasourceSetupfrm extends Steframe {
	/**
	 * The empty string is passed as the model's title.
	 */
	protected CSteModel getStemodel(){
		return new Datasourcesetupste(this,"");
	}
	
	public static void main(String args[]){
	    
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "dbuser";
		DefaultNPParam.debugdbpasswd = "PASSWORD_PLACEHOLDER";
		DefaultNPParam.prodcontext = "npserver";
	    
		DatasourceSetupfrm w=new DatasourceSetupfrm();
		w.pack();
		w.setVisible(true);
	}
}
