/*
 * Contract for a repeating server task: ServertimerManager calls onTimer() every getSecond()
 * seconds, starting at once.
 */
package com.callebex.npserver.timer;

/**
 * 服务器定时任务
 */
public interface ServertimerIF {
	String getType();

	String getName();

	/**
	 * 间隔秒数
	 */
	long getSecond();

	void onTimer();
}
