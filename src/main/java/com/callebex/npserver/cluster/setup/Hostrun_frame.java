/*
 * Window titled as cluster server run management that hosts a Hostrun_ste model. Its main method
 * sets the debug and develop flags, the debug database SID, host, user name and password, and the
 * product context in DefaultNPParam, then opens the window on its own.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Hostrun_frame extends Steframe {
    public Hostrun_frame() throws HeadlessException {
        super("集群服务器运行管理");
    }

    protected CSteModel getStemodel() {
        return new Hostrun_ste(this);
    }


    public static void main(String argv[]) {
        // These static settings are assigned before the frame exists, so they are in place when
        // its model starts up.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.4";
        DefaultNPParam.debugdbusrname = "dbuser2";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";
        Hostrun_frame clusterhost_run_frame = new Hostrun_frame();
        clusterhost_run_frame.pack();
        clusterhost_run_frame.setVisible(true);
    }
}
