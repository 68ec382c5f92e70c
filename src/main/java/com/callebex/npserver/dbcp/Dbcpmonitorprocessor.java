/*
 * Serves the transaction monitor's requests from the data DbcpRecorder keeps. Each command is
 * matched by its exact string, and anything else falls through to RequestProcessorAdapter. The two
 * queries build a DBTableModel row by row, from Tranrecord or Stmtrecord fields turned into
 * strings. The transaction list first passes each record through matches(), which applies the
 * filters of a TranqueryParam. Both queries answer with reply(), so the client finds "+OK" first
 * and the table as the second command.
 */
package com.callebex.npserver.dbcp;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npclient.dbcpmonitor.DbcpstatementDbmodel;
import com.callebex.npclient.dbcpmonitor.DbcptranDbmodel;
import com.callebex.npclient.dbcpmonitor.TranqueryParam;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The transaction monitor's commands (DbcptranMde) over the records of DbcpRecorder:
 * "npdbcp:启用监控" (startmonitor 1/0), "npdbcp:清除事务缓存", "npdbcp:查询事务列表" (paramgson =
 * TranqueryParam; [1] the matching transactions, columns of DbcptranDbmodel), "npdbcp:查询事务sql"
 * (tranid; [1] its statements, columns of DbcpstatementDbmodel).
 */
public class Dbcpmonitorprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// A request with no second command, or one whose second command isn't a ParamCommand, gets
		// an empty ParamCommand, so pc is never null in the branches below.
		ParamCommand pc = req.getCommandcount() > 1 && req.commandAt(1) instanceof ParamCommand
				? (ParamCommand) req.commandAt(1) : new ParamCommand();
		if ("npdbcp:启用监控".equals(command)) {
			DbcpRecorder.setMonitoring("1".equals(pc.getValue("startmonitor")));
			resp.addCommand("+OK");
		} else if ("npdbcp:清除事务缓存".equals(command)) {
			DbcpRecorder.clear();
			resp.addCommand("+OK");
		} else if ("npdbcp:查询事务列表".equals(command)) {
			// Gson returns null for a null or empty paramgson, and the null check below then lets
			// every record through.
			TranqueryParam p = new Gson().fromJson(pc.getValue("paramgson"), TranqueryParam.class);
			DBTableModel dm = new DbcptranDbmodel();
			// A new formatter is made on each request because SimpleDateFormat instances are not
			// thread-safe and must not be shared between concurrent requests.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (DbcpRecorder.Tranrecord r : DbcpRecorder.getRecords()) {
				if (p != null && !matches(p, r)) continue;
				// The index is read before appendRow, so it is the index of the row about to be
				// added: with 3 rows present, row is 3 and the new row lands there.
				int row = dm.getRowCount();
				dm.appendRow();
				dm.setItemValue(row, "tranid", String.valueOf(r.tranid));
				dm.setItemValue(row, "sessionid", String.valueOf(r.sessionid));
				dm.setItemValue(row, "tranname", r.tranname);
				dm.setItemValue(row, "employeeid", r.employeeid);
				// credate holds epoch milliseconds and is shown in the server's local time zone.
				dm.setItemValue(row, "credate", df.format(new Date(r.credate)));
				dm.setItemValue(row, "borrowtime", String.valueOf(r.borrowtime));
				dm.setItemValue(row, "makeobjtime", String.valueOf(r.makeobjtime));
				dm.setItemValue(row, "totaltime", String.valueOf(r.getTotaltime()));
				dm.setItemValue(row, "procclassname", r.procclassname);
				dm.setItemValue(row, "tracestring", r.tracestring);
				dm.setItemValue(row, "statementcount", String.valueOf(r.statements.size()));
				dm.setItemValue(row, "poolname", r.poolname);
				dm.setItemValue(row, "commitcount", String.valueOf(r.commitcount));
				dm.setItemValue(row, "committime", String.valueOf(r.committime));
				dm.setItemValue(row, "rollbackcount", String.valueOf(r.rollbackcount));
				dm.setItemValue(row, "rollbacktime", String.valueOf(r.rollbacktime));
				dm.setItemValue(row, "closed", r.isClosed() ? "1" : "0");
				dm.setdbStatus(row, 0);
			}
			reply(resp, dm);
		} else if ("npdbcp:查询事务sql".equals(command)) {
			DBTableModel dm = new DbcpstatementDbmodel();
			// A tranid that doesn't parse as a long ends the request with a NumberFormatException.
			// An unknown id gives a null record and an empty table.
			DbcpRecorder.Tranrecord r = DbcpRecorder.getRecord(Long.parseLong(pc.getValue("tranid")));
			if (r != null) {
				// The loop runs over a copy, so it walks a snapshot of r.statements.
				for (DbcpRecorder.Stmtrecord s : new java.util.Vector<DbcpRecorder.Stmtrecord>(r.statements)) {
					int row = dm.getRowCount();
					dm.appendRow();
					dm.setItemValue(row, "tranid", String.valueOf(s.tranid));
					dm.setItemValue(row, "intervalms", String.valueOf(s.intervalms));
					dm.setItemValue(row, "totaltime", String.valueOf(s.totaltime));
					dm.setItemValue(row, "sql", s.sql);
					dm.setItemValue(row, "bindparam", s.bindparam);
					dm.setItemValue(row, "closeflag", s.closed ? "1" : "0");
					dm.setdbStatus(row, 0);
				}
			}
			reply(resp, dm);
		} else {
			// Unrecognised commands are passed to the superclass, and its result is returned
			// unchanged.
			return super.process(userinfo, req, resp);
		}
		return 0;
	}

	/**
	 * Puts "+OK" at index 0 and the DataCommand at index 1, which is where clients read the table.
	 */
	private void reply(ServerResponse resp, DBTableModel dm) {
		resp.addCommand("+OK");
		DataCommand dc = new DataCommand();
		dc.setDbmodel(dm);
		resp.addCommand(dc);
	}

	/**
	 * Empty conditions match all; flags 1 = committed / closed only, -1 = rolled back / open
	 * only.
	 */
	static boolean matches(TranqueryParam p, DbcpRecorder.Tranrecord r) {
		// Ids are compared as exact strings, while tranname and classname below only need to be
		// substrings: a tranname filter "save" matches "saveorder".
		if (filled(p.tranid) && !p.tranid.equals(String.valueOf(r.tranid))) return false;
		if (filled(p.sessionid) && !p.sessionid.equals(String.valueOf(r.sessionid))) return false;
		if (filled(p.employeeid) && !p.employeeid.equals(r.employeeid)) return false;
		if (filled(p.tranname) && (r.tranname == null || r.tranname.indexOf(p.tranname) < 0)) return false;
		if (filled(p.classname) && (r.procclassname == null || r.procclassname.indexOf(p.classname) < 0)) return false;
		// The comparison is strict: with greatethantime "2.5", a total of 2.5 is dropped and 3 is
		// kept. Text that isn't a number throws NumberFormatException.
		if (filled(p.greatethantime) && r.getTotaltime() <= Double.parseDouble(p.greatethantime)) return false;
		// && binds tighter than ||, so this reads as (commitflag 1 and no commits) or (commitflag
		// -1 and no rollbacks). Any other flag value, such as 0, filters nothing.
		if (p.commitflag == 1 && r.commitcount == 0 || p.commitflag == -1 && r.rollbackcount == 0) return false;
		if (p.closeflag == 1 && !r.isClosed() || p.closeflag == -1 && r.isClosed()) return false;
		boolean cursoropen = false;
		// cursoropen becomes true if any statement is not closed. A transaction with no statements
		// counts as all closed.
		for (DbcpRecorder.Stmtrecord s : new java.util.Vector<DbcpRecorder.Stmtrecord>(r.statements)) {
			cursoropen |= !s.closed;
		}
		// cursorcloseflag 1 keeps transactions whose statements are all closed, and -1 keeps those
		// with at least one open statement.
		if (p.cursorcloseflag == 1 && cursoropen || p.cursorcloseflag == -1 && !cursoropen) return false;
		return true;
	}

	/**
	 * Strings that are null or only whitespace count as empty conditions.
	 */
	static boolean filled(String s) {
		return s != null && s.trim().length() > 0;
	}
}
