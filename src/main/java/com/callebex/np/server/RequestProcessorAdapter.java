/*
 * Gives every command processor a default answer, a log category and a way to get and release a
 * database connection. A subclass handles its own commands, then returns the base result.
 */
package com.callebex.np.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;

import org.apache.log4j.Category;

/**
 * Base of the server's command processors. The dispatcher (ClusterManager) creates the class named
 * in np_service for the request's command with the no-arg constructor and calls process.
 */
public class RequestProcessorAdapter {
	/**
	 * getClass() is the runtime subclass, so each processor logs under its own class's category.
	 */
	protected Category logger = Category.getInstance(getClass());

	/**
	 * Answers the request into resp. Returns 0 when handled, -1 when the command is not this
	 * processor's. Subclasses call it last: it returns 0 when they filled resp, else -1.
	 */
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		return resp.getCommandcount() > 0 ? 0 : -1;
	}

	/**
	 * A connection of the default pool with autocommit off: the caller commits or rolls back and
	 * closes it.
	 */
	protected Connection getConnection() throws Exception {
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		con.setAutoCommit(false);
		return con;
	}

	/**
	 * A null connection is ignored, and a failing close is only logged, so callers can use this in
	 * a finally block without masking an earlier exception.
	 */
	protected void close(Connection con) {
		if (con == null) return;
		try {
			con.close();
		} catch (Exception e) {
			logger.error("close connection", e);
		}
	}
}
