/*
 * Writes op run messages through one static log4j Category named after this class, at info or
 * error level.
 */
package com.callebex.np.auth;

import org.apache.log4j.Category;

/**
 * Log of what happens while ops run (transport messages of the client).
 */
public class RunopManager {
	static Category logger = Category.getInstance(RunopManager.class);

	public static void infoMessage(String msg) {
		logger.info(msg);
	}

	public static void errorMessage(String msg) {
		logger.error(msg);
	}
}
