/*
 * Runs a paged SELECT and returns its rows as a DBTableModel. When DefaultNPParam.runonserver is
 * set, it queries a pooled connection directly through SelectHelper. Otherwise it sends a "select"
 * request that carries the SQL and paging, and unwraps the DataCommand from the reply.
 */
package com.callebex.np.demo.communicate;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.SqlCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;

/**
 * Runs a SELECT on the server ("select" + SqlCommand) and returns the rows.
 */
public class RemotesqlHelper {
	public RemotesqlHelper() {
	}

	/**
	 * @param startrow first row (0 based)
	 * @param maxrow at most this many rows
	 * @throws Exception with the server's error text
	 */
	public DBTableModel doSelect(String sql, int startrow, int maxrow) throws Exception {
		if (DefaultNPParam.runonserver) {
			// code running in the server (models built by processors) reads the database itself
			try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
				// A maxrow of zero or less is passed to SelectHelper as Integer.MAX_VALUE - 1. For
				// example, maxrow 0 with startrow 0 asks for every row.
				return new SelectHelper(sql).executeSelect(con, startrow, maxrow > 0 ? maxrow : Integer.MAX_VALUE - 1);
			}
		}
		ClientRequest req = new ClientRequest("select");
		SqlCommand sqlcmd = new SqlCommand(sql);
		sqlcmd.setStartrow(startrow);
		// On the client path maxrow is sent as given, including zero or negative values. Only the
		// server path above rewrites it.
		sqlcmd.setMaxrowcount(maxrow);
		req.addCommand(sqlcmd);
		ServerResponse resp = SendHelper.sendRequest(req);
		String result = resp.getCommand();
		// A missing reply text, or one that does not start with "+OK", is thrown as an exception
		// carrying the server's text.
		if (result == null || !result.startsWith("+OK")) {
			throw new Exception(result);
		}
		return ((DataCommand) resp.commandAt(1)).getDbmodel();
	}
}
