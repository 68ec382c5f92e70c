/*
 * Saves customers through Pub_customer_ste in one batch where one row duplicates seeded customer
 * 9341. login seeds 9341 and logs in; clean deletes 9341 to 9343. It uses MdesaveTest's exec and
 * count helpers, each on its own committed connection.
 */
package com.callebex.np.server.process;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.demo.ste.Pub_customer_ste;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;

/** Single-table saves: a refused row rolls the save back; each row keeps its reason and its change. */
class StesaveTest {
	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		clean();
		MdesaveTest.exec("insert into pub_customer(customid,customname) values (9341,'test34')");
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		MdesaveTest.exec("delete from pub_customer where customid in (9341,9342,9343)");
	}

	@Test
	void refusedRowKeepsTheOthersChanged() throws Exception {
		// op 1004: a duplicate of customer 9341 and a good new customer in one save
		CSteModel ste = new Pub_customer_ste(null);
		for (String id : new String[] { "9341", "9342" }) {
			ste.doNew();
			ste.setItemValue(ste.getRow(), "customid", id);
			ste.setItemValue(ste.getRow(), "customname", "test34");
		}
		// doSave's result here is 2, where a passing save gives 0.
		assertEquals(2, ste.doSave());
		// Row 0's message names the conflicting key column and value.
		assertTrue(ste.getDBtableModel().getResultMessage(0).contains("(customid)=(9341)"));
		// Row 1's own message does not contain "aborted"; it still shows as new and is not in the
		// table, because the whole save was rolled back.
		assertFalse(ste.getDBtableModel().getResultMessage(1).contains("aborted"));
		assertEquals(1, ste.getdbStatus(1));
		assertEquals(0, MdesaveTest.count("select customid from pub_customer where customid=9342"));
		// Giving row 0 a free key lets the next save write both rows, 9342 and 9343.
		ste.setItemValue(0, "customid", "9343");
		assertEquals(0, ste.doSave());
		assertEquals(2, MdesaveTest.count("select customid from pub_customer where customid in (9342,9343)"));
	}
}
