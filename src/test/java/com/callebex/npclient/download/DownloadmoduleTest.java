/*
 * Tests module download. The server's module list and jar are fetched through P2pmoduledownloader,
 * with nphome pointed at a temporary directory. Mirror listing is checked against usestatus.
 * MirrorDownload's resume and restart are tested against a local HttpServer. Rows in np_module and
 * np_download_mirror are inserted for the test and deleted again at its end.
 */
package com.callebex.npclient.download;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.p2p.P2pmoduledownloader;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callebex.npclient.mirror.MirrorDownload;
import com.sun.net.httpserver.HttpServer;

/** A module jar listed by the server (npclient:downloadmodules) comes from the server when no mirror serves it. */
class DownloadmoduleTest {

	@Test
	void moduleListAndJarFromServer() throws Exception {
		Testlogin.login();
		// nphome is redirected so anything written under it goes to the temporary directory. The
		// finally block restores it, clearing the property if it was unset before.
		String oldhome = System.getProperty("nphome");
		File home = Files.createTempDirectory("nphome").toFile();
		System.setProperty("nphome", home.getAbsolutePath());
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_module where prodname='testprod'");
			st.executeUpdate("insert into np_module(prodname,modulename,clientjar) values('testprod','m1','testm1.jar')");
			// The jar is written where `FileuriManagerServer.getServerLibrarydir()` points, which
			// is the directory the server lists modules from.
			File jar = new File(FileuriManagerServer.getServerLibrarydir(), "testm1.jar");
			jar.getParentFile().mkdirs();
			// "jar bytes" is 9 bytes, hence clientfilelength "9". clientjarmd5 must equal
			// MD5Helper's digest of the same file.
			Files.write(jar.toPath(), "jar bytes".getBytes());

			ServerResponse resp = SendHelper.sendRequest(new ClientRequest("npclient:downloadmodules"));
			// The module list is the DataCommand at index 1 of the reply.
			DBTableModel list = ((DataCommand) resp.commandAt(1)).getDbmodel();
			int row = list.searchColumnvalue("clientjar", "testm1.jar");
			assertTrue(row >= 0);
			assertEquals("9", list.getItemValue(row, "clientfilelength"));
			assertEquals(MD5Helper.MD5(jar), list.getItemValue(row, "clientjarmd5"));

			File got = new P2pmoduledownloader().downloadModule("testprod", "m1", false, true);
			assertNotNull(got);
			assertEquals("jar bytes", Files.readString(got.toPath()));
			// A module name with no np_module row gives null, not an exception.
			assertNull(new P2pmoduledownloader().downloadModule("testprod", "none", false, true));
			assertTrue(SendHelper.sendRequest(new ClientRequest("npclient:downloadlaunchers")).getCommand().startsWith("+OK"));
			st.executeUpdate("delete from np_module where prodname='testprod'");
		} finally {
			if (oldhome == null)
				System.clearProperty("nphome");
			else
				System.setProperty("nphome", oldhome);
		}
	}

	@Test
	void usableMirrorsForTheLoginSettings() throws Exception {
		DefaultNPParam.debug = 1;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_download_mirror where mirrorid in (9501,9502)");
			// Two mirrors, usestatus 2 and 1. Only the row with 2 must come back from the query.
			st.executeUpdate("insert into np_download_mirror(mirrorid,mirrorname,downloadurl,usestatus) values (9501,'m1','http://localhost:1/',2),(9502,'m2','http://localhost:1/',1)");
			ServerResponse resp = SendHelper.sendRequest(new ClientRequest("npclient.查询镜像"));
			DBTableModel dm = ((DataCommand) resp.commandAt(1)).getDbmodel();
			assertTrue(dm.searchColumnvalue("mirrorid", "9501") >= 0);
			assertTrue(dm.searchColumnvalue("mirrorid", "9502") < 0, "usestatus below 2 is not offered");
			st.executeUpdate("delete from np_download_mirror where mirrorid in (9501,9502)");
		}
	}

	/** A resumed mirror download whose size changed starts again once; when the mirror then fails, the download ends. */
	@Test
	void mirrorFailingAfterTheRestartEnds(@TempDir File dir) throws Exception {
		// `gets` counts requests. The handler answers 200 to the first and 500 to every later one,
		// always with the 5-byte body "12345".
		AtomicInteger gets = new AtomicInteger();
		HttpServer svr = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		svr.createContext("/", x -> {
			byte[] body = "12345".getBytes();
			x.sendResponseHeaders(gets.incrementAndGet() == 1 ? 200 : 500, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		svr.start();
		try {
			File jar = new File(dir, "m.jar");
			// The saved state records a length of 100 with 3 bytes already downloaded ("abc"). The
			// first reply does not match that, so the download starts over, and the second request
			// then fails.
			Files.writeString(new File(dir, "m.jar.cfg").toPath(), "{\"filelength\":100,\"dlsize\":3}");
			Files.writeString(new File(dir, "m.jar.download").toPath(), "abc");
			URL url = new URL("http://localhost:" + svr.getAddress().getPort() + "/m.jar");
			// `download` must return false, and exactly 2 requests mean one restart and no further
			// retries. The 20-second preemptive timeout turns a retry loop into a failure instead
			// of a hang.
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new MirrorDownload().download(url, jar)));
			assertEquals(2, gets.get());
		} finally {
			svr.stop(0);
		}
	}
}
