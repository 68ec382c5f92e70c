/*
 * Keeps each user's favourite op list in np_my_op. The employeeid always comes from the session's
 * userinfo and never from the request. Queries return the user's opids ordered by seqid, capped at
 * 10000 rows. Add and delete each run one statement and commit at once.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * The current user's favourite ops ("我的功能", table np_my_op): "npclient:查询我的功能" replies "+OK"
 * and [1] DataCommand(opid); "npclient:添加我的功能" / "npclient:删除我的功能" take [1] ParamCommand opid
 * and reply "+OK".
 */
public class Myopprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// add selects the insert statement below; the delete command is the else branch of that
		// choice.
		boolean add = "npclient:添加我的功能".equals(command);
		if (!add && !"npclient:删除我的功能".equals(command) && !"npclient:查询我的功能".equals(command)) {
			return super.process(userinfo, req, resp);
		}
		Connection con = getConnection();
		try {
			if ("npclient:查询我的功能".equals(command)) {
				SelectHelper sh = new SelectHelper("select opid from np_my_op where employeeid=? order by seqid");
				sh.bindParam(userinfo.getUserid());
				DataCommand dc = new DataCommand();
				// Reads start at row 0 and return at most 10000 rows.
				dc.setDbmodel(sh.executeSelect(con, 0, 10000));
				resp.addCommand("+OK");
				resp.addCommand(dc);
				// The query returns from inside the try; the finally still closes the connection,
				// and nothing is committed.
				return 0;
			}
			PreparedStatement ps = con.prepareStatement(add
					? "insert into np_my_op(employeeid,opid) values(?,?) on conflict do nothing"
					: "delete from np_my_op where employeeid=? and opid=?");
			ps.setString(1, userinfo.getUserid());
			ps.setString(2, ((ParamCommand) req.commandAt(1)).getValue("opid"));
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
