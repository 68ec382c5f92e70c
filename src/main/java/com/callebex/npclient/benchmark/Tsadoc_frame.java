/*
 * Runnable single-table editing window for T_SA_DOC. The base Steframe gets its model through
 * getStemodel, which here returns a Tsadoc_ste bound to this frame.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class Tsadoc_frame extends Steframe {
    public Tsadoc_frame() throws HeadlessException {
        super("测试T_SA_DOC");
    }

    @Override
    protected CSteModel getStemodel() {
        return new Tsadoc_ste(this);
    }


    public static void main(String[] args) {
        Tsadoc_frame tsadoc_frame = new Tsadoc_frame();
        tsadoc_frame.pack();
        tsadoc_frame.setVisible(true);
    }
}
