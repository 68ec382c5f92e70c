/*
 * Checks NprunnablePool in two ways. Twenty tasks on a pool named test, built with 2 and 4, all
 * run; after the shared servershutdowncalls are run by hand, the pool accepts a task but runs
 * none. On a pool built with 1 and 1, three throwing tasks still leave a worker for a fourth.
 */
package com.callebex.np.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The client's send workers and the file services run their tasks on this pool. */
class NprunnablePoolTest {

	@Test
	void runsEveryTaskThenDropsAfterServerShutdown() throws Exception {
		NprunnablePool pool = new NprunnablePool("test", 2, 4);
		CountDownLatch done = new CountDownLatch(20);
		for (int i = 0; i < 20; i++)
			pool.execute(done::countDown);
		// The latch reaches zero only if all 20 tasks ran; await gives up after 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));

		// This runs every shutdown call registered in the JVM, not only the pool's own.
		for (Runnable r : DefaultNPParam.servershutdowncalls)
			r.run();
		AtomicInteger after = new AtomicInteger();
		pool.execute(after::incrementAndGet);
		// The sleep gives the task time to run if it had been queued, so a count of 0 means it was
		// dropped.
		Thread.sleep(200);
		assertEquals(0, after.get());
	}

	@Test
	void aFailingTaskLeavesItsWorkerToTheNextTasks() throws Exception {
		NprunnablePool pool = new NprunnablePool("fail", 1, 1);
		for (int i = 0; i < 3; i++)
			pool.execute(() -> { throw new IllegalStateException("task failed"); });
		CountDownLatch done = new CountDownLatch(1);
		pool.execute(done::countDown);
		// With one worker the final task can only run if the three exceptions left a worker to
		// take it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
