/*
 * Keeps a sleeping session open and runs the history master's SQL, expecting one grouped row for
 * the sleep event with a non-empty sql_id.
 */
package com.callebex.npclient.waiteventhis;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.dbcp.Sleepingsession;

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
		try (Sleepingsession sleeping = new Sleepingsession()) {
			HiswaiteventMaster m = new HiswaiteventMaster();
			// createSecondtoolbar runs before buildSelectSql, so the query is built with the
			// toolbar in place.
			m.createSecondtoolbar();
			DBTableModel his = new RemotesqlHelper().doSelect(m.buildSelectSql(""), 0, 1000);
			int r = his.searchColumnvalue("event", "Timeout:PgSleep");
			assertTrue(r >= 0, "sleeping session not in the history");
			// ct counts the history rows in the group; one sleeping session gives 1.
			assertEquals("1", his.getItemValue(r, "ct"));
			assertTrue(his.getItemValue(r, "sql_id").length() > 0);
		}
	}
}
