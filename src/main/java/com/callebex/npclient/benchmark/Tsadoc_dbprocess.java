/*
 * Binds SteProcessor's generic single-table save to table T_SA_DOC, using a Tsadoc_ste built
 * without a frame as the model.
 */
package com.callebex.npclient.benchmark;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

/**
 * Server-side processor of the single-table T_SA_DOC screen ("t_sa_doc.保存").
 */
public class Tsadoc_dbprocess extends SteProcessor {
    @Override
    protected CSteModel getSteModel() {
        return new Tsadoc_ste(null);
    }

    @Override
    protected String getTablename() {
        return "T_SA_DOC";
    }
}
