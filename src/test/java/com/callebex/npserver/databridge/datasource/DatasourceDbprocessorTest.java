/*
 * Sends npserver:datasource requests the way a second server would, with a remote ip and no
 * session, through ClusterManager.doPost. Setup points nphome at a temporary directory and writes
 * one config row: connections allowed, two allowed ip prefixes separated by a newline, employee
 * ids 5 and 0, and a one-second timeout. datasource builds each request from a parameter command
 * and a JSON request wrapper. The tests check that a connect yields a connectauthstring usable
 * until the timeout, that a bad ip, employee, password or authstring is refused, and that extended
 * pools are written, listed, opened and removed.
 */
package com.callebex.npserver.databridge.datasource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.databridge.setup.Connectpoolste;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.sysproc.ClusterManager;

/**
 * The remote data-source service npserver:datasource (as a second server reaches it over HTTP:
 * no session, a remote ip) and the extended pools of op 1032.
 */
class DatasourceDbprocessorTest {
	/**
	 * The temporary home; pool files are written under its dbcp directory.
	 */
	static File home;
	/**
	 * Restored in tearDown; null means the property was unset and is cleared again.
	 */
	static String oldhome;

	@BeforeAll
	static void setUp() throws Exception {
		DefaultNPParam.debug = 1;
		oldhome = System.getProperty("nphome");
		home = Files.createTempDirectory("npds").toFile();
		System.setProperty("nphome", home.getPath());
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Deleting first leaves only the one config row the tests rely on.
			new UpdateHelper("delete from np_datasource_config").executeUpdate(con);
			new UpdateHelper("insert into np_datasource_config(seqid,allowconnect,allowips,employeeids,timeoutsecond)"
					+ " values(1,'1','10.9.\n127.0.0.','5,0',1)").executeUpdate(con);
			con.commit();
		}
	}

	@AfterAll
	static void tearDown() {
		if (oldhome == null)
			System.clearProperty("nphome");
		else
			System.setProperty("nphome", oldhome);
	}

	/**
	 * Only the fields a command needs matter; e.g. doSelect passes connectauthstring and sql while
	 * employeeid and password stay empty, and maxrow is 10.
	 */
	static ServerResponse datasource(String ip, String authstring, String command, String connectauthstring,
			String employeeid, String password, String sql) {
		ClientRequest req = new ClientRequest("npserver:datasource");
		req.setRemoteip(ip);
		req.setAuthstring(authstring);
		ParamCommand pc = new ParamCommand();
		pc.addParam("datasourcecommand", command);
		pc.addParam("connectauthstring", connectauthstring);
		pc.addParam("employeeid", employeeid);
		pc.addParam("password", password);
		req.addCommand(pc);
		DatasourcerequestWrap w = new DatasourcerequestWrap(new Datasourcewrap());
		w.sql = sql;
		w.maxrow = 10;
		req.addCommand(new StringCommand(new Gson().toJson(w)));
		return ClusterManager.getInstance().doPost(req);
	}

	@Test
	void connectionIsKeptAcrossRequestsUntilItTimesOut() throws Exception {
		// The password is sent as its MD5 hash.
		String admin = MD5Helper.MD5("admin");
		ServerResponse resp = datasource("127.0.0.1", "", "connect", "", "0", admin, "");
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		String auth = ((ParamCommand) resp.commandAt(1)).getValue("connectauthstring");
		// Two selects in a row show the connection is reused under the same connectauthstring.
		for (int i = 0; i < 2; i++) {
			resp = datasource("127.0.0.1", "", "doSelect", auth, "", "", "select opid from np_op where opid=901");
			assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
			assertEquals(1, ((DataCommand) resp.commandAt(1)).getDbmodel().getRowCount());
		}
		// 2.5 s is longer than the one-second timeout in the config row, so the next call gets the
		// timeout error.
		Thread.sleep(2500);
		resp = datasource("127.0.0.1", "", "doSelect", auth, "", "", "select opid from np_op where opid=901");
		assertEquals("-ERROR:已超时，重新连接", resp.getCommand());
	}

	@Test
	void wrongIpEmployeePasswordAndAuthstringAreRefused() throws Exception {
		String admin = MD5Helper.MD5("admin");
		// Refused in turn: an address outside both prefixes, employee 2, which is not in '5,0', a
		// wrong password hash, and an unknown authstring.
		assertTrue(datasource("192.0.2.7", "", "connect", "", "0", admin, "").getCommand().contains("IP不允许连接"));
		assertTrue(datasource("127.0.0.1", "", "connect", "", "2", admin, "").getCommand().contains("不允许远程鉴权人ID"));
		assertTrue(datasource("127.0.0.1", "", "connect", "", "0", MD5Helper.MD5("x"), "").getCommand().contains("密码错误"));
		assertTrue(datasource("192.0.2.7", "made.up", "connect", "", "", "", "").getCommand().startsWith("-ERROR"));
	}

	@Test
	void extendedPoolsAreWrittenListedOpenedAndDropped() throws Exception {
		// The private encrypt of Connectpoolste is reached by reflection, so the stored password
		// is in the same form the setup screen writes.
		Method encrypt = Connectpoolste.class.getDeclaredMethod("encrypt", String.class);
		encrypt.setAccessible(true);
		DbconnectpoolWrap w = DbconnectpoolWrap.createDefault();
		w.connectpoolname = "测试池";
		w.url = System.getProperty("np.db.url");
		w.username = System.getProperty("np.db.user");
		w.passwordx = (String) encrypt.invoke(null, System.getProperty("np.db.password"));
		ClientRequest set = new ClientRequest("npserver:设置扩展连接池");
		ParamCommand pc = new ParamCommand();
		// count tells the server how many JSON pool entries follow.
		pc.addParam("count", "1");
		set.addCommand(pc);
		set.addCommand(new StringCommand(new Gson().toJson(w)));
		assertTrue(ClusterManager.getInstance().doPost(set).getCommand().startsWith("+OK"));

		ServerResponse list = ClusterManager.getInstance().doPost(new ClientRequest("npserver:扩展连接池列表"));
		assertEquals("1", ((ParamCommand) list.commandAt(1)).getValue("count"));
		assertEquals("测试池", new Gson().fromJson(((StringCommand) list.commandAt(2)).getString(), DbconnectpoolWrap.class).connectpoolname);
		// The pool opens with the database url, user and password given to the test JVM as system
		// properties.
		try (Connection con = DBConnectPoolFactory.getInstance().getExtConnection("测试池")) {
			assertEquals(1, new SelectHelper("select 1 from dual").executeSelect(con).getRowCount());
		}

		ClientRequest none = new ClientRequest("npserver:设置扩展连接池");
		ParamCommand pc0 = new ParamCommand();
		pc0.addParam("count", "0");
		none.addCommand(pc0);
		assertTrue(ClusterManager.getInstance().doPost(none).getCommand().startsWith("+OK"));
		// Sending count 0 removes every pool file from dbcp, after which the pool can no longer be
		// opened.
		assertEquals(0, new File(home, "dbcp").listFiles().length);
		assertThrows(Exception.class, () -> DBConnectPoolFactory.getInstance().getExtConnection("测试池"));
	}
}
