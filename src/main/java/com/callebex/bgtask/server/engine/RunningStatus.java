/*
 * Lists the run states of a task instance, each pairing a display label with the status code
 * stored as a string.
 */
package com.callebex.bgtask.server.engine;

public enum RunningStatus {
	Init("初始化", "9999"), Ready("就绪", "0"), Running("运行中", "1"), Success("运行成功",
			"2"), Error("运行失败", "-1"), Disable("手动停止", "-2"), Overdue("已过期",
			"-3"), Abnormal("异常终止", "-4");

	public String name;
	public String value;

	RunningStatus(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
