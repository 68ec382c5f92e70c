/*
 * Holds write-back settings: the target table name and its list of update sets.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.util.Vector;

/**
 * Modeljson定义：查询语句的数据结果的回写处理定义。
 * 
 */
public class RptsaveWrap {//回写数据库。
	public String tablename = "";
	public Vector<UpdatesetWrap> updatesets = new Vector<UpdatesetWrap>();
}
