/*
 * Drives Npservice_ste screens for ops 901 and 903 against the database. It covers query, new,
 * modify and delete under the test: prefix, saves that fail as a whole, a required-column check on
 * silent save, a role option that blocks new rows, and ExprCalcer on a row. login clears test:
 * rows, gives role 1's link to op 903 a forbidnew option set to true, and logs in. clean removes
 * those rows and every forbidnew option afterward.
 */
package com.callebex.np.gui.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.util.Npservice_ste;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * The service-registry screen model against the in-process server and the database: query, new,
 * modify, delete, a save that fails as a whole, and a role whose Ap value forbids "new".
 */
@Timeout(120)
class ScreenModelTest {
	/**
	 * The first assertion of queryNewModifyDelete needs no matching rows. That holds because it
	 * deletes its own row, and the other tests' saves fail before writing.
	 */
	static final String WHERE = "command like 'test:%'";

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "delete from np_service where command like 'test:%'");
			// The old option is deleted first so rerunning login adds no second forbidnew row.
			exec(con, "delete from np_op_ap where apname='forbidnew' and roleopid in (select roleopid from np_role_op where roleid=1 and opid=903)");
			// Inserts one option per role-1 link to op 903. If role 1 has no such link, nothing is
			// inserted and apForbidsNew fails.
			exec(con, "insert into np_op_ap(roleopid,apname,apvalue) select roleopid,'forbidnew','true' from np_role_op where roleid=1 and opid=903");
			con.commit();
		}
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "delete from np_service where command like 'test:%'");
			exec(con, "delete from np_op_ap where apname='forbidnew'");
			con.commit();
		}
	}

	static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * The op id is set before use; rights and options are looked up per op, which is why 901 and
	 * 903 behave differently below.
	 */
	static Npservice_ste screen(String opid) {
		Npservice_ste ste = new Npservice_ste(null);
		ste.setOpid(opid);
		return ste;
	}

	static void newRow(Npservice_ste ste, String command, String classname) {
		ste.doNew();
		// The new row is taken to be the last one, the index that doNew's appended row gets.
		int row = ste.getRowCount() - 1;
		ste.setItemValue(row, "command", command);
		ste.setItemValue(row, "classname", classname);
	}

	@Test
	void queryNewModifyDelete() {
		Npservice_ste ste = screen("901");
		ste.doQuery(WHERE);
		assertEquals(0, ste.getRowCount());

		newRow(ste, "test:a", "com.example.A");
		assertEquals(0, ste.doSave());
		ste.doRequery();
		assertEquals(1, ste.getRowCount());
		assertEquals("com.example.A", ste.getItemValue(0, "classname"));

		// Changing a value on a queried row marks it modified, so this save writes an update and
		// not an insert.
		ste.setItemValue(0, "classname", "com.example.B");
		assertEquals(0, ste.doSave());
		ste.doRequery();
		assertEquals("com.example.B", ste.getItemValue(0, "classname"));

		// doDel only marks the row; the save that follows removes it from the table.
		ste.doDel(0);
		assertEquals(0, ste.doSave());
		ste.doRequery();
		assertEquals(0, ste.getRowCount());
	}

	@Test
	void aFailingRowRollsBackTheWholeSave() {
		Npservice_ste ste = screen("901");
		ste.doQuery(WHERE);
		newRow(ste, "test:b", "com.example.B");
		// Both rows carry command test:b, so the second insert breaks command's uniqueness.
		newRow(ste, "test:b", "com.example.C");
		// A nonzero result means the save failed; the query after it shows the first row was
		// rolled back too.
		assertTrue(ste.doSaveSlient() != 0);
		ste.doQuery(WHERE);
		assertEquals(0, ste.getRowCount());
	}

	@Test
	void silentSaveChecksRequiredColumns() {
		Npservice_ste ste = screen("901");
		ste.doQuery(WHERE);
		// Making modulename required on this screen's column info means newRow's row, which leaves
		// it empty, fails the check.
		ste.getDBColumnDisplayInfo("modulename").getRowcheck().setChecktype(DBColumnDisplayInfo.ROWCHECK_NOTNULL);
		newRow(ste, "test:f", "com.example.F");
		// -1 is the result of a failed required-column check, returned before anything is written.
		assertEquals(-1, ste.doSaveSlient());
		ste.doQuery(WHERE);
		assertEquals(0, ste.getRowCount());
	}

	@Test
	void apForbidsNew() {
		Npservice_ste ste = screen("903");
		// With forbidnew true for this op, doNew adds no row; no query is needed first.
		ste.doNew();
		assertEquals(0, ste.getRowCount());
	}

	@Test
	void expressionOfARow() throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("qty", "number", "数量"));
		cols.add(new DBColumnDisplayInfo("price", "number", "单价"));
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		dm.setItemValue(0, "qty", "3");
		dm.setItemValue(0, "price", "2.5");
		ExprCalcer calc = new ExprCalcer(dm);
		// 3 times 2.5 is 7.5. compareTo ignores scale, so a result such as "7.50" passes too.
		assertEquals(0, new java.math.BigDecimal("7.5").compareTo(new java.math.BigDecimal(calc.calc(0, "qty*price"))));
		// A comparison yields "1" when true: 7.5 > 7.
		assertEquals("1", calc.calc(0, "qty*price>7"));
	}
}
