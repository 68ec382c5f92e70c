/*
 * Password-log function window whose table behaviour comes from a Passwordlog_ste model, with a
 * main method that opens it standalone against a development database.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Passwordlog_frame extends Steframe{
	public Passwordlog_frame() throws HeadlessException{
		super("");
	}
    /**
     * Steframe calls this to obtain its model.
     */
    protected CSteModel getStemodel() {
        return new Passwordlog_ste(this);
    }	
    /**
     * Sets debug and develop mode and the debug database connection fields before building the
     * frame.
     */
    public static void main(String[] argv){
 	   DefaultNPParam.debug=1;
 	   DefaultNPParam.develop=1;
 	   DefaultNPParam.debugdbsid="orcl";
 	   DefaultNPParam.debugdbip="203.0.113.245";
 	   DefaultNPParam.debugdbusrname="dbuser";
 	   DefaultNPParam.debugdbpasswd="<password>";
 	   DefaultNPParam.prodcontext="npserver";
 	   Passwordlog_frame aa=new Passwordlog_frame();
 	   aa.pack();
 	   aa.setVisible(true);
    }

   
}
