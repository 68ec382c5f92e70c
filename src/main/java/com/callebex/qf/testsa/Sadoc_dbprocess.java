/*
 * Server-side master-detail processor that pairs the Sadoc_mde model with its master and detail
 * tables.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

public class Sadoc_dbprocess extends MdeProcessor {

    protected CMdeModel getMdeModel() {
        // Built with no frame and an empty title, since no window is needed here.
        return new Sadoc_mde(null, "");
    }

    protected String getMastertablename() {

        // Must match Sadoc_master.getTablename.
        return "test_sa_doc";
    }

    protected String getDetailtablename() {
        // Must match Sadoc_detail.getTablename.
        return "test_sa_dtl";
    }

}
