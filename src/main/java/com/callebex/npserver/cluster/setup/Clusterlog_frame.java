/*
 * Window for browsing the cluster log through a Clusterlog_ste model. Its main method first sets
 * the debug and develop flags, the debug database SID, host, user name and password, and the
 * product context in DefaultNPParam. It then opens the window on its own.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Clusterlog_frame extends Steframe {
    public Clusterlog_frame() throws HeadlessException {
        super("集群日志");
    }

    protected CSteModel getStemodel() {
        return new Clusterlog_ste(this);
    }


    public static void main(String argv[]) {
        // These static values must be set before the frame is constructed, because the frame reads
        // them during setup.
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.5";
        DefaultNPParam.debugdbusrname = "dbuser1";
        DefaultNPParam.debugdbpasswd = "<db-password>";
        DefaultNPParam.prodcontext = "npserver";
        Clusterlog_frame clusterlog_frame = new Clusterlog_frame();
        clusterlog_frame.pack();
        clusterlog_frame.setVisible(true);
    }
}
