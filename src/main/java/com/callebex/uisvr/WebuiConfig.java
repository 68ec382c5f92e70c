/*
 * Holds the UI server's HTTP port and a check of whether a remote socket address belongs to the
 * local machine.
 */
package com.callebex.uisvr;

import java.net.InetSocketAddress;

public class WebuiConfig {
	static public int serverport = 3002;// 本地的http 端口，不一定开放到公网。
	
	
	
	static public boolean isLocalip(InetSocketAddress sraddr)
	{
		String remotehost = sraddr.getAddress().getHostAddress();

		//ipv6的本机地址
		if (remotehost.startsWith("0:0:0:0:0:0:0"))
		{
			return true;
		}

		//本机地址
		if (remotehost.startsWith("127.0.0"))
		{
			return true;
		}
		return false;
	}
}
