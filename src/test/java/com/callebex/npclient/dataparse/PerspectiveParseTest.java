/*
 * Tests the pivot tool. A plan is written as JSON under `getSavedir()`, loaded with `loadPlans`,
 * applied with `usePlan` and run with `doParse`. The setup panel's empty drop areas and its drag
 * handling are also checked. Each test sets the current user id before `prepare`, and `prepare`
 * must come before the save directory and plans are used.
 */
package com.callebex.npclient.dataparse;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.dragdrop.Droparea;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/** A pivot plan (rows by module, cross by product, sum of quantity) gives the totals and exports them. */
class PerspectiveParseTest {

	@Test
	void rowCrossSumPlanGivesTotalsAndExports() throws Exception {
		// Set before `prepare`, as in every test here.
		ClientUserManager.getCurrentUser().setUserid("0");
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("modulename", "varchar", "模块"));
		cols.add(new DBColumnDisplayInfo("prodname", "varchar", "产品"));
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		DBTableModel dm = new DBTableModel(cols);
		// Module A has p1 twice (1 and 4), so A's sum under p1 is 5. The total for A is 1+2+4=7,
		// and the grand total is 10.
		String[][] rows = { { "A", "p1", "1" }, { "A", "p2", "2" }, { "B", "p1", "3" }, { "A", "p1", "4" } };
		for (String[] r : rows) {
			int row = dm.getRowCount();
			dm.appendRow();
			for (int c = 0; c < 3; c++) dm.setItemValue(row, c, r[c]);
		}
		PerspectiveParse p = new PerspectiveParse();
		p.prepare("99999", "test", dm, null);
		// Template of one plan column entry. `String.format` fills colname and summethod, and only
		// qty gets 求和.
		String col = "{\"colname\":\"%s\",\"sortcolname\":\"\",\"sortmethod\":\"\",\"summethod\":\"%s\",\"groupsum\":\"\"}";
		// The plan file is named after the plan plus FILE_EXTENSION so `loadPlans` finds it.
		// `usePlan("t")` then returns true only if it was loaded.
		Files.write(new File(p.getSavedir(), "t" + PerspectiveParse.FILE_EXTENSION).toPath(),
				("{\"planname\":\"t\",\"rowcols\":[" + String.format(col, "modulename", "") + "],\"crosscols\":["
						+ String.format(col, "prodname", "") + "],\"sumcols\":[" + String.format(col, "qty", "求和") + "]}")
						.getBytes("UTF-8"));
		p.loadPlans();
		assertTrue(p.usePlan("t"));
		CTable t = p.doParse();
		StringBuffer sb = new StringBuffer();
		// Flattens every cell row by row, with ',' after each cell and '|' after each row. A null
		// cell would print as "null", so the expected string also requires blank cells to hold
		// empty strings.
		for (int r = 0; r < t.getRowCount(); r++) {
			for (int c = 0; c < t.getColumnCount(); c++) sb.append(t.getValueAt(r, c)).append(',');
			sb.append('|');
		}
		// module A: p2 2, p1 1+4, total 7; module B: p1 3; the totals row last
		assertEquals(",A,2,5,7,|,B,,3,3,|,,2,8,10,|", sb.toString());
		File xls = File.createTempFile("pivot", ".xlsx");
		p.exportExcel(xls, t, "t");
		assertTrue(xls.length() > 0);
	}

	/** The row, cross and sum areas start empty: a column is dropped anywhere in them, so there the area is its table. */
	@Test
	void emptyAreasTakeTheDrop() throws Exception {
		ClientUserManager.getCurrentUser().setUserid("0");
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		PerspectiveParse p = new PerspectiveParse();
		p.prepare("99999", "test", new DBTableModel(cols), null);
		JFrame f = new JFrame();
		f.getContentPane().add(p.getSetuppane());
		f.pack();
		// Only tables without rows count as drop areas, so the check expects exactly three of
		// them: row, cross and sum. `pack` lays the panel out first so the tables have bounds when
		// the drop below their rows is tried.
		int areas = 0;
		for (JScrollPane sp : Droparea.scrollpanes(p.getSetuppane())) {
			JTable t = (JTable) sp.getViewport().getView();
			if (t.getRowCount() > 0)
				continue;
			areas++;
			Droparea.assertTakesDropBelowItsRows(t);
		}
		assertEquals(3, areas);
		f.dispose();
	}

	/** A drag of the row area's column that is cancelled leaves the column in the row area. */
	@Test
	void cancelledDragKeepsTheColumn() throws Exception {
		ClientUserManager.getCurrentUser().setUserid("0");
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("modulename", "varchar", "模块"));
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		PerspectiveParse p = new PerspectiveParse();
		p.prepare("99999", "test", new DBTableModel(cols), null);
		String col = "{\"colname\":\"%s\",\"sortcolname\":\"\",\"sortmethod\":\"\",\"summethod\":\"%s\",\"groupsum\":\"\"}";
		Files.write(new File(p.getSavedir(), "d" + PerspectiveParse.FILE_EXTENSION).toPath(),
				("{\"planname\":\"d\",\"rowcols\":[" + String.format(col, "modulename", "") + "],\"crosscols\":[],\"sumcols\":["
						+ String.format(col, "qty", "求和") + "]}").getBytes("UTF-8"));
		p.loadPlans();
		assertTrue(p.usePlan("d"));
		JPanel pane = p.getSetuppane();
		// The row table is a private field of the setup panel, reached by reflection. The drag
		// handler under test is that table's own TransferHandler.
		java.lang.reflect.Field f = pane.getClass().getDeclaredField("rowTable");
		f.setAccessible(true);
		CEditableTable rows = (CEditableTable) f.get(pane);
		rows.setRowSelectionInterval(0, 0);
		PerspectiveParse.SetupPanel.DragHandler.DragTransferHandler th = (PerspectiveParse.SetupPanel.DragHandler.DragTransferHandler) rows
				.getTransferHandler();
		// `exportDone` with NONE stands for a drag dropped nowhere. The row must stay, so the row
		// area still has its one column.
		th.exportDone(rows, th.createTransferable(rows), TransferHandler.NONE);
		assertEquals(1, rows.getRowCount());
	}
}
