/*
 * Prepares a parent table and a child table joined by a foreign key, plus a Chinese name row for
 * the child, then checks the table list and the server's foreign-key lock check. The check goes
 * out as an async request carrying a one-row table model with lineno and TABLE_NAME filled in. The
 * returned model must report '无' in locktable, and both child rows must still be there afterwards.
 * A second test runs the converted delete-by-rownum statement inside a rolled-back transaction and
 * expects it to touch exactly one row.
 */
package com.callebex.npclient.scanlock;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelperAsync;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.sql.postgres.ToPostgres;

/**
 * Foreign-key lock check (op 1020): the tables with their Chinese names, then "npserver.检查外键锁表"
 * on a child table (r_constraint_name of user_constraints, v$mystat, delete ... rownum) leaves its
 * rows as they were.
 */
class ScanlockTest {

	@BeforeAll
	static void setup() throws Exception {
		Testlogin.login();
		// The inserts use on conflict do nothing, so reruns against the same database leave the
		// setup unchanged; the commit makes the rows visible to server-side sessions.
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("create table if not exists dbmon_fkp(id int primary key, name varchar(20))");
			st.execute("create table if not exists dbmon_fkc(id int primary key, pid int references dbmon_fkp(id))");
			st.execute("insert into dbmon_fkp values(1,'a') on conflict do nothing");
			st.execute("insert into dbmon_fkc values(1,1),(2,1) on conflict do nothing");
			st.execute("insert into sys_table_cn(tablename,cnname) values('DBMON_FKC','外键子表') on conflict do nothing");
			con.commit();
		}
	}

	@Test
	void checkFillsLocktableAndKeepsRows() throws Exception {
		ScanlockSte ste = new ScanlockSte(null, "表");
		// The filter selects only DBMON_FKC, so exactly one row comes back, carrying its cnname.
		DBTableModel tables = new RemotesqlHelper().doSelect(ste.buildSelectSql("t.table_name='DBMON_FKC'"), 0, 10);
		assertEquals(1, tables.getRowCount());
		assertEquals("外键子表", tables.getItemValue(0, "cnname"));

		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("lineno", "number"));
		cols.add(new DBColumnDisplayInfo("TABLE_NAME", "varchar"));
		cols.add(new DBColumnDisplayInfo("locktable", "varchar"));
		cols.add(new DBColumnDisplayInfo("indexsql", "varchar"));
		// The model carries the columns the server reads and fills; locktable starts empty and is
		// read back from the returned model.
		DBTableModel send = new DBTableModel(cols);
		send.appendRow();
		send.setItemValue(0, "lineno", "0");
		send.setItemValue(0, "table_name", "DBMON_FKC");
		ClientRequest req = new ClientRequest("npserver.检查外键锁表");
		req.addCommand(new ParamCommand());
		DataCommand dc = new DataCommand();
		dc.setDbmodel(send);
		req.addCommand(dc);
		// The result model is read from command index 2 of the response.
		ServerResponse resp = SendHelperAsync.sendRequestAsyncSlient(req, "", 200L);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		DBTableModel result = ((DataCommand) resp.commandAt(2)).getDbmodel();
		// For this child the check reports '无', and the row count below shows that the check left
		// both rows in place.
		assertEquals("无", result.getItemValue(0, "locktable"));

		DBTableModel rows = new RemotesqlHelper().doSelect("select id from dbmon_fkc order by id", 0, 10);
		assertEquals(2, rows.getRowCount());
		assertEquals("1", rows.getItemValue(0, "id"));
		assertEquals("2", rows.getItemValue(1, "id"));
	}

	@Test
	void deleteByRownumTakesOneRow() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Autocommit is off so the delete can be rolled back and the two child rows survive
			// for the other test.
			con.setAutoCommit(false);
			// the statement of Scanlocker.DeleteRowThread
			Statement st = con.createStatement();
			// ToPostgres.toPGSql turns the rownum-limited delete into PostgreSQL syntax; rownum<=1
			// must limit it to one of the two rows.
			assertEquals(1, st.executeUpdate(ToPostgres.toPGSql("delete dbmon_fkc where rownum<=1")));
			con.rollback();
			st.close();
		}
	}
}
