/*
 * Server-side processing for the push action log, backed by the same model class the client window
 * uses.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

public class Pushactionlog_dbprocess
    extends SteProcessor
{
    protected CSteModel getSteModel()
    {
        // The model is built with no frame because it only serves this processor, not a window.
        Pushactionlog_ste steModel = new Pushactionlog_ste(null);
        return steModel;
    }

    protected String getTablename()
    {
        return "np_push_action_v";
    }

}
