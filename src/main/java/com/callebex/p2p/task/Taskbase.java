/*
 * Base for transfer tasks: doTask does nothing and returns 0, recvData reports every packet as
 * unhandled with -1, and close only sets the closed flag that subclasses check.
 */
package com.callebex.p2p.task;

import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.UdpdatarecvIF;

/**
 * 表示一个检索文件的任务
 * 
 *
 */
public class Taskbase implements UdpdatarecvIF{
	protected boolean closed=false;
	public int doTask(){
		return 0;
	}

	@Override
	public int recvData(int command, Recvpacket p) {
		return -1;
	}

	public void close(){
		closed=true;
	}

	@Override
	public void shutDown() {
	}
}
