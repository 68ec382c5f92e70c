/*
 * Window for the approval progress query, hosting a Viewqf_mde model; main sets debug and database
 * parameters and shows it.
 */
package com.callebex.qf.viewqf;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Viewqf_frame extends MdeFrame {

    public Viewqf_frame() throws HeadlessException {
        super("查询快速审批进度");
    }

    protected CMdeModel getMdeModel() {
        // The window title and the model title are the same text.
        return new Viewqf_mde(this, "查询快速审批进度");
    }

    public static void main(String[] argv) {
        // Turns on debug and development modes and sets the database settings used in debug mode,
        // all before the window is built.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "data";
        DefaultNPParam.debugdbip = "203.0.113.1";
        DefaultNPParam.debugdbusrname = "viewqf_user";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";

        Viewqf_frame viewqf_frame = new Viewqf_frame();
        viewqf_frame.pack();
        viewqf_frame.setVisible(true);
    }

}
