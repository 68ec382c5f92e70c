/*
 * Holds one queued log entry: the level, instance id and message as passed in, plus the local time
 * at construction formatted to the second; toString prints all four.
 */
package com.callebex.bgtask.server.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BgTaskLogMsg {

	protected String messageLevel = null;
	protected String instanceid = null;
	protected String message = null;
	protected String date = null;

	public BgTaskLogMsg(String messageLevel, String instanceid, String message) {
		this.messageLevel = messageLevel;
		this.instanceid = instanceid;
		this.message = message;
		// 格式化日期
		this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

	}

	public String toString() {
		return "BgTaskLogMsg [messageLevel=" + messageLevel + ", instanceid="
				+ instanceid + ", message=" + message + ", date=" + date + "]";
	}

}
