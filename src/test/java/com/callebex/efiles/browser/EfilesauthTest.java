/*
 * Exercises the e-files folder and file rights against fixed rows, then a search hit in
 * BrowserFrame and a download that cannot start. setup logs in and calls cleanup first, so rows
 * left by an earlier run do not collide. It then inserts folders, files and grants with
 * auto-commit, and cleanup deletes them again after all tests. The rights tests call DirauthImpl
 * and FileauthImpl directly with users from user(), which sets only the user and role ids.
 */
package com.callebex.efiles.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.task.FileURI;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Folder and file rights as the browser checks them: the creator may all; else the nearest folder
 * up the chain that has grant rows decides; a file's own grants come first, else its folder's. A search hit
 * opens its folder, the root too, with the file selected. A download that cannot start is reported to its caller.
 */
class EfilesauthTest {
	// folders 9101 (under root 0, grants: role 75 list/download) > 9102 (creator 79, grants:
	// employee 78 createdir, download) > 9103 (no grants); file 9201 in 9103 (employee 78 may preview), file
	// 9202 in 9103 (no grants); 9203 in the root, 9204 in 9101
	@BeforeAll
	static void setup() throws Exception {
		Testlogin.login();
		cleanup();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Auto-commit makes each insert visible at once to the code under test on its own
			// connections.
			con.setAutoCommit(true);
			st.executeUpdate("insert into np_efiles_dir(dirid,dirname,parentdirid,creemployeeid) values (9101,'a',0,0),(9102,'b',9101,79),(9103,'c',9102,0)");
			// Root folder 0 is inserted only when absent, and cleanup leaves it in place.
			st.executeUpdate("insert into np_efiles_dir(dirid,dirname,diruri,parentdirid) values (0,'root','fileuri://com/callebex/npserver/efiles',0) on conflict do nothing");
			st.executeUpdate("update np_efiles_dir set diruri='fileuri://com/callebex/npserver/efiles/a' where dirid=9101");
			// authtype 1 rows name a roleid and authtype 2 rows an employeeid, matching the role
			// grant to 75 and the employee grant to 78.
			st.executeUpdate("insert into np_efiles_dir_auth(dirid,authtype,roleid,listfiles,downloadfile) values (9101,1,75,1,1)");
			st.executeUpdate("insert into np_efiles_dir_auth(dirid,authtype,employeeid,createdir,downloadfile) values (9102,2,78,1,1)");
			st.executeUpdate("insert into np_efiles_file(fileid,dirid,filename,creemployeeid) values (9201,9103,'x.txt',0),(9202,9103,'y.txt',0),(9203,0,'r.txt',0),(9204,9101,'s.txt',0)");
			st.executeUpdate("insert into np_efiles_file_auth(fileid,authtype,employeeid,previewfile) values (9201,2,78,1)");
		}
	}

	@AfterAll
	static void cleanup() throws Exception {
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			// Grant rows are deleted before the folders and files they name.
			st.executeUpdate("delete from np_efiles_dir_auth where dirid in (9101,9102,9103)");
			st.executeUpdate("delete from np_efiles_dir where dirid in (9101,9102,9103)");
			st.executeUpdate("delete from np_efiles_file_auth where fileid in (9201,9202)");
			st.executeUpdate("delete from np_efiles_file where fileid in (9201,9202,9203,9204)");
		}
	}

	static Userruninfo user(String userid, String roleid) {
		Userruninfo u = new Userruninfo();
		u.setUserid(userid);
		u.setRoleid(roleid);
		return u;
	}

	@Test
	void folderRightsComeFromCreatorOrNearestGrantedFolder() {
		DirauthImpl auth = new DirauthImpl();
		// User 77 gets rights only through role 75; user 78, whose role 1 has no grants, only
		// through the employee rows.
		Userruninfo role75 = user("77", "75");
		Userruninfo emp78 = user("78", "1");
		assertTrue(auth.canListfiles(role75, "9101"));
		assertFalse(auth.canCreatedir(role75, "9101"));
		// 9103 has no grants of its own: 9102's grants decide, 9101's are not merged in
		assertFalse(auth.canListfiles(role75, "9103"));
		// 9102's row grants 78 createdir but not listfiles, so 9103 inherits exactly that.
		assertTrue(auth.canCreatedir(emp78, "9103"));
		assertFalse(auth.canListfiles(emp78, "9103"));
		assertTrue(auth.canDeldir(user("79", "1"), "9102"), "the creator");
		assertFalse(auth.canDeldir(user("79", "1"), "9103"), "not the creator of the folder below");
		// 9103's creemployeeid is 0, so user 0 passes as its creator.
		assertTrue(auth.canDeldir(user("0", "1"), "9103"), "user 0");
		assertFalse(auth.canListfiles(role75, "9999"), "unknown folder");
	}

	@Test
	void fileRightsFallBackToTheFolder() {
		FileauthImpl auth = new FileauthImpl(new DirauthImpl());
		Userruninfo emp78 = user("78", "1");
		assertTrue(auth.canPreviewfile(emp78, "9201"), "the file's own grant");
		// 9201's own row grants preview only, so download is decided by 9103's chain, reaching
		// 9102's employee grant.
		assertTrue(auth.canDownloadfile(emp78, "9201"), "not granted by the file's rows: the folder's");
		assertFalse(auth.canPreviewfile(emp78, "9202"), "no file rows, the folder does not grant it");
		assertTrue(auth.canDownloadfile(emp78, "9202"), "no file rows, the folder grants it");
		// 9202's folder chain stops at 9102, which grants role 75 nothing, so role 75's download
		// right on 9101 does not apply.
		assertFalse(auth.canDownloadfile(user("77", "75"), "9202"));
		assertFalse(auth.canPreviewfile(emp78, "9299"), "unknown file");
	}

	@Test
	void searchHitOpensItsFolderWithTheFileSelected() throws Exception {
		BrowserFrame f = new BrowserFrame();
		// The model and table are private, so they are read by reflection.
		Field files = BrowserFrame.class.getDeclaredField("fileModel"), table = BrowserFrame.class.getDeclaredField("fileTable");
		files.setAccessible(true);
		table.setAccessible(true);
		// The file in folder a is opened first and then the one in the root. Each time, the
		// selected row's fileid must be the one searched for.
		for (String fileid : new String[] { "9204", "9203" }) { // in folder a, then in the root
			f.localByfileid(fileid);
			assertEquals(fileid, ((DBTableModel) files.get(f)).getItemValue(((CTable) table.get(f)).getRow(), "fileid"));
		}
		f.dispose();
	}

	@Test
	void aDownloadWhoseFileHasNoPlaceOnTheClientIsReportedAsFailed() throws Exception {
		ArrayBlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(2);
		// download accepts the request and returns true; the outcome arrives later through close,
		// which puts it on the queue.
		assertTrue(DownloadService.getInstance().download(FileURI.createLogfile("np.log"), new P2pDownloadNotifyIF() {
			public void notify(int totalsize, int downloadedsize, long usetimems) {
			}

			public void log(String logmsg) {
			}

			public boolean isStoped() {
				return false;
			}

			public void close(int result) {
				results.add(result);
			}
		}));
		// poll gives null if close was not called within 10 seconds, which fails the check as
		// well.
		assertEquals(Integer.valueOf(-1), results.poll(10, TimeUnit.SECONDS));
	}
}
