/*
 * Runs the npserver.unifile commands against the in-process server. Setup points the efiles root
 * at a fresh temporary directory through the 根目录 row of np_efiles_param and makes
 * FileuriManagerServer reload it, so every fileuri resolves under that directory. The send helper
 * builds each request as one parameter command plus an optional binary command. The tests cover
 * block downloads and file queries, chunked uploads that register and delete a record's attachment
 * row, repeated uploads, and a UDP receiver that must survive a short datagram.
 */
package com.callebex.p2p;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.Testlogin;
import com.callebex.np.util.MD5Helper;
import com.callebex.np.util.SendHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerServer;
import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.UdpdatarecvIF;
import com.callebex.p2p.udp.Udpreceiver;
import com.callebex.p2p.udp.Unifiledownloadertcp;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server files by fileuri (npserver.unifile.*): blocks down, chunks up, a record's attachments. */
class UnifileProcessorTest {
	/**
	 * Shared by all tests and set once in setup; every uploaded or downloaded file lies under it.
	 */
	static File root;

	@BeforeAll
	static void setup() throws Exception {
		Testlogin.login();
		root = Files.createTempDirectory("efilesroot").toFile();
		try (Connection con = DBConnectPoolFactory.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Autocommit makes the root row take effect as soon as each statement runs, with no
			// explicit commit.
			con.setAutoCommit(true);
			// Deleting before inserting keeps exactly one 根目录 row, however many runs came before.
			st.executeUpdate("delete from np_efiles_param where paramname='根目录'");
			st.executeUpdate("insert into np_efiles_param(paramname,paramvalue) values('根目录','" + root.getAbsolutePath() + "')");
		}
		// The manager has to reload its root after the table changes, or fileuri2file would still
		// resolve against the old directory.
		FileuriManagerServer.getInstance().loadEfilerootdir();
	}

	/**
	 * nv alternates names and values, e.g. "fileuri", uri, "startpos", "0"; an odd count makes
	 * nv[i + 1] run past the end of the array.
	 */
	static ServerResponse send(String cmd, byte[] bin, String... nv) throws Exception {
		ClientRequest req = new ClientRequest("npserver.unifile." + cmd);
		ParamCommand p = new ParamCommand();
		for (int i = 0; i < nv.length; i += 2)
			p.addParam(nv[i], nv[i + 1]);
		req.addCommand(p);
		// Downloads and queries pass null and send parameters only; uploads attach the chunk
		// bytes.
		if (bin != null)
			req.addCommand(new BinfileCommand(bin));
		return SendHelper.sendRequest(req);
	}

	@Test
	void downloadBlocksAndWholeFile() throws Exception {
		byte[] data = new byte[250000];
		new Random(1).nextBytes(data);
		// The nanoTime suffix gives each run its own file name.
		String uri = FileURI.createEfilesfile(FileURI.efiles, "big" + System.nanoTime() + ".bin").toString();
		File f = FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(uri));
		Files.write(f.toPath(), data);

		// Starting at 204800 (two 102400-byte blocks) leaves 250000 − 204800 = 45200 bytes, so
		// this is the last block and finished is true.
		ServerResponse r = send("下载文件", null, "fileuri", uri, "startpos", "204800");
		// The reply parameters are at index 1 and the block bytes at index 2.
		ParamCommand pc = (ParamCommand) r.commandAt(1);
		assertEquals("45200", pc.getValue("length"));
		assertEquals("250000", pc.getValue("totallength"));
		assertEquals("true", pc.getValue("finished"));
		assertArrayEquals(Arrays.copyOfRange(data, 204800, 250000), ((BinfileCommand) r.commandAt(2)).getBindata());
		// From position 0 a full 102400-byte block comes back, and more remains, so finished is
		// false.
		pc = (ParamCommand) send("下载文件", null, "fileuri", uri, "startpos", "0").commandAt(1);
		assertEquals("102400", pc.getValue("length"));
		assertEquals("false", pc.getValue("finished"));

		// The query reports the file's MD5 and its total length without sending any content.
		pc = (ParamCommand) send("查询文件", null, "fileuri", uri).commandAt(1);
		assertEquals(MD5Helper.MD5(f), pc.getValue("md5"));
		assertEquals("250000", pc.getValue("length"));
		// A fileuri that names no existing file is answered with -ERROR.
		assertTrue(send("查询文件", null, "fileuri", uri + ".none").getCommand().startsWith("-ERROR"));

		File out = new File(Files.createTempDirectory("down").toFile(), "out.bin");
		// downloadfile returns 0 when it succeeds, and the output must equal all 250000 bytes.
		assertEquals(0, new Unifiledownloadertcp(FileURI.parse(uri), out).downloadfile());
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	void recordAttachmentUploadRegistersAndDeletes() throws Exception {
		// Taking nanoTime modulo 10^9 gives a new record key of at most nine digits on each run.
		String pkid = String.valueOf(System.nanoTime() % 1000000000);
		String uri = FileURI.createOpefiles("1010", "功能", pkid, "图片", "a.png").toString();
		// The file goes up in two chunks, 5 bytes at position 0 and then 3 bytes at position 5
		// with finished true, giving "12345678" with size 8.
		assertTrue(send("上传文件", "12345".getBytes(), "fileuri", uri, "startpos", "0", "length", "5", "finished", "false").getCommand().startsWith("+OK"));
		assertTrue(send("上传文件", "678".getBytes(), "fileuri", uri, "startpos", "5", "length", "3", "finished", "true").getCommand().startsWith("+OK"));
		File f = FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(uri));
		assertEquals("12345678", Files.readString(f.toPath()));
		String sql = "select * from np_efiles_op_file_v where opid=1010 and pkid=" + pkid + " and steclassname='功能'";
		DBTableModel rows = new RemotesqlHelper().doSelect(sql, 0, 10);
		assertEquals(1, rows.getRowCount());
		assertEquals("8", rows.getItemValue(0, "filesize"));
		// The uploader recorded on the row is the logged-in test user.
		assertEquals("系统管理员", rows.getItemValue(0, "inputmanname"));

		// Delete takes the selected rows as a DataCommand and removes both the file and its row.
		ClientRequest req = new ClientRequest("npserver.unifile.删除文件");
		DataCommand dc = new DataCommand();
		dc.setDbmodel(rows);
		req.addCommand(dc);
		assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));
		assertFalse(f.exists());
		assertEquals(0, new RemotesqlHelper().doSelect(sql, 0, 10).getRowCount());
	}

	@Test
	void deleteTakesTheStoredRowNotTheEditedClassname() throws Exception {
		String pkid = String.valueOf(System.nanoTime() % 1000000000);
		File[] fs = new File[2];
		String[] cls = { "图片", "合同" };
		for (int i = 0; i < 2; i++) {
			String uri = FileURI.createOpefiles("1010", "功能", pkid, cls[i], "b.txt").toString();
			send("上传文件", "1".getBytes(), "fileuri", uri, "startpos", "0", "length", "1", "finished", "true");
			fs[i] = FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(uri));
		}
		DBTableModel rows = new RemotesqlHelper().doSelect("select * from np_efiles_op_file_v where opid=1010 and pkid=" + pkid + " and classname='图片'", 0, 10);
		// The class name in the model is changed to 合同 before deleting, yet the 图片 file goes and
		// the 合同 file stays, so the delete follows the row as stored.
		rows.setItemValue(0, "classname", "合同");
		ClientRequest req = new ClientRequest("npserver.unifile.删除文件");
		DataCommand dc = new DataCommand();
		dc.setDbmodel(rows);
		req.addCommand(dc);
		assertTrue(SendHelper.sendRequest(req).getCommand().startsWith("+OK"));
		assertFalse(fs[0].exists());
		assertTrue(fs[1].exists());
	}

	@Test
	void sameFileAgainWithoutClassnameUpdatesItsRow() throws Exception {
		String pkid = String.valueOf(System.nanoTime() % 1000000000);
		// An empty file class makes this an attachment with no class name.
		String uri = FileURI.createOpefiles("1007", "货品", pkid, "", "说明.txt").toString();
		send("上传文件", "12345".getBytes(), "fileuri", uri, "startpos", "0", "length", "5", "finished", "true");
		// Uploading the same uri again with 3 bytes leaves one row whose size becomes 3, instead
		// of adding a second row.
		send("上传文件", "123".getBytes(), "fileuri", uri, "startpos", "0", "length", "3", "finished", "true");
		String sql = "select * from np_efiles_op_file where opid=1007 and pkid=" + pkid;
		DBTableModel rows = new RemotesqlHelper().doSelect(sql, 0, 10);
		assertEquals(1, rows.getRowCount());
		assertEquals("3", rows.getItemValue(0, "filesize"));
		// The same file name with class 图片 gets a row of its own; its two uploads likewise share a
		// row, so the total is 2.
		String curi = FileURI.createOpefiles("1007", "货品", pkid, "图片", "说明.txt").toString();
		send("上传文件", "1".getBytes(), "fileuri", curi, "startpos", "0", "length", "1", "finished", "true");
		send("上传文件", "12".getBytes(), "fileuri", curi, "startpos", "0", "length", "2", "finished", "true");
		assertEquals(2, new RemotesqlHelper().doSelect(sql, 0, 10).getRowCount());
	}

	@Test
	void shortDatagramLeavesTheReceiverRunning() throws Exception {
		CountDownLatch got = new CountDownLatch(1);
		// Port 0 binds the receiver to any free loopback port.
		try (DatagramSocket in = new DatagramSocket(0, InetAddress.getLoopbackAddress()); DatagramSocket out = new DatagramSocket()) {
			Udpreceiver r = new Udpreceiver(in, null);
			r.addRecvif(new UdpdatarecvIF() {
				public int recvData(int commandtype, Recvpacket pack) {
					got.countDown();
					return 0;
				}

				public void shutDown() {
				}
			});
			// The 2-byte datagram is the short one. The 4-byte one, sent 200 ms later, reaches the
			// listener only if the receiver is still running.
			out.send(new DatagramPacket(new byte[2], 2, in.getLocalSocketAddress()));
			Thread.sleep(200);
			out.send(new DatagramPacket(new byte[4], 4, in.getLocalSocketAddress()));
			// The five-second wait bounds the test if the receiver has stopped.
			assertTrue(got.await(5, TimeUnit.SECONDS));
			r.shutDown();
		}
	}
}
