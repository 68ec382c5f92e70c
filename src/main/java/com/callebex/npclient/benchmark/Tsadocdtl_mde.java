/*
 * Builds the master model for T_SA_DOC and the detail model for T_SA_DTL, passing each the
 * inherited frame and this model. It links the two sides by column and saves with
 * "t_sa_doc_dtl.save".
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;

public class Tsadocdtl_mde extends CMdeModelAp {
    public Tsadocdtl_mde(CFrame parentframe, String name) {
        super(parentframe, name);
    }

    @Override
    protected CMasterModel createMastermodel() {
        return new Tsadocdtl_master(frame,this);
    }

    @Override
    protected CDetailModel createDetailmodel() {
        return new Tsadocdtl_detail(frame,this);
    }

    /**
     * Both sides name rsaid, so detail rows match the master row with the same rsaid value.
     */
    @Override
    public String getMasterRelatecolname() {
        return "rsaid";
    }

    @Override
    public String getDetailRelatecolname() {
        return "rsaid";
    }

    @Override
    public String getSaveCommandString() {
        return "t_sa_doc_dtl.save";
    }
}
