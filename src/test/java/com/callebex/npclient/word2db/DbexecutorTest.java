/*
 * Executes a one-column table definition on one connection, then checks from a fresh connection
 * that the table and its Chinese table and column names exist. Using a second connection proves
 * that execute committed its work. The test then drops the table, deletes the name rows and
 * commits, so a rerun starts clean.
 */
package com.callebex.npclient.word2db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** Word-to-table commits the table it makes and its Chinese names. */
class DbexecutorTest {

	@Test
	void tableAndNamesAreCommitted() throws Exception {
		DBConnectPoolFactory f = DBConnectPoolFactory.getInstance();
		TableDef td = new TableDef("np_test_w2d", "测试表");
		td.columns.add(new ColumnDef("amt", "NUMBER(10,2)", "金额"));
		try (Connection con = f.getConnection()) {
			new Dbexecutor().execute(con, td);
		}
		try (Connection con = f.getConnection()) {
			assertTrue(new Dbexecutor().tableExists(con, "np_test_w2d"));
			// Names are stored in upper case, so the lookups use NP_TEST_W2D.
			assertEquals("测试表", new SelectHelper("select cnname from sys_table_cn where tablename='NP_TEST_W2D'")
					.executeSelect(con).getItemValue(0, 0));
			assertEquals(1, new SelectHelper("select colname from sys_column_cn where tablename='NP_TEST_W2D'")
					.executeSelect(con).getRowCount());
			new UpdateHelper("drop table np_test_w2d").executeUpdate(con);
			new UpdateHelper("delete from sys_column_cn where tablename='NP_TEST_W2D'").executeUpdate(con);
			new UpdateHelper("delete from sys_table_cn where tablename='NP_TEST_W2D'").executeUpdate(con);
			con.commit();
		}
	}
}
