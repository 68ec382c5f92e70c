/*
 * Builds a report data model whose one select copies the module name of op 901 into MODULENAME,
 * saves it to a temporary file and uploads it to the server in one request. It then writes a zx
 * zip for op 9902 that names that model, opens a ReportframeGeneral on the zip and runs its query,
 * expecting one row. The upload has to come first, because the frame finds the model by its name.
 */
package com.callebex.npx.ste;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptselectWrap;

import java.io.File;
import java.nio.file.Files;

/** A zx report op made from a report data model (生成专项报表功能) queries by running that model. */
class ReportframeGeneralTest {

	@Test
	void reportOpRunsItsDataModel() throws Exception {
		// Every request below needs a logged-in session.
		Testlogin.login();

		DatabridgerptdatamodelWrap model = new DatabridgerptdatamodelWrap();
		model.datamodelname = "zx测试模型";
		model.columns.add(new DBColumnInfo("MODULENAME", "varchar", 40, 0));
		RptselectWrap s = new RptselectWrap();
		s.selectsql = "select modulename from np_op where opid=901";
		s.append = true;
		Columnassignwrap ca = new Columnassignwrap();
		ca.targetcolname = "MODULENAME";
		// The source is written in ${} form and names the modulename column of the select, which
		// is how the query result reaches MODULENAME.
		ca.srccolname = "${modulename}";
		s.colassigns.add(ca);
		model.selects.add(s);
		File mf = new File(Files.createTempDirectory("zx").toFile(), "zx测试模型.rptmodel");
		model.save(mf);
		ClientRequest req = new ClientRequest("databridgerpt:上传数据桥报表提取");
		ParamCommand pc = new ParamCommand();
		pc.addParam("rptmodelname", model.datamodelname);
		// With startpos 0, finished true and length equal to the whole file size, the model goes
		// up as a single chunk.
		pc.addParam("length", String.valueOf(mf.length()));
		pc.addParam("startpos", "0");
		pc.addParam("finished", "true");
		req.addCommand(pc);
		// The parameters have to come before the file bytes; the binary command carries the saved
		// file exactly as written.
		req.addCommand(new BinfileCommand(Files.readAllBytes(mf.toPath())));
		assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));

		Zxconfig zx = new Zxconfig();
		zx.opid = "9902";
		zx.opname = "zx报表";
		zx.databridgerptmodelname = model.datamodelname;
		// The line number column comes first, so MODULENAME is the second display column.
		zx.rptmodelcols.add(new CLinenoDisplayinfo());
		zx.rptmodelcols.add(new DBColumnDisplayInfo("MODULENAME", "varchar", "模块"));
		File zip = new File(mf.getParentFile(), "9902.zip");
		new ZxzipWriter().writeReportFile(zx, zip);

		ReportframeGeneral frame = new ReportframeGeneral(zip);
		frame.pack();
		frame.getCreatedStemodel().doQuery();
		DBTableModel dm = frame.getCreatedStemodel().getDBtableModel();
		assertEquals(1, dm.getRowCount());
		// The expected text is the module name stored for op 901 in the test database.
		assertEquals("系统管理", dm.getItemValue(0, "MODULENAME"));
		frame.dispose();
	}
}
