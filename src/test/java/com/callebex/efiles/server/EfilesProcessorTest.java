/*
 * Drives the npserver.efiles.* commands in-process against a temporary root folder registered as
 * 根目录, with root folder 0 recreated for it. The helpers send a command with name/value pairs and
 * an optional binary part, and fail on any reply not starting with +OK. mkdir and upload take the
 * new id from the reply's second command. The tests then check both the database rows and the
 * files on disk for creating, uploading, searching, subscribing, moving and deleting. Folder names
 * carry System.nanoTime so runs do not meet each other's folders.
 */
package com.callebex.efiles.server;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive's server commands (npserver.efiles.*), in-process, on a root folder of its own. */
class EfilesProcessorTest {
	static File root;

	@BeforeAll
	static void setup() throws Exception {
		Testlogin.login();
		// Every folder and file these tests make lives under this temporary root.
		root = Files.createTempDirectory("efilesroot").toFile();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			con.setAutoCommit(true);
			// The root parameter and folder 0 are replaced before loadEfilerootdir, so the file
			// URI manager picks up this run's root.
			st.executeUpdate("delete from np_efiles_param where paramname='根目录'");
			st.executeUpdate("insert into np_efiles_param(paramname,paramvalue) values('根目录','" + root.getAbsolutePath() + "')");
			st.executeUpdate("delete from np_efiles_dir where dirid=0");
			st.executeUpdate("insert into np_efiles_dir(dirid,dirname,diruri,comefrom,parentdirid,creemployeeid) values(0,'root','"
					+ FileURI.efiles + "',2,0,0)");
		}
		FileuriManagerServer.getInstance().loadEfilerootdir();
	}

	static ServerResponse send(String cmd, String... nv) throws Exception {
		return send(cmd, null, nv);
	}

	/**
	 * Any reply other than +OK fails the assertion, which is why assertThrows below can catch a
	 * refused command as a Throwable.
	 */
	static ServerResponse send(String cmd, byte[] bin, String... nv) throws Exception {
		ClientRequest req = new ClientRequest("npserver.efiles." + cmd);
		ParamCommand p = new ParamCommand();
		for (int i = 0; i < nv.length; i += 2)
			p.addParam(nv[i], nv[i + 1]);
		req.addCommand(p);
		if (bin != null)
			req.addCommand(new BinfileCommand(bin));
		ServerResponse resp = SendHelper.sendRequest(req);
		assertTrue(resp.getCommand().startsWith("+OK"), resp.getCommand());
		return resp;
	}

	static String mkdir(String name, String parent) throws Exception {
		return ((ParamCommand) send("新建目录", "dirname", name, "parentdirid", parent).commandAt(1)).getValue("dirid");
	}

	/**
	 * The whole text is sent as one chunk: start position 0, finished true.
	 */
	static String upload(String dirid, String name, String text) throws Exception {
		ServerResponse r = send("上传文件", text.getBytes(StandardCharsets.UTF_8), "dirid", dirid, "filename", name,
				"explain", "", "startpos", "0", "finished", "true", "withfile", "true");
		return ((ParamCommand) r.commandAt(1)).getValue("fileid");
	}

	static int count(String sql) throws Exception {
		// Counts at most 1000 rows, enough for these checks.
		return new RemotesqlHelper().doSelect(sql, 0, 1000).getRowCount();
	}

	@Test
	void folderFilesSearchMoveAndDelete() throws Exception {
		String docs = mkdir("docs" + System.nanoTime(), "0");
		// The name stored on the server is read back and used to find the folder on disk.
		String docsname = new RemotesqlHelper().doSelect("select dirname from np_efiles_dir where dirid=" + docs, 0, 1).getItemValue(0, "dirname");
		assertTrue(new File(root, docsname).isDirectory());
		// Creating a folder whose name already exists in the parent returns the existing folder's
		// id.
		assertEquals(docs, mkdir(docsname, "0"), "the same name gives the folder that is there");
		// A name leading out of the parent is refused, so send's +OK assertion throws.
		assertThrows(Throwable.class, () -> mkdir("../x", "0"));

		String fileid = upload(docs, "标准接口.txt", "abc");
		assertEquals("abc", Files.readString(new File(root, docsname + "/标准接口.txt").toPath()));
		// The same name uploaded again keeps its fileid and takes the new content, so filesize
		// becomes 4 bytes.
		assertEquals(fileid, upload(docs, "标准接口.txt", "abcd"), "a second upload of a name updates its row");
		DBTableModel row = new RemotesqlHelper().doSelect("select * from np_efiles_file_v where fileid=" + fileid, 0, 1);
		assertEquals("4", row.getItemValue(0, "filesize"));
		assertEquals("系统管理员", row.getItemValue(0, "creemployeename"));

		// Each search form must find the file: these initials, * before a later part, a substring
		// of the name, and upper case.
		for (String text : new String[] { "bzjk", "*jk", "接口", "BZ" }) {
			DBTableModel found = ((DataCommand) send("搜索文件", "searchtext", text).commandAt(1)).getDbmodel();
			assertTrue(found.searchColumnvalue("fileid", fileid) >= 0, text);
		}
		assertTrue(((DataCommand) send("搜索文件", "searchtext", "jk").commandAt(1)).getDbmodel().searchColumnvalue("fileid", fileid) < 0,
				"pinyin from the first character without *");
		send("重建索引", "dirid", "0");
		// Subscribing twice with the same flags must still succeed.
		send("订阅目录", "employeeid", "0", "dirid", docs, "orderflag", "新建目录:文件更新");
		send("订阅目录", "employeeid", "0", "dirid", docs, "orderflag", "新建目录:文件更新");

		String other = mkdir("other" + System.nanoTime(), "0");
		send("移动目录", "dirid", docs, "toparentdirid", other);
		DBTableModel moved = new RemotesqlHelper().doSelect("select fileuri from np_efiles_file where fileid=" + fileid, 0, 1);
		File movedfile = FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(moved.getItemValue(0, "fileuri")));
		assertTrue(movedfile.isFile());
		// The file sits in docs, which now sits in other, so its grandparent folder is other's.
		assertTrue(movedfile.getParentFile().getParentFile().getName().startsWith("other"));
		assertFalse(new File(root, docsname).exists());
		// Built by hand because send would fail on the expected -ERROR: other is now docs' parent,
		// so moving it into docs is refused.
		ClientRequest back = new ClientRequest("npserver.efiles.移动目录");
		ParamCommand bp = new ParamCommand();
		bp.addParam("dirid", other);
		bp.addParam("toparentdirid", docs);
		back.addCommand(bp);
		assertTrue(SendHelper.sendRequest(back).getCommand().startsWith("-ERROR"), "not into its own subfolder");

		// fileids is a list in which each id ends with a colon.
		send("删除文件", "fileids", fileid + ":");
		assertFalse(movedfile.exists());
		assertEquals(0, count("select 1 from np_efiles_file where fileid=" + fileid));

		String keep = mkdir("keep", docs);
		File keepdir = new File(movedfile.getParentFile(), "keep");
		// delfiles false deletes the folder's row but keeps its folder on disk.
		send("删除目录", "dirid", keep, "delfiles", "false");
		assertTrue(keepdir.isDirectory(), "list only keeps the folder on disk");
		// Deleting other with delfiles true also removes docs below it, with its disk folder.
		send("删除目录", "dirid", other, "delfiles", "true");
		assertFalse(movedfile.getParentFile().exists());
		assertEquals(0, count("select 1 from np_efiles_dir where dirid in (" + docs + "," + other + ")"));
	}

	@Test
	void subscribersOfAFolderGetAMessageOfItsNewFilesAndFolders() throws Exception {
		String sub = mkdir("sub" + System.nanoTime(), "0"), plain = mkdir("plain" + System.nanoTime(), "0");
		String subname = new RemotesqlHelper().doSelect("select dirname from np_efiles_dir where dirid=" + sub, 0, 1).getItemValue(0, "dirname");
		// Only sub gets a subscriber, employee 101, for new folders and file updates.
		send("订阅目录", "employeeid", "101", "dirid", sub, "orderflag", "新建目录:文件更新");
		int before = count("select 1 from np_message");
		upload(plain, "无人订阅.txt", "a");
		mkdir("x", plain);
		// Uploads and folders in plain must not add any message.
		assertEquals(before, count("select 1 from np_message"), "a folder nobody subscribed to sends nothing");
		upload(sub, "报表.txt", "a");
		mkdir("新目录", sub);
		// Filtered on sub's name and ordered by msgid: the upload's message comes before the new
		// folder's.
		DBTableModel msgs = new RemotesqlHelper().doSelect("select msg,fromuserid from np_message_received_v where touserid=101"
				+ " and msg like '%" + subname + "%' order by msgid", 0, 10);
		assertEquals(2, msgs.getRowCount());
		assertEquals("电子档案目录" + subname + "有文件更新:报表.txt", msgs.getItemValue(0, "msg"));
		assertEquals("电子档案目录" + subname + "新建了目录新目录", msgs.getItemValue(1, "msg"));
		// Messages are sent from user 0.
		assertEquals("0", msgs.getItemValue(0, "fromuserid"));
		send("删除目录", "dirid", sub, "delfiles", "true");
		send("删除目录", "dirid", plain, "delfiles", "true");
	}
}
