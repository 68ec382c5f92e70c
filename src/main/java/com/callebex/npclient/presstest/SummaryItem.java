/*
 * Holds an ordered, shared list of load-test summary metrics as name and display-title pairs.
 * Class initialization registers the built-in items in a fixed order, from test duration and user
 * and request counts to transaction timing. create appends to the list, so items added later
 * follow the built-in ones.
 */
package com.callebex.npclient.presstest;

import java.util.Vector;

public class SummaryItem {
	/**
	 * A static Vector that every caller shares; its order is the order of the create calls.
	 */
	public static Vector<SummaryItem> items = new Vector();
	static {
		create("totalsec", "测试秒");
		create("testlastsec", "满员测试秒");

		create("logonusercount", "登录成功用户数");

		create("httpsendcount", "已发http请求数");
		create("httpconnecttimeoutcount", "http连接超时数");
		create("httpreadtimeoutcount", "http接收超时数");

		create("svrrespsuccesscount", "服务器成功数");
		create("svrrespfailcount", "服务器失败数");
		create("svrrespcountpersecond", "每秒响应数");

		create("maxtranms", "事务最长ms");
		create("mintranms", "事务最短ms");
		create("avgtranms", "事务平均ms");
	}

	public static void create(String paramname, String paramtitle) {
		items.add(new SummaryItem(paramname, paramtitle));
	}

	public SummaryItem(String itemname, String itemtitle) {
		super();
		this.itemname = itemname;
		this.itemtitle = itemtitle;
	}

	public String itemname;
	public String itemtitle;
}
