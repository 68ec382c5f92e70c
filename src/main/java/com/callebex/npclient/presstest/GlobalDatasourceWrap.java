/*
 * Holds one named global data source and its select SQL; both default to empty strings.
 */
package com.callebex.npclient.presstest;

/**
 * 存放全局数据的数据源对象
 */
public class GlobalDatasourceWrap {
	public String dsname="";
	public String sql="";
	
	public GlobalDatasourceWrap(String dsname,String sql){
		this.dsname=dsname;
		this.sql = sql;
	}
	public GlobalDatasourceWrap(){
		
	}
}
