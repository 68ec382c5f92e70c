/*
 * Called on RepeatexecTask's worker thread after every run of the task.
 */
package com.callebex.npclient.util;

/**
 * 可重复执行任务，回调接口 
 * 表示重复执行任务已完成。
 */
public interface RepeatexecCallback {

	void finished();
}
