/*
 * Server-side single-table processor that ties the Feedoc_ste model to the test_fee_doc table.
 */
package com.callebex.qf.testsa;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

public class Feedoc_dbprocess extends SteProcessor {

    protected CSteModel getSteModel() {
        // No frame is passed, so the model is built without a window.
        return new Feedoc_ste(null);
    }

    protected String getTablename() {
        return "test_fee_doc";
    }

}
