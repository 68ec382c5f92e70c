/*
 * Writes a zx zip for op 9901 that is large enough to need several upload chunks, uploads it with
 * ZxUploadHelper and checks that the op is registered for role 1 with class reportgeneral. It then
 * downloads the zip by its op id, compares it byte for byte with the original and reads its config
 * back. An op id containing .. must give null instead of a file.
 */
package com.callebex.npx.ste;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.npclient.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** A zx report op made as DatabridgeRptFrm makes it: zip written, uploaded in chunks, registered as an op, downloaded by its op. */
class ZxProcessorTest {

	@Test
	void uploadRegistersTheOpAndDownloadGivesTheSameFile() throws Exception {
		Testlogin.login();

		Zxconfig zx = new Zxconfig();
		zx.opid = "9901";
		zx.opcode = "ZX9901";
		zx.opname = "专项测试报表";
		zx.groupname = "专项报表";
		zx.databridgerptmodelname = "测试模型";
		zx.rptmodelcols.add(new CLinenoDisplayinfo());
		zx.rptmodelcols.add(new DBColumnDisplayInfo("modulename", "varchar", "模块"));
		// random column titles make a zip of more than one 100 KB chunk
		Random random = new Random(1);
		for (int i = 0; i < 3000; i++) {
			byte[] b = new byte[75];
			random.nextBytes(b);
			// Base64 of 75 bytes is exactly 100 characters, and 3000 such titles give roughly 300
			// KB of text.
			zx.rptmodelcols.add(new DBColumnDisplayInfo("c" + i, "varchar", java.util.Base64.getEncoder().encodeToString(b)));
		}
		File big = new File(Files.createTempDirectory("zx").toFile(), "9901.zip");
		new ZxzipWriter().writeReportFile(zx, big);
		// Anything over 200 KB needs at least three chunks, so the middle-chunk path gets
		// exercised.
		assertTrue(big.length() > 200 * 1024);

		ZxUploadHelper up = new ZxUploadHelper();
		// On failure the helper's error message becomes the assertion text.
		assertTrue(up.uploadZxfile(big), up.getErrormessage());
		assertEquals("reportgeneral", new RemotesqlHelper().doSelect(
				"select classname from np_op o, np_role_op r where o.opid=9901 and r.opid=o.opid and r.roleid=1", 0, 1)
				.getItemValue(0, 0));

		File got = DownloadManager.getInst().getZxfile("9901");
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(got.toPath()));
		Zxconfig read = ZxzipWriter.readZxconfig(got);
		assertEquals("测试模型", read.databridgerptmodelname);
		// Index 1 is used because index 0 holds the line number column.
		assertEquals("modulename", read.rptmodelcols.get(1).getColname());

		assertNull(DownloadManager.getInst().getZxfile("../9901"));
	}
}
