/*
 * Hosts a CSteModel inside a hov dialog. The model, created once by createStemodel, supplies the
 * table model, the default SQL, the description and the whole data panel. doQuery hands the hov's
 * where conditions to the model's own query and then calls on_retrieved, showing a wait cursor
 * meanwhile.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.table.TableModel;

/**
 * Hov showing a ste model (its table and form): the query runs through the model, which adds
 * its own conditions (it may read getOtherwheres() of the hov), and the hov returns the selected
 * rows of the model's table.
 */
public abstract class CStehovEx extends CHovBase {
	protected CSteModel stemodel;

	protected abstract CSteModel createStemodel();

	protected CSteModel getStemodel() {
		// Created on first use and reused after that.
		if (stemodel == null)
			stemodel = createStemodel();
		return stemodel;
	}

	protected TableModel createTablemodel() {
		return getStemodel().getDBtableModel();
	}

	public String getDefaultsql() {
		return getStemodel().buildSelectSql("");
	}

	public String getDesc() {
		return getStemodel().getTitle();
	}

	protected void createDlgDatapanel(Container parent) {
		parent.add(getStemodel().getRootpanel(), BorderLayout.CENTER);
		// dlgtable must point at the model's table, because the panel comes from the model rather
		// than from the hov's own table pane.
		dlgtable = getStemodel().getTable();
	}

	protected void doQuery() {
		hovdialog.setWaitcursor();
		try {
			getStemodel().doQuery(querycond.getHovWheres());
			on_retrieved();
		} finally {
			hovdialog.setDefaultcursor();
		}
	}
}
