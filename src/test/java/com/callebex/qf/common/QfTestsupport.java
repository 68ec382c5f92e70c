/*
 * Shared setup for the quick approval tests. login() clears the cached Ap values and empties the
 * tables, then logs in through Testlogin, so each test class starts from the same state. clean()
 * deletes the flow rows of ops 1047 and 1048, all instances and the test documents, and commits
 * them together. flow() builds an unsaved Qf in memory. save() sends it to the server as the
 * designer does and returns the stored copy with its generated ids, and select() reads rows back
 * for assertions.
 */
package com.callebex.qf.common;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.google.gson.Gson;

/**
 * Login of the in-process server as user 0 and the flows and rows the quick approval tests use
 * (ops 1047/1048 and the test documents are emptied first).
 */
public class QfTestsupport {

	public static void login() throws Exception {
		DefaultNPParam.debug = 1;
		clean();
		Testlogin.login();
	}

	public static void clean() throws Exception {
		// the screens' models load the Ap values of all roles once; later tests set their own
		java.lang.reflect.Field ap = com.callebex.npx.ap.Aphelper.class.getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		// The field is static, so the target passed is null; setting it to null drops the cache so
		// the next screen loads fresh values.
		ap.set(null, null);
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "delete from np_qf_instance_dtl");
			exec(con, "delete from np_qf_instance");
			exec(con, "delete from np_qf_node_auth where opid in (1047,1048)");
			exec(con, "delete from np_qf_action where opid in (1047,1048)");
			exec(con, "delete from np_qf_node where opid in (1047,1048)");
			exec(con, "delete from np_qf_data where opid in (1047,1048)");
			// Runs before np_qf is emptied, because the subquery needs the flow rows of 1047 and
			// 1048 to find their pids; the second condition also removes rows whose flow no longer
			// exists at all.
			exec(con, "delete from np_qf_disable_action where pid in (select pid from np_qf where opid in (1047,1048)) or pid not in (select pid from np_qf)");
			exec(con, "delete from np_qf where opid in (1047,1048)");
			exec(con, "delete from test_fee_doc");
			exec(con, "delete from test_sa_dtl");
			exec(con, "delete from test_sa_doc");
			exec(con, "delete from np_wf_node_instance where tablename='test_fee_doc'");
			// All deletes commit together; an exception before this point closes the connection
			// without this commit.
			con.commit();
		}
	}

	/**
	 * Runs one statement without parameters on the caller's connection and leaves committing to
	 * the caller.
	 */
	public static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Opens its own pooled connection and binds params in order to the ? marks. It returns at most
	 * 1000 rows from row 0, so rows written on another connection are seen only once committed.
	 */
	public static DBTableModel select(String sql, String... params) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			SelectHelper sh = new SelectHelper(sql);
			for (String p : params)
				sh.bindParam(p);
			return sh.executeSelect(con, 0, 1000);
		}
	}

	/**
	 * A flow of op: node 1 (cond1, role 1), node 2 (cond2, user 0) when cond2 is not null.
	 */
	public static Qf flow(String opid, String pname, boolean autostart, String cond1, String cond2) {
		Qf qf = new Qf();
		qf.setOpid(opid);
		qf.setPname(pname);
		qf.setAutostart(autostart);
		Qfnode node = new Qfnode();
		// Levels start at 1; every flow built here has node 1, authorised by role 1.
		node.setLevelid(1);
		node.setEntrycond(cond1);
		QfnodeAuth auth = new QfnodeAuth();
		auth.setAuthtype(QfnodeAuth.AUTH_ROLE);
		auth.setRoleid("1");
		node.addAuth(auth);
		qf.addNode(node);
		// A null cond2 gives a one-node flow; an empty string still adds node 2, with that empty
		// condition.
		if (cond2 != null) {
			node = new Qfnode();
			node.setLevelid(2);
			node.setEntrycond(cond2);
			auth = new QfnodeAuth();
			auth.setAuthtype(QfnodeAuth.AUTH_EMPLOYEE);
			auth.setEmployeeid("0");
			node.addAuth(auth);
			qf.addNode(node);
		}
		return qf;
	}

	/**
	 * Saved as the designer saves it (qf:保存流程); the reply's flow with ids.
	 */
	public static Qf save(Qf qf) throws Exception {
		ClientRequest req = new ClientRequest("qf:保存流程");
		req.addCommand(new StringCommand(new Gson().toJson(qf)));
		ServerResponse resp = SendHelper.sendRequest(req);
		// Any reply not starting with +OK becomes an exception carrying the server's reply text,
		// so a failed save stops the test.
		if (!resp.getCommand().startsWith("+OK"))
			throw new Exception(resp.getCommand());
		// Command 1 of the reply holds the stored flow as JSON, with the pid and node ids the
		// tests need; the object passed in does not get them.
		return new Gson().fromJson(((StringCommand) resp.commandAt(1)).getString(), Qf.class);
	}
}
