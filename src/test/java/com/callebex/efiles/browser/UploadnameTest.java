/*
 * Calls the upload dialog's private buildUniqueFileName through reflection against file rows of
 * folder 9401 inserted here. Taken names get the next free number in parentheses before the
 * extension. The folder's rows are removed before and after.
 */
package com.callebex.efiles.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.server.Testlogin;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Without the right to modify files, an upload whose name is taken in the folder gets "name (n).ext". */
class UploadnameTest {

	@Test
	void takenNamesGetTheNextNumber() throws Exception {
		Testlogin.login();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_efiles_file where dirid=9401");
			// a.txt and a (1).txt are both taken, and b has no extension.
			st.executeUpdate("insert into np_efiles_file(fileid,dirid,filename) values (9411,9401,'a.txt'),(9412,9401,'a (1).txt'),(9413,9401,'b')");
		}
		// The dialog is built with no parent, an empty file list and plain folder rights, only to
		// reach its method.
		UploadefilesDialog dlg = new UploadefilesDialog(null, "上传文件", "9401", new ArrayList<File>(), new DirauthImpl());
		Method m = UploadefilesDialog.class.getDeclaredMethod("buildUniqueFileName", String.class, String.class);
		m.setAccessible(true);
		// a.txt and a (1).txt exist, so the first free number is 2.
		assertEquals("a (2).txt", m.invoke(dlg, "9401", "a.txt"));
		// Without a dot, the number is appended to the whole name.
		assertEquals("b (1)", m.invoke(dlg, "9401", "b"));
		// The name is split at the last dot, "c.tar" and ".gz", and the number goes between.
		assertEquals("c.tar (1).gz", m.invoke(dlg, "9402", "c.tar.gz"), "the last dot starts the extension");
		dlg.dispose();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_efiles_file where dirid=9401");
		}
	}
}
