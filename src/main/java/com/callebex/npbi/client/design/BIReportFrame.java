/*
 * Adds an autoquery flag to a COpframe op tab for BI reports. It draws and queries nothing itself,
 * and setAutoquery only stores the flag in a protected field for subclasses.
 */
package com.callebex.npbi.client.design;

import com.callebex.np.gui.ste.COpframe;

/**
 * Plain stand-in for the BI report engine's report window, which this tree does not hold: an empty
 * op tab that draws and queries nothing.
 * BI报表功能窗口 (op class name "bireport", started by OpRunHepler). autoquery tells whether the
 * report loads its data when it is shown; a frame run in the background waits for its caller.
 */
public class BIReportFrame extends COpframe {
	protected boolean autoquery = true;

	public void setAutoquery(boolean autoquery) {
		this.autoquery = autoquery;
	}
}
