/*
 * Sets the client-mode flags in DefaultNPParam when constructed and, if no launcher class loader
 * was set, uses the program's class loader in its place.
 */
package com.callebex.npclient.system;

import com.callebex.np.util.DefaultNPParam;

/**
 * 客户端启动时设置DefaultNPParam的客户端缺省值, 在读npcofig.txt之前调用.
 */
public class NpclientParam {
	public NpclientParam() {
		DefaultNPParam.runonserver = false;
		DefaultNPParam.systemrunning = true;
		// 不经过StartNp启动时没有启动器的classloader, 插件(AfterLoginFaced)以程序的classloader为父
		if (DefaultNPParam.lanucherclassloader == null) {
			DefaultNPParam.lanucherclassloader = DefaultNPParam.classloader;
		}
	}
}
