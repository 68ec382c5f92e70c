/*
 * Builds print plans from JSON with Gson and gives each one a single-column table filled with a
 * chosen number of rows. It checks three things: pages down from rows per page, pages across from
 * column widths against paper width, and the job total from Partsprinter capped by an end page. It
 * also checks amounts written as Chinese money words.
 */
package com.callebex.np.anyprint.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.print.PageFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.google.gson.Gson;

/** Pages of a plan: page count, horizontal pages by paper width, the end page of a job; money in words. */
class PrintpartsTest {

	/**
	 * Gson fills only the fields named in the JSON, and then dbmodel is replaced with rows "v0" up
	 * to "v(rows-1)". Every plan column here names "a", so they all read the same data.
	 */
	static Printparts parts(String json, int rows) {
		Printparts p = new Gson().fromJson(json, Printparts.class);
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("a", "varchar", "a"));
		p.dbmodel = new DBTableModel(cols);
		for (int r = 0; r < rows; r++) {
			p.dbmodel.appendRow();
			p.dbmodel.setItemValue(r, "a", "v" + r);
		}
		return p;
	}

	/**
	 * The closing brace is left off so that a test can append more fields, such as paperwidth,
	 * before closing the object.
	 */
	static final String TWOCOLS = "{\"rowsperpage\":20,\"columns\":[{\"colname\":\"a\",\"width\":300},{\"colname\":\"a\",\"width\":300}]";

	@Test
	void pagesAcrossAndDown() {
		// 45 rows at 20 per page give 20 + 20 + 5 rows, so 3 pages. Forty rows fill exactly 2
		// pages, and no rows give 0 pages rather than 1.
		assertEquals(3, parts(TWOCOLS + "}", 45).getPagecount());
		assertEquals(2, parts(TWOCOLS + "}", 40).getPagecount());
		assertEquals(0, parts(TWOCOLS + "}", 0).getPagecount());
		// A plan with no columns list counts as 1 page even with 45 rows.
		assertEquals(1, parts("{\"rowsperpage\":20}", 45).getPagecount());
		// A4 less 2 x 10 mm holds 538 points: 300 + 300 need two pages side by side, A3 one
		assertEquals(2, parts(TWOCOLS + "}", 45).getHorizontalPagecount());
		// Here paperwidth is in millimetres.
		assertEquals(1, parts(TWOCOLS + ",\"paperwidth\":297}", 45).getHorizontalPagecount());
	}

	@Test
	void jobPagesStopAtTheEndPage() {
		Printparts p = parts(TWOCOLS + "}", 45);
		// The printer keeps the plan itself, so the later setEndpage calls take effect without
		// building a new printer; 2 pages across times 3 down gives 6.
		Partsprinter printer = new Partsprinter(p, new PageFormat());
		assertEquals(6, printer.getNumberOfPages());
		p.setEndpage(3);
		assertEquals(3, printer.getNumberOfPages());
		// An end page beyond the real total leaves the total unchanged.
		p.setEndpage(9);
		assertEquals(6, printer.getNumberOfPages());
	}

	@Test
	void moneyInWords() {
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", Tocnmoney.toChinese("1234.56"));
		assertEquals("壹佰元整", Tocnmoney.toChinese("100"));
		// The skipped thousands and hundreds before 伍佰 collapse into one 零.
		assertEquals("贰拾万零伍佰元整", Tocnmoney.toChinese("200500"));
		// An amount under one yuan has no 元, and a 分 digit ends it without 整.
		assertEquals("伍分", Tocnmoney.toChinese("0.05"));
		// The zeros between 亿 and 万 become one 零, and a 角 with no 分 still ends in 整.
		assertEquals("壹亿零壹万元壹角整", Tocnmoney.toChinese("100010000.1"));
		assertEquals("负伍元整", Tocnmoney.toChinese("-5"));
		// Empty input gives empty output, while non-numeric text throws.
		assertEquals("", Tocnmoney.toChinese(""));
		assertThrows(NumberFormatException.class, () -> Tocnmoney.toChinese("abc"));
	}
}
