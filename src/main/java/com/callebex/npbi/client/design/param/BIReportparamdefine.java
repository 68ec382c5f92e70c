/*
 * Holds the data for one report query parameter: its name, its type (varchar by default) and its
 * title.
 */
package com.callebex.npbi.client.design.param;

/**
 * BI报表的一个查询参数定义
 */
public class BIReportparamdefine {
	public String paramname = "";
	public String paramtype = "varchar";
	/**
	 * 显示标题
	 */
	public String title = "";
}
