/*
 * Logs the opening and closing of ops. For either command it inserts one np_runop_log row and
 * commits at once. The row holds the session's user and role, the requested opid, an action word
 * and the request's remote ip.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * "np.runoplog.运行功能" / "np.runoplog.关闭功能": [1] ParamCommand opid; writes who opened or
 * closed which op to np_runop_log. Reply "+OK".
 */
public class Runoplogprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if (!"np.runoplog.运行功能".equals(command) && !"np.runoplog.关闭功能".equals(command)) {
			return super.process(userinfo, req, resp);
		}
		Connection con = getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(
					"insert into np_runop_log(employeeid,roleid,opid,action,ip) values(?,?,?,?,?)");
			// User and role come from the session, not from the request.
			ps.setString(1, userinfo.getUserid());
			ps.setString(2, userinfo.getRoleid());
			ps.setString(3, ((ParamCommand) req.commandAt(1)).getValue("opid"));
			// The action comes from the command's suffix: "np.runoplog.运行功能" ends in "运行功能" and
			// gives "运行". The only other accepted command gives "关闭".
			ps.setString(4, command.endsWith("运行功能") ? "运行" : "关闭");
			ps.setString(5, req.getRemoteip());
			ps.executeUpdate();
			ps.close();
			con.commit();
			resp.addCommand("+OK");
		} finally {
			close(con);
		}
		return 0;
	}
}
