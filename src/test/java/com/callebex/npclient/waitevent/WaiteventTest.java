/*
 * Keeps a sleeping session open while it lists wait events with the master screen's SQL, then
 * loads that session's statement text through the detail screen's retrieve. The session lives only
 * inside the try block, so every query against it must happen there.
 */
package com.callebex.npclient.waitevent;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.dbcp.Sleepingsession;

/**
 * Wait events (op 1023) over the stand-ins v$session, v$session_wait and v$sql, with the screen's
 * own SQL (names ending in '#').
 */
class WaiteventTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	@Test
	void sleepingSessionWithItsWaitAndSql() throws Exception {
		try (Sleepingsession sleeping = new Sleepingsession()) {
			DBTableModel waits = new RemotesqlHelper().doSelect(new WaiteventMaster().buildSelectSql(""), 0, 1000);
			// The sleeping session shows up with event Timeout:PgSleep; its sql_id links it to the
			// detail query.
			int r = waits.searchColumnvalue("event", "Timeout:PgSleep");
			assertTrue(r >= 0, "sleeping session not listed");
			assertTrue(waits.getItemValue(r, "serial#").length() > 0);
			String sqlid = waits.getItemValue(r, "sql_id");

			// where 1=2 returns no rows but gives an empty model with v$sql's columns, which
			// doRetrieve then fills.
			DBTableModel sql = new RemotesqlHelper().doSelect("select * from v$sql where 1=2", 0, 1);
			new WaiteventDetail().doRetrieve("sql_id='" + sqlid + "'", sql);
			assertEquals(1, sql.getRowCount());
			// The sleeping session's statement must contain pg_sleep(3).
			assertTrue(sql.getItemValue(0, "sql_fulltext").contains("pg_sleep(3)"));
		}
	}
}
