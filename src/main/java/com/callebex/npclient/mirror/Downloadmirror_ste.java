/*
 * Master model over np_download_mirror, saving through the same command string as
 * DownloadMirror_mde.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Downloadmirror_ste extends CMasterModel  {
	public Downloadmirror_ste(CFrame frame, CMdeModel mde) throws HeadlessException {
		super(frame,"下载镜像",mde);
	}

	public String getTablename() {
		return "np_download_mirror";
	}
	public String getSaveCommandString() {
		return "Downloadmirror_ste.保存镜像";
	}
	/**
	 * Loads rows as soon as the model starts, using an empty retrieve condition.
	 */
	public void onstartRun() {
		doRetrieve("");
	}
	
}
