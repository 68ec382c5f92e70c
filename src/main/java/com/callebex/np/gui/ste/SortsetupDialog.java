/*
 * Same dialog as HovsortSetupDialog; the constructor passes the frame, model and current sort
 * expression on unchanged.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.HovsortSetupDialog;

import java.awt.Frame;

/**
 * Sort-expression editor of a model's columns ("col:asc:col2:desc"), as HovsortSetupDialog.
 */
public class SortsetupDialog extends HovsortSetupDialog {
	public SortsetupDialog(Frame f, DBTableModel model, String sortexpr) {
		super(f, model, sortexpr);
	}
}
