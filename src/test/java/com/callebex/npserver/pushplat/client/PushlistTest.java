/*
 * Tests the 我的任务 push list from both ends: the Swing panels (RightPanel, PushlistPanel) and the
 * pushplat:查询推送 request those panels rely on. setup writes two roles, two pushes, their role
 * bindings, one message and one extra employee straight to the database, then logs in through
 * Testlogin, so every later request carries a session. GUI tests find buttons by label prefix with
 * buttons(), and request tests read the returned DBTableModel through pushes(). Any test that logs
 * in as someone else or switches role calls Testlogin.login() in finally, so later tests again run
 * as the default user.
 */
package com.callebex.npserver.pushplat.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;
import com.callebex.npclient.system.PushlistPanel;
import com.callebex.npclient.system.RightPanel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.pushplat.common.Pushinfo;
import com.callebex.npx.ap.Aphelper;
import com.callebex.qf.testsa.Feedoc_ste;

/** 我的任务 of the main window: the pushes of the user's role, with their counts, round after round. */
@Timeout(60)
class PushlistTest {
	/**
	 * ROLE is pasted into SQL text, so it must stay a bare numeric literal; clean() removes it
	 * together with the other fixed ids 99201–99204.
	 */
	static final String ROLE = "99200";

	@BeforeAll
	static void setup() throws Exception {
		DefaultNPParam.debug = 1;
		// Running clean() first removes rows an earlier run left behind under the same fixed ids
		// before they are inserted again.
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "insert into np_role(roleid,opcode,rolename) values(" + ROLE + ",'TPUSH','测试推送')");
			// Push 99201 counts np_message rows sent by the current user in the current role; the
			// message inserted next (user 0, ROLE, usestatus 2) makes that count 1 for user 0 in
			// ROLE.
			exec(con, "insert into np_push(pushid,pushname,level,callopid,tablename,wheres) values(99201,'test:我发的',2,1037,"
					+ "'np_message','fromuserid=<当前人员ID> and fromroleid=<当前角色ID>')");
			exec(con, "insert into np_message(msgid,fromuserid,fromroleid,msg,usestatus) values(nextval('np_message_seq'),0," + ROLE + ",'test:push',2)");
			exec(con, "insert into np_role_push(roleid,pushid) values(" + ROLE + ",99201)");
			exec(con, "insert into np_employee_role(employeeid,roleid) values(0," + ROLE + ")");
			// a user whose department 99209 is no 核算单元 (no pub_company row), with a push bound to the unit
			exec(con, "insert into np_role(roleid,opcode,rolename) values(99204,'TPUSH2','测试推送2')");
			// This push filters on <当前核算单元ID>; because user 99202's department 99209 has no unit,
			// the tests expect it listed with a count of 0 and opened with no rows.
			exec(con, "insert into np_push(pushid,pushname,level,callopid,tablename,wheres) values(99203,'test:本单元费用',2,1047,"
					+ "'test_fee_doc','deptid=<当前核算单元ID>')");
			// Role 99204 gets both pushes; the tests read 99203 at row index 1 of its list.
			exec(con, "insert into np_role_push(roleid,pushid) values(99204,99201),(99204,99203)");
			// The password is stored as md5('t'), which matches the plain "t" the login tests
			// send.
			exec(con, "insert into pub_employee(employeeid,opcode,employeename,deptid,usestatus,webpass,md5count)"
					+ " values(99202,'tpush','测试推送人',99209,1,md5('t'),1)");
			exec(con, "insert into np_employee_role(employeeid,roleid) values(99202,99204)");
		}
		// Login comes last, after all fixture rows are committed.
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Each delete matches only fixed test ids or the 'test:push' text, so running it when
			// nothing is there changes nothing.
			exec(con, "delete from np_push where pushid in (99201,99203)");
			exec(con, "delete from np_employee_role where employeeid=99202 or roleid=" + ROLE);
			exec(con, "delete from pub_employee where employeeid=99202");
			exec(con, "delete from np_role where roleid=99204");
			exec(con, "delete from np_message where msg='test:push'");
			exec(con, "delete from np_role where roleid=" + ROLE);
		}
	}

	/**
	 * exec commits after every statement, so each row is visible to other connections, including
	 * the server's, as soon as the call returns.
	 */
	static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
		con.commit();
	}

	/**
	 * one returns the first column of the first row as text; it is only used for count(*), which
	 * always yields exactly one row.
	 */
	static String one(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}

	/**
	 * buttons searches the component tree depth-first and also descends into buttons, because
	 * every AbstractButton is a Container; matches are added in tree order, so found.get(0) is the
	 * first one met.
	 */
	static void buttons(Container c, String prefix, Vector<AbstractButton> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && ((AbstractButton) child).getText().startsWith(prefix))
				found.add((AbstractButton) child);
			if (child instanceof Container)
				buttons((Container) child, prefix, found);
		}
	}

	@Test
	void eachPushOfTheRoleStaysAfterTheNextRefresh() throws Exception {
		RightPanel panel = new RightPanel();
		BackgroundRunner runner = new BackgroundRunner(panel);
		// The unread count is read before any refresh; the button label must show exactly this
		// number, e.g. "未读消息(3)" for a count of 3.
		String unread = one("select count(*) from np_message_received_v where touserid=0 and usestatus=2");
		// Two rounds: the second refresh must leave exactly one unread button, not drop it and not
		// add a second one.
		for (int round = 0; round < 2; round++) {
			runner.refresh();
			// An empty invokeAndWait returns only after the event thread has run everything queued
			// before it, so any UI work refresh() queued has finished when the tree is searched.
			SwingUtilities.invokeAndWait(() -> {
			});
			Vector<AbstractButton> found = new Vector<AbstractButton>();
			buttons(panel, "未读消息(", found);
			assertEquals(1, found.size(), "round " + round);
			assertEquals("未读消息(" + unread + ")", found.get(0).getText());
			assertEquals(Color.red, found.get(0).getForeground());
		}
	}

	@Test
	void morePushesThanFitGetTheScrollbarOnceShown() throws Exception {
		RightPanel panel = new RightPanel();
		JFrame frame = new JFrame();
		frame.add(panel);
		frame.setSize(200, 300);
		// The frame is shown on the event thread, as Swing requires for realized components.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		try {
			Thread.sleep(1000); // the shown frame settles, as the main window has before the first refresh
			// Thirty push lines are more than a 300-pixel-high frame can show, so the list has to
			// overflow.
			for (int i = 0; i < 30; i++)
				panel.appendPushinfo(new Pushinfo("p" + i, "test:推送" + i, 2, 1, "1037", ""));
			// Two empty flushes: the second one also waits for events that handling the first
			// batch queued in turn.
			SwingUtilities.invokeAndWait(() -> {
			});
			SwingUtilities.invokeAndWait(() -> {
			});
			Vector<AbstractButton> found = new Vector<AbstractButton>();
			buttons(panel, "test:推送29(", found);
			// The scroll pane is found as an ancestor of the last push line, "test:推送29(…".
			JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, found.get(0));
			assertTrue(sp.getVerticalScrollBar().isVisible(), "我的任务 has no scrollbar");
		} finally {
			frame.dispose();
		}
	}

	@Test
	void pushLinesTakeTheWidthOfTheResizedPanel() throws Exception {
		PushlistPanel panel = new PushlistPanel("我的任务", null);
		panel.appendPushinfo(new Pushinfo("p1", "test:推送", 2, 1, "1037", ""));
		// With the panel 300 pixels wide, each push line is expected to prefer 300 − 10 = 290
		// pixels.
		panel.setBounds(0, 0, 300, 200);
		Vector<AbstractButton> found = new Vector<AbstractButton>();
		buttons(panel, "test:推送(", found);
		assertEquals(290, found.get(0).getPreferredSize().width);
	}

	/** 查询推送 of user userid in role roleid, asked in the session now logged in: the pushes with their counts */
	static DBTableModel pushes(String userid, String roleid) throws Exception {
		ClientRequest req = new ClientRequest("pushplat:查询推送");
		ParamCommand pc = new ParamCommand();
		pc.addParam("userid", userid);
		pc.addParam("roleid", roleid);
		req.addCommand(pc);
		ServerResponse resp = SendHelper.sendRequest(req);
		// A reply that does not start with "+OK" fails the test and shows the server's reply.
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		// The push table comes from the response's second command, as a DataCommand.
		return ((DataCommand) resp.commandAt(1)).getDbmodel();
	}

	@Test
	void pushRowsPerRoleCountWithTheUsersValues() throws Exception {
		// user 0 switches to the role (切换角色), so the session asks in it
		ClientRequest setrole = new ClientRequest("npclient:setroleid");
		ParamCommand pc = new ParamCommand();
		pc.addParam("roleid", ROLE);
		setrole.addCommand(pc);
		ServerResponse resp = SendHelper.sendRequest(setrole);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		// The session role has been changed, so finally logs in again to give later tests the
		// default role.
		try {
			DBTableModel dm = pushes("0", ROLE);
			assertEquals(1, dm.getRowCount());
			assertEquals("99201", dm.getItemValue(0, "pushid"));
			assertEquals("2", dm.getItemValue(0, "level"));
			assertEquals("1037", dm.getItemValue(0, "callopid"));
			// fullwheres comes back with its placeholders still in it, while rowcount is already
			// resolved: 1 is the single message seeded for user 0 in ROLE.
			assertEquals("fromuserid=<当前人员ID> and fromroleid=<当前角色ID>", dm.getItemValue(0, "fullwheres"));
			assertEquals("1", dm.getItemValue(0, "rowcount"));
		} finally {
			Testlogin.login();
		}
	}

	@Test
	void aUserWithoutUnitGetsHisPushesTheUnitBoundOneCountingNone() throws Exception {
		ServerResponse login = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("99202", "t"));
		// Setting the returned authstring makes the following requests run in 99202's session.
		RemoteConnector.setAuthstring(((ParamCommand) login.commandAt(1)).getValue("authstring"));
		try {
			DBTableModel dm = pushes("99202", "99204");
			// Both pushes of role 99204 are listed; the unit-bound 99203 is kept in the list even
			// though its count is 0.
			assertEquals(2, dm.getRowCount());
			assertEquals("99203", dm.getItemValue(1, "pushid"));
			assertEquals("0", dm.getItemValue(1, "rowcount"));
		} finally {
			Testlogin.login();
		}
	}

	@Test
	void aUserWithoutUnitOpensTheUnitBoundPushWithNoRows() throws Exception {
		ServerResponse login = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("99202", "t"));
		ParamCommand p = (ParamCommand) login.commandAt(1);
		RemoteConnector.setAuthstring(p.getValue("authstring"));
		// The client-side current user is set to 99202 in role 99204 as well, so client code that
		// resolves placeholders sees that user and not the default one.
		Userruninfo user = new Userruninfo();
		user.setUserid("99202");
		user.setRoleid("99204");
		user.setEntryid(p.getValue("entryid"));
		ClientUserManager.setCurrentUser(user);
		Vector<String> errors = new Vector<String>();
		try {
			// errorMessage is overridden to collect messages, so no dialog opens and the test can
			// assert that none were raised.
			Feedoc_ste fee = new Feedoc_ste(null) {
				public void errorMessage(String title, String msg) {
					errors.add(title + ":" + msg);
				}
			};
			fee.setOpid("1047");
			fee.setUsequerythread(false);
			// what a click on the push runs (PushlistPanel)
			fee.doQuery(Aphelper.filterApwheres(pushes("99202", "99204").getItemValue(1, "fullwheres")));
			// A department without a unit must give an empty result, not an error message.
			assertEquals("[]", errors.toString());
			assertEquals(0, fee.getDBtableModel().getRowCount());
		} finally {
			Testlogin.login();
		}
	}
}
