/*
 * Runs Oracle-style SQL through SelectHelper and DeleteHelper on one pooled connection with
 * autocommit off. It covers sysdate and nvl, rownum limits, the (+) outer join, start with/connect
 * by, sequence nextval from dual, and a delete without from. Everything is rolled back at the end,
 * so the delete leaves no trace.
 */
package com.callebex.np.server;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/** The Oracle SQL the tree writes runs on PostgreSQL through the DB helpers (ToPostgres + orafce). */
class ToPostgresDbTest {

	static DBTableModel select(Connection con, String sql) throws Exception {
		return new SelectHelper(sql).executeSelect(con, 0, 1000);
	}

	@Test
	void oracleConstructsRun() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			con.setAutoCommit(false);
			assertEquals(1, select(con, "select sysdate,nvl(opname,'x') v from np_op where opid=901").getRowCount());
			assertEquals(2, select(con, "select opid from np_op where rownum<=2").getRowCount());
			// The (+) marks np_employee_role as the optional side, so employee 0 is listed even
			// with no role; here it is expected to have role 1.
			DBTableModel j = select(con, "select e.employeeid,r.roleid from pub_employee e,np_employee_role r"
					+ " where e.employeeid=r.employeeid(+) and e.employeeid=0");
			assertEquals("1", j.getItemValue(0, "roleid"));
			// The tree query starts at company 1, so that company is the first row returned.
			DBTableModel tree = select(con, "select companyid from pub_company start with companyid=1"
					+ " connect by prior companyid=parentcompanyid");
			assertEquals("1", tree.getItemValue(0, "companyid"));
			// Two separate nextval selects must give growing numbers; they come back as strings
			// and are compared as longs.
			String a = select(con, "select np_role_op_seq.nextval v from dual").getItemValue(0, "v");
			String b = select(con, "select np_role_op_seq.nextval v from dual").getItemValue(0, "v");
			assertTrue(Long.parseLong(b) > Long.parseLong(a));
			// The ? is filled by bindParam; matching no row is fine, since only the statement's
			// form is tested.
			DeleteHelper del = new DeleteHelper("delete np_param where paramname=?");
			del.bindParam("test:none");
			del.executeDelete(con);
			con.rollback();
		}
	}
}
