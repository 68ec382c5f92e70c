/*
 * Drives a download dialog from two threads: a worker feeds it fixed progress values and an empty
 * block list, then hides it, while the thread that called test shows it.
 */
package com.callebex.npclient.download;

import com.callebex.npserver.clientinstall.Blockinfo;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Category;

public class DlgcloseTester {

	Category logger = Category.getInstance(DlgcloseTester.class);

	public void test() {
		final MthreadDownloadDlg dlg = new MthreadDownloadDlg(null,
				"download info");
		dlg.pack();
		final CountDownLatch countDown = new CountDownLatch(1);
		Runnable r = new Runnable() {
			public void run() {
				countDown.countDown();
				int result = 0;
				// The loop runs once, with i = 0, so the second value passed is 0.
				for (int i = 0; i < 1; i++) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					dlg.notify(100, i * 10, 1);
					ArrayList<Blockinfo> blocks = new ArrayList<Blockinfo>();
					dlg.notify(blocks);
				}
				logger.debug("result=" + result);
				if (dlg != null) {
					logger.debug("begin call notifydlg.hide()");
					dlg.hide();
					logger.debug("end call notifydlg.hide()");
				}

			}
		};
		new Thread(r).start();
		try {
			// Waits only until the worker has started, so its notify and hide calls can land
			// before or after setVisible.
			countDown.await();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		logger.debug("begin call setvisible true");

		dlg.setVisible(true);
		logger.debug("finished");
	}

	public static void main(String[] args) {
		Runnable r = new Runnable() {

			public void run() {
				DlgcloseTester tester = new DlgcloseTester();
				tester.test();
			}

		};
		new Thread(r).start();
		// The endless sleep loop keeps main from returning.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}

}
