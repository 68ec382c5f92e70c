/*
 * Checks the column lists of the database monitoring screens. `columns()` flattens a model's
 * display columns into a lowercase list with a comma after each name. The test then compares
 * either a screen against its standalone model class or a screen against a literal list. The Ste
 * screens are built with null for their other constructor arguments.
 */
package com.callebex.npclient;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npclient.dbcpmonitor.DbcpstatementDbmodel;
import com.callebex.npclient.dbcpmonitor.DbcptranDbmodel;
import com.callebex.npclient.dbcpmonitor.StatementDetail;
import com.callebex.npclient.dbcpmonitor.Tranmaster;
import com.callebex.npclient.querylock.BlockMaster;
import com.callebex.npclient.scanlock.ScanlockSte;
import com.callebex.npclient.sysperfchk.SysperfDbmodel;
import com.callebex.npclient.sysperfchk.SysperformSte;
import com.callebex.npclient.waiteventhis.HiswaiteventMaster;
import com.callebex.npclient.word2db.TablenameSte;

/**
 * The monitoring screens' models without a database table: the columns of DbcptranDbmodel,
 * DbcpstatementDbmodel, SysperfDbmodel, or of "&lt;Class&gt;.model" beside the class (the
 * line-number column first).
 */
class DbmonModelsTest {

	/**
	 * Walks the display columns in display order and lowercases each name. For columns `SID` and
	 * `TYPE` the result is "sid,type,", and a model with no columns gives "". Because order is
	 * kept, a screen whose columns are reordered fails the comparison.
	 */
	static String columns(DBTableModel dm) {
		StringBuffer sb = new StringBuffer();
		for (DBColumnDisplayInfo c : dm.getDisplaycolumninfos()) {
			sb.append(c.getColname().toLowerCase()).append(",");
		}
		return sb.toString();
	}

	/**
	 * A CSteModel holds a DBTableModel, so the screen overload goes through `getDBtableModel()`
	 * and both kinds of model compare the same way.
	 */
	static String columns(CSteModel m) {
		return columns(m.getDBtableModel());
	}

	@Test
	void eachModelHasItsColumns() {
		// These three lines need the screen and its model class to declare the same columns in the
		// same order, since equality is on the whole joined string.
		assertEquals(columns(new DbcptranDbmodel()), columns(new Tranmaster(null, "事务", null)));
		assertEquals(columns(new DbcpstatementDbmodel()), columns(new StatementDetail(null, "sql语句", null)));
		assertEquals(columns(new SysperfDbmodel()), columns(new SysperformSte(null, "系统性能检查")));
		// The expected strings end with a comma because `columns()` appends one after every name.
		// `toLowerCase` leaves the leading 行号 unchanged.
		assertEquals("行号,sid,type,lmode,request,ctime,block,id1,id2,sql_id,prev_sql_id,sql,locktables,",
				columns(new BlockMaster(null, "block", null)));
		assertEquals("行号,event,ct,sample_time_min,sample_time_max,sql_id,",
				columns(new HiswaiteventMaster(null, "等待事件", null)));
		assertEquals("行号,table_name,cnname,locktable,indexsql,", columns(new ScanlockSte(null, "表")));
		assertEquals("行号,tablename,ctablename,tablestatus,", columns(new TablenameSte(null, "表名", null)));
	}
}
