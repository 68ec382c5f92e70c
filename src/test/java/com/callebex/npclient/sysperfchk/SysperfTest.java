/*
 * Runs the table statistics job and then the performance check, both through async requests. It
 * then checks that the check's row for tables without statistics reports zero. Statistics must run
 * first, or unanalysed tables could still be counted.
 */
package com.callebex.npclient.sysperfchk;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelperAsync;

/** Performance check (op 1021): check rows, then table statistics, both as async jobs. */
class SysperfTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	/**
	 * Sends the performance check, fails at once if the response is not +OK, and returns the model
	 * at command index 1.
	 */
	static DBTableModel check() throws Exception {
		ServerResponse resp = SendHelperAsync.sendRequestAsyncSlient(new ClientRequest("npserver.系统性能检查"), "", 200L);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return ((DataCommand) resp.commandAt(1)).getDbmodel();
	}

	@Test
	void checkRowsThenStatisticsLeaveNoTableUnanalyzed() throws Exception {
		ServerResponse resp = SendHelperAsync.sendRequestAsyncSlient(new ClientRequest("npserver.执行表统计"), "", 200L);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		DBTableModel rows = check();
		assertTrue(rows.getRowCount() >= 5);
		// The row is found by its name; its memo must be the name of the statistics command run
		// above.
		int r = rows.searchColumnvalue("name", "没有统计信息的表");
		assertEquals("0", rows.getItemValue(r, "value"));
		assertEquals("执行表统计", rows.getItemValue(r, "memo"));
	}
}
