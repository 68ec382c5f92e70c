/*
 * Keeps the names of the launcher jars in one shared instance. loadLuncherjars asks the server for
 * the list and downloads each jar as module "launcher" of P2pmoduledownloader.
 */
package com.callebex.npclient.download;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.p2p.P2pmoduledownloader;

import java.io.File;
import java.util.Vector;

/**
 * 启动器jar包: 服务器登记的启动jar(npclient:downloadlaunchers, 列jarfilename)下载到lib/,
 * 重启客户端时放进classpath.
 */
public class LauncherManager {
	private static LauncherManager inst = null;

	public static synchronized LauncherManager getInst() {
		if (inst == null) {
			inst = new LauncherManager();
		}
		return inst;
	}

	private Vector<String> launchjars = new Vector<String>();

	/**
	 * @return lib/下启动jar的文件名
	 */
	public Vector<String> getLaunchjars() {
		return launchjars;
	}

	/**
	 * 取启动jar清单并下载(本地已有且相同的不再下载)
	 */
	public void loadLuncherjars() throws Exception {
		ServerResponse resp = SendHelper.sendRequest(new ClientRequest("npclient:downloadlaunchers"));
		// A reply not starting with "+OK" is thrown with its whole text as the message, and a good
		// reply must carry the table as its second part.
		if (!resp.getCommand().startsWith("+OK")) {
			throw new Exception(resp.getCommand());
		}
		DBTableModel dm = ((DataCommand) resp.commandAt(1)).getDbmodel();
		P2pmoduledownloader downloader = new P2pmoduledownloader();
		Vector<String> jars = new Vector<String>();
		for (int r = 0; r < dm.getRowCount(); r++) {
			String jar = dm.getItemValue(r, "jarfilename");
			File f = downloader.downloadModule("launcher", jar, true, false);
			if (f == null) {
				throw new Exception("下载启动包" + jar + "失败:" + downloader.getErrormessage());
			}
			jars.add(jar);
		}
		// The list is assigned only after every download has succeeded, so a failure partway keeps
		// the old list. Readers never see a vector that is still being filled.
		launchjars = jars;
	}
}
