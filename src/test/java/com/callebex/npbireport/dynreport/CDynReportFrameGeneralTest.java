/*
 * Writes a report config for op 9903 into a zip with ZxzipWriter and opens CDynReportFrameGeneral
 * from that file. It checks that the frame takes its title and op id from the file and that its
 * screen model queries the view named there, np_op. Login comes first because the query goes to
 * the server under the session.
 */
package com.callebex.npbireport.dynreport;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npx.ste.Zxconfig;
import com.callebex.npx.ste.ZxzipWriter;

import java.io.File;
import java.nio.file.Files;

/** A dynamic report op opens from its zx file with the file's columns, title and op, and queries the file's view. */
class CDynReportFrameGeneralTest {

	@Test
	void opensWithTheZipsColumnsAndQueries() throws Exception {
		Testlogin.login();
		Zxconfig zx = new Zxconfig();
		zx.opid = "9903";
		zx.opname = "功能清单";
		zx.viewname = "np_op";
		// The line-number column comes first and counts as a column, so the model below has 3
		// columns: it and the two data columns.
		zx.rptmodelcols.add(new CLinenoDisplayinfo());
		zx.rptmodelcols.add(new DBColumnDisplayInfo("opid", "number", "功能号"));
		zx.rptmodelcols.add(new DBColumnDisplayInfo("opname", "varchar", "功能名"));
		File zip = new File(Files.createTempDirectory("dyn").toFile(), "9903.zip");
		new ZxzipWriter().writeReportFile(zx, zip);

		CDynReportFrameGeneral frame = new CDynReportFrameGeneral(zip);
		frame.pack();
		assertEquals("功能清单", frame.getTitle());
		assertEquals("9903", frame.getOpid());
		CSteModel model = frame.getCreatedStemodel();
		// The filter runs against np_op and should find op 901, whose name is checked below.
		model.doQuery("opid=901");
		DBTableModel dm = model.getDBtableModel();
		assertEquals(3, dm.getColumnCount());
		assertEquals(1, dm.getRowCount());
		assertEquals("np服务", dm.getItemValue(0, "opname"));
		// Disposing releases the frame's window resources once the checks are done.
		frame.dispose();
	}
}
