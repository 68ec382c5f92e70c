/*
 * Checks that, in both pivot setup dialogs, every column list inside a scroll pane takes drops
 * below its last row. checkDropAreas packs the window, visits each scroll pane whose view is a
 * JTable, requires its viewport to be taller than 40 pixels, and lets
 * Droparea.assertTakesDropBelowItsRows test the table. It counts the tables it visited and
 * disposes the window itself, so each assertEquals also fixes how many drop areas a dialog has.
 */
package com.callebex.npserver.rptcenter.pivottable;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.dragdrop.Droparea;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

/** 设置列显示 and a column's 设置列 dialog: a column dragged below the rows, or into an empty area, lands on the table, not on its scroll pane. */
class PivotDragAreasTest {

	@Test
	void dropAreasBelowTheRowsAreTheTables() throws Exception {
		DatabridgerptdatamodelWrap datamodel = new DatabridgerptdatamodelWrap();
		datamodel.columns.add(new DBColumnInfo("modulename", "varchar", 40, 0));
		datamodel.columns.add(new DBColumnInfo("opid", "number", 12, 0));
		// The dialog needs only the two declared columns; no data rows are loaded.
		PivottableSetDatacolDialog setcols = new PivottableSetDatacolDialog(null, "设置列显示界面", new Pivottablemodel(datamodel));
		// source (two columns) and the empty group, cross and sum areas
		assertEquals(4, checkDropAreas(setcols));

		Vector<String> values = new Vector<String>();
		values.add("甲");
		PivotcolpropDlg colprop = new PivotcolpropDlg("设置列模块", new PivotcolumnWrap("modulename"), values, true);
		// the empty filter and the value list
		assertEquals(2, checkDropAreas(colprop));
	}

	/** Each table's scroll pane: a point near the bottom of the viewport is the table. */
	int checkDropAreas(Window w) {
		// pack() lays the window out first; a component that has not been laid out has height 0
		// and would fail the height check.
		w.pack();
		int n = 0;
		for (JScrollPane sp : Droparea.scrollpanes(w)) {
			// Scroll panes that hold anything other than a JTable are skipped and not counted.
			if (!(sp.getViewport().getView() instanceof JTable))
				continue;
			n++;
			int h = sp.getViewport().getHeight();
			// A viewport only 40 pixels high or less would leave no empty band below the rows to
			// drop into.
			assertTrue(h > 40);
			Droparea.assertTakesDropBelowItsRows((JTable) sp.getViewport().getView());
		}
		w.dispose();
		return n;
	}
}
