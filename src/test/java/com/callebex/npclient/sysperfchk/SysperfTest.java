package com.callebex.npclient.sysperfchk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.np.util.SendHelperAsync;
import com.callebex.npclient.system.LoginDialogForSplash;

/** Performance check (op 1021): check rows, then table statistics, both as async jobs. */
class SysperfTest {

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		ServerResponse resp = SendHelper.sendRequest(LoginDialogForSplash.createLoginRequest("0", "admin"));
		RemoteConnector.setAuthstring(((ParamCommand) resp.commandAt(1)).getValue("authstring"));
	}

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
		int r = rows.searchColumnvalue("name", "没有统计信息的表");
		assertEquals("0", rows.getItemValue(r, "value"));
		assertEquals("执行表统计", rows.getItemValue(r, "memo"));
	}
}
