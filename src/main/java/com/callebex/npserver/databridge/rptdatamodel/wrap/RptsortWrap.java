/*
 * Holds the in-memory sort order as a list of column names, each marked "asc" by default.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

import java.util.Vector;

/**
 * Modeljson定义：查询结果的内存排序行为定义。
 * 
 */
public class RptsortWrap {//数据结果排序。
	public Vector<Sortinfo> sortinfos = new Vector<Sortinfo>();
	static public class Sortinfo{
		public String colname = "";
		public String ascdesc = "asc";
	}
}
