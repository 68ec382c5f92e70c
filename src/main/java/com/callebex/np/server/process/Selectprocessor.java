/*
 * Runs the select SQL sent in a SqlCommand through SelectHelper on a pooled connection. It replies
 * "+OK" and a DataCommand with the selected window of rows, or "-ERROR:" and the message. The
 * transaction is always rolled back afterwards, so nothing is committed.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.SqlCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

/**
 * "select" (RemotesqlHelper): [1] SqlCommand(sql, startrow, maxrowcount) run on the default pool.
 * Reply [0] "+OK", [1] DataCommand of the rows; or "-ERROR:..".
 */
public class Selectprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"select".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		SqlCommand sqlcmd = (SqlCommand) req.commandAt(1);
		Connection con = null;
		try {
			con = getConnection();
			SelectHelper sh = new SelectHelper(sqlcmd.getSql());
			// A maxrowcount of 0 or less means no limit: 0 becomes 2147483646. startrow is passed
			// through unchanged.
			int max = sqlcmd.getMaxrowcount() > 0 ? sqlcmd.getMaxrowcount() : Integer.MAX_VALUE - 1;
			DBTableModel model = sh.executeSelect(con, sqlcmd.getStartrow(), max);
			resp.addCommand("+OK");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(model);
			resp.addCommand(dc);
		} catch (Exception e) {
			// The SQL text is logged together with the exception.
			logger.error("select " + sqlcmd.getSql(), e);
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			// Rolled back on success too, which ends the read transaction before the connection is
			// closed.
			if (con != null) con.rollback();
			close(con);
		}
		return 0;
	}
}
