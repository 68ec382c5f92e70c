/*
 * Handles only the lock query command and passes every other command to the base processor. It
 * replies "+OK", then an empty ParamCommand so the three tables land at positions 2, 3 and 4. It
 * then runs the three selects on one connection, adding one DataCommand for each. The connection
 * is only read from and is rolled back and closed in finally. Exceptions are not caught here and
 * reach the caller after that cleanup.
 */
package com.callebex.npclient.querylock;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

/**
 * "npserver.查询锁库阻塞会话" (QuerylockMde): [2] the locks that block others (block=1) or wait
 * (request>0) with the sql ids of their sessions, [3] sql_id, sql_text of the statements, [4]
 * object_id (the id1 of a lock), object_name: the table of a table lock, the tables a blocking
 * session changes for its other locks.
 */
public class QuerylockDbprocessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		if (!"npserver.查询锁库阻塞会话".equals(req.getCommand())) {
			return super.process(userinfo, req, resp);
		}
		Connection con = null;
		try {
			con = getConnection();
			// The third select is a union of table (TM) locks that block or wait, plus, for each
			// blocking session, the tables on which it holds TM locks with lmode 3 or more.
			String[] sqls = new String[] {
					"select l.sid,l.type,l.lmode,l.request,l.ctime,l.block,l.id1,l.id2,s.sql_id,s.prev_sql_id"
							+ " from v$lock l,v$session s where s.sid=l.sid and (l.block=1 or l.request>0)"
							+ " order by l.block desc,l.ctime desc",
					"select sql_id,sql_fulltext sql_text from v$sql",
					"select o.object_id,o.object_name from user_objects o where o.object_id in"
							+ " (select id1 from v$lock where type='TM' and (block=1 or request>0))"
							+ " union all select l.id1 object_id,o.object_name from v$lock l,v$lock t,user_objects o"
							+ " where l.block=1 and t.sid=l.sid and t.type='TM' and t.lmode>=3 and o.object_id=t.id1" };
			resp.addCommand("+OK");
			resp.addCommand(new ParamCommand());
			for (String sql : sqls) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(new SelectHelper(sql).executeSelect(con));
				resp.addCommand(dc);
			}
		} finally {
			if (con != null) con.rollback();
			close(con);
		}
		return 0;
	}
}
