/*
 * Pool settings with public defaults: 20 active, 5 idle, 10000 wait, testing on borrow.
 * createDefault only returns a fresh instance carrying those defaults.
 */
package com.callebex.npserver.databridge.datasource;

/**
 * 扩展连接池定义，一个json一行存在*.扩展连接池文件中
 * <br>passwordx是加密后的密码
 */
public class DbconnectpoolWrap {
	public String connectpoolname = "";
	public String url = "";
	public String username = "";
	public String passwordx = "";
	public int maxactive = 20;
	public int maxidle = 5;
	public int maxwait = 10000;
	public boolean testonborrow = true;
	public String validationquery = "select 1 from dual";

	public static DbconnectpoolWrap createDefault() {
		return new DbconnectpoolWrap();
	}
}
