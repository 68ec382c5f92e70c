/*
 * Detail part of the approval progress query, reading from the np_qf_instance_dtl_v view.
 */
package com.callebex.qf.viewqf;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Viewqf_detail extends CDetailModel {

    public Viewqf_detail(CFrame frame, CMdeModel mdemodel)
            throws HeadlessException {
        super(frame, "快速审批进度细单", mdemodel);
    }

    public String getTablename() {
        return "np_qf_instance_dtl_v";
    }

    public String getSaveCommandString() {
        // Returns null; the save command name is set on Viewqf_mde.
        return null;
    }

}
