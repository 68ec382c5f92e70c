/*
 * Swing frame for data source setup. It extends Steframe and supplies a DatasourcesetupSte as its
 * model. Its main method sets debug connection values in DefaultNPParam and then shows the frame.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.DefaultNPParam;

public class DatasourcesetupFrame extends Steframe {
    /**
     * A new model is built on each call, with this frame and an empty string passed in.
     */
    protected CSteModel getStemodel() {
        return new DatasourcesetupSte(this, "");
    }

    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;


        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.10";
        DefaultNPParam.debugdbusrname = "sample_user";
        DefaultNPParam.debugdbpasswd = "<password>";
        DefaultNPParam.prodcontext = "npserver";


        DatasourcesetupFrame datasourcesetupFrame = new DatasourcesetupFrame();
        datasourcesetupFrame.pack();
        datasourcesetupFrame.setVisible(true);

    }
}
