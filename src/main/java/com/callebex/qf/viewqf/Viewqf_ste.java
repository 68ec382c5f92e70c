/*
 * Single-table model that reads approval progress rows from the same view Viewqf_detail uses.
 */
package com.callebex.qf.viewqf;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

public class Viewqf_ste extends CSteModelAp {

    public Viewqf_ste(CFrame frame) throws HeadlessException {
        super(frame, "快速审批进展");
    }

    public String getTablename() {
        // Same view that Viewqf_detail returns as its table.
        return "np_qf_instance_dtl_v";
    }

    public String getSaveCommandString() {
        return "com.callebex.qf.viewqf.Viewqf_ste.xxx";
    }

}
