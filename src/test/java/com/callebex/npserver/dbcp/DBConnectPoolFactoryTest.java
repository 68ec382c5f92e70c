/*
 * Creates two tables, the second with a foreign key to the first, on pooled connections. It checks
 * that a pool connection does not commit by itself: work that is rolled back, or left uncommitted
 * at close, is lost. Duplicate keys, duplicate columns and deletes of referenced rows must raise
 * errors whose messages carry the Oracle codes. The tables are dropped in finally.
 */
package com.callebex.npserver.dbcp;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

/**
 * Pool connections are a transaction per use, committed or rolled back by the code that took them,
 * and PostgreSQL's errors carry the Oracle error texts the code tests.
 */
class DBConnectPoolFactoryTest {

	/**
	 * Opens and closes its own connection, so it sees only committed rows.
	 */
	static int count(String sql) throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			return new SelectHelper(sql).executeSelect(con).getRowCount();
		}
	}

	static void insert(Connection con, String table, String id) throws Exception {
		InsertHelper ih = new InsertHelper(table);
		ih.bindParam("id", id);
		ih.executeInsert(con);
	}

	@Test
	void rollbackLeavesDataAndOracleErrorTexts() throws Exception {
		DBConnectPoolFactory f = DBConnectPoolFactory.getInstance();
		try (Connection con = f.getConnection()) {
			// The DDL is committed at once so later connections see both tables.
			new UpdateHelper("create table np_test_pool(id varchar(10) primary key)").executeUpdate(con);
			new UpdateHelper("create table np_test_poolc(id varchar(10) references np_test_pool(id))").executeUpdate(con);
			con.commit();
		}
		try {
			try (Connection con = f.getConnection()) {
				insert(con, "np_test_pool", "1");
				con.rollback();
				// Row 1 was rolled back and row 2 is never committed before close, so the table
				// stays empty.
				insert(con, "np_test_pool", "2");
			}
			assertEquals(0, count("select id from np_test_pool"));
			try (Connection con = f.getConnection()) {
				insert(con, "np_test_pool", "3");
				insert(con, "np_test_poolc", "3");
				con.commit();
				// Row 3 is committed, so a second 3 breaks the primary key and the message must
				// contain ORA-00001.
				Exception e = assertThrows(Exception.class, () -> insert(con, "np_test_pool", "3"));
				assertTrue(e.getMessage().indexOf("ORA-00001") >= 0, e.getMessage());
				// Each rollback clears the failed statement so the same connection can run the
				// next one; PostgreSQL rejects further statements in a transaction after an error
				// until it is rolled back.
				con.rollback();
				e = assertThrows(Exception.class,
						() -> new UpdateHelper("alter table np_test_pool add id varchar(10)").executeUpdate(con));
				assertTrue(e.getMessage().indexOf("ORA-01430") >= 0, e.getMessage());
				con.rollback();
				// Row 3 is referenced by np_test_poolc, so the delete must fail with ORA-02292.
				PreparedStatement ps = con.prepareStatement("delete from np_test_pool");
				e = assertThrows(Exception.class, () -> ps.executeUpdate());
				assertTrue(e.getMessage().indexOf("ORA-02292") >= 0, e.getMessage());
				ps.close();
			}
			// Only the committed row 3 remains.
			assertEquals(1, count("select id from np_test_pool"));
		} finally {
			try (Connection con = f.getConnection()) {
				// Both tables are dropped in one statement, whether or not the test passed.
				new UpdateHelper("drop table np_test_poolc,np_test_pool").executeUpdate(con);
				con.commit();
			}
		}
	}
}
