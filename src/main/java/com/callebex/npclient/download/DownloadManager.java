/*
 * Gets what an op needs before it runs, through one shared instance. getZxfile downloads the op's
 * definition zip into the zx folder of the class directory. prepareModulejar fetches a listed
 * module jar once and chains it onto DefaultNPParam.classloader, which downloadProdhov then uses
 * to load chooser classes.
 */
package com.callebex.npclient.download;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.filedb.CurrentdirHelper;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.p2p.P2pmoduledownloader;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;

import org.apache.log4j.Category;

/**
 * 运行功能前准备它需要的文件: 模块jar(加进DefaultNPParam.classloader)和专项定义文件.
 */
public class DownloadManager {
	static Category logger = Category.getInstance(DownloadManager.class);
	private static DownloadManager inst = null;

	public static synchronized DownloadManager getInst() {
		if (inst == null) {
			inst = new DownloadManager();
		}
		return inst;
	}

	/** 已准备好的"产品/模块" */
	private HashSet<String> preparedModules = new HashSet<String>();
	private DBTableModel modulelist = null;
	private P2pmoduledownloader downloader = new P2pmoduledownloader();

	/**
	 * 下载功能的专项定义文件(npclient:下载专项文件, 参数opid)到classes/zx/<opid>.zip
	 * @return 文件; 下载失败时null
	 */
	public File getZxfile(String opid) {
		MThreadDownloadhelper helper = new MThreadDownloadhelper();
		ParamCommand pc = new ParamCommand();
		pc.addParam("opid", opid);
		File dir = new File(CurrentdirHelper.getClassdir(), "zx");
		String filename = opid + ".zip";
		// A failure is logged and turned into null rather than thrown, so callers must test the
		// result.
		if (!helper.download((Frame) null, "下载专项文件", "npclient:下载专项文件", pc, dir, filename)) {
			logger.error("下载专项文件失败,opid=" + opid + ":" + helper.getErrormessage());
			return null;
		}
		return new File(dir, filename);
	}

	/**
	 * 使模块的类可以从DefaultNPParam.classloader加载. 没有产品/模块名, 或服务器没有登记该模块的jar时,
	 * 类就在程序自己的classpath中, 不用下载.
	 */
	public synchronized void prepareModulejar(String prodname, String modulename) throws Exception {
		if (prodname == null || prodname.length() == 0 || modulename == null || modulename.length() == 0) return;
		String key = prodname + "/" + modulename;
		// The "prod/module" key is recorded only at the end, including for modules the list lacks.
		// A failed download therefore throws and is tried again on the next call.
		if (preparedModules.contains(key)) return;
		if (modulelist == null) {
			// The module list is fetched once and cached. If the fetch fails, the key stays
			// unrecorded and the list is tried again on a later call.
			try {
				modulelist = downloader.downloadModulelist();
			} catch (Exception e) {
				logger.error("取模块清单失败, 使用本地classpath", e);
				return;
			}
		}
		boolean listed = false;
		for (int r = 0; r < modulelist.getRowCount(); r++) {
			if (prodname.equals(modulelist.getItemValue(r, "prodname"))
					&& modulename.equals(modulelist.getItemValue(r, "modulename"))) {
				listed = true;
			}
		}
		if (listed) {
			File jar = downloader.downloadModule(prodname, modulename, true, false);
			if (jar == null) {
				throw new Exception("下载产品" + prodname + "模块" + modulename + "失败:" + downloader.getErrormessage());
			}
			// Each new loader takes the previous one as its parent, so loaders form a chain and
			// classes of earlier modules stay reachable. After modules A and then B, B's loader
			// sits above A's, which sits above the first loader.
			DefaultNPParam.classloader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
					DefaultNPParam.classloader);
		}
		preparedModules.add(key);
	}

	/**
	 * 专项HOV: 本客户端没有读专项HOV定义的实现
	 */
	public CHovBase downloadZxhov(String hovname) throws Exception {
		throw new Exception("不支持专项HOV:" + hovname);
	}

	/**
	 * 产品中的HOV类
	 */
	public CHovBase downloadProdhov(String classname) throws Exception {
		// Loads and initializes the class through the chained loader and calls its no-argument
		// constructor, so a class that is not a CHovBase fails the cast.
		return (CHovBase) Class.forName(classname, true, DefaultNPParam.classloader).getDeclaredConstructor()
				.newInstance();
	}
}
