/*
 * Answers the four npserver.unifile commands. Each one maps a fileuri to a server file through
 * FileuriManagerServer and replies "+OK" or "-ERROR:". Download and upload move one block per
 * request at a given startpos, so the client loops until finished. An upload marked finished under
 * opefiles/ also records the attachment in np_efiles_op_file. Deletion removes the table rows and
 * commits before removing any file. Unknown commands return -1.
 */
package com.callebex.p2p;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.task.FileService;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器文件的命令(npserver.unifile.*), 文件由fileuri经FileuriManagerServer找到:
 * 查询文件(md5, length, filetmpid), 下载文件(从startpos起最多102400字节), 上传文件(一块写到startpos;
 * 功能附件fileuri传完时登记np_efiles_op_file), 删除文件(np_efiles_op_file_v的行).
 */
public class UnifileProcessor extends RequestProcessorAdapter {
	public static final int BLOCKSIZE = 100 * 1024;

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		try {
			if (command.equals("npserver.unifile.查询文件")) {
				String uri = ((ParamCommand) req.commandAt(1)).getValue("fileuri");
				FileURI fileuri = FileURI.parse(uri);
				File f = FileuriManagerServer.getInstance().fileuri2file(fileuri);
				if (!f.isFile())
					throw new Exception("服务器上没有文件" + uri);
				// The file is registered with FileService, and the md5, length and filetmpid in
				// the reply come from the Havefilecmd it returns.
				Havefilecmd h = FileService.getInstance().addFile(fileuri, f);
				ParamCommand pc = new ParamCommand();
				pc.addParam("md5", h.getFilemd5());
				pc.addParam("length", String.valueOf(h.getFilelength()));
				pc.addParam("filetmpid", String.valueOf(h.getFiletmpid()));
				resp.addCommand("+OK");
				resp.addCommand(pc);
			} else if (command.equals("npserver.unifile.下载文件")) {
				ParamCommand param = (ParamCommand) req.commandAt(1);
				File f = FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(param.getValue("fileuri")));
				if (!f.isFile())
					throw new Exception("服务器上没有文件" + param.getValue("fileuri"));
				long startpos = Long.parseLong(param.getValue("startpos"));
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				byte[] buf;
				long total;
				try {
					total = raf.length();
					// Example: a 300000-byte file read from startpos 204800 sends 95200 bytes with
					// finished true. A startpos at or past the end gives a zero-length block.
					buf = new byte[(int) Math.max(0, Math.min(BLOCKSIZE, total - startpos))];
					raf.seek(startpos);
					raf.readFully(buf);
				} finally {
					raf.close();
				}
				ParamCommand pc = new ParamCommand();
				pc.addParam("length", String.valueOf(buf.length));
				pc.addParam("totallength", String.valueOf(total));
				pc.addParam("finished", startpos + buf.length >= total ? "true" : "false");
				pc.addParam("filename", f.getName());
				resp.addCommand("+OK");
				resp.addCommand(pc);
				// No data command is added for an empty block, so the client should read data only
				// when length is above zero.
				if (buf.length > 0)
					resp.addCommand(new BinfileCommand(buf));
			} else if (command.equals("npserver.unifile.上传文件")) {
				ParamCommand param = (ParamCommand) req.commandAt(1);
				FileURI fileuri = FileURI.parse(param.getValue("fileuri"));
				File f = FileuriManagerServer.getInstance().fileuri2file(fileuri);
				long startpos = Long.parseLong(param.getValue("startpos"));
				// Missing parent directories are created so that the first chunk can open the
				// file.
				f.getParentFile().mkdirs();
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				try {
					// Position 0 truncates any existing file, so a new upload keeps none of an
					// older, longer file. Later chunks overwrite at their offset without any check
					// of the current length.
					if (startpos == 0)
						raf.setLength(0);
					raf.seek(startpos);
					// A request without a third command writes nothing. With startpos 0, this
					// still leaves an empty file.
					if (req.getCommandcount() > 2)
						raf.write(((BinfileCommand) req.commandAt(2)).getBindata());
				} finally {
					raf.close();
				}
				// Registration happens only on the final chunk of an opefiles/ uri, so the
				// recorded filesize is the full length.
				if ("true".equals(param.getValue("finished")) && fileuri.toString().startsWith(FileURI.opefiles + "/"))
					registerOpefile(userinfo, fileuri, f);
				resp.addCommand("+OK");
			} else if (command.equals("npserver.unifile.删除文件")) {
				deleteOpefiles(((DataCommand) req.commandAt(1)).getDbmodel());
				resp.addCommand("+OK");
			} else {
				// This path adds no reply.
				return -1;
			}
		} catch (Exception e) {
			logger.error("ERROR " + command, e);
			resp.addCommand("-ERROR:" + e.getMessage());
		}
		return 0;
	}

	/**
	 * A record's attachment opefiles/opid/steclassname/pkid/classname/filename: its
	 * np_efiles_op_file row is added, or updated when there.
	 */
	void registerOpefile(Userruninfo userinfo, FileURI fileuri, File f) throws Exception {
		// The part after opefiles/ splits into opid, steclassname, pkid, classname and filename.
		// The limit of -1 keeps an empty classname as an empty part. A path with fewer than five
		// parts throws when the parts are bound, and the client gets -ERROR.
		String[] ss = fileuri.toString().substring(FileURI.opefiles.length() + 1).split("/", -1);
		Connection con = getConnection();
		try {
			// coalesce lets a null classname match an empty one, so re-uploading the same
			// attachment updates its existing row.
			SelectHelper sh = new SelectHelper("select fileid from np_efiles_op_file where opid=? and steclassname=? and pkid=? and coalesce(classname,'')=? and filename=?");
			for (int i = 0; i < 5; i++) {
				sh.bindParam(ss[i]);
			}
			DBTableModel old = sh.executeSelect(con, 0, 1);
			if (old.getRowCount() > 0) {
				// On a re-upload only size, modifier and modify date change; the fileid stays the
				// same.
				UpdateHelper uh = new UpdateHelper("update np_efiles_op_file set filesize=?,modifymanid=?,modifydate=sysdate where fileid=?");
				uh.bindParam(String.valueOf(f.length()));
				uh.bindParam(userinfo.getUserid());
				uh.bindParam(old.getItemValue(0, "fileid"));
				uh.executeUpdate(con);
			} else {
				InsertHelper ih = new InsertHelper("np_efiles_op_file");
				// New rows take their fileid from np_efiles_file_seq and record the uploader and
				// the creation date.
				ih.bindParam("fileid", DBModel2Jdbc.getSeqvalue(con, "np_efiles_file_seq"));
				ih.bindParam("opid", ss[0]);
				ih.bindParam("steclassname", ss[1]);
				ih.bindParam("pkid", ss[2]);
				ih.bindParam("classname", ss[3]);
				ih.bindParam("filename", ss[4]);
				ih.bindParam("filesize", String.valueOf(f.length()));
				ih.bindParam("inputmanid", userinfo.getUserid());
				ih.bindSysdate("credate");
				ih.executeInsert(con);
			}
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			close(con);
		}
	}

	/**
	 * rows needs only a fileid column. Each id is looked up to rebuild the file path before its
	 * row is deleted.
	 */
	void deleteOpefiles(DBTableModel rows) throws Exception {
		List<File> files = new ArrayList<File>();
		Connection con = getConnection();
		try {
			for (int r = 0; r < rows.getRowCount(); r++) {
				SelectHelper sh = new SelectHelper("select opid,steclassname,pkid,classname,filename from np_efiles_op_file where fileid=?");
				sh.bindParam(rows.getItemValue(r, "fileid"));
				DBTableModel old = sh.executeSelect(con, 0, 1);
				// A fileid with no row adds no file, and its delete then removes nothing.
				if (old.getRowCount() > 0)
					files.add(FileuriManagerServer.getInstance().fileuri2file(FileURI.createOpefiles(old.getItemValue(0, "opid"),
							old.getItemValue(0, "steclassname"), old.getItemValue(0, "pkid"),
							old.getItemValue(0, "classname"), old.getItemValue(0, "filename"))));
				DeleteHelper dh = new DeleteHelper("delete from np_efiles_op_file where fileid=?");
				dh.bindParam(rows.getItemValue(r, "fileid"));
				dh.executeDelete(con);
			}
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			close(con);
		}
		// Files are removed only after the commit, so a rollback leaves every file in place. The
		// result of File.delete is not checked.
		for (int r = 0; r < files.size(); r++) {
			files.get(r).delete();
		}
	}
}
