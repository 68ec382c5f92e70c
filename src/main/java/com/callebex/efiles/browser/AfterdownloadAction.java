/*
 * Runnable whose run does nothing, so passing it as an after-download action does no work.
 */
package com.callebex.efiles.browser;

public class AfterdownloadAction implements Runnable {
	public void run() {
	}	
}
