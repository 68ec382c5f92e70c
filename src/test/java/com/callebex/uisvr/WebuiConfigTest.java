package com.callebex.uisvr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;

/** The web UI server answers only this machine, whatever name the address resolves to. */
class WebuiConfigTest {

	@Test
	void onlyLoopbackAddressesAreLocal() {
		assertTrue(WebuiConfig.isLocalip(new InetSocketAddress("127.0.0.1", 3002)));
		assertTrue(WebuiConfig.isLocalip(new InetSocketAddress("::1", 3002)));
		assertFalse(WebuiConfig.isLocalip(new InetSocketAddress("203.0.113.5", 3002)));
	}
}
