/*
 * Answers a client's push query. It reads the pushes assigned to the session's role, counts the
 * matching rows in each push's table, and returns one row per push.
 */
package com.callebex.npserver.pushplat.server;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.util.Vector;

/**
 * "pushplat:查询推送", [1] ParamCommand userid, roleid (the session's user and role are used): replies "+OK" and [1] DataCommand with one row
 * a push of the role (np_role_push, np_push): pushid, pushname, level, rowcount, callopid,
 * fullwheres (the push's wheres; the client puts its own values in their macros &lt;当前人员ID&gt; ...).
 * rowcount counts the rows of the push's table with those wheres, the macros taking the values of
 * the user who asks.
 */
public class Pushqueryprocessor extends RequestProcessorAdapter {
	/**
	 * The order must match macrovalues in process: the macro at index k is replaced by value k.
	 */
	static final String[] MACROS = { "<当前人员ID>", "<当前部门ID>", "<当前角色ID>", "<当前核算单元ID>" };

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"pushplat:查询推送".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		// The values come from the server session, not from the request's parameters.
		String[] macrovalues = { userinfo.getUserid(), userinfo.getDeptid(), userinfo.getRoleid(),
				userinfo.getEntryid() };
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (String c : new String[] { "pushid", "pushname", "level", "rowcount", "callopid", "fullwheres" }) {
			cols.add(new DBColumnDisplayInfo(c, "varchar", c));
		}
		DBTableModel result = new DBTableModel(cols);
		Connection con = getConnection();
		try {
			// level is aliased to pushlevel, and pushes come sorted by level, then by pushid.
			SelectHelper sh = new SelectHelper("select p.pushid,p.pushname,p.level pushlevel,p.callopid,p.tablename,p.wheres"
					+ " from np_push p,np_role_push r where r.pushid=p.pushid and r.roleid=? order by p.level,p.pushid");
			sh.bindParam(userinfo.getRoleid());
			DBTableModel pushes = sh.executeSelect(con, 0, 10000);
			for (int i = 0; i < pushes.getRowCount(); i++) {
				String wheres = pushes.getItemValue(i, "wheres");
				// the macros become bound parameters of the count
				Vector<String> vars = new Vector<String>();
				StringBuffer sqlwheres = new StringBuffer();
				int pos = 0;
				// Each pass finds the earliest macro at or after pos and swaps it for "?". For
				// example, "a=<当前人员ID> and b=<当前角色ID>" with user u1 and role r2 becomes "a=? and
				// b=?" with the values [u1, r2].
				while (true) {
					int found = -1, m = -1;
					for (int k = 0; k < MACROS.length; k++) {
						int p = wheres.indexOf(MACROS[k], pos);
						if (p >= 0 && (found < 0 || p < found)) {
							found = p;
							m = k;
						}
					}
					if (found < 0)
						break;
					sqlwheres.append(wheres, pos, found).append("?");
					// An empty session value is bound as SQL NULL, and a comparison with NULL
					// matches no row.
					vars.add("".equals(macrovalues[m]) ? null : macrovalues[m]);
					pos = found + MACROS[m].length();
				}
				// Whatever text follows the last macro is copied unchanged.
				sqlwheres.append(wheres.substring(pos));
				SelectHelper count = new SelectHelper("select count(*) rowcount from " + pushes.getItemValue(i, "tablename")
						+ (sqlwheres.length() > 0 ? " where " + sqlwheres : ""));
				count.setVars(vars);
				String rowcount = count.executeSelect(con, 0, 1).getItemValue(0, "rowcount");

				int row = result.getRowCount();
				result.appendRow();
				result.setItemValue(row, "pushid", pushes.getItemValue(i, "pushid"));
				result.setItemValue(row, "pushname", pushes.getItemValue(i, "pushname"));
				result.setItemValue(row, "level", pushes.getItemValue(i, "pushlevel"));
				result.setItemValue(row, "rowcount", rowcount);
				result.setItemValue(row, "callopid", pushes.getItemValue(i, "callopid"));
				// The original wheres, macros included, go back to the client.
				result.setItemValue(row, "fullwheres", wheres);
			}
			// The commit ends the read transaction before the connection is returned.
			con.commit();
		} finally {
			close(con);
		}
		DataCommand dc = new DataCommand();
		dc.setDbmodel(result);
		resp.addCommand("+OK");
		resp.addCommand(dc);
		return 0;
	}
}
