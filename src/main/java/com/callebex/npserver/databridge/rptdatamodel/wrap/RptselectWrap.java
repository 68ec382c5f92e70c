/*
 * Describes one query statement: its name, data source, SQL, column assignments, cross settings,
 * returned columns and an enable flag.
 */
package com.callebex.npserver.databridge.rptdatamodel.wrap;

import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.util.Vector;

/**
 * Modeljson定义：查询语句。
 * 
 */
public class RptselectWrap {
	public String selectname = "查询名称";
	public String datasourcename = "主连接";
	public String selectsql = "";
	public boolean append = true;
	public Vector<Columnassignwrap> colassigns = new Vector<Columnassignwrap>();
	public boolean cross = false;
	public String crosscolname = "";
	public Vector<String> selectreturncols = new Vector<String>();
	public boolean useflag = true;
}
