/*
 * Handles the message-management command for the session user, which can list unread messages,
 * mark one as read, or delete a comma-separated list of messages. Each call takes one connection
 * and commits only after an update or delete succeeds. On any exception it rolls back and
 * rethrows, and the connection is closed in finally. Any other command goes to the adapter.
 */
package com.callebex.npserver.message.server;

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
 * "npmessage.消息管理", [1] ParamCommand cmd:
 * 查询是否有新到消息 replies "+OK" and [1] DataCommand of the session user's unread messages, newest first
 * (seqid, msgid, fromusername, msg); 设置为已读 (seqid) sets the received row to usestatus 3;
 * 删除消息 (msgids "5,7") deletes the messages with their received rows. Both reply "+OK".
 */
public class Messageprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		// Other commands go to the superclass before a connection is taken, so nothing here has to
		// be closed for them.
		if (!"npmessage.消息管理".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		String cmd = pc.getValue("cmd");
		Connection con = getConnection();
		try {
			// The query branch returns from inside the try without a commit; the finally block
			// still closes the connection.
			if ("查询是否有新到消息".equals(cmd)) {
				SelectHelper sh = new SelectHelper("select seqid,msgid,fromusername,msg from np_message_received_v"
						+ " where touserid=? and usestatus<>3 order by msgid desc");
				sh.bindParam(userinfo.getUserid());
				DataCommand dc = new DataCommand();
				dc.setDbmodel(sh.executeSelect(con, 0, 1000));
				resp.addCommand("+OK");
				resp.addCommand(dc);
				return 0;
			}
			if ("设置为已读".equals(cmd)) {
				PreparedStatement ps = con.prepareStatement("update np_message_received set usestatus=3 where seqid=?");
				ps.setString(1, pc.getValue("seqid"));
				ps.executeUpdate();
				ps.close();
			} else if ("删除消息".equals(cmd)) {
				PreparedStatement ps = con.prepareStatement("delete from np_message where msgid=?");
				// One prepared statement is reused for every id. Each piece is trimmed, so "5, 7"
				// deletes msgid "5" and then "7".
				for (String msgid : pc.getValue("msgids").split(",")) {
					ps.setString(1, msgid.trim());
					ps.executeUpdate();
				}
				ps.close();
			} else {
				// An unknown cmd is answered with an error line and returns before the commit, so
				// nothing is written.
				resp.addCommand("-ERROR:不支持的命令" + cmd);
				return 0;
			}
			con.commit();
			resp.addCommand("+OK");
		} catch (Exception e) {
			// Rolling back before rethrowing discards a delete list that failed part-way, so
			// earlier ids are not left deleted.
			con.rollback();
			throw e;
		} finally {
			close(con);
		}
		return 0;
	}
}
