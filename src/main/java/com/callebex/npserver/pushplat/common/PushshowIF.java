/*
 * Contract between the polling thread and the window that shows pushes and messages. Each refresh
 * first clears, then appends the new rows, and failures are reported through updateStatus.
 */
package com.callebex.npserver.pushplat.common;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 显示推送任务和消息的界面, 由BackgroundRunner定时刷新.
 */
public interface PushshowIF {
	void appendPushinfo(Pushinfo pushinfo);

	void clear();

	/** 刷新间隔, 分钟 */
	int getMinute();

	/** 用户要求立即刷新 */
	boolean isNotifystartimmediate();

	/**
	 * Called once a refresh starts, so that one request triggers only one immediate refresh.
	 */
	void resetNotifystartimmediate();

	/** 消息行, 列msg, fromusername */
	void appendmsg(DBTableModel dm);

	void clearmsg();

	void updateStatus(String msg);
}
