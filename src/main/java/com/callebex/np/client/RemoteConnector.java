/*
 * Client-side entry for sending requests: each submitRequest builds a new RemoteConnectpool for
 * the url and request and returns its doSend answer. The authstring and active opid are static, so
 * every instance and thread in the client shares one value, and authstring stays "" until set.
 */
package com.callebex.np.client;

import com.callebex.np.client.connectpool.RemoteConnectpool;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;

/**
 * Sends requests to the application server over HTTP. Holds the session's authstring (set by the
 * login, copied into every new ClientRequest) and the opid of the focused screen.
 */
public class RemoteConnector {
	private static String authstring = "";
	private static String activeopid = "";

	public ServerResponse submitRequest(String url, ClientRequest req) throws Exception {
		return new RemoteConnectpool(url, req).doSend();
	}

	public static String getAuthstring() {
		return authstring;
	}

	public static void setAuthstring(String authstring) {
		RemoteConnector.authstring = authstring;
	}

	public static String getActiveopid() {
		return activeopid;
	}

	public static void setActiveopid(String activeopid) {
		RemoteConnector.activeopid = activeopid;
	}
}
