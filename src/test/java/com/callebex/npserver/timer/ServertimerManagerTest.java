/*
 * Checks ServertimerManager: after start(), the Timerthreaddemo timer must be among getTimers(),
 * and a timer scheduled with a one-second period must keep firing after its first onTimer throws.
 * The second test relies on sleeps, so its thresholds leave room for scheduling delay.
 */
package com.callebex.npserver.timer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Server timers: the registered ones are started; each runs every getSecond(), also after a failed run. */
class ServertimerManagerTest {

	@Test
	void registeredTimerIsStarted() {
		ServertimerManager m = new ServertimerManager();
		m.start();
		assertTrue(m.getTimers().stream().anyMatch(t -> t instanceof Timerthreaddemo));
	}

	@Test
	void runsEverySecondsAlsoAfterAFailure() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		new ServertimerManager().schedule(new TimerAdapter() {
			public String getType() {
				return "循环执行";
			}

			public String getName() {
				return "test";
			}

			public long getSecond() {
				return 1;
			}

			public void onTimer() {
				// Only the first call throws; the calls after it count normally.
				if (runs.incrementAndGet() == 1) throw new RuntimeException("first run fails");
			}
		});
		// After 300 ms the first run must already have happened and the next, due one second
		// later, must not.
		Thread.sleep(300);
		assertEquals(1, runs.get());
		// By about 2.3 s runs are due at roughly 0, 1 and 2 s, so at least 3 show that the
		// exception did not stop the schedule.
		Thread.sleep(2000);
		assertTrue(runs.get() >= 3, "runs=" + runs.get());
	}
}
