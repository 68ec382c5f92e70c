/*
 * Runs a small LockSupport experiment that logs thread states. A worker thread sleeps five seconds
 * and then parks, while the caller unparks it after two seconds. The main loop then logs the
 * worker's state every second, forever.
 */
package com.callebex.np.util;

import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Category;

public class Threadtester {

	static Category logger = Category.getInstance("Threadtester");

	private static Thread worker;

	static void startTestThread(boolean unpark) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				logger.info("Start");

				// Because the unpark ran about three seconds earlier, the permit is already set,
				// so park returns at once instead of blocking.
				LockSupport.park();

				Thread.State s = Thread.currentThread().getState();
				logger.info(Thread.currentThread() + ",state=" + s);

				logger.info("end");
			}

		};
		worker = new Thread(r);
		worker.start();
		if (unpark) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The permit is given before the worker reaches park. An unpark on a thread that is
			// not parked is stored, not lost.
			LockSupport.unpark(worker);

		}

	}

	public static void main(String[] args) {

		startTestThread(true);
		while (true) {
			try {
				Thread.sleep(1000);
				Thread.State s = worker.getState();
				// Thread.interrupted() reports and clears the main thread's own flag, not the
				// worker's. Exceptions in this loop are swallowed.
				logger.info("=================>" + worker + ",state=" + s
						+ ",interrupted=" + Thread.interrupted());
			} catch (Exception e) {

			}
		}
	}
}
