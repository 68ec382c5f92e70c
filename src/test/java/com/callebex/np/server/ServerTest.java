/*
 * Runs the server in process (debug = 1) and sends it requests through SendHelper and
 * RemotesqlHelper. A right login answers +OK with a parameter command holding userid and
 * authstring and a data command listing user 0's ops; a wrong password gets -ERROR. A select with
 * runonserver off runs without a session, a select with an unknown authstring fails, and a child
 * JVM shows the server's shutdown calls run at exit. login returns a fresh authstring, so tests
 * that break the session restore it for later ones.
 */
package com.callebex.np.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;
import com.callebex.npserver.server.Server;

/** The server answers the client's login and selects through the one dispatcher (in-process). */
class ServerTest {

	@BeforeAll
	static void inProcess() {
		DefaultNPParam.debug = 1;
	}

	static String login() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return ((ParamCommand) resp.commandAt(1)).getValue("authstring");
	}

	@Test
	void loginGivesSessionAndOpsWrongPasswordIsRefused() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		ParamCommand p = (ParamCommand) resp.commandAt(1);
		assertEquals("0", p.getValue("userid"));
		assertTrue(p.getValue("authstring").length() > 0);
		DBTableModel ops = ((DataCommand) resp.commandAt(2)).getDbmodel();
		// searchColumnvalue gives the row index of the value, or a negative number when op 901 is
		// not among the ops.
		assertTrue(ops.searchColumnvalue("opid", "901") >= 0);

		resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "wrong"));
		assertTrue(resp.getCommand().startsWith("-ERROR"), resp.getCommand());
	}

	@Test
	void debugStartRunsWithoutLogin() throws Exception {
		// With runonserver false and an empty authstring, the select still returns op 901's single
		// row; finally puts a valid session back.
		DefaultNPParam.runonserver = false;
		RemoteConnector.setAuthstring("");
		try {
			assertEquals(1, new RemotesqlHelper().doSelect("select opid from np_op where opid=901", 0, 10).getRowCount());
		} finally {
			RemoteConnector.setAuthstring(login());
		}
	}

	@Test
	void selectNeedsAKnownSession() throws Exception {
		RemoteConnector.setAuthstring(login());
		DBTableModel dm = new RemotesqlHelper().doSelect("select opid,opname from np_op where opid>=901 and rownum<=2 order by opid", 0, 100);
		assertEquals(2, dm.getRowCount());
		assertEquals("901", dm.getItemValue(0, "opid"));

		// An authstring the server never issued makes the select throw.
		RemoteConnector.setAuthstring("no.such.session");
		try {
			assertThrows(Exception.class, () -> new RemotesqlHelper().doSelect("select opid from np_op", 0, 10));
		} finally {
			RemoteConnector.setAuthstring(login());
		}
	}

	@Test
	void stopCallsRunWhenTheServerExits() throws Exception {
		// The child runs the same java executable and class path, with Exit as its main class.
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(ProcessHandle.current().info().command().get(), "-cp",
				System.getProperty("java.class.path"), Exit.class.getName()));
		// Each insert at index 1 puts the database property right after the java command and
		// before -cp, so it becomes a JVM option. An unset property is passed as the text "null".
		for (String k : new String[] { "url", "user", "password" })
			cmd.add(1, "-Dnp.db." + k + "=" + System.getProperty("np.db." + k));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// readAllBytes returns only once the child closes its output, that is, when it exits;
		// redirectErrorStream merges stderr into the same stream.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out.contains("stop call ran"), out);
	}

	public static class Exit {
		/**
		 * main registers the call after the server has started and then returns. The printed line
		 * can only come from the call running as the JVM exits.
		 */
		public static void main(String[] args) {
			Server.getInstance();
			DefaultNPParam.servershutdowncalls.add(() -> System.out.println("stop call ran"));
		}
	}
}
