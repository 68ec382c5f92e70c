/*
 * Server handler for the commands beginning with "npserver.efiles.". process() takes the action
 * from the command suffix and the parameters from the request's second command, and it runs every
 * action on one pooled connection. The whole action is committed once at the end or rolled back on
 * any exception. Folder and file rows are tied to disk paths through diruri and fileuri, which
 * uri2file resolves under the efiles root. The folder operations build on dirRow, subtree and
 * notifySubscribers. Uploads and folder creation both call notifySubscribers, and uploads also
 * refresh the pinyin search index.
 */
package com.callebex.efiles.server;

import com.callebex.efiles.paramsetup.Efilesparam;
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
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.Vector;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 电子档案的服务器命令(npserver.efiles.*): 目录的新建、删除、移动, 文件的上传登记、删除, 订阅, 索引和搜索,
 * 功能附件的文件数重算和图片大小限制. 目录和文件放在参数"根目录"下, 路径由diruri/fileuri经
 * FileuriManagerServer得到.
 */
public class EfilesProcessor extends RequestProcessorAdapter {

	@Override
	public int process(Userruninfo userinfo, ClientRequest req, ServerResponse resp) throws Exception {
		String command = req.getCommand();
		// Returning -1 leaves commands outside this prefix for other request processors.
		if (!command.startsWith("npserver.efiles."))
			return -1;
		String action = command.substring("npserver.efiles.".length());
		// A request without a ParamCommand at index 1 gets an empty one, so param is never null.
		ParamCommand param = req.getCommandcount() > 1 && req.commandAt(1) instanceof ParamCommand
				? (ParamCommand) req.commandAt(1) : new ParamCommand();
		Connection con = null;
		try {
			con = getConnection();
			ParamCommand result = new ParamCommand();
			DBTableModel dbmodel = null;
			if (action.equals("新建目录")) {
				result.addParam("dirid", createDir(con, userinfo, param.getValue("dirname"), param.getValue("parentdirid")));
			} else if (action.equals("删除目录")) {
				deleteDir(con, param.getValue("dirid"), "true".equals(param.getValue("delfiles")));
			} else if (action.equals("移动目录")) {
				moveDir(con, param.getValue("dirid"), param.getValue("toparentdirid"));
			} else if (action.equals("删除文件")) {
				// fileids are joined with colons, and empty pieces are skipped: "12::15" deletes
				// files 12 and 15.
				String[] ids = param.getValue("fileids").split(":");
				for (int i = 0; i < ids.length; i++) {
					if (ids[i].length() > 0)
						deleteFile(con, ids[i]);
				}
			} else if (action.equals("订阅目录")) {
				// The old row is deleted before the new one is inserted, so each employee has one
				// subscription row per folder, and a new orderflag replaces the old one.
				DeleteHelper dh = new DeleteHelper("delete from np_efiles_dir_order where employeeid=? and dirid=?");
				dh.bindParam(param.getValue("employeeid"));
				dh.bindParam(param.getValue("dirid"));
				dh.executeDelete(con);
				InsertHelper ih = new InsertHelper("np_efiles_dir_order");
				ih.bindParam("employeeid", param.getValue("employeeid"));
				ih.bindParam("dirid", param.getValue("dirid"));
				ih.bindParam("orderflag", param.getValue("orderflag"));
				ih.executeInsert(con);
			} else if (action.equals("重建索引")) {
				// Files are reindexed folder by folder over the whole subtree, taking at most
				// 1000000 files per folder.
				Vector<String> dirids = subtree(con, param.getValue("dirid"));
				for (int i = 0; i < dirids.size(); i++) {
					SelectHelper sh = new SelectHelper("select fileid,filename from np_efiles_file where dirid=?");
					sh.bindParam(dirids.get(i));
					DBTableModel files = sh.executeSelect(con, 0, 1000000);
					for (int r = 0; r < files.getRowCount(); r++) {
						index(con, files.getItemValue(r, "fileid"), files.getItemValue(r, "filename"));
					}
				}
			} else if (action.equals("搜索文件")) {
				dbmodel = search(con, param.getValue("searchtext"));
			} else if (action.equals("上传文件")) {
				result.addParam("fileid", uploadFile(con, userinfo, param,
						req.getCommandcount() > 2 ? (BinfileCommand) req.commandAt(2) : null));
			} else if (action.equals("重算文件数量")) {
				result.addParam("filecount", String.valueOf(recountOpfiles(con, param.getValue("opid"))));
			} else if (action.equals("保存图片大小限制")) {
				DeleteHelper dh = new DeleteHelper("delete from np_param where paramname=?");
				dh.bindParam("图片大小限制");
				dh.executeDelete(con);
				InsertHelper ih = new InsertHelper("np_param");
				ih.bindParam("paramname", "图片大小限制");
				// Long.parseLong both checks and normalizes the number: "0100" is stored as "100",
				// and a non-number throws, so the transaction rolls back with an error reply.
				ih.bindParam("paramvalue", String.valueOf(Long.parseLong(param.getValue("imagesize"))));
				ih.executeInsert(con);
			} else {
				// Unknown actions return before any commit or reply, so other processors may still
				// handle them.
				return -1;
			}
			con.commit();
			// The reply is always "+OK" followed by one command: a DataCommand for a search, or
			// otherwise the ParamCommand of results, which may be empty.
			resp.addCommand("+OK");
			if (dbmodel != null) {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(dbmodel);
				resp.addCommand(dc);
			} else {
				resp.addCommand(result);
			}
		} catch (Exception e) {
			// Any failure undoes every database change made by the action and sends "-ERROR:" plus
			// the message. Disk changes that were already made stay in place.
			logger.error("ERROR " + command, e);
			if (con != null)
				con.rollback();
			resp.addCommand("-ERROR:" + e.getMessage());
		} finally {
			close(con);
		}
		return 0;
	}

	static DBTableModel dirRow(Connection con, String dirid) throws Exception {
		SelectHelper sh = new SelectHelper("select * from np_efiles_dir where dirid=?");
		sh.bindParam(dirid);
		DBTableModel dm = sh.executeSelect(con, 0, 1);
		// Throwing here makes any action that names a missing folder fail and roll back.
		if (dm.getRowCount() == 0)
			throw new Exception("找不到目录" + dirid);
		return dm;
	}

	static File uri2file(String uri) throws Exception {
		File root = FileuriManagerServer.getInstance().getEfilesrootdir();
		// Fails with a clear message when no efiles root directory has been set, before any path
		// is resolved.
		if (root == null)
			throw new Exception("先进行参数设置，设置电子档案根目录");
		return FileuriManagerServer.getInstance().fileuri2file(FileURI.parse(uri));
	}

	/**
	 * A name of one path element: no separator, not "." or "..".
	 */
	static String checkName(String name) throws Exception {
		// The name is trimmed first, so " a.txt " becomes "a.txt", while "../x" or "a\b" is
		// rejected because it contains a separator.
		name = name == null ? "" : name.trim();
		if (name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf('\\') >= 0)
			throw new Exception("名称无效:" + name);
		return name;
	}

	/**
	 * 新建目录: row and folder parent/name; a folder of that name already there is returned as it is.
	 */
	String createDir(Connection con, Userruninfo userinfo, String dirname, String parentdirid) throws Exception {
		dirname = checkName(dirname);
		// dirid<>0 keeps the root row from being matched as an existing child.
		SelectHelper sh = new SelectHelper("select dirid from np_efiles_dir where parentdirid=? and dirname=? and dirid<>0");
		sh.bindParam(parentdirid);
		sh.bindParam(dirname);
		DBTableModel old = sh.executeSelect(con, 0, 1);
		String diruri = FileURI.createEfilesfile(dirRow(con, parentdirid).getItemValue(0, "diruri"), dirname).toString();
		File dir = uri2file(diruri);
		// mkdirs returns false when the folder already exists, so the result is checked with
		// isDirectory instead.
		dir.mkdirs();
		if (!dir.isDirectory())
			throw new Exception("建目录失败:" + dir.getAbsolutePath());
		// An existing row for the same name is returned only after its folder has been made sure
		// to exist on disk.
		if (old.getRowCount() > 0)
			return old.getItemValue(0, "dirid");
		String dirid = DBModel2Jdbc.getSeqvalue(con, "np_efiles_dir_seq");
		InsertHelper ih = new InsertHelper("np_efiles_dir");
		ih.bindParam("dirid", dirid);
		ih.bindParam("dirname", dirname);
		ih.bindParam("diruri", diruri);
		ih.bindParam("comefrom", String.valueOf(Efilesparam.COMEFROM_INDEPENDENT));
		ih.bindParam("creemployeeid", userinfo.getUserid());
		ih.bindSysdate("credate");
		ih.bindParam("parentdirid", parentdirid);
		ih.executeInsert(con);
		// Subscribers of the parent folder whose orderflag contains 新建目录 are told about the new
		// folder.
		notifySubscribers(con, userinfo, parentdirid, "新建目录", "新建了目录" + dirname);
		return dirid;
	}

	/**
	 * Sends the subscribers of dirid whose orderflag holds what a message as 发送消息 sends one
	 * (np_message sent, a np_message_received row for each): "电子档案目录<folder>" then text.
	 */
	static void notifySubscribers(Connection con, Userruninfo userinfo, String dirid, String what, String text)
			throws Exception {
		SelectHelper sh = new SelectHelper("select employeeid from np_efiles_dir_order where dirid=? and orderflag like ?");
		sh.bindParam(dirid);
		// orderflag is matched as a substring, so one flag string can hold several event names.
		sh.bindParam("%" + what + "%");
		DBTableModel subscribers = sh.executeSelect(con, 0, 100000);
		if (subscribers.getRowCount() == 0)
			return;
		StringBuffer touserid = new StringBuffer();
		for (int r = 0; r < subscribers.getRowCount(); r++) {
			// Employee ids are joined with commas into one touserid, for example "3,7", and each
			// of them also gets its own np_message_received row.
			touserid.append(r > 0 ? "," : "").append(subscribers.getItemValue(r, "employeeid"));
		}
		String msgid = DBModel2Jdbc.getSeqvalue(con, "np_message_seq");
		InsertHelper ih = new InsertHelper("np_message");
		ih.bindParam("msgid", msgid);
		ih.bindParam("fromuserid", userinfo.getUserid());
		ih.bindParam("touserid", touserid.toString());
		ih.bindParam("msg", "电子档案目录" + dirRow(con, dirid).getItemValue(0, "dirname") + text);
		ih.bindParam("usestatus", "2");
		ih.bindSysdate("senddate");
		ih.executeInsert(con);
		for (int r = 0; r < subscribers.getRowCount(); r++) {
			ih = new InsertHelper("np_message_received");
			ih.bindParam("msgid", msgid);
			ih.bindParam("touserid", subscribers.getItemValue(r, "employeeid"));
			ih.bindParam("usestatus", "2");
			ih.executeInsert(con);
		}
	}

	/**
	 * The folder and all below it, the folder first.
	 */
	static Vector<String> subtree(Connection con, String dirid) throws Exception {
		Vector<String> ids = new Vector<String>();
		ids.add(dirRow(con, dirid).getItemValue(0, "dirid"));
		// The list grows while it is walked, giving a breadth-first order. The condition
		// dirid<>parentdirid stops a row that is its own parent from being added again and again.
		for (int i = 0; i < ids.size(); i++) {
			SelectHelper sh = new SelectHelper("select dirid from np_efiles_dir where parentdirid=? and dirid<>parentdirid");
			sh.bindParam(ids.get(i));
			DBTableModel dm = sh.executeSelect(con, 0, 1000000);
			for (int r = 0; r < dm.getRowCount(); r++) {
				ids.add(dm.getItemValue(r, "dirid"));
			}
		}
		return ids;
	}

	/**
	 * 删除目录: the rows of the folder, its subfolders and their files; with delfiles also the
	 * folder on disk.
	 */
	void deleteDir(Connection con, String dirid, boolean delfiles) throws Exception {
		// Folder 0 is the root and can be neither deleted nor moved.
		if ("0".equals(dirid))
			throw new Exception("不能删除根目录");
		// The disk path is resolved before the rows are deleted, because dirRow can no longer find
		// the folder afterwards.
		File dir = uri2file(dirRow(con, dirid).getItemValue(0, "diruri"));
		Vector<String> ids = subtree(con, dirid);
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			// The auth and index rows are deleted first, because they find their files through
			// np_efiles_file, and the folder row itself goes last.
			String[] sqls = { "delete from np_efiles_file_auth where fileid in (select fileid from np_efiles_file where dirid=?)",
					"delete from np_efiles_file_index where fileid in (select fileid from np_efiles_file where dirid=?)",
					"delete from np_efiles_file where dirid=?", "delete from np_efiles_dir_auth where dirid=?",
					"delete from np_efiles_dir_order where dirid=?", "delete from np_efiles_dir where dirid=?" };
			for (int s = 0; s < sqls.length; s++) {
				DeleteHelper dh = new DeleteHelper(sqls[s]);
				dh.bindParam(id);
				dh.executeDelete(con);
			}
		}
		if (delfiles)
			deleteTree(dir);
	}

	static void deleteTree(File f) {
		File[] subs = f.listFiles();
		// Children are removed before their parent because File.delete fails on a non-empty
		// folder. Failed deletions are ignored.
		for (int i = 0; subs != null && i < subs.length; i++) {
			deleteTree(subs[i]);
		}
		f.delete();
	}

	/**
	 * 移动目录: the folder goes under toparentdirid, on disk and in the uris of it, its subfolders
	 * and their files.
	 */
	void moveDir(Connection con, String dirid, String toparentdirid) throws Exception {
		if ("0".equals(dirid))
			throw new Exception("不能移动根目录");
		// Moving into the folder itself or any folder below it is refused, since the subtree would
		// then hang below itself.
		if (subtree(con, dirid).contains(dirRow(con, toparentdirid).getItemValue(0, "dirid")))
			throw new Exception("不能移动到自己或下级目录中");
		DBTableModel dir = dirRow(con, dirid);
		String olduri = dir.getItemValue(0, "diruri");
		String newuri = FileURI.createEfilesfile(dirRow(con, toparentdirid).getItemValue(0, "diruri"),
				dir.getItemValue(0, "dirname")).toString();
		File from = uri2file(olduri);
		File to = uri2file(newuri);
		// An existing target is refused, so renameTo never merges into or overwrites a folder. A
		// folder missing on disk is moved only in the rows.
		if (to.exists())
			throw new Exception("目标目录中已有" + dir.getItemValue(0, "dirname"));
		to.getParentFile().mkdirs();
		if (from.exists() && !from.renameTo(to))
			throw new Exception("移动目录失败:" + from.getAbsolutePath());
		UpdateHelper uh = new UpdateHelper("update np_efiles_dir set parentdirid=? where dirid=?");
		uh.bindParam(toparentdirid);
		uh.bindParam(dirid);
		uh.executeUpdate(con);
		// substr cuts off the old prefix, which is then replaced: with olduri "a/b",
		// substr("a/b/c", 4) gives "/c" and the new uri becomes newuri + "/c". For the folder
		// itself nothing is left after the prefix, so its uri becomes newuri.
		String[] sqls = { "update np_efiles_dir set diruri=?||substr(diruri,?) where diruri=? or diruri like ? escape '\\'",
				"update np_efiles_file set fileuri=?||substr(fileuri,?) where fileuri like ? escape '\\'" };
		for (int s = 0; s < sqls.length; s++) {
			uh = new UpdateHelper(sqls[s]);
			uh.bindParam(newuri);
			uh.bindParam(String.valueOf(olduri.length() + 1));
			if (s == 0)
				uh.bindParam(olduri);
			// LIKE special characters in olduri are escaped so they match literally, and the
			// appended "/%" matches only uris below the folder, so "a/bc" is not taken for a child
			// of "a/b".
			uh.bindParam(olduri.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%");
			uh.executeUpdate(con);
		}
	}

	void deleteFile(Connection con, String fileid) throws Exception {
		SelectHelper sh = new SelectHelper("select fileuri from np_efiles_file where fileid=?");
		sh.bindParam(fileid);
		DBTableModel dm = sh.executeSelect(con, 0, 1);
		if (dm.getRowCount() == 0)
			return;
		String[] sqls = { "delete from np_efiles_file_auth where fileid=?", "delete from np_efiles_file_index where fileid=?",
				"delete from np_efiles_file where fileid=?" };
		for (int s = 0; s < sqls.length; s++) {
			DeleteHelper dh = new DeleteHelper(sqls[s]);
			dh.bindParam(fileid);
			dh.executeDelete(con);
		}
		// The disk file is removed after its rows are deleted, and the result of delete is not
		// checked.
		uri2file(dm.getItemValue(0, "fileuri")).delete();
	}

	/**
	 * 上传文件: withfile writes the chunk at startpos; finished registers the file in its folder (a
	 * file of that name there is updated).
	 */
	String uploadFile(Connection con, Userruninfo userinfo, ParamCommand param, BinfileCommand bin) throws Exception {
		String dirid = param.getValue("dirid");
		String filename = checkName(param.getValue("filename"));
		String fileuri = FileURI.createEfilesfile(dirRow(con, dirid).getItemValue(0, "diruri"), filename).toString();
		File file = uri2file(fileuri);
		if ("true".equals(param.getValue("withfile"))) {
			long startpos = Long.parseLong(param.getValue("startpos"));
			file.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				// The first chunk truncates the file, so uploading a shorter file again leaves
				// none of the old tail behind.
				if (startpos == 0)
					raf.setLength(0);
				raf.seek(startpos);
				if (bin != null)
					raf.write(bin.getBindata());
			} finally {
				raf.close();
			}
		}
		// Until finished is "true", only the chunk is written and an empty fileid is returned. A
		// call that has finished but sends no withfile only registers a file that is already on
		// disk.
		if (!"true".equals(param.getValue("finished")))
			return "";
		if (!file.isFile())
			throw new Exception("服务器上没有文件" + filename);
		SelectHelper sh = new SelectHelper("select fileid from np_efiles_file where dirid=? and filename=?");
		sh.bindParam(dirid);
		sh.bindParam(filename);
		DBTableModel old = sh.executeSelect(con, 0, 1);
		String fileid;
		if (old.getRowCount() > 0) {
			fileid = old.getItemValue(0, "fileid");
			// Uploading a name that already exists in the folder updates its row and sets
			// usestatus to 1 again, so the fileid stays the same.
			UpdateHelper uh = new UpdateHelper("update np_efiles_file set explain=?,filesize=?,modifyemployeeid=?,modifydate=sysdate,usestatus=1 where fileid=?");
			uh.bindParam(param.getValue("explain"));
			uh.bindParam(String.valueOf(file.length()));
			uh.bindParam(userinfo.getUserid());
			uh.bindParam(fileid);
			uh.executeUpdate(con);
		} else {
			fileid = DBModel2Jdbc.getSeqvalue(con, "np_efiles_file_seq");
			int dot = filename.lastIndexOf('.');
			InsertHelper ih = new InsertHelper("np_efiles_file");
			ih.bindParam("fileid", fileid);
			ih.bindParam("dirid", dirid);
			ih.bindParam("filename", filename);
			ih.bindParam("fileuri", fileuri);
			ih.bindParam("explain", param.getValue("explain"));
			ih.bindParam("comefrom", String.valueOf(Efilesparam.COMEFROM_INDEPENDENT));
			ih.bindParam("creemployeeid", userinfo.getUserid());
			ih.bindSysdate("credate");
			// The extension is stored in lower case: "Report.PDF" gives "pdf", and a name with no
			// dot gives "".
			ih.bindParam("filetype", dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "");
			ih.bindParam("filesize", String.valueOf(file.length()));
			ih.bindParam("usestatus", "1");
			ih.executeInsert(con);
		}
		// The index is refreshed and subscribers whose orderflag contains 文件更新 are told, for new
		// and for updated files alike.
		index(con, fileid, filename);
		notifySubscribers(con, userinfo, dirid, "文件更新", "有文件更新:" + filename);
		return fileid;
	}

	/**
	 * Pinyin initials of a name: 标准接口.txt gives bzjk.txt; other characters in lower case.
	 */
	public static String pinyinInitials(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only characters above 127 are looked up, and only the first reading of a character
			// with several readings is used. A character with no reading falls back to its
			// lower-case form.
			String[] py = c > 127 ? PinyinHelper.toHanyuPinyinStringArray(c) : null;
			sb.append(py != null && py.length > 0 && py[0].length() > 0 ? py[0].charAt(0) : Character.toLowerCase(c));
		}
		return sb.toString();
	}

	static void index(Connection con, String fileid, String filename) throws Exception {
		// The old row is deleted first, so each file keeps one index row.
		DeleteHelper dh = new DeleteHelper("delete from np_efiles_file_index where fileid=?");
		dh.bindParam(fileid);
		dh.executeDelete(con);
		InsertHelper ih = new InsertHelper("np_efiles_file_index");
		ih.bindParam("fileid", fileid);
		ih.bindParam("pinyin", pinyinInitials(filename));
		ih.executeInsert(con);
	}

	/**
	 * 搜索文件: words in the name or summary; pinyin initials from the first character, or anywhere
	 * after a leading "*".
	 */
	static DBTableModel search(Connection con, String text) throws Exception {
		text = text == null ? "" : text.trim();
		String word = text.startsWith("*") ? text.substring(1) : text;
		// LIKE special characters typed by the user are escaped, so "50%" searches for those exact
		// characters.
		String like = "%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		SelectHelper sh = new SelectHelper("select filename,explain,filesize,credate,creemployeename,fileid,fileuri"
				+ " from np_efiles_file_v f where usestatus=1 and (filename like ? escape '\\' or explain like ? escape '\\'"
				+ " or exists(select 1 from np_efiles_file_index i where i.fileid=f.fileid and i.pinyin like ? escape '\\'))"
				+ " order by filename");
		sh.bindParam(like);
		sh.bindParam(like);
		// Without a leading "*", the leading "%" is dropped so the initials must match from the
		// start: "bz" becomes "bz%" and matches "bzjk.txt". With "*bz" the pattern is "%bz%".
		sh.bindParam(text.startsWith("*") ? like.toLowerCase() : like.substring(1).toLowerCase());
		// At most 1000 files are returned, and only those with usestatus 1.
		return sh.executeSelect(con, 0, 1000);
	}

	/**
	 * 重算文件数量: the op's attachment rows against the files on disk; rows whose file is gone are
	 * removed, sizes are read again. Returns the count left.
	 */
	static int recountOpfiles(Connection con, String opid) throws Exception {
		SelectHelper sh = new SelectHelper("select * from np_efiles_op_file where opid=?");
		sh.bindParam(opid);
		DBTableModel dm = sh.executeSelect(con, 0, 1000000);
		int count = 0;
		for (int r = 0; r < dm.getRowCount(); r++) {
			// The disk path comes from the row's opid, steclassname, pkid, classname and filename,
			// not from a stored uri.
			File f = FileuriManagerServer.getInstance().fileuri2file(FileURI.createOpefiles(opid,
					dm.getItemValue(r, "steclassname"), dm.getItemValue(r, "pkid"), dm.getItemValue(r, "classname"),
					dm.getItemValue(r, "filename")));
			// A row whose file is present gets its size refreshed and is counted. A row whose file
			// is missing is deleted, so the returned count matches the files now on disk.
			if (f.isFile()) {
				UpdateHelper uh = new UpdateHelper("update np_efiles_op_file set filesize=? where fileid=?");
				uh.bindParam(String.valueOf(f.length()));
				uh.bindParam(dm.getItemValue(r, "fileid"));
				uh.executeUpdate(con);
				count++;
			} else {
				DeleteHelper dh = new DeleteHelper("delete from np_efiles_op_file where fileid=?");
				dh.bindParam(dm.getItemValue(r, "fileid"));
				dh.executeDelete(con);
			}
		}
		return count;
	}
}
