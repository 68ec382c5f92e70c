/*
 * Tests the service jar commands end to end: uploading a jar in parts, listing the classes found
 * in uploaded jars, and registering them as services with default parameters. send builds each
 * request as a command name, name/value parameters and optional data, and passes it through
 * SendHelper. registerSample is shared, so every test that calls it registers the sample again.
 * deleteOfAUsedServiceIsRefused adds a task row over JDBC and always removes it in finally.
 */
package com.callebex.bgtask.client.reg_service;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.bgtask.server.SampleParamTask;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.SendHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 1005: a service jar is uploaded, listed and registered with its default parameters. */
class ServiceJarTest {
	static final String CLASSNAME = SampleParamTask.class.getName();

	@BeforeAll
	static void inProcess() throws Exception {
		Testlogin.login();
		// nphome points to a new temporary directory, so uploads land in a place that starts empty
		// on each run.
		System.setProperty("nphome", Files.createTempDirectory("nphome").toString());
	}

	/**
	 * params holds name,value pairs in turn, e.g. {"filename","a.jar","startpos","0"}; an odd
	 * length throws at the last name.
	 */
	static ServerResponse send(String command, String action, String[] params, CommandBase data) throws Exception {
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand(command));
		ParamCommand pc = new ParamCommand();
		// A null action sends no action parameter.
		if (action != null)
			pc.addParam("action", action);
		for (int i = 0; i < params.length; i += 2)
			pc.addParam(params[i], params[i + 1]);
		req.addCommand(pc);
		if (data != null)
			req.addCommand(data);
		return SendHelper.sendRequest(req);
	}

	static byte[] sampleJar() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bos);
		// The entry path is the class name with dots as slashes, so a.b.C becomes a/b/C.class, the
		// same name the class loader looks up.
		String entry = CLASSNAME.replace('.', '/') + ".class";
		JarEntry je = new JarEntry(entry);
		je.setTime(0); // the same bytes each time it is built
		jar.putNextEntry(je);
		// Reads the compiled class from the test classpath, so the jar holds just SampleParamTask.
		InputStream in = SampleParamTask.class.getClassLoader().getResourceAsStream(entry);
		jar.write(in.readAllBytes());
		in.close();
		jar.close();
		return bos.toByteArray();
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(System.getProperty("np.db.url"), System.getProperty("np.db.user"),
				System.getProperty("np.db.password"));
	}

	/** Uploads the sample jar in two parts and registers its service; returns the serviceid. */
	static String registerSample() throws Exception {
		byte[] jar = sampleJar();
		// Two uploads at startpos 0 and half check that each part is written at its offset; a
		// 1001-byte jar gives parts of 500 and 501 bytes.
		int half = jar.length / 2;
		String cmd = ServiceJarManageProcessor.cmd;
		ServerResponse resp = send(cmd, "上传", new String[] { "filename", "sample.jar", "startpos", "0" },
				new BinfileCommand(jar, 0, half));
		assertEquals("+OK:上传成功", resp.getCommand());
		resp = send(cmd, "上传", new String[] { "filename", "sample.jar", "startpos", String.valueOf(half) },
				new BinfileCommand(jar, half, jar.length - half));
		assertEquals("+OK:上传成功", resp.getCommand());

		// The second command of the reply carries the table of classes found in the uploaded jars.
		resp = send(cmd, "查询", new String[0], null);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		DBTableModel jars = ((DataCommand) resp.commandAt(1)).getDbmodel();
		// searchColumnvalue gives a negative row when the class is absent, and the assert catches
		// that.
		int row = jars.searchColumnvalue("classname", CLASSNAME);
		assertTrue(row >= 0);
		assertEquals("sample.jar", jars.getItemValue(row, "jarname"));
		assertEquals("参数测试服务", jars.getItemValue(row, "describ"));

		// The listed rows are sent back as the data of 生成/更新服务列表, whose reply holds the service
		// rows with their ids.
		DataCommand dc = new DataCommand();
		dc.setDbmodel(jars);
		resp = send(cmd, "生成/更新服务列表", new String[0], dc);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		DBTableModel services = ((DataCommand) resp.commandAt(1)).getDbmodel();
		return services.getItemValue(services.searchColumnvalue("classname", CLASSNAME), "serviceid");
	}

	@Test
	void uploadListRegisterFillsDefaultParams() throws Exception {
		String serviceid = registerSample();
		// The two parts must join into the bytes of a freshly built sampleJar(), which setTime(0)
		// keeps identical between builds.
		File uploaded = new File(System.getProperty("nphome"), "WEB-INF/classes/timer/sample.jar");
		assertTrue(Arrays.equals(sampleJar(), Files.readAllBytes(uploaded.toPath())));

		// serviceid is joined into the SQL as text; sorting by paramname puts maxrows before
		// namelike.
		DBTableModel params = new RemotesqlHelper().doSelect(
				"select paramname,paramvalue,nullable from np_task_service_defualtparam_v where serviceid=" + serviceid
						+ " order by paramname", 0, 10);
		// There are two rows for SampleParamTask's two external parameters: maxrows has the
		// field's initial value 10, and namelike, added with true as its third argument, has
		// nullable 1.
		assertEquals(2, params.getRowCount());
		assertEquals("maxrows", params.getItemValue(0, "paramname"));
		assertEquals("10", params.getItemValue(0, "paramvalue"));
		assertEquals("namelike", params.getItemValue(1, "paramname"));
		assertEquals("1", params.getItemValue(1, "nullable"));

		// 生成参数细单 again gives the same rows
		ServerResponse resp = send("nptask:自动生成服务参数细单", null,
				new String[] { "serviceid", serviceid, "classname", CLASSNAME }, null);
		assertEquals("+OK", resp.getCommand());
		// Counting the base table after the second generation shows that no rows were duplicated.
		assertEquals(2, new RemotesqlHelper()
				.doSelect("select 1 from np_task_service_defualtparam where serviceid=" + serviceid, 0, 10).getRowCount());
	}

	@Test
	void uploadOutsideTimerIsRefused() throws Exception {
		// A filename starting with ../ points outside the timer directory; the reply must be an
		// error, and no file may appear one level up.
		ServerResponse resp = send(ServiceJarManageProcessor.cmd, "上传",
				new String[] { "filename", "../escaped.jar", "startpos", "0" }, new BinfileCommand(new byte[] { 1 }));
		assertTrue(resp.getCommand().startsWith("-ERROR"), resp.getCommand());
		assertFalse(new File(System.getProperty("nphome"), "WEB-INF/classes/escaped.jar").exists());
	}

	@Test
	void deleteOfAUsedServiceIsRefused() throws Exception {
		String serviceid = registerSample();
		try (Connection con = db()) {
			// Removes any leftover row with taskid -91 first, so the insert cannot clash with one
			// left by an earlier failed run.
			con.createStatement().executeUpdate("delete from np_task where taskid=-91");
			// A task row that points at the service makes the service referenced.
			con.createStatement().executeUpdate(
					"insert into np_task(taskid,serviceid,taskname,usestatus) values(-91," + serviceid + ",'used',0)");
		}
		try {
			// Built with a null frame and used only for its table structures and its save command.
			RegistService_mde mde = new RegistService_mde(null, "");
			DBTableModel master = mde.getMasterModel().getDBtableModel().copyStruct();
			master.appendRow();
			master.setItemValue(0, "serviceid", serviceid);
			master.setItemValue(0, "servicetype", "0");
			// The master row is given status 3 and saved with an empty copy of the detail
			// structure; the server must refuse it with the message below.
			master.setdbStatus(0, 3);
			DataCommand mc = new DataCommand();
			mc.setDbmodel(master);
			DataCommand dc = new DataCommand();
			dc.setDbmodel(mde.getDetailModel().getDBtableModel().copyStruct());
			ClientRequest req = new ClientRequest();
			req.addCommand(new StringCommand(mde.getSaveCommandString()));
			req.addCommand(mc);
			req.addCommand(dc);
			ServerResponse resp = SendHelper.sendRequest(req);
			assertTrue(resp.getCommand().contains("该服务已被引用不允许删除"), resp.getCommand());
			// The service row must still exist after the refusal.
			assertEquals(1, new RemotesqlHelper()
					.doSelect("select 1 from np_task_service where serviceid=" + serviceid, 0, 10).getRowCount());
		} finally {
			// The task row is removed even when an assert fails.
			try (Connection con = db()) {
				con.createStatement().executeUpdate("delete from np_task where taskid=-91");
			}
		}
	}
}
