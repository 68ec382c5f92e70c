/*
 * Window titled as cluster host management that wraps a Clusterhost_ste model. Its main method
 * opens the window on its own.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class Clusterhost_frame extends Steframe {
    public Clusterhost_frame() throws HeadlessException {
        super("集群服务器主机管理");
    }

    protected CSteModel getStemodel() {
        return new Clusterhost_ste(this);
    }


    public static void main(String argv[]) {
        Clusterhost_frame clusterhost_frame = new Clusterhost_frame();
        clusterhost_frame.pack();
        clusterhost_frame.setVisible(true);

    }
}
