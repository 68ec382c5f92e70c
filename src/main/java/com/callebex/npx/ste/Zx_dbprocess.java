/*
 * Handles the two zx file commands and passes every other command to the parent. Upload writes
 * each chunk into the named zip after checking that its position matches the current file length.
 * On the last chunk it reads the config and registers the op and its role grant in one
 * transaction. Download returns one block from a byte offset. Any error in either path comes back
 * as a single -ERROR reply.
 */
package com.callebex.npx.ste;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;

/**
 * The files of the zx ops (stegeneral, mdegeneral, reportgeneral), kept as WEB-INF/zx/&lt;opid&gt;.zip.
 * "npdev:上传专项" (ZxUploadHelper: filename, length, startpos, finished + BinfileCommand): after the
 * last chunk the op of its zxconfig.json is made an np_op row of classname reportgeneral, granted to
 * the uploader's role. "npclient:下载专项文件" (DownloadManager.getZxfile: opid, startpos): "+OK",
 * ParamCommand length, totallength, finished, filename, BinfileCommand of at most 100 KB.
 */
public class Zx_dbprocess extends RequestProcessorAdapter {
	static final int BLOCKSIZE = 100 * 1024;

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		if (!"npdev:上传专项".equals(command) && !"npclient:下载专项文件".equals(command)) {
			return super.process(userinfo, req, resp);
		}
		// The parameters are the second command of the request, and the upload data is the third.
		ParamCommand pc = (ParamCommand) req.commandAt(1);
		try {
			if (command.equals("npdev:上传专项")) {
				upload(userinfo, pc, (BinfileCommand) req.commandAt(2), resp);
			} else {
				download(pc, resp);
			}
		} catch (Exception e) {
			logger.error(command, e);
			// process returns 0 even on failure, so the client sees the error only through the
			// -ERROR text.
			resp.addCommand("-ERROR:" + e.getMessage());
		}
		return 0;
	}

	static File zxfile(String filename) throws Exception {
		// A name must be a single path component that ends in .zip and does not start with a dot:
		// 12.zip passes, while a/12.zip and .x.zip fail.
		if (filename == null || !filename.matches("[^/\\\\]+\\.zip") || filename.startsWith(".")) {
			throw new Exception("专项文件名错误:" + filename);
		}
		File dir = new File(CurrentappHelper.guessAppdir(), "WEB-INF/zx");
		dir.mkdirs();
		return new File(dir, filename);
	}

	void upload(Userruninfo userinfo, ParamCommand pc, BinfileCommand data, ServerResponse resp) throws Exception {
		File f = zxfile(pc.getValue("filename"));
		long startpos = Long.parseLong(pc.getValue("startpos"));
		// A later chunk must start exactly at the current file length, so a repeated or skipped
		// chunk fails instead of being written. startpos 0 is always accepted.
		if (startpos > 0 && f.length() != startpos) {
			throw new Exception("上传位置" + startpos + "与文件长度" + f.length() + "不符");
		}
		// Chunks after the first are appended. startpos 0 truncates the file, so a re-upload
		// starts the file over.
		try (FileOutputStream out = new FileOutputStream(f, startpos > 0)) {
			out.write(data.getBindata());
		}
		// The config is read only after the last chunk, when the zip is complete.
		if ("true".equals(pc.getValue("finished"))) {
			registerOp(userinfo, ZxzipWriter.readZxconfig(f));
		}
		resp.addCommand("+OK");
	}

	void registerOp(Userruninfo userinfo, Zxconfig zx) throws Exception {
		Connection con = getConnection();
		try {
			SelectHelper sh = new SelectHelper("select opid from np_op where opid=?");
			sh.bindParam(zx.opid);
			UpdateHelper uh;
			// When the op id is new a row is inserted; otherwise only code, name and module are
			// updated, and the existing classname is kept.
			if (sh.executeSelect(con).getRowCount() == 0) {
				uh = new UpdateHelper("insert into np_op(opid,opcode,opname,classname,prodname,modulename) values(?,?,?,'reportgeneral','np',?)");
				uh.bindParam(zx.opid);
				uh.bindParam(zx.opcode);
				uh.bindParam(zx.opname);
				uh.bindParam(zx.groupname);
			} else {
				uh = new UpdateHelper("update np_op set opcode=?,opname=?,modulename=? where opid=?");
				uh.bindParam(zx.opcode);
				uh.bindParam(zx.opname);
				uh.bindParam(zx.groupname);
				uh.bindParam(zx.opid);
			}
			uh.setUpdateSysmodifydate(false);
			uh.executeUpdate(con);
			// The op is granted to the uploader's role only when that pair is missing, so repeated
			// uploads add no duplicate rows. The four binds fill roleid and opid, then the same
			// pair again for the subquery.
			uh = new UpdateHelper("insert into np_role_op(roleid,opid) select ?,? from dual"
					+ " where not exists(select 1 from np_role_op where roleid=? and opid=?)");
			uh.setUpdateSysmodifydate(false);
			for (String v : new String[] { userinfo.getRoleid(), zx.opid, userinfo.getRoleid(), zx.opid }) uh.bindParam(v);
			uh.executeUpdate(con);
			// Both statements commit together. Any error rolls both back and is rethrown to
			// process.
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			close(con);
		}
	}

	void download(ParamCommand pc, ServerResponse resp) throws Exception {
		File f = zxfile(pc.getValue("opid") + ".zip");
		if (!f.exists()) {
			throw new Exception("找不到专项文件,opid=" + pc.getValue("opid"));
		}
		long startpos = Long.parseLong(pc.getValue("startpos"));
		// Example: a 250000-byte file read from 204800 gives 45200 bytes. A read from the end of
		// the file or beyond gives an empty block.
		byte[] buffer = new byte[(int) Math.max(0, Math.min(BLOCKSIZE, f.length() - startpos))];
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(startpos);
			raf.readFully(buffer);
		}
		resp.addCommand("+OK");
		ParamCommand p = new ParamCommand();
		p.addParam("length", String.valueOf(buffer.length));
		p.addParam("totallength", String.valueOf(f.length()));
		// finished is true once this block reaches the end of the file.
		p.addParam("finished", startpos + buffer.length >= f.length() ? "true" : "false");
		p.addParam("filename", f.getName());
		resp.addCommand(p);
		resp.addCommand(new BinfileCommand(buffer));
	}
}
