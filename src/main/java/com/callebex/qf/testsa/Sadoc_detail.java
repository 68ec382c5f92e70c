/*
 * Detail part of the sales document model, naming its table and window title.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Sadoc_detail extends CDetailModel {

    public Sadoc_detail(CFrame frame, CMdeModel mdemodel)
            throws HeadlessException {
        super(frame, "销售发货细单", mdemodel);
    }

    public String getTablename() {
        // Same name that Sadoc_dbprocess returns as its detail table.
        return "test_sa_dtl";
    }

    public String getSaveCommandString() {
        // Returns null; the save command name comes from Sadoc_mde.
        return null;
    }

}
