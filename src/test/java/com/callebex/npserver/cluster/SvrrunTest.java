/*
 * Logs in as admin in-process and sends the cluster run commands, checking what the server reports
 * about itself. send wraps a command with an optional parameter command and uses an empty one when
 * none is given. The request-count test relies on its own two querysvrinfo calls being the only
 * requests between its reads. The session test logs in again at the end so later tests keep a
 * valid authstring.
 */
package com.callebex.npserver.cluster;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.auth.UserManager;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;
import com.callebex.npserver.cluster.setup.ServerrunInfo;

/** The cluster run commands: this server listed with its request counts, timed reboot kept, all users logged out. */
class SvrrunTest {

	@BeforeAll
	static void inProcess() throws Exception {
		DefaultNPParam.debug = 1;
		// The authstring must be set before any send, since every request carries it.
		RemoteConnector.setAuthstring(login());
	}

	static String login() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		return ((ParamCommand) resp.commandAt(1)).getValue("authstring");
	}

	static ServerResponse send(String command, ParamCommand pc) throws Exception {
		ClientRequest req = new ClientRequest(command);
		req.addCommand(pc == null ? new ParamCommand() : pc);
		return SendHelper.sendRequest(req);
	}

	@Test
	void listsThisServerAndRefusesSyncAlone() throws Exception {
		ServerResponse resp = send("svrrun.querysvrinfo", null);
		assertEquals("+OK", resp.getCommand());
		DBTableModel dm = ((DataCommand) resp.commandAt(1)).getDbmodel();
		assertEquals(1, dm.getRowCount());
		String id = dm.getItemValue(0, "svrinstanceid");
		// The instance id embeds the row's ip and port joined by a colon.
		assertTrue(id.contains(dm.getItemValue(0, "ip") + ":" + dm.getItemValue(0, "port")), id);
		assertTrue(dm.getItemValue(0, "starttime").length() > 0);

		ParamCommand pc = new ParamCommand();
		pc.addParam("copyfromsvrinstanceid", id);
		// Copying from its own instance id is refused when this is the only server listed.
		assertTrue(send("svrrun.synclib", pc).getCommand().startsWith("-ERROR"));
	}

	@Test
	void dispatchedRequestsAreCounted() throws Exception {
		DBTableModel before = ((DataCommand) send("svrrun.querysvrinfo", null).commandAt(1)).getDbmodel();
		DBTableModel after = ((DataCommand) send("svrrun.querysvrinfo", null).commandAt(1)).getDbmodel();
		// The call being counted is the one in flight, so one concurrent request; processcount
		// rises by exactly one between the two calls, e.g. 7 before and 8 after.
		assertEquals("1", after.getItemValue(0, "concurrentreqcount"));
		assertEquals(Long.parseLong(before.getItemValue(0, "processcount")) + 1,
				Long.parseLong(after.getItemValue(0, "processcount")));
		assertTrue(Long.parseLong(after.getItemValue(0, "processtime")) > 0);
	}

	@Test
	void registrationExpires() throws Exception {
		ServerrunInfo other = new ServerrunInfo();
		other.setIp("192.0.2.1");
		other.setPort("8080");
		other.createInstanceid();
		other.setExpiration(1);
		ServerrunManager.getInstance().save(other);
		// Two entries assume that only this server was registered before; after the 1200 ms sleep
		// the entry with expiration 1 is gone and only this server is listed.
		assertEquals(2, ServerrunManager.getInstance().list().size());
		Thread.sleep(1200);
		assertEquals(1, ServerrunManager.getInstance().list().size());
		assertEquals(ServerrunManager.getInstance().getSelf().getSvrinstanceid(),
				ServerrunManager.getInstance().list().get(0).getSvrinstanceid());
	}

	@Test
	void timerSettingsAreReread() throws Exception {
		ParamCommand pc = new ParamCommand();
		pc.addParam("copyfromip", "127.0.0.1:8080");
		pc.addParam("strategy", "1");
		pc.addParam("reboothour", "3");
		pc.addParam("rebootminute", "45");
		assertEquals("+OK", send("svrrun.synclibtimer", pc).getCommand());
		// Index 1 of the reply holds the stored timer settings, which must match what was sent.
		ParamCommand back = (ParamCommand) send("svrrun.querysynclibtimer", null).commandAt(1);
		assertEquals("127.0.0.1:8080", back.getValue("copyfromip"));
		assertEquals("1", back.getValue("strategy"));
		assertEquals("3", back.getValue("reboothour"));
		assertEquals("45", back.getValue("rebootminute"));
	}

	@Test
	void removeAllSessionLogsEveryoneOut() throws Exception {
		String other = login();
		assertNotNull(UserManager.getUser(other));
		assertEquals("+OK", send("svrrun.removeallsession", null).getCommand());
		assertNull(UserManager.getUser(other));
		// The admin's own session is removed too, so a fresh login resets the authstring for the
		// other tests.
		RemoteConnector.setAuthstring(login());
	}
}
