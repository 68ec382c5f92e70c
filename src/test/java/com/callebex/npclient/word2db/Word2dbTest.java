/*
 * Parses pasted table definitions and runs them twice against demo_doc. The first run creates the
 * table and its names; the second widens id to Number(14,2), adds memo, and renames the table and
 * the column. The test first drops the table and deletes both name tables' rows, so the first run
 * always creates.
 */
package com.callebex.npclient.word2db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * Word-to-table (op 1025): a pasted design creates the table and its sys_table_cn/sys_column_cn rows;
 * a second run alters the existing columns (ORA-01430 branch) and updates the names (ORA-00001).
 */
class Word2dbTest {

	/**
	 * Joins the given lines into the parser's input and requires exactly one table definition; the
	 * StringBuffer is passed to the parser but not read afterwards.
	 */
	static TableDef parse(String... lines) {
		Vector<String> v = new Vector<String>();
		for (String s : lines) v.add(s);
		Vector<TableDef> defs = new WordStringParser().parse(v, new StringBuffer());
		assertEquals(1, defs.size());
		return defs.get(0);
	}

	@Test
	void createsThenAltersWithChineseNames() throws Exception {
		DefaultNPParam.debug = 1;
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			Statement st = con.createStatement();
			st.execute("drop table if exists demo_doc");
			st.execute("delete from sys_column_cn where tablename='DEMO_DOC'");
			st.execute("delete from sys_table_cn where tablename='DEMO_DOC'");
			st.close();
			Dbexecutor dbexecutor = new Dbexecutor();
			// Each column line is tab-separated into name, type and Chinese title; the header line
			// gives the table name and its Chinese name.
			dbexecutor.execute(con, parse("表名:demo_doc 中文名称:演示单", "id\tNumber(12)\t编号"));
			assertTrue(dbexecutor.tableExists(con, "demo_doc"));

			// The second definition changes id's type and title, adds memo and gives the table a
			// new Chinese name.
			dbexecutor.execute(con, parse("表名:demo_doc 中文名称:演示单据", "id\tNumber(14,2)\t单据编号", "memo\tvarchar2(40)\t备注"));
			// col gives the width and scale of each column; order by colno puts id first, so
			// Number(14,2) shows as width 14 and scale 2.
			DBTableModel cols = new SelectHelper("select cname,coltype,width,scale from col where tname='DEMO_DOC' order by colno")
					.executeSelect(con);
			assertEquals(2, cols.getRowCount());
			assertEquals("14", cols.getItemValue(0, "width"));
			assertEquals("2", cols.getItemValue(0, "scale"));
			assertEquals("演示单据", new SelectHelper("select cnname from sys_table_cn where tablename='DEMO_DOC'")
					.executeSelect(con).getItemValue(0, 0));
			DBTableModel cn = new SelectHelper("select colname,cntitle from sys_column_cn where tablename='DEMO_DOC' order by colname")
					.executeSelect(con);
			assertEquals(2, cn.getRowCount());
			// Ordered by colname, id comes before memo, so row 0 is id with its new title.
			assertEquals("单据编号", cn.getItemValue(0, "cntitle"));
		}
	}
}
