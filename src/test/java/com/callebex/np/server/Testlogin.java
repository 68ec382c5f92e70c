package com.callebex.np.server;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.LoginDialogForSplash;

import java.awt.Window;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

/** Tests' start: the in-process server (debug mode) with user 0 logged in; the client's requests carry its session and user 0 with its role is the current user. */
public class Testlogin {
	public static void login() throws Exception {
		DefaultNPParam.debug = 1;
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		ParamCommand p = (ParamCommand) resp.commandAt(1);
		RemoteConnector.setAuthstring(p.getValue("authstring"));
		Userruninfo user = new Userruninfo();
		user.setUserid("0");
		user.setRoleid(p.getValue("roleid"));
		ClientUserManager.setCurrentUser(user);
	}

	/** Closes each dialog as it shows, until the returned closer is shut down. */
	public static ScheduledExecutorService closeDialogs() {
		ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
		closer.scheduleAtFixedRate(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		}, 0, 50, TimeUnit.MILLISECONDS);
		return closer;
	}
}
