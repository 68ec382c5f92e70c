/*
 * Drives the file-rights model Fileauth_ste without showing it. The tests check that the first
 * chosen file's grants are written onto the others, that a failed save can be retried, that
 * FileauthDlg stays open on a failed save, and that the op used alone saves a typed row. grants()
 * logs in and resets the rows of files 9301 and 9302 with auto-commit. Three tests seed with true,
 * and every test clears with false at its end.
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

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The file rights dialog saves the first file's grants onto every other chosen file (Fileauth_ste.syncAuthRows); OK keeps it open while the save fails. */
class FileauthSyncTest {

	/** 9301 grants role 75 preview; 9302 grants role 75 download and employee 78 preview. */
	static void grants(boolean insert) throws Exception {
		Testlogin.login();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_efiles_file_auth where fileid in (9301,9302)");
			// With false the rows are only cleared, which leaves both files without grants.
			if (!insert)
				return;
			st.executeUpdate("insert into np_efiles_file_auth(fileid,authtype,roleid,previewfile,downloadfile) values (9301,1,75,1,0),(9302,1,75,0,1)");
			st.executeUpdate("insert into np_efiles_file_auth(fileid,authtype,employeeid,previewfile) values (9302,2,78,1)");
		}
	}

	static Fileauth_ste open(Fileauth_frame frame) {
		frame.pack();
		Fileauth_ste ste = (Fileauth_ste) frame.getCreatedStemodel();
		// With the query thread off, doQuery fills the model before open returns.
		ste.setUsequerythread(false);
		ste.setFileids(new Vector<String>(Arrays.asList("9301", "9302")));
		ste.doQuery("");
		return ste;
	}

	static DBTableModel rightsOf9302() throws Exception {
		return new RemotesqlHelper().doSelect(
				"select authtype,roleid,employeeid,previewfile,downloadfile,printfile from np_efiles_file_auth where fileid=9302", 0, 10);
	}

	@Test
	void grantsOfTheFirstFileAreCopiedToTheOthers() throws Exception {
		grants(true);
		Fileauth_frame frame = new Fileauth_frame();
		Fileauth_ste ste = open(frame);
		// Only 9301's single grant (role 75, preview) is shown, since it is the first file.
		assertEquals(1, ste.getDBtableModel().getRowCount());
		assertEquals(0, ste.doSaveSlient());

		DBTableModel rows = rightsOf9302();
		// 9302's two rows are replaced by 9301's one, so role 75 keeps preview 1 and loses
		// download.
		assertEquals(1, rows.getRowCount(), "the grant 9301 lacks is removed");
		assertEquals("75", rows.getItemValue(0, "roleid"));
		assertEquals("1", rows.getItemValue(0, "previewfile"));
		assertEquals("0", rows.getItemValue(0, "downloadfile"));
		frame.dispose();
		grants(false);
	}

	@Test
	void aSaveThatFailedAfterTheCopyAndIsCorrectedCopiesTheCorrectedGrantOnce() throws Exception {
		grants(true);
		Fileauth_frame frame = new Fileauth_frame();
		Fileauth_ste ste = open(frame);
		ste.setItemValue(0, "printfile", "12");
		// The save returns -1 when the value does not fit, and leaves the model ready for another
		// try.
		assertEquals(-1, ste.doSaveSlient(), "12 does not fit the one-digit column");
		ste.setItemValue(0, "printfile", "1");
		ste.on_itemvaluechange(0, "printfile", "12");
		assertEquals(0, ste.doSaveSlient());

		DBTableModel rows = rightsOf9302();
		// A single row after the retry shows that the failed attempt left no extra copy for 9302.
		assertEquals(1, rows.getRowCount());
		assertEquals("1", rows.getItemValue(0, "printfile"));
		frame.dispose();
		grants(false);
	}

	@Test
	void okKeepsTheDialogOpenWhenTheSaveFails() throws Exception {
		grants(true);
		FileauthDlg dlg = new FileauthDlg(null, new Vector<String>(Arrays.asList("9301", "9302")));
		// pack runs on the event thread through invokeAndWait, as Swing requires.
		SwingUtilities.invokeAndWait(dlg::pack);
		java.lang.reflect.Field model = FileauthDlg.class.getDeclaredField("steModel");
		model.setAccessible(true);
		((Fileauth_ste) model.get(dlg)).setItemValue(0, "printfile", "12");
		// The OK action is fired directly with a null event; the dialog must still be displayable
		// afterwards.
		dlg.getDefaultAction().actionPerformed(null);
		assertTrue(dlg.isDisplayable(), "the rows that failed can still be corrected");
		dlg.dispose();
		grants(false);
	}

	/** The 文件授权 op opened on its own has no chosen files; a grant typed there is saved. */
	@Test
	void theOpOnItsOwnSavesATypedGrant() throws Exception {
		grants(false);
		Fileauth_frame frame = new Fileauth_frame();
		frame.pack();
		Fileauth_ste ste = (Fileauth_ste) frame.getCreatedStemodel();
		ste.setUsequerythread(false);
		// A row typed by hand gets fileid 9301, authtype 1 and role 75, with no chosen files set.
		ste.getDBtableModel().appendRow();
		ste.setItemValue(0, "fileid", "9301");
		ste.setItemValue(0, "authtype", "1");
		ste.setItemValue(0, "roleid", "75");
		assertEquals(0, ste.doSaveSlient());
		frame.dispose();
		grants(false);
	}

	@AfterAll
	static void resetApvalues() throws Exception {
		// the screen loaded the Ap values, which a client loads once; let the next test class load its own
		java.lang.reflect.Field ap = Class.forName("com.callebex.npx.ap.Aphelper").getDeclaredField("roleopapvalues");
		ap.setAccessible(true);
		ap.set(null, null);
	}
}
