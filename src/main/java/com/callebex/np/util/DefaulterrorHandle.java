/*
 * Reports any exception that escapes a thread by printing the thread, the error and its stack
 * trace to standard error, then logging the same through log4j.
 */
package com.callebex.np.util;

import org.apache.log4j.Category;

public class DefaulterrorHandle implements Thread.UncaughtExceptionHandler {

	Category logger = Category.getInstance(DefaulterrorHandle.class);
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		System.err.println("线程:"+t+" 未捕获的错误 ERROR:"+e);
		e.printStackTrace(System.err);
		logger.error("线程:"+t+" 未捕获的错误 ERROR:",e);
	}
	
	

}
