/*
 * Checks RptcentdirWrap in two ways: a JSON round trip of a folder holding one report with a
 * styled default, and bind() over a real temporary folder tree together with database rows.
 * folder() creates a subfolder with a dirid.txt and one saved .rptcent file and returns the
 * generated id. The rights test uses that id for its np_rptcent_dir and np_rptcent rows, so files
 * and rows refer to each other. list() binds a new wrap for one user, and the rights test
 * refreshes RptcentCacheHelper after committing its rows and again after deleting them.
 */
package com.callebex.npserver.rptcenter.wrap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;

/** The report list (rptcent:下载报表清单) travels as JSON with the styles' fonts and colours. */
class RptcentdirWrapTest {

	@Test
	void reportListJsonRoundTrip() {
		RptcentdirWrap dir = new RptcentdirWrap();
		dir.dirname = "销售";
		RptcentWrap rpt = new RptcentWrap();
		rpt.rptname = "日报";
		PivottablemodelWrap pw = rpt.getDefaultstyle().pivotmodelwrap;
		// The font is bold and italic at size 15, not the default, so a round trip that lost style
		// or size would be caught.
		pw.tableheadfont = new Font("宋体", Font.BOLD | Font.ITALIC, 15);
		// The colour has alpha 40; its alpha is also compared on its own.
		pw.gridcolor = new Color(10, 20, 30, 40);
		dir.reports.add(rpt);

		RptcentdirWrap back = RptcentdirWrap.create(dir.toGson());
		PivottablemodelWrap bw = back.reports.get(0).getDefaultstyle().pivotmodelwrap;
		assertEquals("日报", back.reports.get(0).rptname);
		assertEquals(pw.tableheadfont, bw.tableheadfont);
		assertEquals(pw.gridcolor, bw.gridcolor);
		assertEquals(pw.gridcolor.getAlpha(), bw.gridcolor.getAlpha());
		// textcolor was never set, so it must come back as the default black.
		assertEquals(Color.black, bw.textcolor);
	}

	static String folder(File root, String name, String rptname) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		// The id has the form "t-<name>-<nanoTime>", e.g. "t-甲-…"; the "t-" prefix is what the
		// cleanup's like 't-%' matches.
		String dirid = "t-" + name + "-" + System.nanoTime();
		Files.writeString(new File(dir, "dirid.txt").toPath(), dirid + "\n");
		RptcentWrap rpt = new RptcentWrap();
		rpt.rptname = rptname;
		// The report id is dirid + "-rpt", the same id the rights test inserts into np_rptcent.
		rpt.id = dirid + "-rpt";
		rpt.save(new File(dir, rptname + ".rptcent"));
		return dirid;
	}

	static Userruninfo user(String userid, String roleid) {
		Userruninfo u = new Userruninfo();
		u.setUserid(userid);
		u.setRoleid(roleid);
		return u;
	}

	static RptcentdirWrap list(Connection con, File root, Userruninfo user) throws Exception {
		RptcentdirWrap w = new RptcentdirWrap();
		w.bind(con, user, new Vector<String>(), new Vector<String>(), root, false);
		return w;
	}

	@Test
	void emptyReportFileIsSkipped() throws Exception {
		File root = new File(Files.createTempDirectory("rptcent").toFile(), "报表中心");
		folder(root, "甲", "甲报表");
		// A zero-length .rptcent file sits next to the real one; the list must contain only the
		// readable report.
		new File(root, "甲/空.rptcent").createNewFile();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			RptcentdirWrap w = list(con, root, user("0", "1"));
			assertEquals(1, w.subdirs.get(0).reports.size());
		}
	}

	@Test
	void folderQueryRightShowsOnlyThatFolder() throws Exception {
		File root = new File(Files.createTempDirectory("rptcent").toFile(), "报表中心");
		String a = folder(root, "甲", "甲报表");
		String b = folder(root, "乙", "乙报表");
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection()) {
			// Autocommit is turned off so the rows are committed only at the explicit commits
			// below.
			con.setAutoCommit(false);
			for (String dirid : new String[] { a, b }) {
				InsertHelper d = new InsertHelper("np_rptcent_dir");
				d.bindParam("dirid", dirid);
				d.bindParam("inputmanid", "0");
				d.executeInsert(con);
				InsertHelper r = new InsertHelper("np_rptcent");
				r.bindParam("id", dirid + "-rpt");
				r.bindParam("inputmanid", "0");
				r.executeInsert(con);
			}
			InsertHelper g = new InsertHelper("np_rptcent_dir_auth");
			g.bindSequence("seqid", "np_rptcent_dir_auth_seq");
			g.bindParam("dirid", a);
			g.bindParam("authtype", "1");
			// Only role 77 gets query rights, and only on folder 甲.
			g.bindParam("roleid", "77");
			g.bindParam("queryflag", "1");
			g.executeInsert(con);
			con.commit();
			// The cache is refreshed after the commit so bind() sees the new rights.
			RptcentCacheHelper.getInstance().fresh();
			try {
				// User 0 in role 1 sees both folders, user 55 in role 77 sees only 甲 and its
				// report, and user 56 in role 78 has no grant and sees none.
				assertEquals(2, list(con, root, user("0", "1")).subdirs.size());
				RptcentdirWrap granted = list(con, root, user("55", "77"));
				assertEquals(1, granted.subdirs.size());
				assertEquals("甲", granted.subdirs.get(0).dirname);
				assertEquals("甲报表", granted.subdirs.get(0).reports.get(0).rptname);
				assertEquals(0, list(con, root, user("56", "78")).subdirs.size());
			} finally {
				for (String t : new String[] { "np_rptcent_dir_auth", "np_rptcent_dir" })
					new UpdateHelper("delete " + t + " where dirid like 't-%'").executeUpdate(con);
				new UpdateHelper("delete np_rptcent where id like 't-%'").executeUpdate(con);
				con.commit();
				RptcentCacheHelper.getInstance().fresh();
			}
		}
	}
}
