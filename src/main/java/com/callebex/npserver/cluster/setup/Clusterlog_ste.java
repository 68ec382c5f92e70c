/*
 * Editing model bound to the np_cluster_log table, titled as the cluster log. Its save command
 * string is the fully qualified class name followed by a suffix.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Clusterlog_ste extends CSteModelAp {
    public Clusterlog_ste(CFrame frame) throws HeadlessException {
        super(frame, "集群日志");
    }

    public String getTablename() {
        return "np_cluster_log";
    }

    public String getSaveCommandString() {
        return "com.callebex.npserver.cluster.setup.Clusterlog_ste.xxx";
    }
}
