/*
 * Builds the file rights screen without showing it and selects files 9301 and 9302. It queries
 * synchronously and saves silently, then checks that 9302's rows now equal 9301's. afterwards
 * resets the client's cached Ap values so the next test class loads its own.
 */
package com.callebex.efiles.fileauth;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The file rights dialog saves the first file's grants onto every other chosen file (Fileauth_ste.syncAuthRows). */
class FileauthSyncTest {

	@Test
	void grantsOfTheFirstFileAreCopiedToTheOthers() throws Exception {
		Testlogin.login();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			// 9301 has one role-75 grant (preview, no download). 9302 has the opposite role-75
			// grant plus an employee-78 grant, so both of its rows must change.
			st.executeUpdate("delete from np_efiles_file_auth where fileid in (9301,9302)");
			st.executeUpdate("insert into np_efiles_file_auth(fileid,authtype,roleid,previewfile,downloadfile) values (9301,1,75,1,0),(9302,1,75,0,1)");
			st.executeUpdate("insert into np_efiles_file_auth(fileid,authtype,employeeid,previewfile) values (9302,2,78,1)");
		}
		Fileauth_frame frame = new Fileauth_frame();
		frame.pack();
		Fileauth_ste ste = (Fileauth_ste) frame.getCreatedStemodel();
		// Runs the query on this thread, so the row count can be checked right after doQuery.
		ste.setUsequerythread(false);
		// 9301 comes first, so its grants are the ones shown and copied.
		ste.setFileids(new Vector<String>(Arrays.asList("9301", "9302")));
		ste.doQuery("");
		// The screen shows only the first file's grant row.
		assertEquals(1, ste.getDBtableModel().getRowCount());
		// The silent save is expected to return 0.
		assertEquals(0, ste.doSaveSlient());

		DBTableModel rows = new RemotesqlHelper().doSelect(
				"select authtype,roleid,employeeid,previewfile,downloadfile from np_efiles_file_auth where fileid=9302", 0, 10);
		// The employee-78 row is gone, and the role-75 row now carries 9301's flags.
		assertEquals(1, rows.getRowCount(), "the grant 9301 lacks is removed");
		assertEquals("75", rows.getItemValue(0, "roleid"));
		assertEquals("1", rows.getItemValue(0, "previewfile"));
		assertEquals("0", rows.getItemValue(0, "downloadfile"));
		frame.dispose();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_efiles_file_auth where fileid in (9301,9302)");
		}
	}

	@AfterAll
	static void resetApvalues() throws Exception {
		// the screen loaded the Ap values, which a client loads once; let the next test class load its own
		java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		ap.set(null, null);
	}
}
