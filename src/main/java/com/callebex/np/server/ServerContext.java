/*
 * Holds a fixed name that toString returns, labelling a JdbcConnectWraper.
 */
package com.callebex.np.server;

/**
 * Names where server code runs when it is not serving a client request (e.g. "timer").
 */
public class ServerContext {
	private String name;

	public ServerContext(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
