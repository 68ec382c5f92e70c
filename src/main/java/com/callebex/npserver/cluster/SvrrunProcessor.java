/*
 * Dispatches cluster-run requests by command name, writes a reply into the response, and always
 * passes the request on to the superclass afterwards. The server list comes from ServerrunManager:
 * each record is turned into a Gson tree and flattened into a varchar table whose columns follow
 * SVRCOLUMNS. The restart timer is stored as four np_param rows named by TIMERPREFIX plus each
 * parameter; they are read one by one and written by delete-then-insert in one transaction.
 * Unknown commands get no reply here.
 */
package com.callebex.npserver.cluster;

import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.cluster.setup.ServerrunInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Commands of the cluster run screens (Hostrun_ste, ReboottimerDlg, Setcurrent_ste):
 * svrrun.querysvrinfo ("+OK", [1] DataCommand of the registered servers), svrrun.synclib,
 * svrrun.querysynclibtimer / svrrun.synclibtimer (copyfromip, strategy, reboothour, rebootminute,
 * kept in np_param), svrrun.removeallsession, svrrun.getcurrentsvrs.
 */
public class SvrrunProcessor extends RequestProcessorAdapter {
	/**
	 * Column order of the server table. A column with no matching field in the Gson tree becomes
	 * an empty string.
	 */
	static final String[] SVRCOLUMNS = { "svrinstanceid", "clustername", "ip", "port", "appname", "starttime",
			"npversion", "concurrentreqcount", "processcount", "processtime", "dbconnecttime", "dbactive", "dbidle",
			"dbconnecterrcount" };
	static final String[] TIMERPARAMS = { "copyfromip", "strategy", "reboothour", "rebootminute" };
	/**
	 * Prefix for np_param names; for example, reboothour is stored under this prefix followed by
	 * reboothour.
	 */
	static final String TIMERPREFIX = "集群.定时重启.";

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if ("svrrun.querysvrinfo".equals(command)) {
			resp.addCommand("+OK");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(querySvrinfo());
			resp.addCommand(dc);
		} else if ("svrrun.synclib".equals(command)) {
			// Both branches reply with an error. Only the message differs, depending on whether
			// fewer than two servers are registered.
			if (ServerrunManager.getInstance().list().size() < 2) {
				resp.addCommand("-ERROR:两台以上服务器组成集群才有意义。");
			} else {
				resp.addCommand("-ERROR:本服务器程序不能让其它服务器复制文件并重启");
			}
		} else if ("svrrun.querysynclibtimer".equals(command)) {
			resp.addCommand("+OK");
			resp.addCommand(queryTimer());
		} else if ("svrrun.synclibtimer".equals(command)) {
			// Expects the timer values as a ParamCommand at position 1 of the request.
			saveTimer((ParamCommand) req.commandAt(1));
			resp.addCommand("+OK");
		} else if ("svrrun.removeallsession".equals(command)) {
			UserManager.removeAllSession();
			resp.addCommand("+OK");
		} else if ("svrrun.getcurrentsvrs".equals(command)) {
			resp.addCommand("+OK");
		}
		return super.process(userinfo, req, resp);
	}

	static DBTableModel querySvrinfo() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (String c : SVRCOLUMNS) {
			cols.add(new DBColumnDisplayInfo(c, "varchar", c));
		}
		DBTableModel dm = new DBTableModel(cols);
		Gson gson = new Gson();
		for (ServerrunInfo info : ServerrunManager.getInstance().list()) {
			// Fields are looked up by name in the JSON tree, and getAsString yields numbers as
			// plain text.
			JsonObject j = gson.toJsonTree(info).getAsJsonObject();
			dm.appendRow();
			for (String c : SVRCOLUMNS) {
				dm.setItemValue(dm.getRowCount() - 1, c, j.has(c) ? j.get(c).getAsString() : "");
			}
		}
		return dm;
	}

	ParamCommand queryTimer() throws Exception {
		ParamCommand pc = new ParamCommand();
		Connection con = getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select paramvalue from np_param where paramname=?");
			for (String p : TIMERPARAMS) {
				ps.setString(1, TIMERPREFIX + p);
				ResultSet rs = ps.executeQuery();
				// A missing row or a null value is returned as an empty string.
				pc.addParam(p, rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
				rs.close();
			}
			ps.close();
			// The work is read-only; rolling back ends the transaction before the connection is
			// closed.
			con.rollback();
		} finally {
			close(con);
		}
		return pc;
	}

	void saveTimer(ParamCommand pc) throws Exception {
		Connection con = getConnection();
		try {
			// Delete then insert leaves exactly one row per name after the commit. Any failure
			// rolls back all four parameters together.
			PreparedStatement del = con.prepareStatement("delete from np_param where paramname=?");
			PreparedStatement ins = con.prepareStatement("insert into np_param(paramname,paramvalue) values(?,?)");
			for (String p : TIMERPARAMS) {
				del.setString(1, TIMERPREFIX + p);
				del.executeUpdate();
				ins.setString(1, TIMERPREFIX + p);
				ins.setString(2, pc.getValue(p));
				ins.executeUpdate();
			}
			del.close();
			ins.close();
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			close(con);
		}
	}
}
