package com.callebex.npclient.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A waiter on the finish object is woken when the last run has ended and the task is all finished. */
class RepeatexecTaskTest {

	@Test
	void waiterWokenByTheLastRunSeesAllFinished() throws Exception {
		Object sign = new Object();
		RepeatexecTask rep = new RepeatexecTask(() -> {
		}, sign);
		// a callback that takes a moment, e.g. one that refreshes a screen
		rep.setCallback(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		});
		try {
			synchronized (sign) {
				rep.requestExecAsync();
				sign.wait(5000);
				assertTrue(rep.isAllfinished());
			}
		} finally {
			rep.shutDown();
		}
	}
}
