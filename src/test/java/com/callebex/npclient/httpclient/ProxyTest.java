package com.callebex.npclient.httpclient;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

/** The client's requests go through the proxy of 代理设置 (a closed proxy port makes them fail). */
class ProxyTest {

	@Test
	void requestsTakeTheProxySetting() throws Exception {
		InetAddress local = null;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) local = a;
		assumeTrue(local != null, "no address of this machine outside the loopback");
		HttpServer server = HttpServer.create(new InetSocketAddress(local, 0), 0);
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		server.start();
		int closedport;
		try (ServerSocket s = new ServerSocket(0)) {
			closedport = s.getLocalPort();
		}
		String url = "http://" + local.getHostAddress() + ":" + server.getAddress().getPort() + "/";
		try {
			assertEquals(200, HttpclientUtils.httpGet(url, null, null).getStatusLine().getStatusCode());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closedport));
			assertThrows(Exception.class, () -> HttpclientUtils.httpGet(url, null, null));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
