/*
 * Tests role assignment to a push: push 9801 is inserted directly, then the test sends a save
 * request shaped like the one Rolepush_mde sends. That request is a StringCommand holding
 * Rolepush_mde's save command string, then a master DataCommand with no rows, then a detail
 * DataCommand with one role row marked dbStatus 1. The test checks that the second reply command
 * reports result 0, then reads the role back from np_role_push_v through RemotesqlHelper. clean
 * runs both before seeding and after all tests, and removes the role links before the push.
 */
package com.callebex.npserver.pushplat.client;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** Roles added to a push are saved to np_role_push and read back through np_role_push_v. */
class RolepushTest {
	static final String PUSHID = "9801";

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "insert into np_push(pushid,pushname) values (" + PUSHID + ",'测试推送')");
			con.commit();
		}
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// np_role_push rows are removed before their push row, so the push can be deleted
			// whether or not it is still linked.
			exec(con, "delete from np_role_push where pushid=" + PUSHID);
			exec(con, "delete from np_push where pushid=" + PUSHID);
			con.commit();
		}
	}

	/**
	 * Unlike PushlistTest's exec, this one does not commit; login and clean commit once after all
	 * their statements.
	 */
	static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Each column name is used both as the column and as its title; names ending in "id" become
	 * number columns and all others varchar, e.g. "roleid" → number and "rolename" → varchar.
	 */
	static DBTableModel model(String... cols) {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();
		for (String c : cols) v.add(new DBColumnDisplayInfo(c, c.endsWith("id") ? "number" : "varchar", c));
		return new DBTableModel(v);
	}

	@Test
	void rolesOfAPushAreSaved() throws Exception {
		DBTableModel master = model("pushid", "pushname");
		DBTableModel detail = model("roleid", "rolename", "pushid", "pushname");
		detail.appendRow();
		detail.setItemValue(0, "roleid", "1");
		detail.setItemValue(0, "rolename", "系统管理员");
		detail.setItemValue(0, "pushid", PUSHID);
		detail.setItemValue(0, "pushname", "测试推送");
		// Status 1 on the single detail row is the only change the save request carries; the
		// master model has no rows at all.
		detail.setdbStatus(0, 1);
		ClientRequest req = new ClientRequest();
		// Rolepush_mde is built with a null parent only to get the save command string the screen
		// itself would send.
		req.addCommand(new StringCommand(new Rolepush_mde(null, "").getSaveCommandString()));
		DataCommand mc = new DataCommand();
		mc.setDbmodel(master);
		req.addCommand(mc);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(detail);
		req.addCommand(dc);
		ServerResponse resp = SendHelper.sendRequest(req);
		assertTrue(resp.commandAt(0) instanceof ResultCommand, resp.getCommand());
		// Result 0 in the second reply command means the save succeeded; otherwise that command's
		// message is shown.
		assertEquals(0, ((ResultCommand) resp.commandAt(1)).getResult(), ((ResultCommand) resp.commandAt(1)).getMessage());

		// The view is read back through a remote select of rows 0 to 10, which checks that both
		// the join to the role name and the saved row are there.
		DBTableModel back = new RemotesqlHelper().doSelect("select roleid,rolename from np_role_push_v where pushid=" + PUSHID, 0, 10);
		assertEquals(1, back.getRowCount());
		assertEquals("系统管理员", back.getItemValue(0, "rolename"));
	}
}
