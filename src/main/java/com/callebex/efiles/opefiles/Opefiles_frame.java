/*
 * Window for the function e-file settings, titled 功能电子档案设置, whose master-detail content comes from
 * Opefiles_mde.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class  Opefiles_frame extends MdeFrame{
	
	   public  Opefiles_frame() throws HeadlessException {
        super("功能电子档案设置");
    }
    public static void main(String argv[]) {

        
        // Running this class directly turns on debug and develop mode and sets the debug database
        // parameters before the frame is shown.
        DefaultNPParam.debug=1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "dbuser";
        DefaultNPParam.debugdbpasswd = "YOUR_DB_PASSWORD";
        
        DefaultNPParam.prodcontext="npserver";
       
       Opefiles_frame   frame=new  Opefiles_frame();
       frame.pack();
        frame.setVisible(true);
    }
    
    protected CMdeModel getMdeModel() {
      
        return new  Opefiles_mde(this,"");
    }
}
