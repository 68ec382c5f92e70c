/*
 * Exports a CTable through Mheadtable2Excel and reads the file back with POI's WorkbookFactory to
 * check the header cells, merged regions and number format. The header test writes both .xls and
 * .xlsx so both workbook kinds are covered.
 */
package com.callebex.npclient.dataparse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callebex.np.gui.control.CMultilevelTableheader;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.TreeLevelMerger;

/**
 * Excel export of a pivot header whose cross column groups hold one column and two columns, and of
 * a number column's display format.
 */
class Mheadtable2ExcelTest {

	@Test
	void oneCellHeaderGroup(@TempDir File dir) throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("goodsname", "varchar"));
		cols.add(new DBColumnDisplayInfo("c1", "number"));
		cols.add(new DBColumnDisplayInfo("c2", "number"));
		cols.add(new DBColumnDisplayInfo("c3", "number"));
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		dm.setItemValue(0, "goodsname", "糖浆");
		dm.setItemValue(0, "c1", "1");
		dm.setItemValue(0, "c2", "2");
		dm.setItemValue(0, "c3", "3");
		CTable table = new CTable(dm);
		TreeLevelMerger merger = new TreeLevelMerger();
		// Two header levels: c1 and c2 sit under "2026", and c3 alone sits under "2027". Because
		// goodsname takes column 0, the group labels land in cells 1 and 3 of the top row.
		merger.setLevelcount(2);
		Vector<String> path = new Vector<String>();
		path.add("2026");
		merger.insertColumnmerge(path, "c1", "c2");
		path = new Vector<String>();
		path.add("2027");
		merger.insertColumnmerge(path, "c3", "c3");
		CMultilevelTableheader header = new CMultilevelTableheader(table.getColumnModel());
		header.setLevelmerger(merger);
		table.setTableHeader(header);

		// Exactly one merged region is expected, the two-column 2026 group. The one-column 2027
		// group must not produce a region of its own.
		for (String name : new String[] { "p.xls", "p.xlsx" }) {
			File f = new File(dir, name);
			new Mheadtable2Excel().exportExcel(f, table, "透视");
			// try-with-resources closes the workbook and stream before the next format is written.
			try (FileInputStream in = new FileInputStream(f); Workbook wb = WorkbookFactory.create(in)) {
				Sheet sh = wb.getSheetAt(0);
				assertEquals("2026", sh.getRow(0).getCell(1).getStringCellValue());
				assertEquals("2027", sh.getRow(0).getCell(3).getStringCellValue());
				assertEquals(1, sh.getNumMergedRegions());
			}
		}
	}

	@Test
	void numberFormatInXls(@TempDir File dir) throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("qty", "number"));
		// The display format "0.000" set on the column must reach the exported cell as its data
		// format string. Row 1 is read because row 0 holds the header.
		cols.get(0).setNumberDisplayformat("0.000");
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		dm.setItemValue(0, "qty", "1.5");
		File f = new File(dir, "n.xls");
		new Mheadtable2Excel().exportExcel(f, new CTable(dm), "数量");
		try (FileInputStream in = new FileInputStream(f); Workbook wb = WorkbookFactory.create(in)) {
			assertEquals("0.000", wb.getSheetAt(0).getRow(1).getCell(0).getCellStyle().getDataFormatString());
		}
	}
}
