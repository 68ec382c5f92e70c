package com.callebex.npclient.waiteventhis;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * History of wait events (op 1024) over the stand-in dba_hist_active_sess_history: the last day's
 * waits grouped by event and sql_id, with the screen's own SQL.
 */
class HiswaiteventTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	@Test
	void sleepingSessionGroupedByEventAndSql() throws Exception {
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		Thread t = new Thread(() -> {
			try (Statement st = con.createStatement()) {
				st.execute("select pg_sleep(3)");
			} catch (Exception e) {
			}
		});
		t.start();
		try {
			Thread.sleep(500);
			HiswaiteventMaster m = new HiswaiteventMaster();
			m.createSecondtoolbar();
			DBTableModel his = new RemotesqlHelper().doSelect(m.buildSelectSql(""), 0, 1000);
			int r = his.searchColumnvalue("event", "Timeout:PgSleep");
			assertTrue(r >= 0, "sleeping session not in the history");
			assertEquals("1", his.getItemValue(r, "ct"));
			assertTrue(his.getItemValue(r, "sql_id").length() > 0);
		} finally {
			t.join(5000);
			con.close();
		}
	}
}
