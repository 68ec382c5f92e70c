/*
 * Builds small three-column tables whose rows start unchanged. It checks that getModifiedData
 * keeps only changed, deleted or new rows with their statuses, that undo restores a row, and that
 * sort orders by several columns with a direction for each.
 */
package com.callebex.np.gui.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import com.callebex.np.communicate.RecordTrunk;

import org.junit.jupiter.api.Test;

/** A screen's table: what it sends to save, and how it sorts. */
class DBTableModelTest {

	/**
	 * Each row gets status 0 and the same current and database value in every column, so nothing
	 * counts as changed.
	 */
	static DBTableModel model(String[][] rows) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("id", "number", "ID", true));
		cols.add(new DBColumnDisplayInfo("name", "varchar", "名称"));
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		DBTableModel dm = new DBTableModel(cols);
		for (String[] r : rows) {
			RecordTrunk rt = dm.appendRow();
			rt.setDbstatus(0);
			for (int c = 0; c < r.length; c++) {
				rt.setValueAt(c, r[c]);
				rt.setdbValueAt(c, r[c]);
			}
		}
		return dm;
	}

	@Test
	void modifiedDataHoldsOnlyChangedRows() {
		DBTableModel dm = model(new String[][] { { "1", "a", "1" }, { "2", "b", "2" }, { "3", "c", "3" } });
		// Row 0 is dropped from the modified data because "1.00" equals the stored "1" as a
		// number.
		dm.setItemValue(0, "qty", "1.00"); // same number: not a change
		dm.setItemValue(1, "name", "bb");
		dm.setdbStatus(2, 3);
		RecordTrunk added = dm.appendRow();
		added.setDbstatus(1);

		// Rows keep their order: row 1 edited (status 2), row 2 set to 3, then the appended row
		// with status 1.
		DBTableModel mod = dm.getModifiedData();
		assertEquals(3, mod.getRowCount());
		assertEquals(2, mod.getdbStatus(0));
		assertEquals("bb", mod.getItemValue(0, "name"));
		assertEquals(3, mod.getdbStatus(1));
		assertEquals(1, mod.getdbStatus(2));

		// undo puts back the database value and status 0.
		dm.undo(1);
		assertEquals("b", dm.getItemValue(1, "name"));
		assertEquals(0, dm.getdbStatus(1));
	}

	@Test
	void sortsByColumnsAndDirections() {
		DBTableModel dm = model(new String[][] { { "1", "x", "5" }, { "2", "y", "10" }, { "3", "x", "9" } });
		// The spec is column:direction pairs in priority order. name asc puts both "x" rows before
		// "y" (id 2), and among the x rows qty desc puts 9 (id 3) before 5 (id 1).
		dm.sort("name:asc:qty:desc");
		assertEquals("3", dm.getItemValue(0, "id"));
		assertEquals("1", dm.getItemValue(1, "id"));
		assertEquals("2", dm.getItemValue(2, "id"));
	}
}
