/*
 * Detail model for a mirror's area rows, read from np_download_mirror_autharea_v under
 * DownloadMirror_mde.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Mirrorautharea_dtl extends CDetailModel {
	public Mirrorautharea_dtl(final CFrame frame, CMdeModel mdemodel)
	throws HeadlessException {
		super(frame,"区域",mdemodel);
	}
	public String getTablename() {
		return "np_download_mirror_autharea_v"  ;
	}
	/**
	 * Returns null, so this detail model names no save command of its own.
	 */
	public String getSaveCommandString() {
		return null ;
	}
 
}
