/*
 * Adds init and destroy lifecycle calls to the Logger methods.
 */
package com.callebex.bgtask.server.log;

/**
 * 扩展Logger
 */
public interface CLogger extends Logger{
	public void init();
	public void destroy();
}
