/*
 * Window that hosts the download-mirror master-detail model; main opens it standalone against a
 * debug database.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.DefaultNPParam;

import java.awt.HeadlessException;

public class Downloadmirror_frame extends MdeFrame {

	public Downloadmirror_frame() throws HeadlessException {
		super("下载镜像管理");
	}

	protected CMdeModel getMdeModel() {
		return new DownloadMirror_mde(this,"镜像管理");
	}
	
	/**
	 * Standalone launch: the DefaultNPParam fields must be set before the frame is built, then
	 * setOpid assigns the operation id before the frame is packed and shown.
	 */
	public static void main(String[] argv) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbpasswd = "YOUR_DB_PASSWORD";
		DefaultNPParam.debugdbsid  = "orcl";
		DefaultNPParam.debugdbport = 1522;
		DefaultNPParam.debugdbusrname  = "dbuser";
		DefaultNPParam.prodcontext="npserver";
		Downloadmirror_frame dlg = new Downloadmirror_frame();
		dlg.setOpid("150");
		dlg.pack();
		dlg.setVisible(true);
	}
	
}
