/*
 * Detail-side model for T_SA_DTL inside a Tsadocdtl_mde. It returns null as its save command and
 * defines none of its own; the owning Tsadocdtl_mde supplies "t_sa_doc_dtl.save".
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Tsadocdtl_detail extends CDetailModel {
    public Tsadocdtl_detail(CFrame parentframe,CMdeModel mdemodel) throws HeadlessException {
        super(parentframe,"T_SA_DTL",mdemodel);

    }

    @Override
    public String getTablename() {
        return "T_SA_DTL";
    }

    @Override
    public String getSaveCommandString() {
        return null;
    }
}
