/*
 * Describes the master-detail screen for download mirrors: Downloadmirror_ste edits the mirror
 * rows, Mirrorautharea_dtl edits each mirror's area rows, and both are joined on the mirrorid
 * column.
 */
package com.callebex.npclient.mirror;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;

import org.apache.log4j.Category;

public class DownloadMirror_mde extends CMdeModelAp {
	Category logger = Category.getInstance(DownloadMirror_mde.class);
	public DownloadMirror_mde(CFrame frame, String title) {
		super(frame, title);
	}
	 
	protected CMasterModel createMastermodel() {
		return new Downloadmirror_ste(frame,this);
	}
  	protected CDetailModel createDetailmodel() {
		return new Mirrorautharea_dtl(frame,this);
	}
	public String getMasterRelatecolname() {
		return "mirrorid";
	}
	public String getDetailRelatecolname() {
		return "mirrorid";
	}
	/**
	 * Uses the same save command string as Downloadmirror_ste, so a save here and a save there
	 * name the same action.
	 */
	public String getSaveCommandString() {
		return "Downloadmirror_ste.保存镜像";
	}
	/**
	 * Returning true lets a mirror be saved with no area rows under it.
	 */
	protected boolean isAllownodetail() {
		return true;
	}
}
