package com.callebex.uisvr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The web UI server answers only this machine and its own pages, whatever name the address resolves to; a broken request does not stop it. */
class WebuiConfigTest {
	static NpuiServer server = new NpuiServer();

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			server.port = s.getLocalPort();
		}
		server.launcher(null);
		Thread.sleep(500);
	}

	@AfterAll
	static void stop() {
		server.workerPool.shutdownNow();
	}

	/** Sends the parts with a pause between them, returns all the server answers until it closes. */
	static byte[] send(Socket s, String... parts) throws Exception {
		s.setSoTimeout(5000);
		s.connect(new InetSocketAddress("127.0.0.1", server.port));
		for (String p : parts) {
			s.getOutputStream().write(p.getBytes(StandardCharsets.UTF_8));
			Thread.sleep(200);
		}
		return s.getInputStream().readAllBytes();
	}

	@Test
	void onlyLoopbackAddressesAreLocal() {
		assertTrue(WebuiConfig.isLocalip(new InetSocketAddress("127.0.0.1", 3002)));
		assertTrue(WebuiConfig.isLocalip(new InetSocketAddress("::1", 3002)));
		assertFalse(WebuiConfig.isLocalip(new InetSocketAddress("203.0.113.5", 3002)));
	}

	@Test
	void brokenRequestsLeaveTheServerAnswering() throws Exception {
		assertEquals(0, send(new Socket(), "POST / HTTP/1.1\r\nContent-Length: x\r\n\r\n").length);
		assertEquals(0, send(new Socket(), "PUT / HTTP/1.1\r\n\r\n").length);
		assertTrue(new String(send(new Socket(), "GE", "T /none HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 404"));
	}

	@Test
	void anotherSitesPageIsNotAllowed() throws Exception {
		String foreign = "Origin: http://other.example\r\nHost: localhost:3002\r\n\r\n";
		for (String method : new String[] { "OPTIONS", "GET" }) {
			String answer = new String(send(new Socket(), method + " /none HTTP/1.1\r\n" + foreign));
			assertTrue(answer.contains("Access-Control-Allow-Origin: http://localhost:3002\n"), answer);
		}
	}
}
