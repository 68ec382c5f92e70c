/*
 * Task outcomes, each with a display name and a stored code: 1 for success, -1 for error, 0 for no
 * change.
 */
package com.callebex.bgtask.server.service;

/**
 * 后台任务运行结果
 */
public enum ServiceResult {
	success("成功","1"),error("失败","-1"),noChange("空运行","0");

	public String name;
	public String value;


	ServiceResult(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	
}
