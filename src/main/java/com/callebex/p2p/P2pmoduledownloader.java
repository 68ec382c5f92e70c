/*
 * Finds a product module or launcher jar in a list supplied by the server, downloads it into the
 * local library directory and returns the resulting File, or null on failure. downloadModule is
 * the entry point: for product "launcher" it hands off to downloadLauncherJar, and otherwise it
 * scans moduleList. Both paths first try the mirrors from loadMirrorList through
 * downloadFromMirrors. A mirror copy is kept only if matchesExpected confirms its length and MD5;
 * otherwise it is deleted and the file is fetched from the server with Unifiledownloader. Both
 * lists are cached on the instance, so later calls reuse them without asking the server again.
 */
package com.callebex.p2p;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.env.Configer;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.mirror.MirrorDownload;
import com.callebex.p2p.task.FileURI;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.log4j.Category;

/**
 * 产品模块下载器。
 * 支持本地缓存及多个数据源下载：先尝试镜像，失败后从服务器下载。
 * 使用downloadModule()下载，返回null表示失败。
 */
public class P2pmoduledownloader {
	Category logger = Category.getInstance(P2pmoduledownloader.class);

	boolean loadingFlag = false;
	String errorMessage = "";
	boolean readyFlag = false;

	/**
	 *  dbmodel 使用下列列
	 *	prodname
	 *	modulename
	 *	clientjar
	 *	clientfilelength
	 *	clientjarmd5
	 */
	DBTableModel moduleList = null;

	
	/**
	 *	jarfilename
	 *	md5
	 *	clientfilelength
	 */
	DBTableModel launcherList = null;
	
	/**
	 * 下载模块列表,下载后丢进moduleList.
	 */
	public DBTableModel downloadModulelist() throws Exception {
		logger.info("begin downloadmodules");
		ClientRequest req =  new ClientRequest("npclient:downloadmodules");
		ServerResponse resultResp = null;
		
		try {
			resultResp = SendHelper.sendRequest(req);
			String mcom = ((StringCommand) resultResp.commandAt(0)).getString();
			// The first command of the reply is a status string. Anything not starting with "+OK"
			// is rethrown as an exception carrying that text, so callers see the server's message.
			if (!mcom.startsWith("+OK")) {
				throw new Exception(mcom);
			}
			DBTableModel dm = null;
			// The second command carries the table. Storing it in moduleList means downloadModule
			// fetches the list at most once per instance, as long as it stays non-null.
			dm = ((DataCommand) resultResp.commandAt(1)).getDbmodel();
		
			moduleList = dm;
			return dm;
		} catch (Exception e) {
			logger.error("ERROR", e);
			throw e;
		}
	}

	/**
	 * 下载启动jar包列表,下载后丢进launcherList.
	 * @throws Exception
	 */
	public void downloadLauncherlist() throws Exception {
		ClientRequest req = new ClientRequest("npclient:downloadlaunchers");
		ServerResponse resultResp;
		try {
			resultResp = SendHelper.sendRequest(req);
		} catch (Exception e) {
			// A send failure is only logged, so launcherList is not assigned. downloadLauncherJar
			// checks for that after calling this method.
			logger.error("ERROR", e);
			return;			
		}
		String resultCommand = resultResp.getCommand();
		String subresp1 = resultCommand;
		// A status other than OK is logged and dropped in the same way, again leaving launcherList
		// unassigned.
		if (!subresp1.startsWith("+OK")) {
			logger.error(subresp1);
			return;
		}

		DBTableModel dm = null;
		dm = ((DataCommand) resultResp.commandAt(1)).getDbmodel();
		this.launcherList = dm;
	}

	/**
	 * 下载启动器库和模块库。
	 * @param productname 产品名称,为"launcher"时下载启动jar包
	 * @param modulename 模块名称
	 * @return 下载好的文件对象。已经在本地下载好。
	 */
	public File downloadModule(String productname, String modulename,boolean withdlg,boolean puttingcache) {
		// Launcher jars come from a separate list keyed only by file name, so productname is not
		// matched any further on that path.
		if ("launcher".equals(productname)) {
			return this.downloadLauncherJar(modulename,withdlg,puttingcache);
		}
		// The module list is fetched lazily, once. A failure here ends the download with null.
		if (this.moduleList == null ) {
			try {
				downloadModulelist();
			} catch (Exception e) {
				logger.error("Error", e);
				return null;
			}
		}
		boolean hasModule = false;
		String modulecode = "";
		long modulejarlength = 0;
		String modulejarmd5 = "";
		String modulejar = "";

		// A linear scan finds the first row whose prodname and modulename both match. Its MD5,
		// length and jar name drive verification and the target file. A non-numeric
		// clientfilelength makes parseInt throw, and that exception is not caught in this method.
		for (int i=0; i<moduleList.getRowCount(); i++) {
			String product = moduleList.getItemValue(i,"prodname");
			String modulename1 = moduleList.getItemValue(i,"modulename");
			if (product.equals(productname) && modulename1.equals(modulename)) {
				 hasModule = true;
				 modulejarmd5 =  moduleList.getItemValue(i,"clientjarmd5");
				 modulejarlength=Integer.parseInt( moduleList.getItemValue(i,"clientfilelength"));
				 modulejar = moduleList.getItemValue(i,"clientjar");
				break;
			}
		}
			
		if (!hasModule) {
			logger.error("没有产品" + productname +",模块" +modulename);
			return null;
		}
		

		// A matching row with an empty clientjar cannot name a target file, so besides the log
		// entry the user is shown an error dialog.
		if (modulejar.length() == 0) {
			String errormsg = "产品:"+productname+",模块:"+modulename+",找不到对应jar包。";
			logger.error(errormsg);
			CMessageDialog.errorMessage((Frame)null,"错误",errormsg);
			return null;
		}
		

		logger.debug("modulename=" + modulename + ",jarfilename=" + modulejar);

		FileURI m_src = null;
		File m_dst = null;
		File libdir = null;
		// puttingcache chooses the "cache" subdirectory of the library directory instead of the
		// library directory itself. The folder is created when it is missing.
		if (puttingcache)
			libdir = new File(CurrentdirHelper.getLibdir(), "cache");
		else
			libdir = CurrentdirHelper.getLibdir();
		if (!libdir.exists())
			libdir.mkdirs();
		m_dst = new File(libdir, modulejar);
		m_src = FileURI.createNplibjar(modulejar);

		// No null check is needed here, because downloadFromMirrors returns -1 for a null list,
		// which leads straight to the server download.
		DBTableModel m =  loadMirrorList();
		if(this.downloadFromMirrors(m, m_dst) ==0){
			// A mirror copy is kept only if it matches the listed length and MD5. Otherwise it is
			// deleted before the server download writes the file again.
			if (matchesExpected(m_dst, modulejarlength, modulejarmd5)) {
				logger.info("从镜像下载成功"+m_dst.getAbsolutePath());
				return m_dst;
			}
			logger.error("镜像文件长度或MD5不符:"+m_dst.getAbsolutePath());
			m_dst.delete();
		}
		
		Unifiledownloader downloader = new Unifiledownloader(m_src, m_dst,"模块:"+modulename,withdlg);
		try {
			int ret = downloader.downloadfile();
			// Any non-negative result from Unifiledownloader counts as success, and the file is
			// returned without a matchesExpected check. The finally block calls close() on every
			// outcome.
			if (ret >= 0) {
				return m_dst;
			}
		} catch (Exception e1) {
			logger.error("Error", e1);
			CMessageDialog.errorMessage((Frame)null,"错误",e1.getMessage());
		} finally {
			downloader.close();
		}
		return null;
	}




	/**
	 * 下载名称为jarfilename的启动jar包
	 */
	private File downloadLauncherJar(String jarfilename,boolean withdlg,boolean puttingcache) {
		if (this.launcherList == null) {
			try {
				this.downloadLauncherlist();
			} catch (Exception e) {
				logger.error("Error",e);
				return null;
			}
			// This check is required because downloadLauncherlist logs and returns, rather than
			// throwing, when the request or the status fails.
			if (this.launcherList == null) {
				return null;
			}
		}
		
		boolean hasModule = false;
		String modulecode = "";
		long modulejarlength = 0;
		String modulejarmd5 = "";
		String modulejar = "";

		DBTableModel mirrorlist = this.loadMirrorList();
		for (int i=0; i<this.launcherList.getRowCount(); i++) {
			String j = this.launcherList.getItemValue(i, "jarfilename");
			// Listed names may begin with a slash, which is stripped before comparing. For
			// example, "/a.jar" in the list matches a request for "a.jar".
			if (j.startsWith("/")) j = j.substring(1);
			if (j.equals(jarfilename)) {
				hasModule = true;
				modulejarmd5 = this.launcherList.getItemValue(i, "md5");
				modulejarlength = Integer.parseInt(this.launcherList.getItemValue(i, "clientfilelength"));
				break;
			}
		}
			
		if (!hasModule) {
			logger.error("没有启动jar包:\"" + jarfilename  + "\"");
			return null;
		}
		
		FileURI m_src = null;
		File m_dst = null;
		File libdir = null;

		if (puttingcache)
			libdir = new File(CurrentdirHelper.getLibdir(), "cache");
		else
			libdir = CurrentdirHelper.getLibdir();
		if (!libdir.exists())
			libdir.mkdirs();
		m_dst = new File(libdir, jarfilename);

		// Mirrors are tried only when the list has rows. A null or empty list goes straight to the
		// server.
		if( mirrorlist !=null && mirrorlist.getRowCount()>0){
			if(this.downloadFromMirrors(mirrorlist, m_dst) ==0){
				if (matchesExpected(m_dst, modulejarlength, modulejarmd5)) {
					logger.info("从镜像下载成功"+m_dst.getAbsolutePath());
					return m_dst;
				}
				logger.error("镜像文件长度或MD5不符:"+m_dst.getAbsolutePath());
				m_dst.delete();
			}
		}
		m_src = FileURI.createNplibjar(jarfilename);
		Unifiledownloader udownloader = new Unifiledownloader(m_src, m_dst, "启动jar:" + jarfilename, withdlg);

		try {
			int ret = udownloader.downloadfile();
			if (ret >= 0) {
				return m_dst;
			}
		} catch (Exception e1) {
			logger.error("Error", e1);
			CMessageDialog.errorMessage((Frame)null,"错误",e1.getMessage());
		} finally {
			udownloader.close();
		}
		return null;
	}
	


	/**
	 * 依次从镜像列表的downloadurl下载文件,成功返回0,否则返回-1
	 * @param mirrors
	 * @param m_dst
	 */
	private int downloadFromMirrors(DBTableModel mirrors,File m_dst){
		String filename = "";
		
		if (mirrors == null)
			return -1;
		filename = m_dst.getName();
		// Each row's downloadurl gets a trailing slash if it lacks one, and then the target file's
		// name is appended. For example, "mirror/lib" and "a.jar" give "mirror/lib/a.jar". The
		// first mirror whose MirrorDownload reports true wins. Exceptions, including a malformed
		// URL, are logged and the next row is tried.
		for(int row=0;row < mirrors.getRowCount(); row++){
			String dlurl = mirrors.getItemValue(row,"downloadurl");
			if (!dlurl.endsWith("/")) dlurl = dlurl+"/";
			String fullurl = dlurl+m_dst.getName();
			
			try {
				URL url = new URL(fullurl);
				MirrorDownload mirrordownloader = new MirrorDownload();
				boolean re = mirrordownloader.download(url,m_dst);
				if (re) return 0;
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
		return -1;
	}
	

	/**
	 * 检查下载文件的长度和MD5是否与列表中的一致
	 */
	private boolean matchesExpected(File f, long length, String md5) {
		// Length is compared first, so missing or wrongly sized files are never hashed. When the
		// expected MD5 is null or blank, the length check alone decides.
		if (!f.exists() || f.length() != length)
			return false;
		if (md5 == null || md5.trim().length() == 0)
			return true;
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
			// Each digest byte becomes two hex digits; for example, byte 0x0a gives "0a". The 0xff
			// mask keeps negative bytes from being sign-extended. The comparison ignores case and
			// the blanks around the expected value.
			StringBuffer sb = new StringBuffer();
			byte[] d = digest.digest();
			for (int i = 0; i < d.length; i++) {
				sb.append(String.format("%02x", d[i] & 0xff));
			}
			return sb.toString().equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			// Any error while opening, reading or hashing counts as a mismatch.
			logger.error("error", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String getErrormessage() {
		return this.errorMessage;
	}

	/**
	 * Reads the relative path conf/login.properties, so the result depends on the working
	 * directory. Mirrors are used unless usemirror is exactly "false", and when they are disabled
	 * the method returns null.
	 */
	DBTableModel loadMirrorList() {
		Configer configer = new Configer(new File("conf/login.properties"));

		String usemirror = configer.get("usemirror");
	 
		boolean usem = true;


		if ("false".equals(usemirror))
			usem = false;
		logger.info("configusemirror="+usemirror);

		DBTableModel mirrorlist = null;
		if (usem) {
			RemotesqlHelper sqlhelper = new RemotesqlHelper();
			//1.区域
			String authareaid = ClientUserManager.getCurrentUser().getAuthareaid();
			String autharea = "";
			if(authareaid.length()>0){
				// np_download_mirror_autharea
				String sql =  "select a.* from np_download_mirror a,np_download_mirror_autharea auth where \r\n" +
				"a.mirrorid=auth.mirrorid and auth.areaid="+authareaid+" and a.usestatus>=2";
				try {
					mirrorlist = sqlhelper.doSelect(sql,0,1000);
					 
					logger.info("区域ID="+authareaid+",镜像dmmirror="+mirrorlist);
					if(mirrorlist.getRowCount()>0) return mirrorlist;
				} catch (Exception e) {
					logger.error("Error",e);
				}  
			}
			// Otherwise, the config's mirrorid value is placed directly into the IN clause to pick
			// unbound mirrors with usestatus of at least 2. Without that value, or when it matches
			// nothing, unbound mirrors with usestatus 3 are used. A failing query is logged and
			// leaves mirrorlist as it was before that query.
			String cfgmirrorid = configer.get("mirrorid");
			if (cfgmirrorid == null)
				cfgmirrorid = "";
			String sql = "";
			if (cfgmirrorid.length() > 0)
				sql = "select * from np_download_mirror where  mirrorid in ("
					+ cfgmirrorid + ") and usestatus>=2\n and not exists(select 1 from np_download_mirror_autharea a where a.mirrorid = np_download_mirror.mirrorid)";
			else
				sql = "select * from np_download_mirror where  usestatus=3  and not exists(select 1 from np_download_mirror_autharea a where a.mirrorid = np_download_mirror.mirrorid)";
			try {
				mirrorlist = sqlhelper.doSelect(sql, 0, 1000);
				if (mirrorlist.getRowCount() == 0) {
					mirrorlist = sqlhelper.doSelect(
							"select * from np_download_mirror where  usestatus=3 and not exists(select 1 from np_download_mirror_autharea a where a.mirrorid = np_download_mirror.mirrorid)", 0, 1000);
				}
			} catch (Exception e) {
				logger.error("Error",e);
			}
		}
		return mirrorlist;
	}


	/**
	 * Developer entry point: sets debug parameters in DefaultNPParam, then downloads one launcher
	 * jar into the cache directory with withdlg set and prints whether it succeeded.
	 */
	public static void main(String args[])
	{
		DefaultNPParam.debug = 1;
		
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "DB_USER";
		DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
		DefaultNPParam.prodcontext = "npserver";
		 
		P2pmoduledownloader downloader = new P2pmoduledownloader();
		
		try {
			String product = "launcher";
			String module ="npcommon-6.3.03.jar";
			File f = downloader.downloadModule(product, module,true,true);
			if (f == null) System.err.println("下载失败:"+downloader.getErrormessage());
			else
				System.out.println("下载成功 ");
		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
