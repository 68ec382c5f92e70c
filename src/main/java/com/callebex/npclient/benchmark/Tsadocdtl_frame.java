/*
 * Runnable master-detail window. MdeFrame gets its model from getMdeModel, here a Tsadocdtl_mde
 * bound to this frame under the same title, covering T_SA_DOC rows and their T_SA_DTL details.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;

import java.awt.HeadlessException;

public class Tsadocdtl_frame extends MdeFrame {
    public Tsadocdtl_frame() throws HeadlessException {
        super("MDE性能T_SA_DOC_DTL");
    }

    @Override
    protected CMdeModel getMdeModel() {
        return new Tsadocdtl_mde(this,"MDE性能T_SA_DOC_DTL");
    }

    public static void main(String[] args) {
        Tsadocdtl_frame tsadocdtl_frame = new Tsadocdtl_frame();
        tsadocdtl_frame.pack();
        tsadocdtl_frame.setVisible(true);
    }
}
