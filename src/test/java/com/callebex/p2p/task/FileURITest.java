/*
 * Checks where a fileuri lands on the server and on the client, with the efiles root pointed at a
 * temporary directory. An efiles uri maps under that root, and an op attachment maps to
 * 功能电子档案/opid/op class/pkid/file class/file name. On the client the same uri lands under
 * 下载的文件/电子档案 in the working directory. Uris that climb above their base with .., uris with another
 * prefix, and class names containing a slash are all refused with an exception.
 */
package com.callebex.p2p.task;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Where a fileuri lands on the server and on the client, and the uris refused. */
class FileURITest {

	@Test
	void pathsOnServerAndClient() throws Exception {
		File root = Files.createTempDirectory("efilesroot").toFile();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			st.executeUpdate("delete from np_efiles_param where paramname='根目录'");
			st.executeUpdate("insert into np_efiles_param(paramname,paramvalue) values('根目录','" + root.getAbsolutePath() + "')");
		}
		FileuriManagerServer server = FileuriManagerServer.getInstance();
		// The root changes in the database before this point, so it has to be loaded again here.
		server.loadEfilerootdir();
		// createEfiledir gives the directory uri and createEfilesfile appends the file name to it.
		FileURI f = FileURI.createEfilesfile(FileURI.createEfiledir("docs/sub").toString(), "a.txt");
		assertEquals("fileuri://com/callebex/npserver/efiles/docs/sub/a.txt", f.toString());
		assertEquals(new File(root, "docs/sub/a.txt"), server.fileuri2file(FileURI.parse(f.toString())));
		FileURI op = FileURI.createOpefiles("1010", "功能", "7", "图片", "a.png");
		assertEquals(new File(root, "功能电子档案/1010/功能/7/图片/a.png"), server.fileuri2file(op));
		assertEquals(new File(new File(".").getAbsoluteFile(), "下载的文件/电子档案/docs/sub/a.txt"),
				FileuriManagerClient.getInstance().fileuri2file(f));
		// The .. here climbs above the efiles base, which parse refuses.
		assertThrows(Exception.class, () -> FileURI.parse(FileURI.efiles + "/docs/../../x"));
		assertThrows(Exception.class, () -> FileURI.parse("fileuri://other/x"));
		// A file class with a slash would add an extra directory level, so it is refused.
		assertThrows(Exception.class, () -> server.fileuri2file(FileURI.createOpefiles("1", "a", "b", "c/d", "e")));
	}
}
