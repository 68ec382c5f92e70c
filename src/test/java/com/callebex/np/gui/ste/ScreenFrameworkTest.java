/*
 * Exercises the screen model base through Retrievedste, a service-registry screen for op 901. It
 * covers the query thread's row count, status text and current row; rows appended and saved as
 * inserts; an object's fields copied into a table model; the key lookup; a log save that drops
 * view columns and takes its key from a sequence; columns read from a model file; and the message
 * of a failed print. login first runs clean, then seeds two np_service rows under the fwtest:
 * prefix and logs in. clean runs again after all tests, so each run starts from the same two rows.
 */
package com.callebex.np.gui.ste;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterIOException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.Object2Dbmodel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npclient.util.Npservice_ste;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

/**
 * The screen framework that every screen rests on: the query result of the query
 * thread, appended rows, values set as database values, the reason of a failed print.
 */
@Timeout(120)
class ScreenFrameworkTest {
	/**
	 * Matches every row this class seeds or saves. appendedRowSavesAsInsert expects 3 rows after
	 * adding one, so it needs exactly the two seeded rows to match before it runs.
	 */
	static final String WHERE = "command like 'fwtest:%'";

	@BeforeAll
	static void login() throws Exception {
		DefaultNPParam.debug = 1;
		// Deleting leftovers first keeps a run that died before @AfterAll from making the inserts
		// fail on duplicate commands, which np_service refuses as ScreenModelTest shows.
		clean();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "insert into np_service(command,classname) values('fwtest:a','com.example.A')");
			exec(con, "insert into np_service(command,classname) values('fwtest:b','com.example.B')");
			// The commit makes the seeded rows visible to the server's queries, which run on their
			// own connections.
			con.commit();
		}
		// Logging in last gives the screens their session and current user once the data they
		// query exists.
		Testlogin.login();
	}

	@AfterAll
	static void clean() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			exec(con, "delete from np_service where command like 'fwtest:%'");
			con.commit();
		}
	}

	static void exec(Connection con, String sql) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Service-registry screen whose on_retrieved hook only counts its calls, so a test can see the
	 * hook run once per finished query.
	 */
	static class Retrievedste extends Npservice_ste {
		int retrieved = 0;

		Retrievedste() {
			super(null);
			setOpid("901");
		}

		@Override
		protected void on_retrieved() {
			retrieved++;
		}
	}

	@Test
	void queryThreadEndsWithStatusCurrentRowAndOnRetrieved() {
		Retrievedste ste = new Retrievedste();
		// The query runs on its own thread by default, so the row count read right after doQuery
		// holds only if doQuery returns after that thread has finished.
		assertTrue(ste.usequerythread);
		// The filter names the two seeded commands, so a fwtest:c row saved by another test does
		// not change the count.
		ste.doQuery("command in ('fwtest:a','fwtest:b')");
		assertEquals(2, ste.getRowCount());
		// The status text must begin with the completed-query message that names 2 rows; the
		// actual text is the failure message.
		assertTrue(ste.lbstatus.getText().startsWith("查询完成,共2行"), ste.lbstatus.getText());
		// After the query the current row is set to the first row, and the hook has run exactly
		// once.
		assertEquals(0, ste.getRow());
		assertEquals(1, ste.retrieved);
	}

	@Test
	void appendedRowSavesAsInsert() {
		// as Rolepush_detail.doNew and VideoparamSte.on_retrieved append rows to insert them
		Retrievedste ste = new Retrievedste();
		ste.doQuery(WHERE);
		// The appended row's index is the count before appending, 2 when only the seeded rows
		// match.
		int row = ste.getRowCount();
		ste.getDBtableModel().appendRow();
		ste.setItemValue(row, "command", "fwtest:c");
		ste.setItemValue(row, "classname", "com.example.C");
		// Status 1 marks a new row, which the save writes as an insert. MdesaveTest reads 1 the
		// same way for a new master left unsaved.
		assertEquals(1, ste.getdbStatus(row));
		assertEquals(0, ste.doSave());
		// doRequery reruns the last filter, so it now finds the two seeded rows plus fwtest:c.
		ste.doRequery();
		assertEquals(3, ste.getRowCount());
	}

	/**
	 * Object whose field names match the two columns of the model below; isdir is an Integer so
	 * the test can see how a number is stored.
	 */
	public static class Fileitem {
		String filename = "a.txt";
		Integer isdir = 0;

		public String getFilename() {
			return filename;
		}

		public Integer getIsdir() {
			return isdir;
		}
	}

	@Test
	void valuesSetAsDbvaluesReadBack() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("filename", "varchar", "文件名"));
		cols.add(new DBColumnDisplayInfo("isdir", "number", "目录"));
		DBTableModel dm = new DBTableModel(cols);
		dm.appendRow();
		// Copies the object's values into row 0, which must already exist, hence the appendRow
		// before it.
		Object2Dbmodel.objectField2Dbmodel(new Fileitem(), dm, 0);
		assertEquals("a.txt", dm.getItemValue(0, "filename"));
		// A number comes back as its string form, "0".
		assertEquals("0", dm.getItemValue(0, "isdir"));
		// Column 0 is not marked modified, so values copied this way count as database values and
		// not as user edits.
		assertFalse(dm.getRecordThunk(0).isColumnmodified(0));
	}

	@Test
	void keyColumnFromTheDictionary() {
		Retrievedste ste = new Retrievedste();
		ste.doQuery("command='fwtest:a'");
		// The key value of row 0 is its command, so the data dictionary names command as
		// np_service's key column.
		assertEquals("fwtest:a", ((CSteModel) ste).getPkvalue(0));
	}

	@Test
	void viewColumnsDroppedAndKeyFromSequenceOnSave() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Autocommit is off so that the rollback in finally removes the log row this test
			// writes.
			con.setAutoCommit(false);
			try {
				// The 1=2 condition returns no rows but still yields every column of
				// np_runop_log_v, giving an empty model shaped like the view.
				DBTableModel dm = new SelectHelper("select * from np_runop_log_v where 1=2").executeSelect(con, 0, 1);
				dm.appendRow();
				dm.setItemValue(0, "employeeid", "0");
				// employeename and opname belong to the view, and the save into the table
				// np_runop_log must leave them out.
				dm.setItemValue(0, "employeename", "管理员");
				dm.setItemValue(0, "opid", "901");
				dm.setItemValue(0, "opname", "np服务");
				dm.setItemValue(0, "action", "fwtest");
				// The model's own column infos are passed as the columns to save, view columns
				// included.
				ResultCommand rc = DBModel2Jdbc.save2DB(con, new Userruninfo(), "np_runop_log", null,
						dm.getDisplaycolumninfos(), dm, null, false);
				// A failed save shows its message as the assertion text.
				assertEquals(0, rc.getResult(), rc.getMessage());
				// seqid is never set by the test, so a non-empty value means the save filled it
				// from the sequence and wrote it back into the model.
				String seqid = dm.getItemValue(0, "seqid");
				assertTrue(seqid.length() > 0);
				// Reading the row back on the same, uncommitted connection proves the insert
				// happened under that seqid.
				DBTableModel saved = new SelectHelper("select opid from np_runop_log where seqid=" + seqid
						+ " and action='fwtest'").executeSelect(con, 0, 1);
				assertEquals(1, saved.getRowCount());
			} finally {
				con.rollback();
			}
		}
	}

	/** A screen naming no table, as Datasourcesetupste: its columns come from Modelste.model beside it. */
	static class Modelste extends CSteModel {
		Modelste() {
			super(null, "model");
		}
	}

	@Test
	void columnsOfAScreenWithNoTableFromItsModelFile() {
		DBTableModel dm = new Modelste().getDBtableModel();
		// The expectations describe the model file: four columns, dsname as key, localremote
		// edited with a combo box, and seqid filled from np_op_rule_seq and not updateable.
		assertEquals(4, dm.getColumnCount());
		assertEquals("dsname", dm.getPkcolname());
		assertEquals("combobox", dm.getColumninfo("localremote").getEditcomptype());
		assertEquals("np_op_rule_seq", dm.getColumninfo("seqid").getSeqname());
		assertFalse(dm.getColumninfo("seqid").isUpdateable());
	}

	@Test
	void failedPrintNamesItsReason() {
		Vector<String> messages = new Vector<String>();
		Retrievedste ste = new Retrievedste() {
			public void errorMessage(String title, String msg) {
				messages.add(title + ":" + msg);
			}
		};
		// The panel is built before table is replaced, so the print action reaches the substitute
		// table and not one created later.
		ste.getRootpanel();
		// the JDK's print job without lpr: no message of its own, the reason in its cause
		ste.table = new CEditableTable(ste.sumdbmodel) {
			public boolean print(PrintMode mode, MessageFormat header, MessageFormat footer) throws PrinterException {
				// The PrinterIOException carries no text of its own; the screen must take the
				// reason from its IOException cause.
				throw new PrinterIOException(new IOException("Cannot run program \"/usr/bin/lpr\""));
			}
		};
		ste.actionPerformed(new ActionEvent(ste, 0, "打印"));
		// Exactly one message is expected, made of the print title and the cause's message joined
		// by a colon.
		assertEquals("[打印失败:Cannot run program \"/usr/bin/lpr\"]", messages.toString());
	}
}
