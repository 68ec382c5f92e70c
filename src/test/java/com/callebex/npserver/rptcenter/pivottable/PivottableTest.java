package com.callebex.npserver.rptcenter.pivottable;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.setup.RptstylethumbPane;
import com.callebex.npserver.rptcenter.setup.RptstylethumblistPane;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

/** The runner's style tab: a pivot (rows by modulename, opid summed) is drawn without a skinlf theme pack and exported to Excel; the designer's style tiles. */
class PivottableTest {

	@Test
	void pivotBuildsWithoutSkinPackAndExports() throws Exception {
		String[][] rows = { { "甲", "1" }, { "甲", "2" }, { "乙", "5" } };
		PivottableCreator creator = creator(rows);
		assertNotNull(new Pivottable(creator));

		HashMap<String, String> sums = exported(creator);
		assertTrue(sums.get("甲").startsWith("3"), sums.toString());
		assertTrue(sums.get("乙").startsWith("5"), sums.toString());
	}

	/** 打印 on A4 (210 x 297 mm) slices the body in 1/72 inch units: 37 rows of 25 need two pages. */
	@Test
	void a4PrintsThirtySevenRowsOnTwoPages() throws Exception {
		String[][] rows = new String[37][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[] { "模块" + i, "" + i };
		assertEquals(2, new PivotetablePrinter(new Pivottable(creator(rows))).getPagecount(210, 297));
	}

	/** 统计方式 最大 (3) over 甲's negative values and 最小 (4) over 乙's positive ones are values of the group, not 0. */
	@Test
	void maxOfNegativesAndMinOfPositivesAreGroupValues() throws Exception {
		String[][] rows = { { "甲", "-2" }, { "甲", "-5" }, { "乙", "3" }, { "乙", "7" } };
		HashMap<String, String> max = exported(creator(rows, "3"));
		assertTrue(max.get("甲").startsWith("-2"), max.toString());
		HashMap<String, String> min = exported(creator(rows, "4"));
		assertTrue(min.get("乙").startsWith("3"), min.toString());
	}

	/** The designer's style tiles: << on the second tile puts it first on screen. */
	@Test
	void upMovesTheTileOnScreen() throws Exception {
		JFrame f = new JFrame();
		RptstylethumblistPane[] list = { null };
		SwingUtilities.invokeAndWait(() -> list[0] = tiles(f));
		SwingUtilities.invokeAndWait(() -> list[0].upStyle(list[0].getStylethumbpane("乙").getRptstyle()));
		assertEquals(0, list[0].getStylethumbpane("乙").getX());
		assertTrue(list[0].getStylethumbpane("甲").getX() > 0);
		f.dispose();
	}

	/** A tile rebuilt on a change of its own pivot model keeps a laid-out thumbnail table. */
	@Test
	void rebuiltTileTableIsALaidOutThumbnail() {
		JFrame f = new JFrame();
		RptstylethumbPane tile = tiles(f).getStylethumbpane("甲");
		tile.propertyChange(new PropertyChangeEvent(tile.getPivotcreator().getPivotmodel(), "pivottablechanged", "", ""));
		assertTrue(tile.getPivottable().isThumbmode());
		assertTrue(tile.getPivottable().getWidth() > 0);
		f.dispose();
	}

	/** Tiles 甲 and 乙 of the designer's list, laid out in a packed and validated frame. */
	static RptstylethumblistPane tiles(JFrame f) {
		RptstylethumblistPane list = new RptstylethumblistPane(true);
		f.add(new JScrollPane(list));
		f.pack();
		Vector<RptstyleWrap> styles = new Vector<RptstyleWrap>();
		styles.add(new RptstyleWrap("甲"));
		styles.add(new RptstyleWrap("乙"));
		list.updateRptstyle(new DatabridgerptdatamodelWrap(), styles);
		f.validate();
		return list;
	}

	/** The Excel export: each row's label cells to its last cell. */
	static HashMap<String, String> exported(PivottableCreator creator) throws Exception {
		XSSFWorkbook wk = new XSSFWorkbook();
		XSSFSheet sht = wk.createSheet("s");
		creator.exportExcel(wk, sht, true);
		HashMap<String, String> sums = new HashMap<String, String>();
		for (Row r : sht)
			for (Cell c : r)
				if (r.getLastCellNum() > c.getColumnIndex() + 1)
					sums.put(String.valueOf(c), String.valueOf(r.getCell(r.getLastCellNum() - 1)));
		return sums;
	}

	static PivottableCreator creator(String[][] rows) throws Exception {
		return creator(rows, "");
	}

	static PivottableCreator creator(String[][] rows, String statistictype) throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("modulename", "varchar", "模块"));
		cols.add(new DBColumnDisplayInfo("opid", "number", "功能"));
		DBTableModel dm = new DBTableModel(cols);
		for (String[] r : rows) {
			dm.appendRow();
			dm.setItemValue(dm.getRowCount() - 1, "modulename", r[0]);
			dm.setItemValue(dm.getRowCount() - 1, "opid", r[1]);
		}
		DatabridgerptdatamodelWrap datamodel = new DatabridgerptdatamodelWrap();
		datamodel.columns.add(new DBColumnInfo("modulename", "varchar", 40, 0));
		datamodel.columns.add(new DBColumnInfo("opid", "number", 12, 0));
		datamodel.columns.get(1).setDisplayformat("0");
		datamodel.columns.get(1).setStatistictype(statistictype);
		Pivottablemodel pm = new Pivottablemodel(datamodel);
		PivotcolumnWrap row = new PivotcolumnWrap("modulename");
		row.title = "模块";
		pm.arearows.add(row);
		PivotcolumnWrap data = new PivotcolumnWrap("opid");
		data.title = "功能";
		pm.datacols.add(data);
		pm.setOrgdm(new HashMap<String, String>(), dm);
		PivottableCreator creator = new PivottableCreator(pm);
		creator.calc();
		return creator;
	}
}
