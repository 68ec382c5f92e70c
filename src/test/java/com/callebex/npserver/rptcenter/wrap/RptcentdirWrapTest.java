package com.callebex.npserver.rptcenter.wrap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;

import org.junit.jupiter.api.Test;

import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;

/** The report list (rptcent:下载报表清单) travels as JSON with the styles' fonts and colours. */
class RptcentdirWrapTest {

	@Test
	void reportListJsonRoundTrip() {
		RptcentdirWrap dir = new RptcentdirWrap();
		dir.dirname = "销售";
		RptcentWrap rpt = new RptcentWrap();
		rpt.rptname = "日报";
		PivottablemodelWrap pw = rpt.getDefaultstyle().pivotmodelwrap;
		pw.tableheadfont = new Font("宋体", Font.BOLD | Font.ITALIC, 15);
		pw.gridcolor = new Color(10, 20, 30, 40);
		dir.reports.add(rpt);

		RptcentdirWrap back = RptcentdirWrap.create(dir.toGson());
		PivottablemodelWrap bw = back.reports.get(0).getDefaultstyle().pivotmodelwrap;
		assertEquals("日报", back.reports.get(0).rptname);
		assertEquals(pw.tableheadfont, bw.tableheadfont);
		assertEquals(pw.gridcolor, bw.gridcolor);
		assertEquals(pw.gridcolor.getAlpha(), bw.gridcolor.getAlpha());
		assertEquals(Color.black, bw.textcolor);
	}
}
