/*
 * Runs Oracle-style DDL and DML through SelectHelper, UpdateHelper and DeleteHelper on one
 * PostgreSQL connection and checks what comes back. Each helper has to rewrite its form. The
 * rollback at the end undoes everything, the created table included, since PostgreSQL rolls back
 * DDL in a transaction.
 */
package com.callebex.sql.postgres;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** Oracle forms the code writes, run on PostgreSQL through the helpers (one transaction, rolled back). */
class ToPostgresTest {

	static DBTableModel select(Connection con, String sql, String... params) throws Exception {
		SelectHelper sh = new SelectHelper(sql);
		for (String p : params) sh.bindParam(p);
		return sh.executeSelect(con, 0, 1000);
	}

	/**
	 * Binds each param in order; the update runs on the caller's connection inside its open
	 * transaction.
	 */
	static void update(Connection con, String sql, String... params) throws Exception {
		UpdateHelper uh = new UpdateHelper(sql);
		for (String p : params) uh.bindParam(p);
		uh.executeUpdate(con);
	}

	@Test
	void oracleFormsRun() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// serial# is quoted and lowercase here, while later statements write it unquoted as
			// SERIAL#, so both spellings must reach the same column.
			update(con, "create table np_test_topg(id NUMBER(10), amt NUMBER(10,2), \"serial#\" NUMBER)");
			update(con, "alter table np_test_topg modify amt NUMBER(12,3)");
			update(con, "alter table np_test_topg modify (id varchar2(20))");
			for (int i = 1; i <= 3; i++)
				update(con, "insert into np_test_topg x (id,amt,\"serial#\") values(?,?,?)", "" + i, "1.2345", "" + i);
			// 1.2345 stored with scale 3 reads back as 1.235.
			assertEquals("1.235", select(con, "select amt from np_test_topg where id='1'").getItemValue(0, "amt"));
			assertEquals("2", select(con, "select t.SERIAL# from np_test_topg t where t.id='2'").getItemValue(0, 0));

			// An Oracle delete without from and with a rownum limit removes one of the three rows.
			new DeleteHelper("delete np_test_topg where rownum<=1").executeDelete(con);
			assertEquals(2, select(con, "select id from np_test_topg").getRowCount());

			update(con, "update np_test_topg t set t.amt=?, t.SERIAL#=9 where t.id=?", "5", "3");
			assertEquals("9", select(con, "select \"serial#\" from np_test_topg where amt=5").getItemValue(0, 0));

			// sysdate minus 1/24 is an hour ago and minus 1 a day ago, so the case gives 1 only if
			// date arithmetic keeps fractions of a day.
			assertEquals("1", select(con, "select case when sysdate-1/24 > sysdate-1 then 1 else 0 end v from dual")
					.getItemValue(0, "v"));
			// A null bound parameter makes nvl return its second argument.
			assertEquals("0", select(con, "select nvl(?,'0') v from dual", (String) null).getItemValue(0, "v"));
			assertEquals("v", select(con, "select nvl('v','0') v from dual").getItemValue(0, "v"));
			// Comparing with to_char(null) matches no row.
			assertEquals(0, select(con, "select to_char(null) c from np_test_topg where amt= to_char(null) ").getRowCount());
			con.rollback();
		}
	}
}
