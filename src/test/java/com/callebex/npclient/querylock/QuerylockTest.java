/*
 * Sets up two pooled connections where one holds an uncommitted row update and the other blocks
 * trying to update the same row, then asks the server for blocking sessions and checks that the
 * returned lock, SQL and object tables agree. The blocker's update must come before the waiter
 * thread starts, and the 500 ms sleep gives the waiter time to reach its lock request before the
 * request is sent. Both sessions roll back and close at the end, so the test row keeps its
 * committed value.
 */
package com.callebex.npclient.querylock;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * Blocking sessions (op 1019) over the stand-in views v$lock, v$session, v$sql, user_objects,
 * v$mystat: a session holding a row update blocks a second one updating the same row.
 */
class QuerylockTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	/**
	 * Reads the session id of the given connection from v$mystat as the string in row 0, column 0;
	 * the lock rows are compared against this string.
	 */
	static String sid(Connection con) throws Exception {
		return new SelectHelper("select sid from v$mystat where rownum=1").executeSelect(con).getItemValue(0, 0);
	}

	@Test
	void blockerWithSqlAndTableWaiterOnTheSameLock() throws Exception {
		Connection blocker = DBConnectPoolFactory.getInstance().getConnection();
		Connection waiter = DBConnectPoolFactory.getInstance().getConnection();
		try {
			Statement st = blocker.createStatement();
			st.execute("create table if not exists dbmon_locktest(id int primary key, x int)");
			st.execute("insert into dbmon_locktest values(1,0) on conflict do nothing");
			// Commits the table and the seed row so the waiter's session can see row 1 and contend
			// on it.
			blocker.commit();
			String blockersid = sid(blocker), waitersid = sid(waiter);
			st.executeUpdate("update dbmon_locktest set x=x+1 where id=1");
			// The two pooled connections must be distinct sessions, or the waiter would already
			// own the lock and never block.
			assertNotEquals(blockersid, waitersid);
			Thread t = new Thread(() -> {
				try (Statement w = waiter.createStatement()) {
					w.executeUpdate("update dbmon_locktest set x=x+2 where id=1");
					// Reached only after the blocker rolls back and frees the row; the waiter's
					// own update is undone as well, and its exceptions are dropped, so the result
					// is judged only through the lock rows.
					waiter.rollback();
				} catch (Exception e) {
				}
			});
			t.start();
			Thread.sleep(500);

			ServerResponse resp = SendHelper.sendRequest(new ClientRequest("npserver.查询锁库阻塞会话"));
			assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
			DBTableModel locks = ((DataCommand) resp.commandAt(2)).getDbmodel();
			DBTableModel sqls = ((DataCommand) resp.commandAt(3)).getDbmodel();
			DBTableModel objects = ((DataCommand) resp.commandAt(4)).getDbmodel();
			// b and w stay -1 unless one row shows the blocker with block = 1 and another shows
			// the waiter with a non-zero request.
			int b = -1, w = -1;
			for (int i = 0; i < locks.getRowCount(); i++) {
				if (locks.getItemValue(i, "sid").equals(blockersid) && locks.getItemValue(i, "block").equals("1")) b = i;
				if (locks.getItemValue(i, "sid").equals(waitersid) && !locks.getItemValue(i, "request").equals("0")) w = i;
			}
			assertTrue(b >= 0 && w >= 0, "no blocker/waiter pair");
			// Both rows must carry the same id1, so they point at the same locked resource.
			assertEquals(locks.getItemValue(b, "id1"), locks.getItemValue(w, "id1"));
			assertEquals("0", locks.getItemValue(w, "block"));
			// The blocker's prev_sql_id must find its last statement, the x=x+1 update, in the SQL
			// table.
			int s = sqls.searchColumnvalue("sql_id", locks.getItemValue(b, "prev_sql_id"));
			assertTrue(s >= 0 && sqls.getItemValue(s, "sql_text").contains("x=x+1"));
			int o = objects.searchColumnvalue("object_id", locks.getItemValue(b, "id1"));
			assertTrue(o >= 0);
			assertEquals("DBMON_LOCKTEST", objects.getItemValue(o, "object_name"));
			// Rolling back releases the row so the waiter thread can finish; join waits at most
			// five seconds for it.
			blocker.rollback();
			t.join(5000);
		} finally {
			blocker.close();
			waiter.close();
		}
	}
}
