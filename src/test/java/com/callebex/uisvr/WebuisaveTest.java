/*
 * Posts JSON commands for op 200 straight to HttppostProcessor without a socket, and checks the
 * saved rows in np_op through RemotesqlHelper. setup logs in and builds the op list before any
 * post. save() turns a row from query() into a modified row with a new opname and sends
 * putmodifydata. Every test restores the original names in finally so ops 902 and 903 keep their
 * names across runs. The last test uses a real NpuiServer socket to check a body sent after its
 * headers.
 */
package com.callebex.uisvr;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.server.Testlogin;
import com.callebex.npclient.system.NpopManager;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** The page of op 200 saves through putmodifydata: a row the database refuses, or a save while another of the op waits, is an error reply; a good change is saved. */
class WebuisaveTest {
	static RemotesqlHelper sql = new RemotesqlHelper();

	@BeforeAll
	static void setup() throws Exception {
		Testlogin.login();
		NpopManager.getInst().build(sql.doSelect("select * from np_op", 0, 1000));
	}

	static JSONObject post(String body) {
		HttpRequest req = new HttpRequest();
		// The whole body is appended as one buffer, and doPost gets null as its second argument.
		req.append(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
		return JSON.parseObject(new String(new HttppostProcessor().doPost(req, null).getData(), StandardCharsets.UTF_8));
	}

	static JSONObject save(JSONObject row, String opname) {
		row.put("opname", opname);
		// dbstatus 2 marks the row as modified, so the save updates that row.
		row.put("dbstatus", 2);
		JSONObject cmd = new JSONObject();
		cmd.put("command", "putmodifydata");
		cmd.put("opid", "200");
		cmd.put("reqdata", new JSONArray(java.util.List.of(row)));
		return post(cmd.toJSONString());
	}

	/** The rows of a query of the page with these opids, in the page's order. */
	static JSONObject[] query(String... opids) {
		java.util.List<JSONObject> rows = new java.util.ArrayList<>();
		// Queries all rows of the page, up to 1000, from row 0. The filter keeps the page's order,
		// so the returned rows come in the order the page lists them.
		for (Object o : post("{\"command\":\"query\",\"opid\":\"200\",\"startrow\":0,\"pagesize\":1000}").getJSONObject("respdata").getJSONArray("tabledata"))
			if (java.util.List.of(opids).contains(((JSONObject) o).getString("opid")))
				rows.add((JSONObject) o);
		return rows.toArray(new JSONObject[0]);
	}

	@Test
	void refusedRowIsStatus1AndAGoodChangeIsSaved() throws Exception {
		JSONObject row = query("902")[0];
		// An empty opname is refused by the database: status 1, a message naming opname, and the
		// stored name unchanged.
		JSONObject resp = save(row, "");
		assertEquals(1, resp.getIntValue("status"));
		assertTrue(resp.getString("msg").contains("opname"), resp.getString("msg"));
		assertEquals("密码策略", sql.doSelect("select opname from np_op where opid=902", 0, 1).getItemValue(0, 0));
		try {
			assertEquals(0, save(row, "密码策略2").getIntValue("status"));
			assertEquals("密码策略2", sql.doSelect("select opname from np_op where opid=902", 0, 1).getItemValue(0, 0));
		} finally {
			// Restoring in finally returns op 902 to 密码策略 even when an assertion above fails.
			assertEquals(0, save(row, "密码策略").getIntValue("status"));
		}
	}

	@Test
	void aSaveWhileAnotherWaitsIsStatus1() throws Exception {
		// the second tab changes the row above the one whose save waits, so the wait's result must not bind to it
		JSONObject[] rows = query("902", "903");
		// upper is the opid of the first row; name and lower are the current opnames of the two
		// rows.
		String upper = rows[0].getString("opid"), name = rows[0].getString("opname"), lower = rows[1].getString("opname");
		try {
			// another session locks the lower row, so the first save waits
			try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
				// Autocommit off keeps the for update lock until the commit below.
				con.setAutoCommit(false);
				st.executeQuery("select opid from np_op where opid=" + rows[1].getString("opid") + " for update");
				// This save blocks on the locked row in another thread.
				CompletableFuture<JSONObject> waiting = CompletableFuture.supplyAsync(() -> save(rows[1], lower + "2"));
				// Polls pg_locks up to 100 times, 100 ms apart, until an ungranted lock shows the
				// save is waiting; it also stops if the save has already finished.
				for (int i = 0; i < 100 && !waiting.isDone(); i++) {
					ResultSet rs = st.executeQuery("select count(*) from pg_locks where not granted");
					rs.next();
					if (rs.getInt(1) > 0)
						break;
					Thread.sleep(100);
				}
				// Sent while the first save still waits, so this call returns its status before
				// the lock is released.
				int status = save(rows[0], name + "2").getIntValue("status");
				// Releasing the lock lets the waiting save finish with status 0.
				con.commit();
				assertEquals(0, waiting.get().getIntValue("status"));
				assertEquals(1, status);
			}
			// The refused save left the upper row unchanged, and the retry after the wait
			// succeeds.
			assertEquals(name, sql.doSelect("select opname from np_op where opid=" + upper, 0, 1).getItemValue(0, 0));
			assertEquals(0, save(rows[0], name + "2").getIntValue("status"));
			assertEquals(name + "2", sql.doSelect("select opname from np_op where opid=" + upper, 0, 1).getItemValue(0, 0));
		} finally {
			// Both names are put back in finally, the lower row first.
			assertEquals(0, save(rows[1], lower).getIntValue("status"));
			assertEquals(0, save(rows[0], name).getIntValue("status"));
		}
	}

	@Test
	void pageDataHoldsNamesWithQuoteAndLineBreak() throws Exception {
		JSONObject[] rows = query("902", "903");
		// A double quote, a line break and a backslash in the names check that the page data
		// carries them through unchanged.
		String[] names = {rows[0].getString("opname"), rows[1].getString("opname")}, saved = {"17\" 显示器", "第一行\n第二行\\"};
		try {
			for (int i = 0; i < 2; i++)
				assertEquals(0, save(rows[i], saved[i]).getIntValue("status"));
			java.util.Map<String, String> page = new java.util.HashMap<>();
			// fetchpagedata returns page 1 of up to 1000 rows; names are collected by opid.
			for (Object o : post("{\"command\":\"fetchpagedata\",\"opid\":\"200\",\"pageno\":1,\"pagesize\":1000}").getJSONObject("respdata").getJSONArray("tabledata"))
				page.put(((JSONObject) o).getString("opid"), ((JSONObject) o).getString("opname"));
			assertEquals(saved[0], page.get("902"));
			assertEquals(saved[1], page.get("903"));
		} finally {
			assertEquals(0, save(rows[0], names[0]).getIntValue("status"));
			assertEquals(0, save(rows[1], names[1]).getIntValue("status"));
		}
	}

	@Test
	void aBodyWrittenAfterItsHeadersIsAnswered() throws Exception {
		// Its own server, on a port found by opening and closing a ServerSocket on port 0, with a
		// second's wait for it to listen.
		NpuiServer server = new NpuiServer();
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			server.port = free.getLocalPort();
		}
		server.launcher(null);
		Thread.sleep(1000);
		byte[] body = "{\"command\":\"query\",\"opid\":\"200\",\"startrow\":0,\"pagesize\":1}".getBytes(StandardCharsets.UTF_8);
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.port)) {
			s.setSoTimeout(10000);
			// Headers go first with the body's byte length, then a 300 ms pause before the body,
			// so the body arrives in a later read.
			s.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			Thread.sleep(300);
			s.getOutputStream().write(body);
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The JSON is taken from just after the first pair of line feeds in the answer; status
			// 0 means the query was answered.
			assertEquals(0, JSON.parseObject(answer.substring(answer.indexOf("\n\n") + 2)).getIntValue("status"));
		}
	}
}
