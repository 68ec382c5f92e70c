/*
 * Starts the HTTP UI server with the command-line arguments, then runs the client startup with the
 * same arguments.
 */
package com.callebex.uisvr;

import com.callebex.npclient.Startnpclient;

/**
 * uisvr的启动类，启动http服务器才能监听http端输入，提供“界面服务”
 */
public class UIserverLauncher {
	
	public static void main(String[] args) {
		 new NpuiServer().launcher(args);
		 Startnpclient.main(args);
	}
	
}
