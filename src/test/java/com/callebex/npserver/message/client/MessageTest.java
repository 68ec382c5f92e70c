/*
 * Tests messages from end to end through the screen models and the in-process server, checking the
 * results with direct SQL. Setup first runs clean, then inserts employees B and C and a role held
 * only by B. It then logs in as the administrator through a login request, keeps the returned
 * authstring and makes user 0 the current user. Each test makes its messages and groups with a
 * test: prefix, and clean removes them both before and after the run. Tests that switch the
 * current user with asUser restore the administrator in a finally block, so later tests still run
 * as user 0.
 */
package com.callebex.npserver.message.client;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * Messages through the screens' models and the in-process server: the administrator (user 0) writes
 * to user B and to a group with B and C; polls, read marks, deletion, groups and the push list.
 */
@Timeout(120)
class MessageTest {
	/**
	 * These fixed ids are inserted by setup and deleted by clean. The inserts assume no other rows
	 * use them.
	 */
	static final String B = "99102", C = "99103", ROLE = "99100";

	@BeforeAll
	static void setup() throws Exception {
		DefaultNPParam.debug = 1;
		// Runs clean first so rows left by an earlier aborted run do not make the inserts below
		// fail.
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "insert into pub_employee(employeeid,opcode,employeename,deptid) values(" + B + ",'TB','测试乙',1),("
					+ C + ",'TC','测试丙',1)");
			exec(con, "insert into np_role(roleid,opcode,rolename) values(" + ROLE + ",'TMSG','测试消息')");
			exec(con, "insert into np_employee_role(employeeid,roleid) values(" + B + "," + ROLE + ")");
		}
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		// In the login reply, command 1 is the ParamCommand that carries the authstring and the
		// roleid.
		ParamCommand p = (ParamCommand) resp.commandAt(1);
		RemoteConnector.setAuthstring(p.getValue("authstring"));
		asUser("0", p.getValue("roleid"));
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Deletes by the test: prefix, which every message and group made in this class uses.
			// Role links are removed before the role and the employees they point to.
			exec(con, "delete from np_message where msg like 'test:%'");
			exec(con, "delete from np_message_group where groupname like 'test:%'");
			exec(con, "delete from np_employee_role where roleid=" + ROLE);
			exec(con, "delete from np_role where roleid=" + ROLE);
			exec(con, "delete from pub_employee where employeeid in (" + B + "," + C + ")");
		}
	}

	static void asUser(String userid, String roleid) {
		Userruninfo user = new Userruninfo();
		user.setUserid(userid);
		user.setRoleid(roleid);
		ClientUserManager.setCurrentUser(user);
	}

	/**
	 * Commits after each statement, so every setup or cleanup statement is its own transaction.
	 */
	static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
		con.commit();
	}

	static String one(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			// Returns the first column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Sends one ParamCommand with cmd and one named parameter to the message handler. The test
	 * fails unless the reply command starts with +OK.
	 */
	static ServerResponse msgcmd(String cmd, String name, String value) throws Exception {
		ClientRequest c = new ClientRequest("npmessage.消息管理");
		ParamCommand p = new ParamCommand();
		p.addParam("cmd", cmd);
		p.addParam(name, value);
		c.addCommand(p);
		ServerResponse resp = SendHelper.sendRequest(c);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return resp;
	}

	/** The poll reply's rows of the user's unread messages of this test, polled in a session of the user. */
	static DBTableModel poll(String userid) throws Exception {
		// Swaps in an authstring from UserManager.login for the polled user, and the finally block
		// restores the administrator's even when msgcmd fails an assertion.
		String admin = RemoteConnector.getAuthstring();
		Userruninfo user = new Userruninfo();
		user.setUserid(userid);
		RemoteConnector.setAuthstring(UserManager.login(user));
		try {
			DBTableModel dm = ((DataCommand) msgcmd("查询是否有新到消息", "userid", userid).commandAt(1)).getDbmodel();
			// Walks backwards so that removeRow does not shift rows not yet checked. Only
			// test:hello is kept, so messages from the inbox tests do not count.
			for (int i = dm.getRowCount() - 1; i >= 0; i--)
				if (!dm.getItemValue(i, "msg").equals("test:hello"))
					dm.removeRow(i);
			return dm;
		} finally {
			RemoteConnector.setAuthstring(admin);
		}
	}

	/** A group of the administrator with members B and C, saved through UserGroup_mde. */
	static String saveGroup(String name, String type) {
		UserGroup_mde mde = new UserGroup_mde(null, "人员组管理");
		UserGroup_master master = (UserGroup_master) mde.getMasterModel();
		// doNew appends the new row at the end, so its index is getRowCount() - 1.
		master.doNew();
		int row = master.getRowCount() - 1;
		master.setItemValue(row, "groupname", name);
		master.setItemValue(row, "type", type);
		// Loads the detail rows for the new master row before members are added to them.
		mde.retrieveDetail(row);
		DBTableModel members = mde.getDetailModel().getDBtableModel();
		for (String id : new String[] { B, C }) {
			members.appendRow();
			members.setItemValue(members.getRowCount() - 1, "userid", id);
		}
		assertEquals(0, mde.doSave());
		// groupid is read after doSave, which must return 0 as success.
		return master.getItemValue(row, "groupid");
	}

	@Test
	void sendToUserAndGroupDeliversOnceReadAndDelete() throws Exception {
		// A type 1 group is one that B can see; the groups test shows that a type 0 group is
		// hidden from B.
		String groupid = saveGroup("test:g", "1");
		SendMsg_ste ste = new SendMsg_ste(null);
		ste.doNew();
		ste.setItemValue(0, "touserid", B);
		ste.setItemValue(0, "togroupid", groupid);
		ste.setItemValue(0, "msg", "test:hello");
		assertEquals(0, ste.doSave());
		String msgid = ste.getItemValue(0, "msgid");
		// The first save only stores a draft with usestatus 1, so B's poll finds nothing.
		assertEquals("1", one("select usestatus from np_message where msgid=" + msgid));
		assertEquals(0, poll(B).getRowCount(), "a draft is not delivered");

		// 发送消息: the draft saved again with usestatus 2
		ste.setItemValue(0, "usestatus", "2");
		// Saving again with usestatus 2 sends the message.
		assertEquals(0, ste.doSave());
		// B is addressed both directly and as a member of the group, yet exactly one received row
		// exists for B.
		assertEquals("1", one("select count(*) from np_message_received where msgid=" + msgid + " and touserid=" + B));
		DBTableModel b = poll(B);
		assertEquals(1, b.getRowCount());
		assertEquals(msgid, b.getItemValue(0, "msgid"));
		assertEquals("test:hello", b.getItemValue(0, "msg"));
		assertEquals("系统管理员", b.getItemValue(0, "fromusername"));
		assertEquals(1, poll(C).getRowCount());
		// searchColumnvalue returns -1 when no row matches, so polling for B in the
		// administrator's session does not return B's message.
		assertEquals(-1, ((DataCommand) msgcmd("查询是否有新到消息", "userid", B).commandAt(1)).getDbmodel()
				.searchColumnvalue("msgid", msgid), "the administrator's session gets only its own messages");
		assertEquals("1", one("select count(*) from np_message_send_v where fromuserid=0 and msgid=" + msgid));

		// The read mark uses B's seqid, so B's poll becomes empty while C's received row stays
		// unread.
		msgcmd("设置为已读", "seqid", b.getItemValue(0, "seqid"));
		assertEquals(0, poll(B).getRowCount());
		assertEquals(1, poll(C).getRowCount());

		// The list repeats the same id. Deletion also removes C's copy and the row in the admin
		// view.
		msgcmd("删除消息", "msgids", msgid + "," + msgid);
		assertEquals(0, poll(C).getRowCount());
		assertEquals("0", one("select count(*) from np_message_admin_v where msgid=" + msgid));
	}

	@Test
	void inboxOpensUnreadAndDoubleClickMarksRead() throws Exception {
		SendMsg_ste ste = new SendMsg_ste(null);
		ste.doNew();
		ste.setItemValue(0, "touserid", B);
		ste.setItemValue(0, "msg", "test:inbox");
		ste.setItemValue(0, "usestatus", "2");
		assertEquals(0, ste.doSave());
		// seqid identifies B's received row for this message.
		String seqid = one("select seqid from np_message_received_v where msg='test:inbox'");
		asUser(B, ROLE);
		MessageReceived_frame f = new MessageReceived_frame();
		try {
			// pack builds the inbox and queries it. Opening leaves usestatus at 2 in the database;
			// only the double click below sets 3.
			f.pack();
			MessageReceived_ste inbox = (MessageReceived_ste) f.getCreatedStemodel();
			int row = inbox.getDBtableModel().searchColumnvalue("seqid", seqid);
			assertTrue(row >= 0);
			assertEquals("2", one("select usestatus from np_message_received where seqid=" + seqid), "opened, not read");
			inbox.on_doubleclick(row, 1);
			assertEquals("3", inbox.getItemValue(row, "usestatus"));
			assertEquals("3", one("select usestatus from np_message_received where seqid=" + seqid));
		} finally {
			f.dispose();
			// Restores the administrator as the current user for the other tests.
			asUser("0", "1");
		}
	}

	@Test
	void inboxQueryWithOrShowsOnlyOwnMessages() throws Exception {
		for (String to : new String[] { B, C }) {
			SendMsg_ste ste = new SendMsg_ste(null);
			ste.doNew();
			ste.setItemValue(0, "touserid", to);
			ste.setItemValue(0, "msg", "test:to" + to);
			ste.setItemValue(0, "usestatus", "2");
			assertEquals(0, ste.doSave());
		}
		asUser(B, ROLE);
		MessageReceived_frame f = new MessageReceived_frame();
		try {
			f.pack();
			MessageReceived_ste inbox = (MessageReceived_ste) f.getCreatedStemodel();
			// With the query thread off, the rows must already be in the model when doQuery
			// returns, because the next line counts them.
			inbox.setUsequerythread(false);
			// The or condition matches both messages, but only B's row comes back, so the inbox's
			// own-user filter still applies after an or in the user's condition.
			inbox.doQuery("msg='test:to" + C + "' or msg='test:to" + B + "'");
			assertEquals(1, inbox.getRowCount());
			assertEquals("test:to" + B, inbox.getItemValue(0, "msg"));
		} finally {
			f.dispose();
			asUser("0", "1");
		}
	}

	@Test
	void groupsSavedAndSeenWhenSharedOrOwn() throws Exception {
		String shared = saveGroup("test:shared", "1");
		String own = saveGroup("test:own", "0");
		// The shared group's members, B and C, appear in the group user view.
		assertEquals("2", one("select count(*) from np_message_group_user_v where groupid=" + shared));
		UserGroup_mde mde = new UserGroup_mde(null, "人员组管理");
		mde.getMasterModel().doQuery("groupid=" + own);
		assertEquals(1, mde.getMasterModel().getRowCount());
		mde.retrieveDetail(0);
		assertEquals(2, mde.getDetailModel().getRowCount());
		// Rows come back with B first; the expected name is the one setup inserted for B.
		assertEquals("测试乙", mde.getDetailModel().getItemValue(0, "employeename"));

		// Limits both lookups to the two groups made here, so other groups in the database do not
		// change the counts.
		String inlist = " and groupid in (" + shared + "," + own + ")";
		// The administrator's multi-select lookup returns both groups; as B, Group_hov returns
		// only the type 1 group.
		assertEquals(2, new RemotesqlHelper().doSelect(
				"select * from (" + new GroupMuti_hov().getDefaultsql().replace("order by groupid asc", "") + ") g where 1=1" + inlist, 0, 10).getRowCount());
		asUser(B, ROLE);
		try {
			DBTableModel seen = new RemotesqlHelper().doSelect(
					"select * from (" + new Group_hov().getDefaultsql().replace("order by groupid asc", "") + ") g where 1=1" + inlist, 0, 10);
			assertEquals(1, seen.getRowCount());
			assertEquals(shared, seen.getItemValue(0, "groupid"));
		} finally {
			asUser("0", "1");
		}
	}
}
