/*
 * Mutable record of one block's byte range, its assigned thread index and a completion flag.
 * threadindex defaults to 1 and finished to false until set.
 */
package com.callebex.npserver.clientinstall;

/**
 * 分块下载中的一个数据块: 从startpos起length个字节, 由第threadindex个线程(从1起)下载.
 */
public class Blockinfo {
	long startpos;
	int length;
	int threadindex = 1;
	boolean finished = false;

	public Blockinfo(long startpos, int length) {
		this.startpos = startpos;
		this.length = length;
	}

	public long getStartpos() {
		return startpos;
	}

	public int getLength() {
		return length;
	}

	public int getThreadindex() {
		return threadindex;
	}

	public void setThreadindex(int threadindex) {
		this.threadindex = threadindex;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
