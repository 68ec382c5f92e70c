/*
 * Runs task engine statements on a pooled connection, passing the Oracle text through
 * ToPostgres.toPGSql first, and checks the results. one returns the first column of the first row.
 * The final rollback undoes the engine update.
 */
package com.callebex.bgtask.server.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The engine's Oracle statements, converted by ToPostgres, run on PostgreSQL as on Oracle. */
class EngineSqlTest {


	static String one(Connection con, String oraclesql) throws Exception {
		PreparedStatement ps = con.prepareStatement(ToPostgres.toPGSql(oraclesql));
		ResultSet rs = ps.executeQuery();
		// The result of next() is not checked; each query here returns exactly one row.
		rs.next();
		return rs.getString(1);
	}

	@Test
	void engineStatementsRunOnPostgres() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// update with a table alias in the set list
			new BgtaskEngineDao().updateTaskAfterEngineStart("-1", "2030-01-01 10:00:00", "1", "ok", con);
			// the sequence read past the helpers
			String id = BgtaskEngineDao.getSeqValue(con, "NP_TASK_INSTANCE_DOC_seq");
			assertTrue(Long.parseLong(id) > 0);
			// an hour is 1/24 of a day
			assertEquals("0", one(con, "select count(*) from dual where localtimestamp(0)-interval '30 minutes'<sysdate-1/24"));
			assertEquals("1", one(con, "select count(*) from dual where localtimestamp(0)-interval '2 hours'<sysdate-1/24"));
			// the database clock with its fractions of a second (DateHelper)
			assertTrue(one(con, "select to_char(current_timestamp, 'YYYY-MM-DD HH24:MI:SSXFF') curdate from dual ")
					.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}"));
			con.rollback();
		}
	}
}
