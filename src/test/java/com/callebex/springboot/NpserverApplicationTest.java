/*
 * Starts the Spring Boot server on a free port and talks to it as the clients do. It sends a ping
 * and two logins through RemoteConnector to the clientrequest.do path, then a login, a select and
 * a paged select through the JSON client. The context is closed and runonserver set false in
 * finally, so later tests in the same JVM see it false even when an assertion fails.
 */
package com.callebex.springboot;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.json.DBTableModelJson;
import com.callebex.npclient.json.Sendhelpjson;
import com.callebex.npclient.system.LoginDialogForSplash;

/** The server program answers ping and a login over HTTP, as the client sends them, and the JSON client. */
class NpserverApplicationTest {

	@Test
	void pingAndLoginOverHttp() throws Exception {
		// Port 0 lets the web server pick a free port, read back from the context below.
		ConfigurableApplicationContext ctx = SpringApplication.run(NpserverApplication.class, "--server.port=0");
		try {
			int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
			String url = "http://localhost:" + port + "/npserver/clientrequest.do";
			ServerResponse resp = new RemoteConnector().submitRequest(url, new ClientRequest("ping"));
			assertTrue(resp.getCommand().startsWith("+OK server ok"), resp.getCommand());
			// The password admin logs user 0 in; the same user with bad must give -ERROR.
			resp = new RemoteConnector().submitRequest(url, LoginDialogForSplash.createLoginRequest("0", "admin"));
			assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
			// the server's version for 系统信息
			assertTrue(((ParamCommand) resp.commandAt(1)).getValue("npversion").length() > 0);
			resp = new RemoteConnector().submitRequest(url, LoginDialogForSplash.createLoginRequest("0", "bad"));
			assertTrue(resp.getCommand().startsWith("-ERROR"), resp.getCommand());

			// the JSON client: login, then a select through the same dispatcher
			Sendhelpjson.setServeripport("localhost", port);
			assertEquals("0", Sendhelpjson.login("0", "admin", "", false).getUserid());
			DBTableModelJson dm = Sendhelpjson.select("select opid,opname from np_op where opid=901", 0, 10);
			assertEquals(1, dm.getRowCount());
			assertEquals("np服务", dm.getItemValue(0, "opname"));
			// a page: 3 rows from the 6th
			DBTableModelJson first = Sendhelpjson.select("select opid from np_op order by opid", 0, 20);
			assertEquals(20, first.getRowCount());
			dm = Sendhelpjson.select("select opid from np_op order by opid", 5, 3);
			assertEquals(3, dm.getRowCount());
			// Start row 5 is 0-based, so the page's first row equals row 5 of the first 20.
			assertEquals(first.getItemValue(5, "opid"), dm.getItemValue(0, "opid"));
			// A refused login surfaces as an exception in the JSON client, not as a reply.
			assertThrows(Exception.class, () -> Sendhelpjson.login("0", "bad", "", false));
		} finally {
			ctx.close();
			DefaultNPParam.runonserver = false;
		}
	}
}
