/*
 * Keeps an in-memory table of resent requests and serves it to the monitoring screen. noteResend
 * adds or updates one row per msgid in a static, insertion-ordered map, and process lists, removes
 * or clears those rows. Every access holds the map's lock, since notes can arrive from request
 * threads while process runs. The rows exist only in this JVM's memory.
 */
package com.callebex.npclient.netmoni;

import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * 网络超时客户端: the server notes each request a client sends again (same msgid, ClusterManager)
 * because its answer did not arrive in time. "npserver.查询网络超时客户端" replies "+OK", "", [2]
 * DataCommand (hhmm, employeeid, employeename, ip, command, msgid, resendcount);
 * "npserver.清除网络超时客户端" drops the rows of [1] DataCommand (by msgid);
 * "npserver.清除全部网络超时客户端" drops all.
 */
public class NetmoniDbprocessor extends RequestProcessorAdapter {
	/**
	 * Order matches the String[] rows in resends: index 0 is hhmm, 5 is msgid, 6 is resendcount.
	 */
	static final String[] COLUMNS = { "hhmm", "employeeid", "employeename", "ip", "command", "msgid",
			"resendcount" };
	/** msgid -> values of COLUMNS */
	static final LinkedHashMap<String, String[]> resends = new LinkedHashMap<String, String[]>();

	/** Notes a request the client sent again. */
	public static void noteResend(ClientRequest req) {
		String msgid = req.getContextvalue("msgid");
		Userruninfo user = UserManager.getUser(req.getAuthstring());
		String hhmm = new SimpleDateFormat("HH:mm").format(new Date());
		synchronized (resends) {
			String[] v = resends.get(msgid);
			// A first note creates the row with count "0" and the code below bumps it, so it shows
			// 1. A later note for the same msgid keeps the first user, ip and command and
			// refreshes only the time and count, e.g. "2" then "3".
			if (v == null) {
				v = new String[] { hhmm, user == null ? "" : user.getUserid(), user == null ? "" : user.getUsername(),
						req.getRemoteip() == null ? "" : req.getRemoteip(), req.getCommand(), msgid, "0" };
				resends.put(msgid, v);
			}
			v[0] = hhmm;
			v[6] = String.valueOf(Integer.parseInt(v[6]) + 1);
		}
	}

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if ("npserver.查询网络超时客户端".equals(command)) {
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			for (String c : COLUMNS) {
				cols.add(new DBColumnDisplayInfo(c, "resendcount".equals(c) ? "number" : "varchar", c));
			}
			DBTableModel dm = new DBTableModel(cols);
			synchronized (resends) {
				for (String[] v : resends.values()) {
					dm.appendRow();
					for (int i = 0; i < COLUMNS.length; i++) {
						dm.setItemValue(dm.getRowCount() - 1, COLUMNS[i], v[i]);
					}
				}
			}
			DataCommand dc = new DataCommand();
			dc.setDbmodel(dm);
			resp.addCommand("+OK");
			resp.addCommand("");
			resp.addCommand(dc);
		} else if ("npserver.清除网络超时客户端".equals(command)) {
			// Expects the rows to remove as the second command of the request and reads their
			// msgid column; a msgid not in the map is ignored.
			DBTableModel dm = ((DataCommand) req.commandAt(1)).getDbmodel();
			synchronized (resends) {
				for (int r = 0; r < dm.getRowCount(); r++) {
					resends.remove(dm.getItemValue(r, "msgid"));
				}
			}
			resp.addCommand("+OK");
		} else if ("npserver.清除全部网络超时客户端".equals(command)) {
			synchronized (resends) {
				resends.clear();
			}
			resp.addCommand("+OK");
		}
		return super.process(userinfo, req, resp);
	}
}
