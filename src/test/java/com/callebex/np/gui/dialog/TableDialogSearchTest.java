/*
 * Fills a three-row goods table, opens a lookup dialog on it and searches for text in the goods
 * name.
 */
package com.callebex.np.gui.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

/**
 * The lookup dialog's search finds rows by the text of its search columns.
 */
class TableDialogSearchTest {

	@Test
	void searchFindsText() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("goodsid", "number"));
		cols.add(new DBColumnDisplayInfo("goodsname", "varchar"));
		DBTableModel dm = new DBTableModel(cols);
		String[] names = { "止咳糖浆", "感冒灵颗粒", "川贝枇杷糖浆" };
		for (int i = 0; i < names.length; i++) {
			dm.appendRow();
			dm.setItemValue(i, "goodsid", String.valueOf(i + 1));
			dm.setItemValue(i, "goodsname", names[i]);
		}
		// The search column is given in upper case, while the model column is lower case; the
		// search still has to match it.
		TableDialog dlg = new TableDialog((Frame) null, "货品", false, dm) {
			protected String[] getSearchcols() {
				return new String[] { "GOODSNAME" };
			}
		};
		try {
			dlg.pack();
			// Two names contain 糖浆.
			dlg.doSearch("糖浆");
			assertEquals(2, dlg.dbmodel.getRowCount());
			// Each search starts again from all the rows: 感冒 matches a row that the previous
			// result did not hold.
			dlg.doSearch("感冒");
			assertEquals(1, dlg.dbmodel.getRowCount());
			assertEquals("2", dlg.dbmodel.getItemValue(0, "goodsid"));
		} finally {
			dlg.dispose();
		}
	}
}
