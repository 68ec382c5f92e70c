/*
 * Sends pings straight to `ClusterManager.doPost`, with msgid and sendseqid in the request
 * context. A msgid posted with seqs 0 and 1 must be listed by Netmoniste's query, while one posted
 * once must not. Login runs once for the class before the requests are posted.
 */
package com.callebex.npclient.netmoni;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.npserver.server.sysproc.ClusterManager;

/** A request the client sends again shows in the network monitor until it is cleared. */
class NetmoniTest {

	@BeforeAll
	static void login() throws Exception {
		Testlogin.login();
	}

	/**
	 * Same msgid twice with sendseqid 0 and then 1, so the second post is a resend of the first.
	 */
	static void sendTwice(String msgid) {
		for (int i = 0; i < 2; i++) {
			ClientRequest req = new ClientRequest("ping");
			req.putContextvalue("msgid", msgid);
			req.putContextvalue("sendseqid", String.valueOf(i));
			ClusterManager.getInstance().doPost(req);
		}
	}

	@Test
	void resendShowsAndClearEmpties() throws Exception {
		sendTwice("netmonitest.1");
		sendTwice("netmonitest.2");
		ClientRequest once = new ClientRequest("ping");
		once.putContextvalue("msgid", "netmonitest.3");
		once.putContextvalue("sendseqid", "0");
		ClusterManager.getInstance().doPost(once);

		Netmoniste ste = new Netmoniste(null, "网络超时客户端");
		ste.doQuery();
		assertTrue(ste.getDBtableModel().searchColumnvalue("msgid", "netmonitest.1") >= 0);
		assertTrue(ste.getDBtableModel().searchColumnvalue("msgid", "netmonitest.2") >= 0);
		assertTrue(ste.getDBtableModel().searchColumnvalue("msgid", "netmonitest.3") < 0);
		// Two sends give resendcount "1". employeeid "0" comes from the session `Testlogin` set
		// up.
		int row = ste.getDBtableModel().searchColumnvalue("msgid", "netmonitest.1");
		assertEquals("0", ste.getDBtableModel().getItemValue(row, "employeeid"));
		assertEquals("1", ste.getDBtableModel().getItemValue(row, "resendcount"));

		// After the clear action the screen's model has no rows.
		ste.on_actionPerformed("清除全部");
		assertEquals(0, ste.getDBtableModel().getRowCount());
	}
}
