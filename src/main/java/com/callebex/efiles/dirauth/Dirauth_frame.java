/*
 * Standalone window for directory authorization whose model is a Dirauth_ste bound to this frame;
 * DirauthDlg reuses its content pane.
 */
package com.callebex.efiles.dirauth;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Dirauth_frame extends Steframe {

	public Dirauth_frame() throws HeadlessException {
		super("目录授权");
	}
	
	protected CSteModel getStemodel() {
        return new Dirauth_ste(this);
    }

    /**
     * Debug launcher that sets development database parameters and opens the frame. Its model
     * keeps the default directory id "0".
     */
    public static void main(String[] argv) {

        /**
         * 调试系统属性配置
         */
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;

        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";
        DefaultNPParam.debugdbusrname = "dbuser2";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";
       
        Dirauth_frame dirauth_frame =  new Dirauth_frame();
        dirauth_frame.pack();
        dirauth_frame.setVisible(true);
    }
}
