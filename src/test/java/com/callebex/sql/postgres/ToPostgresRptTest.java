/*
 * Checks two rewrites of ToPostgres. A subquery without an alias gets a generated pgsubq alias
 * while one with an alias is left unchanged, and an Oracle nvl on an empty string runs on
 * PostgreSQL through SelectHelper.
 */
package com.callebex.sql.postgres;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** Report SQL: the select test wrapper without an alias (RptselectSetuppane) and nvl of Oracle's empty string (样式授权). */
class ToPostgresRptTest {

	@Test
	void subqueryWithoutAliasAndEmptyStringNvlRun() throws Exception {
		assertEquals("select * from (select 1 a from dual) pgsubq9 where 1=2",
				ToPostgres.toPGSql("select * from (select 1 a from dual) where 1=2"));
		assertEquals("select * from (select 1 a from dual) t where 1=2",
				ToPostgres.toPGSql("select * from (select 1 a from dual) t where 1=2"));
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			assertEquals(0, new SelectHelper("select * from (select modulename, opid from np_op) where 1=2")
					.executeSelect(con, 0, 10).getRowCount());
			// Oracle treats '' as null, so nvl must give 0 here too.
			assertEquals("0", new SelectHelper("select nvl('','0') v from dual").executeSelect(con, 0, 1).getItemValue(0, "v"));
		}
	}

	@Test
	void nestedSubqueriesGetTheirAliases() {
		// Each subquery without an alias gets its own generated alias, the inner one with a
		// different number.
		assertEquals("select * from (select a from (select 1 a from dual) pgsubq24 where a=1) pgsubq9 where 1=2",
				ToPostgres.toPGSql("select * from (select a from (select 1 a from dual) where a=1) where 1=2"));
	}
}
