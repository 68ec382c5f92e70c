package com.callebex.npbi.client.design;

import com.callebex.np.gui.ste.COpframe;

/**
 * BI报表功能窗口 (op class name "bireport", started by OpRunHepler). autoquery tells whether the
 * report loads its data when it is shown; a frame run in the background waits for its caller.
 */
public class BIReportFrame extends COpframe {
	protected boolean autoquery = true;

	public void setAutoquery(boolean autoquery) {
		this.autoquery = autoquery;
	}
}
