/*
 * Server-side processor for the mirror master-detail model, naming the master table and the detail
 * view it reads and writes.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.server.process.MdeProcessor;

public class Downloadmirror_dbprocess extends MdeProcessor {
	public Downloadmirror_dbprocess() {
		
	}
	protected CMdeModel getMdeModel() {
		// No window exists on the server, so the model is built with a null frame and an empty
		// title.
		return new DownloadMirror_mde(null,"");
	}

	protected String getMastertablename() {
		return "np_download_mirror";
	}
	protected String getDetailtablename() {
		return "np_download_mirror_autharea_v";
	}
}
