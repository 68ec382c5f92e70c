/*
 * Writes each progress message at debug level to its log and does nothing when the query finishes.
 */
package com.callebex.np.util;

import org.apache.log4j.Category;

/**
 * Default callback of LargeselectHelper: the messages only go to the log.
 */
public class Simplelargequerycallback implements ILargequerycallback {
	Category logger = Category.getInstance(Simplelargequerycallback.class);

	public void message(String message) {
		logger.debug(message);
	}

	public void finished() {
	}
}
