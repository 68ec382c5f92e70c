/*
 * Tests the transaction monitor through server commands and through DbcpRecorder directly. The
 * cache is cleared, an unmonitored query must leave no record, and then one query is run with
 * monitoring on. Its transaction and SQL are looked up by filters. Monitoring is switched off in
 * finally blocks so it does not stay on for other tests.
 */
package com.callebex.npserver.dbcp;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.dbcpmonitor.TranqueryParam;

/** Transaction monitor (op 1016): the pool records connections and statements only while monitoring is on. */
class DbcpmonitorTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	/**
	 * Sends one command with at most one parameter and asserts a reply starting with "+OK". A null
	 * name sends the ParamCommand empty.
	 */
	static ServerResponse send(String command, String name, String value) throws Exception {
		ClientRequest req = new ClientRequest(command);
		ParamCommand pc = new ParamCommand();
		if (name != null) pc.addParam(name, value);
		req.addCommand(pc);
		ServerResponse resp = SendHelper.sendRequest(req);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return resp;
	}

	static DBTableModel transactions(TranqueryParam p) throws Exception {
		// The transaction list comes back as the data of the reply's second command.
		return ((DataCommand) send("npdbcp:查询事务列表", "paramgson", p.toGson()).commandAt(1)).getDbmodel();
	}

	@Test
	void recordsWhileMonitoringListsSlowestWithItsSql() throws Exception {
		// Clears the cache so records from earlier runs don't count.
		send("npdbcp:清除事务缓存", null, null);
		new RemotesqlHelper().doSelect("select opid from np_op where opid=901 and 1=1", 0, 10);
		assertEquals(0, transactions(new TranqueryParam()).getRowCount(), "recorded while off");

		// Monitoring is turned off in finally even if the query throws.
		send("npdbcp:启用监控", "startmonitor", "1");
		try {
			new RemotesqlHelper().doSelect("select opid from np_op where opid=901 and 2=2", 0, 10);
		} finally {
			send("npdbcp:启用监控", "startmonitor", "0");
		}
		TranqueryParam p = new TranqueryParam();
		p.tranname = "select";
		// closeflag 1 asks for closed transactions; the select's connection was returned, so it is
		// listed. With -1 (open only) it must not be.
		p.closeflag = 1;
		DBTableModel trans = transactions(p);
		assertEquals(1, trans.getRowCount());
		assertEquals("select", trans.getItemValue(0, "tranname"));
		assertEquals("0", trans.getItemValue(0, "employeeid"));
		assertEquals("1", trans.getItemValue(0, "closed"));
		assertTrue(trans.getItemValue(0, "procclassname").endsWith("Selectprocessor"));
		p.closeflag = -1;
		assertEquals(0, transactions(p).getRowCount(), "closed connection listed as open");

		// The SQL list of that transaction must hold only the monitored query, told apart by "2=2"
		// from the query run while monitoring was off.
		DBTableModel sqls = ((DataCommand) send("npdbcp:查询事务sql", "tranid", trans.getItemValue(0, "tranid"))
				.commandAt(1)).getDbmodel();
		assertEquals(1, sqls.getRowCount());
		assertTrue(sqls.getItemValue(0, "sql").contains("2=2"), sqls.getItemValue(0, "sql"));
		assertEquals("1", sqls.getItemValue(0, "closeflag"));

		send("npdbcp:清除事务缓存", null, null);
		assertEquals(0, transactions(new TranqueryParam()).getRowCount());
	}

	@Test
	void boundParametersAndCommitAreRecorded() throws Exception {
		// Turns recording on directly in this process, without a server request.
		DbcpRecorder.setMonitoring(true);
		DbcpRecorder.Tranrecord r;
		try (java.sql.Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			con.setAutoCommit(false);
			java.sql.PreparedStatement ps = con.prepareStatement("select opid from np_op where opid=? and opname<>?");
			ps.setString(1, "901");
			ps.setString(2, "x");
			ps.executeQuery().close();
			con.commit();
			// The newest record belongs to this connection and stays open until the connection is
			// closed.
			r = DbcpRecorder.getRecords().lastElement();
			assertFalse(r.isClosed());
		} finally {
			DbcpRecorder.setMonitoring(false);
		}
		// Closing the connection through try-with-resources marks the record closed. The one
		// commit is counted, and the bound values are joined with a comma as "901,x".
		assertTrue(r.isClosed());
		assertEquals(1, r.commitcount);
		assertEquals("901,x", r.statements.get(0).bindparam);
		assertTrue(r.sessionid > 0);
	}
}
