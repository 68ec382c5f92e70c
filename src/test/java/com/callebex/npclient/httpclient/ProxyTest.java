/*
 * Checks that HttpclientUtils follows the JVM's standard http proxy properties. A direct GET to a
 * local server succeeds; with the proxy set to a port nobody listens on, the same GET must throw.
 * The finally block clears the properties and stops the server so later tests run without a proxy.
 */
package com.callebex.npclient.httpclient;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The client's requests go through the proxy of 代理设置 (a closed proxy port makes them fail). */
class ProxyTest {

	@Test
	void requestsTakeTheProxySetting() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		server.start();
		int closedport;
		// Binding port 0 and closing the socket at once yields a port with no listener, so
		// connecting through it as the proxy fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedport = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			assertEquals(200, HttpclientUtils.httpGet(url, null, null).getStatusLine().getStatusCode());
			// this machine's addresses go through the proxy too (by default they bypass it)
			System.setProperty("http.nonProxyHosts", "");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closedport));
			// Any exception counts: the test only needs the request not to reach the server
			// directly.
			assertThrows(Exception.class, () -> HttpclientUtils.httpGet(url, null, null));
		} finally {
			System.clearProperty("http.nonProxyHosts");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
