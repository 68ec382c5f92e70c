/*
 * Holds result filtering: an optional row limit, default 100, and a filter expression.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

/**
 * Modeljson定义：查询语句的数据结果的Filter处理定义。
 * 
 */
public class RptfilerWrap {// 数据结果处理。
	public boolean usekeeprow = false;
	public int keeprowcount = 100;// 保留行数
	public String filterexpr = "";
}
