/*
 * Master-detail model for the approval progress query that builds Viewqf_master and Viewqf_detail
 * and links their rows by a shared column.
 */
package com.callebex.qf.viewqf;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;

public class Viewqf_mde extends CMdeModelAp {

    public Viewqf_mde(CFrame frame, String title) {
        super(frame, title);

    }

    protected CMasterModel createMastermodel() {
        return new Viewqf_master(frame, this);
    }

    protected CDetailModel createDetailmodel() {
        return new Viewqf_detail(frame, this);
    }

    public String getMasterRelatecolname() {
        // Master and detail rows are linked where their "instid" columns hold equal values.
        return "instid";
    }

    public String getDetailRelatecolname() {
        return "instid";
    }

    public String getSaveCommandString() {
        // Command name this model supplies for saving.
        return "Viewqf_mde.xxxx";
    }

}
