/*
 * Carries one push task from the server's reply to the display. It is built once by the client
 * poller and read only through its getters.
 */
package com.callebex.npserver.pushplat.common;

/**
 * 一条推送任务: 名称, 紧急级别(1特紧急 2紧急 3普通), 行数, 处理它的功能号及查询条件.
 */
public class Pushinfo {
	String pushid;
	String pushname;
	int level;
	int rowcount;
	String callopid;
	String fullwheres;

	public Pushinfo(String pushid, String pushname, int level, int rowcount, String callopid,
			String fullwheres) {
		this.pushid = pushid;
		this.pushname = pushname;
		this.level = level;
		this.rowcount = rowcount;
		// A null callopid or fullwheres is stored as "", so those two getters never return null.
		// pushid and pushname are kept as given.
		this.callopid = callopid == null ? "" : callopid;
		this.fullwheres = fullwheres == null ? "" : fullwheres;
	}

	public String getPushid() {
		return pushid;
	}

	public String getPushname() {
		return pushname;
	}

	public int getLevel() {
		return level;
	}

	public int getRowcount() {
		return rowcount;
	}

	public String getCallopid() {
		return callopid;
	}

	public String getFullwheres() {
		return fullwheres;
	}
}
