/*
 * Desktop window for the fee document that hosts a Feedoc_ste model and can be started on its own
 * from main.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

import java.awt.HeadlessException;

public class Feedoc_frame extends Steframe {

    public Feedoc_frame() throws HeadlessException {
        super("测试qf费用申请");
    }

    protected CSteModel getStemodel() {
        // Passing this frame gives the model the window it belongs to, unlike the server-side
        // processor, which passes null.
        return new Feedoc_ste(this);
    }

    public static void main(String[] argv) {
        Feedoc_frame feedoc_frame = new Feedoc_frame();
        // pack sizes the window to its components' preferred sizes before it is shown.
        feedoc_frame.pack();
        feedoc_frame.setVisible(true);
    }

}
