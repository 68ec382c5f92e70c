package com.callebex.npclient.presstest;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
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
 * program; the scenario is saved and opened again.
 */
class PresstestTest {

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
			ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
			assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
			ClientRequest req = new ClientRequest();
			req.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
			req.addCommand(new StringCommand("ping"));
			assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));
			req = new ClientRequest("npclient:logout");
			req.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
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
		boolean hadroot = dir.getParentFile().exists();
		File globalfile = new File("压力测试脚本", "全局数据源.txt");
		SpringApplication app = new SpringApplication(NpserverApplication.class);
		// the script editor (op 110) runs in this JVM too
		app.setHeadless(false);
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
			assertEquals(3, ste.getDBtableModel().getRowCount());
			assertEquals("npclient:login", ste.getDBtableModel().getItemValue(0, "command"));
			ste.getTable().setRowSelectionInterval(0, 0);
			ste.setSelectedFlag(0);
			ste.getTable().setRowSelectionInterval(2, 2);
			ste.setSelectedFlag(1);
			assertEquals(0, ste.doSave());
			frm.dispose();
			Reqdirinfo info = ScriptRecorder.getInstance().openDir(script);
			assertTrue(info.reqinfos.get(0).headflag);
			assertTrue(info.reqinfos.get(2).tailflag);
			assertEquals("ping", info.reqinfos.get(1).command);

			Scenario sc = new Scenario();
			sc.svrhost = "localhost";
			sc.svrport = port;
			sc.inccount = 2;
			sc.testlastsec = 1;
			sc.sleeptime1 = 0;
			sc.sleeptime2 = 0;
			Vuser vu = new Vuser();
			vu.testscriptpath = script.getAbsolutePath();
			vu.maxusercount = 2;
			sc.addVuser(vu);
			File scfile = new File(dir, "t.scenario");
			assertEquals(0, sc.saveFile(scfile));
			sc = Scenario.create(scfile);
			assertEquals(port, sc.svrport);
			assertEquals(1, sc.getVusers().size());

			PresstestDatacenter.getInstance().reset();
			ActiondataCreator creator = new ActiondataCreator();
			assertEquals(0, creator.create(sc));
			creator.start();
			PresstestDatacenter dc = PresstestDatacenter.getInstance();
			assertEquals(2, dc.getCommandtimemap().get("npclient:login").getSuccesscount());
			assertTrue(dc.getCommandtimemap().get("ping").getSuccesscount() >= 2);
			assertEquals(0, dc.getsvrrespfailcount());
			assertEquals(2, dc.getCommandtimemap().get("npclient:logout").getSuccesscount());
		} finally {
			ctx.close();
			DefaultNPParam.runonserver = false;
			if (!hadroot)
				dir = dir.getParentFile();
			if (dir.exists())
				java.nio.file.Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
						.forEach(File::delete);
		}
	}
}
