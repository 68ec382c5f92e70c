/*
 * Holds one slice of a transfer: its start offset, expected length, buffer and the bytes received
 * so far, plus a request counter guarded by the object lock.
 */
package com.callebex.p2p.task;

/**
 * 一个数据片段
 * 
 *
 */
public class Fragment {
	public int startpos;
	public int len;
	public byte data[];
	public int recvlen=0;
	public long cutdatetimems=0;//创建时间
	private int reqcount;
	public boolean isFinished(){
		// Counts as finished once the received bytes reach len, so a zero len is finished at once.
		return recvlen>=len;
	}
	public synchronized void incReqcount(){
		reqcount++;
	}
	public synchronized void resetReqcount(){
		reqcount=0;
	}
	public synchronized int getReqcount(){
		return reqcount;
	}
}
