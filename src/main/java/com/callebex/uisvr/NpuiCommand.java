/*
 * Request body of one web page command. Gson fills the package-private fields directly, so only
 * getters exist, and missing keys stay null, 0 or false.
 */
package com.callebex.uisvr;

/**
 * 网页端POST的命令，由Gson从请求体解析，键名同字段名
 */
public class NpuiCommand {
	String command;
	String opid;
	int pageno;
	int pagesize;
	int startrow;
	boolean usesort;
	String sortcolumn;
	String order;

	public String getCommand() {
		return command;
	}
	public String getOpid() {
		return opid;
	}
	public int getPageno() {
		return pageno;
	}
	public int getPagesize() {
		return pagesize;
	}
	public int getStartrow() {
		return startrow;
	}
	public boolean isUsesort() {
		return usesort;
	}
	public String getSortcolumn() {
		return sortcolumn;
	}
	public String getOrder() {
		return order;
	}
}
