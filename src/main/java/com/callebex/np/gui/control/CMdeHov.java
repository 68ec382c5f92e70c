/*
 * Adds a detail grid beside the hov's master table in a split pane. createDlgDatapanel builds both
 * panes and listens to the master selection. Each settled selection runs retrieveDetail, which
 * reads the master row's getMastercolname() value, builds the select with buildDetailSelectsql and
 * loads up to MAXROWS rows into dtlmodel. Subclasses name the detail table, its key column, the
 * master column and the detail table model.
 */
package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

/**
 * Master/detail hov: the master rows come from getDefaultsql(); choosing a master row lists its
 * detail rows (getDetailtablename() where getDetailcolname() = the master's getMastercolname()).
 */
public abstract class CMdeHov extends CHovBase {
	protected CTable dtltable;
	/**
	 * Created once by createDetailTablemodel and then reused; it is cleared before each retrieval.
	 */
	protected DBTableModel dtlmodel;

	protected abstract DBTableModel createDetailTablemodel();

	protected abstract String getDetailcolname();

	protected abstract String getDetailtablename();

	protected abstract String getMastercolname();

	/**
	 * JSplitPane orientation of master and detail.
	 */
	protected int getSplitDirection() {
		return JSplitPane.HORIZONTAL_SPLIT;
	}

	protected String buildDetailSelectsql(String masterv) {
		// Single quotes in the master value are doubled. With table orderdtl, column orderid and
		// value O'K the result is select * from orderdtl where orderid='O''K'.
		return "select * from " + getDetailtablename() + " where " + getDetailcolname() + "='" + masterv.replace("'", "''") + "'";
	}

	protected void createDlgDatapanel(Container parent) {
		JScrollPane master = createDlgtablepane();
		if (dtlmodel == null)
			dtlmodel = createDetailTablemodel();
		// The detail grid wraps the model in Sumdbmodel and is read-only, but several of its rows
		// can be selected.
		CEditableTable table = new CEditableTable(new Sumdbmodel(dtlmodel));
		table.setReadonly(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		dtltable = table;
		JSplitPane split = new JSplitPane(getSplitDirection(), master, new JScrollPane(dtltable));
		// When the split is resized, half of the extra space goes to each side.
		split.setResizeWeight(0.5);
		parent.add(split, BorderLayout.CENTER);
		dlgtable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the last event of a selection gesture triggers a query, not every step of a
				// drag.
				if (!e.getValueIsAdjusting())
					retrieveDetail();
			}
		});
	}

	void retrieveDetail() {
		// Clearing comes first, so no selection, an out-of-range row or a failed query all leave
		// the detail empty.
		dtlmodel.clearAll();
		int row = dlgtable.getSelectedRow();
		if (row >= 0 && row < tablemodel.getRowCount()) {
			try {
				dtlmodel.bindMemds(new RemotesqlHelper().doSelect(buildDetailSelectsql(tablemodel.getItemValue(row, getMastercolname())), 0, MAXROWS));
			} catch (Exception e) {
				logger.error("detail query", e);
				CMessageDialog.errorMessage(hovdialog, "错误", e.getMessage());
			}
		}
		// Fired in every case, so the grid also repaints after a clear that loaded nothing.
		dtltable.tableChanged(new TableModelEvent(dtlmodel));
	}
}
