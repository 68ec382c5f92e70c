/*
 * Server-side processor for the np_cluster_hosts table. It builds its column model from a
 * Clusterhost_ste with no frame, and process passes straight through to SteProcessor.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.process.SteProcessor;

public class Clusterhost_dbprocess extends SteProcessor {

    protected CSteModel getSteModel() {
        return new Clusterhost_ste(null);
    }

    protected String getTablename() {
        return "np_cluster_hosts";
    }

    public int process(Userruninfo usr, ClientRequest req, ServerResponse res) throws Exception {
        return super.process(usr, req, res);
    }
}
