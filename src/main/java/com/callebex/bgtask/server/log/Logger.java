/*
 * Common logging calls for tasks; INFO, DEBUG and ERROR map to the codes "1", "2" and "3", which
 * the database logger stores as the level.
 */
package com.callebex.bgtask.server.log;

/**
 * 日志
 */
public interface Logger {
	public final static String INFO = "1";	//业务要求级别
	public final static String DEBUG = "2";	//调试级别
	public final static String ERROR = "3";	//错误级别
	public void info(String msg);
	public void info(Exception e);
	public void debug(String msg);
	public void debug(Exception e);
	public void error(Exception e);
	public void error(String msg);


}
