/*
 * A single-table window for choosing tables to check; Steframe gets its model from getStemodel,
 * which returns a ScanlockSte. main is a standalone launcher that sets debug, development and
 * database connection fields on DefaultNPParam before building and showing the frame.
 */
package com.callebex.npclient.scanlock;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class ScanlockFrame extends Steframe{

    /**
     * main uses this no-argument constructor, which passes no title to the base class.
     */
    public ScanlockFrame() {
        
    }
    public ScanlockFrame(String title) throws HeadlessException {
        super(title);
    }
    
    protected CSteModel getStemodel() {
        return new ScanlockSte(this,"表");
    }
    
    public static void main(String[] args){
        DefaultNPParam.debug=1;
        DefaultNPParam.develop=1;
        DefaultNPParam.debugdbsid="orcl";
        DefaultNPParam.debugdbip="203.0.113.10";
        DefaultNPParam.debugdbusrname="DB_USER";
        DefaultNPParam.debugdbpasswd="DB_PASSWORD";
        
        DefaultNPParam.prodcontext = "npserver";
        
        ScanlockFrame myframe = new ScanlockFrame();
        myframe.pack();
        myframe.setVisible(true);
    }
}
