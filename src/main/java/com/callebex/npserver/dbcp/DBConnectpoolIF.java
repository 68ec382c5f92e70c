/*
 * Hands out connections and reports how many are in use and how many idle.
 */
package com.callebex.npserver.dbcp;

import java.sql.Connection;

/**
 * A pool of database connections. close() on a connection handed out returns it to the pool.
 */
public interface DBConnectpoolIF {
	public Connection getConnection() throws Exception;

	public int getNumActive();

	public int getNumIdle();
}
