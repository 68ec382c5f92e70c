/*
 * Checks that BackgroundRunner.checkReboot is false with a valid session and true once the
 * authstring names no session. The valid authstring is restored in finally.
 */
package com.callebex.npserver.pushplat.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;

/** The background round pings the server: a lost session (notreboot=F) asks for the restart. */
class BackgroundRunnerTest {

	@Test
	void pingOfALostSessionAsksForRestart() throws Exception {
		DefaultNPParam.debug = 1;
		// Logs in as user 0 and keeps the authstring from the reply's second command.
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		String auth = ((ParamCommand) resp.commandAt(1)).getValue("authstring");
		BackgroundRunner runner = new BackgroundRunner(null);
		RemoteConnector.setAuthstring(auth);
		// With the valid authstring the ping must not ask for a restart.
		assertFalse(runner.checkReboot());
		// A session that does not exist must make checkReboot return true.
		RemoteConnector.setAuthstring("no.such.session");
		try {
			assertTrue(runner.checkReboot());
		} finally {
			RemoteConnector.setAuthstring(auth);
		}
	}
}
