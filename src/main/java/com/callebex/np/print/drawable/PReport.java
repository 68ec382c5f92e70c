/*
 * Holds only the DBTableModel; cells fetch it through getDbmodel when they evaluate their
 * expressions.
 */
package com.callebex.np.print.drawable;

import com.callebex.np.gui.control.DBTableModel;

/**
 * A printed report over a data table; its page head and foot (PageHeadFoot) draw cells whose
 * expressions are calculated on this data.
 */
public class PReport {
	protected DBTableModel dbmodel;

	public PReport(DBTableModel dbmodel) {
		this.dbmodel = dbmodel;
	}

	public DBTableModel getDbmodel() {
		return dbmodel;
	}
}
