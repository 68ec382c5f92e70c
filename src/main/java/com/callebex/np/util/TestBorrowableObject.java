/*
 * Holds a unique id and two plain fields, a freed flag and an owning thread. Ids come from a
 * shared atomic counter that starts at -1, so the first instance gets 0.
 */
package com.callebex.np.util;

import java.util.concurrent.atomic.AtomicLong;

public class TestBorrowableObject {
	static AtomicLong idcounter = new AtomicLong(-1);

	boolean freed = false;

	/**
	 * Assigned once per instance during construction; incrementAndGet keeps ids unique across
	 * threads.
	 */
	long objectId = idcounter.incrementAndGet();

	Thread thread;

	public String toString() {
		return "BorrowableObject id=" + objectId;
	}

	public boolean isFreed() {
		return freed;
	}

	public void setFreed(boolean freed) {
		this.freed = freed;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

}
