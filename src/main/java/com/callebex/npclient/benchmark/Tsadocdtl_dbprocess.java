/*
 * Server-side master-detail processor that pairs master table T_SA_DOC with detail table T_SA_DTL,
 * using a model built with no frame and an empty name.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

public class Tsadocdtl_dbprocess extends MdeProcessor {
    @Override
    protected CMdeModel getMdeModel() {
        return new Tsadocdtl_mde(null,"");
    }

    @Override
    protected String getMastertablename() {
        return "T_SA_DOC";
    }

    @Override
    protected String getDetailtablename() {
        return "T_SA_DTL";
    }
}
