/*
 * End-to-end test of the press-test tools. `record()` sends a recorded session, each request saved
 * as a numbered .req/.resp pair: login, ping, a large query with its state and end, a refused
 * command, and logout. The main test starts the server program on a free port, marks head and tail
 * in ScripteditFrm, and binds request 3's reply jobid into requests 4 and 5. It then saves and
 * reloads a scenario of two virtual users and runs it twice in PresstestRunFrame. Files go under
 * 压力测试脚本 in the working directory and are deleted in the finally block.
 */
package com.callebex.npclient.presstest;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;
import com.callebex.springboot.NpserverApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Comparator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A recording from the login on is replayed by virtual users of a scenario against the server
 * program, with a request variable bound from an earlier reply; the scenario is saved and opened
 * again and run twice from op 1018.
 */
class PresstestTest {

	/**
	 * Sets the recorder up as `start()` does, without its dialog: directory name, counter back to
	 * 1 so files begin at 000001, then the private `resetScriptDir` by reflection. `recording` is
	 * set last so only the requests below are captured, and `stop()` in finally ends recording
	 * even when an assertion fails.
	 */
	static void record(String name) throws Exception {
		ScriptRecorder rec = ScriptRecorder.getInstance();
		// as start() does after asking for the name
		rec.setCurrentdirname(name);
		rec.seqCounter.set(1);
		Method reset = ScriptRecorder.class.getDeclaredMethod("resetScriptDir");
		reset.setAccessible(true);
		reset.invoke(rec);
		rec.recording = true;
		try {
			// The login reply's ParamCommand at index 1 carries authstring, and every later
			// request sends it.
			ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
			assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
			String auth = ((ParamCommand) resp.commandAt(1)).getValue("authstring");
			ClientRequest req = new ClientRequest();
			req.setAuthstring(auth);
			req.addCommand(new StringCommand("ping"));
			assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));
			// a large query, its state and its end by the jobid of the query's reply
			String jobid = "";
			for (String command : new String[] { "np:大数据量查询", "np:大数据量查询状态", "np:大数据量查询结束" }) {
				req = new ClientRequest(command);
				req.setAuthstring(auth);
				ParamCommand p = new ParamCommand();
				p.addParam("sql", "select employeeid from pub_employee");
				p.addParam("startrow", "0");
				p.addParam("maxrowcount", "0");
				p.addParam("connectpoolname", "主连接");
				p.addParam("jobid", jobid);
				p.addParam("startpos", "0");
				req.addCommand(p);
				resp = SendHelper.sendRequest(req);
				assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
				if (jobid.length() == 0)
					jobid = ((ParamCommand) resp.commandAt(1)).getValue("jobid");
			}
			// one the server refuses
			req = new ClientRequest("presstest:没有这个命令");
			req.setAuthstring(auth);
			assertFalse(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));
			req = new ClientRequest("npclient:logout");
			req.setAuthstring(auth);
			SendHelper.sendRequest(req);
		} finally {
			rec.stop();
		}
	}

	@Test
	@Timeout(60)
	void recordedScriptRunsAgainstTheServer() throws Exception {
		String name = "junit_" + System.currentTimeMillis();
		File dir = new File("压力测试脚本", name);
		// If the script folder did not exist, the test also creates the global data source file
		// and deletes the whole folder at the end; otherwise it deletes only its own script
		// directory.
		boolean hadroot = dir.getParentFile().exists();
		File globalfile = new File("压力测试脚本", "全局数据源.txt");
		SpringApplication app = new SpringApplication(NpserverApplication.class);
		// the script editor (op 110) runs in this JVM too
		app.setHeadless(false);
		// Port 0 lets the embedded server take a free port, which is read back from the web server
		// for the scenario.
		ConfigurableApplicationContext ctx = app.run("--server.port=0");
		try {
			int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
			if (!hadroot) {
				// 定义全局变量 before the first recording
				GlobaldataMgr.getInstance().getDatasources().add(new GlobalDatasourceWrap("emp", "select employeeid from pub_employee"));
				GlobaldataMgr.getInstance().save();
				assertTrue(globalfile.exists());
				GlobaldataMgr.getInstance().getDatasources().clear();
			}
			record(name);
			File script = new File(dir, name + ".script");
			assertTrue(script.exists());
			assertTrue(new File(dir, "000001.req").exists());
			assertTrue(new File(dir, "000002.resp").exists());

			// op 110: 设为登录, 设为登出, 保存, open again
			ScripteditFrm frm = new ScripteditFrm();
			frm.pack();
			frm.editScript(script);
			Scripteditste ste = (Scripteditste) frm.getCreatedStemodel();
			// Seven rows, one per recorded request, with login first.
			assertEquals(7, ste.getDBtableModel().getRowCount());
			assertEquals("npclient:login", ste.getDBtableModel().getItemValue(0, "command"));
			ste.getTable().setRowSelectionInterval(0, 0);
			// Flag 0 on row 0 and flag 1 on row 6. The reload below expects these as headflag on
			// request 0 and tailflag on request 6.
			ste.setSelectedFlag(0);
			ste.getTable().setRowSelectionInterval(6, 6);
			ste.setSelectedFlag(1);
			// `doSave` returning 0 is taken as success.
			assertEquals(0, ste.doSave());
			frm.dispose();
			Reqdirinfo info = ScriptRecorder.getInstance().openDir(script);
			assertTrue(info.reqinfos.get(0).headflag);
			assertTrue(info.reqinfos.get(6).tailflag);
			assertEquals("ping", info.reqinfos.get(1).command);
			// 提取结果变量 jobid of request 3, 设置请求变量 jobid of requests 4 and 5
			RespvarSetting rv = new RespvarSetting();
			rv.varname = "jobid";
			rv.reqindex = "000003";
			rv.respcommandindex = 1;
			rv.respcommandtype = "paramcommand";
			rv.paramname = "jobid";
			info.getRespvarmap().put("jobid", rv);
			for (String seq : new String[] { "000004", "000005" }) {
				ReqvarSetting v = new ReqvarSetting();
				v.reqindex = seq;
				v.reqcommandindex = 1;
				v.reqcommandtype = "paramcommand";
				v.paramname = "jobid";
				v.respvarname = "jobid";
				info.reqindexreqvarmap.put(seq, new Reqvartable());
				info.reqindexreqvarmap.get(seq).reqvars.add(v);
			}
			// The request bodies are dropped from the Reqinfo objects before `toGson` writes the
			// script back.
			for (Reqinfo r : info.reqinfos)
				r.req = null;
			java.nio.file.Files.writeString(script.toPath(), info.toGson());

			Scenario sc = new Scenario();
			sc.svrhost = "localhost";
			sc.svrport = port;
			// Two virtual users are added two at a time for one second with no sleeps. That
			// matches the 2 logins and 2 logouts asserted per run.
			sc.inccount = 2;
			sc.testlastsec = 1;
			sc.sleeptime1 = 0;
			sc.sleeptime2 = 0;
			Vuser vu = new Vuser();
			vu.testscriptpath = script.getAbsolutePath();
			vu.maxusercount = 2;
			sc.addVuser(vu);
			File scfile = new File(dir, "t.scenario");
			// `saveFile` returning 0 is success. `Scenario.create` then reads the file back, so
			// the port and the single Vuser entry must survive the round trip.
			assertEquals(0, sc.saveFile(scfile));
			sc = Scenario.create(scfile);
			assertEquals(port, sc.svrport);
			assertEquals(1, sc.getVusers().size());

			// op 1018 runs it twice; each run lists its refused requests under 服务器错误
			PresstestRunFrame run = new PresstestRunFrame();
			sc.setFilepath(scfile.getAbsolutePath());
			run.scenario = sc;
			run.refreshVuserTable();
			// errorModel and startButton are private, so they are read by reflection.
			java.lang.reflect.Field f = PresstestRunFrame.class.getDeclaredField("errorModel");
			f.setAccessible(true);
			DBTableModel errors = (DBTableModel) f.get(run);
			f = PresstestRunFrame.class.getDeclaredField("startButton");
			f.setAccessible(true);
			javax.swing.JButton start = (javax.swing.JButton) f.get(run);
			for (int i = 0; i < 2; i++) {
				run.startRun();
				PresstestDatacenter dc = PresstestDatacenter.getInstance();
				// Waits until the start button is enabled again, the error table has a row, and
				// that row's errorcount equals the first count in the data center's error map. The
				// last condition shows the table has been refreshed for this run. `@Timeout(60)`
				// bounds the wait.
				while (!start.isEnabled() || errors.getRowCount() == 0 || !errors.getItemValue(0, "errorcount")
						.equals("" + dc.getErrormsgmap().values().iterator().next()))
					Thread.sleep(100);
				assertEquals(2, dc.getCommandtimemap().get("npclient:login").getSuccesscount());
				assertTrue(dc.getCommandtimemap().get("np:大数据量查询状态").getSuccesscount() >= 2);
				// No failed state request shows the jobid bound from request 3's reply was
				// accepted in both runs.
				assertEquals(0, dc.getCommandtimemap().get("np:大数据量查询状态").getFailcount());
				assertEquals(2, dc.getCommandtimemap().get("npclient:logout").getSuccesscount());
				assertEquals(1, errors.getRowCount());
				assertTrue(errors.getItemValue(0, "errormessage").contains("服务器没有注册命令"));
			}
			run.dispose();
		} finally {
			// Stops the server and sets `DefaultNPParam.runonserver` back to false before the
			// files are deleted.
			ctx.close();
			DefaultNPParam.runonserver = false;
			if (!hadroot)
				dir = dir.getParentFile();
			// Paths are deleted in reverse sorted order so each file goes before its parent
			// folder.
			if (dir.exists())
				java.nio.file.Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
						.forEach(File::delete);
		}
	}
}
