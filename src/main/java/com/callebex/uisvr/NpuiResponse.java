/*
 * Fixed once built: there are no setters, and Gson reads both fields directly.
 */
package com.callebex.uisvr;

/**
 * 应答的头部，Gson输出为{"status":..,"msg":".."}；status 0成功
 */
public class NpuiResponse {
	int status;
	String msg;

	public NpuiResponse(int status, String msg) {
		this.status = status;
		this.msg = msg;
	}
}
