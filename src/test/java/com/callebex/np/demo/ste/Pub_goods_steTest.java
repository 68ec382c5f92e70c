/*
 * Runs screen model 1007 against the database, keeping its rows to a fixed goodsid range that is
 * deleted before and after the class. One test goes through new, save, query, modify plus delete,
 * save, requery, and then a duplicate key that the save must refuse with the database's message.
 */
package com.callebex.np.demo.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** Op 1007 商品 saves new, modified and deleted goods and refuses a duplicate key. */
class Pub_goods_steTest {
	/**
	 * The range covers only the ids this test writes, so the cleanup touches no other goods.
	 */
	static final String WHERE = "goodsid between 9907001 and 9907003";

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		// Cleaning first removes rows left by an earlier failed run, which would otherwise make
		// the first save hit a duplicate key.
		clean();
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("delete from pub_goods where " + WHERE)) {
			ps.executeUpdate();
			// The delete is committed before the connection goes back to the pool.
			con.commit();
		}
	}

	/**
	 * Relies on doNew making the new row the current one, so that getRow() addresses it.
	 */
	static void add(Pub_goods_ste ste, String goodsid, String name) {
		ste.doNew();
		ste.setItemValue(ste.getRow(), "goodsid", goodsid);
		ste.setItemValue(ste.getRow(), "goodsname", name);
	}

	@Test
	void newModifiedDeletedAndDuplicate() throws Exception {
		Vector<String> messages = new Vector<String>();
		// Error dialogs are turned into a message list, which is shown when the first save fails.
		Pub_goods_ste ste = new Pub_goods_ste(null) {
			public void errorMessage(String title, String msg) {
				messages.add(msg);
			}
		};
		add(ste, "9907001", "a");
		add(ste, "9907002", "b");
		// doSave returns 0 when every row is saved.
		assertEquals(0, ste.doSave(), messages.toString());
		ste.doQuery(WHERE);
		assertEquals(2, ste.getRowCount());
		ste.setRow(0);
		ste.doModify();
		ste.setItemValue(0, "goodsname", "a2");
		// One save sends the modified row 0 and the deleted row 1 together.
		ste.doDel(1);
		assertEquals(0, ste.doSave());
		// doRequery reruns the last where clause, so only the surviving row comes back.
		ste.doRequery();
		assertEquals(1, ste.getRowCount());
		assertEquals("a2", ste.getItemValue(0, "goodsname"));
		// After the requery this new row is row 1. Its goodsid already exists, so the save returns
		// 1 and row 1 holds the unique-constraint error text.
		add(ste, "9907001", "c");
		assertEquals(1, ste.doSave());
		assertTrue(ste.getDBtableModel().getResultMessage(1).contains("ORA-00001"), ste.getDBtableModel().getResultMessage(1));
	}
}
