/*
 * Runs the report-centre and data-bridge server commands end to end against a fresh temporary
 * nphome. A one-time login points nphome at that directory, logs in and fetches the report list.
 * Each test builds a request through sendData and checks the "+OK" or "-ERROR:..." reply. It then
 * checks the effect through SQL row counts and through files under home/WEB-INF/databridgerpt.
 * newDir and upload make the folders and reports that the later commands address as
 * "报表中心/<dirname>", and the previous nphome is put back at the end.
 */
package com.callebex.npserver.rptcenter.server;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.setup.RptcentRunFrame;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;
import com.callebex.npserver.rptcenter.wrap.RptstyleWrap;

/** Report-centre folders, reports and op-attached styles through the rptcent:/rptcentop: commands, as RptcentFrame and RptcentOprunFrame send them. */
class RptcentProcessorTest {
	/**
	 * Holds nphome as it was before the tests, or null if it was unset, so restore can clear the
	 * property instead of setting it.
	 */
	static String oldhome;
	/**
	 * The temporary directory the server writes into; file assertions resolve their paths against
	 * it.
	 */
	static File home;

	@BeforeAll
	static void login() throws Exception {
		// Saved before the property is overwritten on the next lines.
		oldhome = System.getProperty("nphome");
		home = Files.createTempDirectory("rptcent").toFile();
		System.setProperty("nphome", home.getPath());
		Testlogin.login();
		// the list makes the root folder 报表中心
		assertEquals("+OK", send("rptcent:下载报表清单").getCommand());
	}

	@AfterAll
	static void restore() {
		if (oldhome == null)
			System.clearProperty("nphome");
		else
			System.setProperty("nphome", oldhome);
	}

	static ServerResponse send(String command, String... params) throws Exception {
		return sendData(command, null, params);
	}

	static ServerResponse sendData(String command, Object data, String... params) throws Exception {
		ClientRequest req = new ClientRequest(command);
		ParamCommand pc = new ParamCommand();
		// params are read in name/value pairs, for example ("opid","901","dtlflag","") gives two
		// params; an odd count throws ArrayIndexOutOfBoundsException at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			pc.addParam(params[i], params[i + 1]);
		req.addCommand(pc);
		// A byte[] becomes a BinfileCommand over the whole array; any other non-null data is cast
		// to String, so another type throws ClassCastException.
		if (data instanceof byte[])
			req.addCommand(new BinfileCommand((byte[]) data, 0, ((byte[]) data).length));
		else if (data != null)
			req.addCommand(new StringCommand((String) data));
		return SendHelper.sendRequest(req);
	}

	/** A new folder under 报表中心. */
	static RptcentdirWrap newDir(String dirname) throws Exception {
		RptcentdirWrap dir = new RptcentdirWrap();
		dir.dirname = dirname;
		// The generated dirid is what the SQL checks and the 删除目录 command use later.
		dir.createUUID();
		assertEquals("+OK", send("rptcent:新建目录", "parentdirpath", "报表中心", "gstring", dir.toGson()).getCommand());
		return dir;
	}

	/** A new report uploaded in one piece into dirpath. */
	static RptcentWrap upload(String dirpath, String rptname) throws Exception {
		RptcentWrap rpt = new RptcentWrap();
		rpt.rptname = rptname;
		rpt.createUUID();
		// The uploaded body is the wrapper's own JSON; length counts UTF-8 bytes, not characters,
		// so each Chinese character in the name adds three.
		byte[] file = rpt.toGson().getBytes(StandardCharsets.UTF_8);
		// startpos 0 with finished true sends the whole file as a single chunk.
		assertEquals("+OK", sendData("rptcent:上传报表文件", file, "length", "" + file.length, "startpos", "0", "finished", "true",
				"rptdirpath", dirpath, "rptname", rptname).getCommand());
		return rpt;
	}

	static int count(String sql) throws Exception {
		return new RemotesqlHelper().doSelect(sql, 0, 100).getRowCount();
	}

	@Test
	void folderAndReportCommandsKeepFilesAndRows() throws Exception {
		RptcentdirWrap dir = newDir("测试夹");
		// Creating a folder also writes one master authority row for it.
		assertEquals(1, count("select * from np_rptcent_dir_auth where dirid='" + dir.dirid + "' and masterflag='1'"));

		RptcentWrap rpt = upload("报表中心/测试夹", "日报");
		assertEquals(1, count("select * from np_rptcent_v where id='" + rpt.id + "' and inputmanname='系统管理员'"));

		ServerResponse list = send("rptcent:下载报表清单");
		// commandAt(1) carries the folder tree as JSON; subdirs.get(0) expects 测试夹 to be the
		// root's first and only subfolder.
		RptcentdirWrap root = RptcentdirWrap.create(((StringCommand) list.commandAt(1)).getString());
		assertEquals("日报", root.subdirs.get(0).reports.get(0).rptname);

		assertEquals("+OK", send("rptcent:报表改名", "dirpath", "报表中心/测试夹", "fromname", "日报", "toname", "月报").getCommand());
		// A rename moves the file on disk as well as the name.
		assertTrue(new File(home, "WEB-INF/databridgerpt/报表中心/测试夹/月报.rptcent").exists());
		assertEquals("+OK", send("rptcent:删除报表", "dirpath", "报表中心/测试夹", "rptname", "月报").getCommand());
		assertEquals(0, count("select * from np_rptcent where id='" + rpt.id + "'"));

		assertEquals("+OK", send("rptcent:删除目录", "dirpath", "报表中心/测试夹", "dirid", dir.dirid).getCommand());
		// Deleting the folder removes both its row and its authority rows.
		assertEquals(0, count("select * from np_rptcent_dir where dirid='" + dir.dirid + "'"));
		assertEquals(0, count("select * from np_rptcent_dir_auth where dirid='" + dir.dirid + "'"));
	}

	/** A report opened from a drill link (打开乙报表) saves with 保存 F9 into its own folder. */
	@Test
	void linkedReportSavesIntoItsFolder() throws Exception {
		RptcentdirWrap dir = newDir("链接夹");
		upload("报表中心/链接夹", "乙报表");
		RptcentMgr.getInstance().reset();
		CallrptWrap link = new CallrptWrap();
		link.dirpath = "报表中心/链接夹";
		link.rptname = "乙报表";
		// The report is fetched by folder path and name, the same two values the link holds.
		RptcentWrap opened = RptcentWrap.downloadRpt(link.dirpath, link.rptname);
		// The added style makes the in-memory report differ from the uploaded file, so the count
		// read back at the next check shows whether the save reached that file.
		opened.rptstyles.add(new RptstyleWrap("新样式"));
		// an error dialog is closed as it shows
		ScheduledExecutorService closer = Testlogin.closeDialogs();
		RptcentRunFrame frame = new RptcentRunFrame();
		try {
			frame.doRunRptstyle(opened, link, new HashMap<String, String>(), "默认");
			((JComponent) frame.getContentPane()).getActionMap().get("save").actionPerformed(null);
			// Reading the file back from the link's own folder proves the save used the link's
			// dirpath.
			assertEquals(2, RptcentWrap.create(new File(home, "WEB-INF/databridgerpt/报表中心/链接夹/乙报表.rptcent")).rptstyles.size());
		} finally {
			// Cleanup runs even on failure; the delete replies are not checked, so a report that
			// was never created does not mask the real error.
			closer.shutdownNow();
			frame.dispose();
			send("rptcent:删除报表", "dirpath", "报表中心/链接夹", "rptname", "乙报表");
			send("rptcent:删除目录", "dirpath", "报表中心/链接夹", "dirid", dir.dirid);
			RptcentMgr.getInstance().reset();
		}
	}

	@Test
	void pathsOutsideTheRootAreRefused() throws Exception {
		RptcentdirWrap dir = new RptcentdirWrap();
		dir.dirname = "../../逃出";
		dir.createUUID();
		// A folder name with ../ is refused before anything is created, and the next line's check
		// confirms that nothing was.
		assertEquals("-ERROR:路径不在报表目录内", send("rptcent:新建目录", "parentdirpath", "报表中心", "gstring", dir.toGson()).getCommand());
		assertEquals("-ERROR:路径不在报表目录内",
				send("rptcent:下载报表文件", "rptdirpath", "../..", "rptname", "x", "startpos", "0").getCommand());
		assertEquals("-ERROR:路径不在报表目录内", send("rptcent:删除目录", "dirpath", "..", "dirid", "x").getCommand());
		// The style commands use their own message for a bad opid.
		assertEquals("-ERROR:样式路径无效", send("rptcentop:删除样式", "opid", "../..", "dtlflag", "", "stylename", "x").getCommand());
		assertFalse(new File(home, "逃出").exists());
	}

	@Test
	void opStyleUploadListDelete() throws Exception {
		RptstyleWrap style = new RptstyleWrap();
		style.stylename = "按模块";
		// The style goes up as a JSON string, carried as a StringCommand.
		assertEquals("+OK", sendData("rptcentop:上传样式文件", PivottablemodelWrap.gson().toJson(style), "opid", "901", "dtlflag", "", "stylename", "按模块").getCommand());
		ServerResponse list = send("rptcentop:样式清单", "opid", "901", "dtlflag", "");
		// The style list comes back as a report wrapper whose rptstyles holds the op's styles.
		assertEquals("按模块", RptcentWrap.create(((StringCommand) list.commandAt(1)).getString()).rptstyles.get(0).stylename);

		// the style was saved without a detail flag: nvl(dtlflag,'0')=nvl(?,'0') with '' must find it
		assertEquals("+OK", send("rptcentop:删除样式", "opid", "901", "dtlflag", "", "stylename", "按模块").getCommand());
		assertEquals(0, count("select * from np_op_style where opid='901' and stylename='按模块'"));
		// Op styles live at 报表中心功能样式/<opid>/<stylename>.rptstyle.
		assertFalse(new File(home, "WEB-INF/databridgerpt/报表中心功能样式/901/按模块.rptstyle").exists());
	}

	@Test
	void dataModelUploadListDownloadDelete() throws Exception {
		byte[] model = "{\"datamodelname\":\"功能清单\"}".getBytes(StandardCharsets.UTF_8);
		assertEquals("+OK", sendData("databridgerpt:上传数据桥报表提取", model, "length", "" + model.length, "startpos", "0",
				"finished", "true", "rptmodelname", "功能清单").getCommand());
		assertTrue(((StringCommand) send("databridgerpt:列数据桥报表提取清单").commandAt(1)).getString().contains("功能清单"));
		ServerResponse down = send("databridgerpt:下载数据桥报表提取", "rptmodelname", "功能清单", "startpos", "0");
		// A small model comes back in one chunk: finished is true and the bytes match the upload
		// exactly.
		assertEquals("true", ((ParamCommand) down.commandAt(1)).getValue("finished"));
		assertArrayEquals(model, ((BinfileCommand) down.commandAt(2)).getBindata());
		assertEquals("+OK", send("databridgerpt:删除数据桥报表提取", "rptmodelname", "功能清单").getCommand());
		assertFalse(new File(home, "WEB-INF/databridgerpt/功能清单.rptmodel").exists());
		// A name that climbs out of the model folder is answered with an error.
		assertTrue(send("databridgerpt:删除数据桥报表提取", "rptmodelname", "../../x").getCommand().startsWith("-ERROR"));
	}
}
