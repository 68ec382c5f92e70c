/*
 * Maps a FileURI to a local File on the server side by testing each supported URI kind in a fixed
 * order and resolving the relative part against a root directory. The roots come from several
 * places: the application directory found by guessAppdir, the user home, a root read once from the
 * database when the instance is built, or a directory supplied by a message manager loaded by
 * reflection on first use. Every branch passes through resolveInside, so a path that canonicalizes
 * outside its root throws instead of being returned. A URI that matches no branch also throws.
 */
package com.callebex.p2p.task;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.message.client.IMMessageManagerIF;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Category;

public class FileuriManagerServer {
	private static FileuriManagerServer instance = null;

	/**
	 * Builds the shared instance lazily on the first call, and building it also runs the database
	 * lookup of the efiles root.
	 */
	public static FileuriManagerServer getInstance() {
		if (instance == null)
			instance = new FileuriManagerServer();
		return instance;
	}

	Category logger = Category.getInstance(FileuriManagerServer.class);
	/**
	 * Root for efiles and opefiles URIs; it stays null when the database lookup finds no row or
	 * fails.
	 */
	private File efilesRootdir = null;

	public FileuriManagerServer() {
		loadEfilerootdir();
	}

	/**
	 * Branches are tested top to bottom and the first match wins; the returned File may not exist
	 * yet, because only its path is checked.
	 */
	public File fileuri2file(FileURI fileuri) throws Exception {
		if (fileuri.isNpserverlibjar()) {
			Date uploaddate = null;
			File libdir = this.getServerLibrarydir();
			File realfile = resolveInside(libdir, fileuri.getFilename());
			return realfile;
		}

		if (fileuri.isRecordfile()) {
			String filegroupid = fileuri.getFilegroupid();
			String filename = fileuri.getFilename();
			Properties pro = System.getProperties();
			String userhome = (String) pro.get("user.home");
			// Record files sit under a fixed folder in the user home, with one subfolder per file
			// group id.
			File uploadRootdir = new File(userhome + "/上传文件存储");
			File realfile = resolveInside(uploadRootdir, filegroupid + "/" + filename);
			logger.debug("file uri=" + fileuri + ",f=" + realfile.getAbsolutePath());
			return realfile;
		}

		if (fileuri.toString().startsWith("fileuri://com/callebex/npserver/efiles")) {
			// Strips the prefix and one leading slash so the rest resolves relative to the efiles
			// root rather than as an absolute path.
			String path = fileuri.toString().substring("fileuri://com/callebex/npserver/efiles".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			return resolveInside(this.getEfilesrootdir(), path);
		}

		if (fileuri.toString().startsWith("fileuri://com/callebex/npserver/opefiles")) {
			// The +1 drops the slash after the prefix. The rest must split into exactly five
			// segments (org code, org name, app code, app name, file name), for example a/b/c/d/e,
			// or the URI is rejected.
			String s = fileuri.toString().substring("fileuri://com/callebex/npserver/opefiles".length() + 1);
			String[] ss = s.split("/");
			if (ss.length != 5)
				throw new Exception("错误的功能文件uri:" + fileuri.toString());
			String orgcode = ss[0];
			String orgname = ss[1];
			String appcode = ss[2];
			String appname = ss[3];
			String filename = ss[4];
			return resolveInside(this.getOpefilesrootdir(),
					orgcode + "/" + orgname + "/" + appcode + "/" + appname + "/" + filename);
		}

		if (fileuri.toString().startsWith("fileuri://com/callebex/npserver/nsns")) {
			// The message manager is loaded by class name on first use and cached in the field. If
			// loading fails, the error is logged and reported as the product not being installed.
			if (messageManager == null) {
				try {
					messageManager = (IMMessageManagerIF) Class.forName("com.callebex.sns.im.IMReceManager").newInstance();
				} catch (Exception e) {
					logger.error("Error", e);
					throw new Exception("没有安装企业社区产品。");
				}
			}
			File messagerootdir = messageManager.getMessagerootdir();
			String path = fileuri.toString().substring("fileuri://com/callebex/npserver/nsns".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			return resolveInside(messagerootdir, path);
		}

		if (fileuri.isNpservermoduleinstall()) {
			// Module install and databridge files use CurrentappHelper.guessAppdir, while the
			// branches below use this class's own guessAppdir.
			File appdir = CurrentappHelper.guessAppdir();
			File dir = new File(appdir, "WEB-INF/install");
			File realfile = resolveInside(dir, fileuri.getFilename());
			return realfile;
		}
		
		if (fileuri.isNpdatabridgeplanzip()) {
			File appdir = CurrentappHelper.guessAppdir();
			File dir = new File(appdir, "WEB-INF/databridgeplan");
			File realfile = resolveInside(dir, fileuri.getFilename());
			return realfile;
		}

		if (fileuri.isWebinfo()) {
			String path = fileuri.toString().substring("fileuri://com/callebex/npserver/webinfo".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			File appdir = this.guessAppdir();
			File webinfodir = new File(appdir, "WEB-INF");
			return resolveInside(webinfodir, path);
		}

		if (fileuri.isPublichtml()) {
			String path = fileuri.toString().substring("fileuri://com/callebex/npserver/publichtml".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			File appdir = this.guessAppdir();
			return resolveInside(appdir, path);
		}

		if (fileuri.isLogfile()) {
			String path = fileuri.toString().substring("fileuri://com/callebex/npserver/logs".length());
			if (path.startsWith("/"))
				path = path.substring(1);
			File appdir = this.guessAppdir();
			File logdir = new File(appdir, "logs");
			return resolveInside(logdir, path);
		}

		throw new Exception("不明fileuri:" + fileuri);
	}

	/**
	 * Canonicalizes both the base and the target, so ".." segments and links are resolved first.
	 * Example: base /data/up with path "../x" gives /data/x, which lies outside /data/up/ and
	 * throws. The returned File is the uncanonicalized one.
	 */
	private static File resolveInside(File basedir, String path) throws Exception {
		File f = new File(basedir, path);
		// When basedir is null, the current directory stands in as the base, matching how new
		// File(null, path) resolves.
		String base = (basedir == null ? new File("") : basedir).getCanonicalFile().getPath();
		String target = f.getCanonicalFile().getPath();
		// Adding the separator stops a sibling that shares the prefix from passing. For base
		// /data/up, the target /data/up2/f does not start with /data/up/ and is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new Exception("错误的文件路径:" + path);
		return f;
	}

	/**
	 * 寻找应用目录，兼容参数和类路径查找
	 */
	public static File guessAppdir() {
		// The nphome system property, when set and non-empty, takes precedence over locating the
		// class file.
		String nphome = System.getProperty("nphome");
		if (nphome != null && nphome.length() > 0)
			return new File(nphome);
		URL u = FileuriManagerServer.class.getResource("FileuriManagerServer.class");
		if (u == null)
			return new File(".");
		String s = u.toString();
		// Example: jar:file:/opt/app/WEB-INF/lib/x.jar!/... is cut to jar:file:/opt/app, and
		// stripping the jar: and then file: prefixes below leaves /opt/app. Outside WEB-INF, the
		// build/classes marker is tried, and failing both the current directory is used.
		int p = s.indexOf("/WEB-INF/");
		if (p >= 0)
			s = s.substring(0, p);
		else {
			p = s.indexOf("build/classes/com/callebex/npserver");
			if (p < 0)
				return new File(".");
			else
				s = s.substring(0, p);
		}

		// The prefixes are stripped in this order, so a jar:file: URL loses both.
		if (s.startsWith("jar:"))
			s = s.substring(4);
		if (s.startsWith("file:"))
			s = s.substring(5);
		if (s.startsWith("zip:"))
			s = s.substring(4);
		return new File(s);
	}

	public static File getServerLibrarydir() {
		File appdir = guessAppdir();
		File libdir = new File(appdir, "WEB-INF/lib");
		return libdir;
	}

	public static File getClinetLibrarydir() {
		File appdir = guessAppdir();
		File libdir = new File(appdir, "lib");
		return libdir;
	}

	IMMessageManagerIF messageManager;

	/**
	 * Reads the root from the first row of np_efiles_param for the bound parameter name. Any error
	 * is only logged and leaves efilesRootdir unchanged.
	 */
	public void loadEfilerootdir() {
		Connection con = null;
		try {
			con = DBConnectPoolFactory.getInstance().getConnection();
			SelectHelper s = new SelectHelper("select * from np_efiles_param where paramname=?");
			s.bindParam("根目录");
			DBTableModel dbt = s.executeSelect(con, 0, 1);
			if (dbt.getRowCount() > 0) {
				efilesRootdir = new File(dbt.getItemValue(0, "paramvalue"));
			}
		} catch (Exception e) {
			logger.error("Error", e);
		} finally {
			// The connection is returned in finally whether or not the query succeeded.
			if (con != null)
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
	}

	public File getEfilesrootdir() {
		return efilesRootdir;
	}

	public File getOpefilesrootdir() {
		// Opefiles live in a fixed subfolder of the efiles root; with a null root this becomes a
		// relative path.
		return new File(efilesRootdir, "功能电子档案");
	}

	public static void main(String[] args) {
		// Sets debug and development parameters before resolving a sample opefiles URI, since the
		// instance reads its root from the database when built.
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "db_user";
		DefaultNPParam.debugdbpasswd = "db_password";
		DefaultNPParam.prodcontext = "npserver";
		FileURI fileuri = FileURI.createOpefiles("3", "总单", "7", "营业执照", "证.jpg");
		try {
			FileuriManagerServer.getInstance().fileuri2file(fileuri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
