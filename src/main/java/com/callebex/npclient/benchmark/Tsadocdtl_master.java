/*
 * Master-side model for T_SA_DOC inside a Tsadocdtl_mde. Like the detail model, it returns null as
 * its save command, while the owning Tsadocdtl_mde supplies one.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModelA;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Tsadocdtl_master extends CMasterModelA {
    public Tsadocdtl_master(CFrame parentframe, CMdeModel mdemodel) throws HeadlessException {
        super(parentframe,"T_SA_DOC",mdemodel);
    }

    @Override
    public String getTablename() {
        return "T_SA_DOC";
    }

    @Override
    public String getSaveCommandString() {
        return null;
    }
}
