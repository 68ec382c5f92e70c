/*
 * Describes how one target column gets its value in an update: the assignment method, and the data
 * source, table and column it draws from.
 */
package com.callebex.npserver.databridge.wrapper;

/**
 * 更新字段类
 *
 */
public class UpdatesetWrap {
	public String targetcolname; //主表字段
	public String assignmethod = "="; //value/=/DEFAULT/SEQ.
	public String sourcetarget = "目标数据源"; 
	public String srclogictablename = "";  //clear/ *
	public String srctablename = "";
	public String srccolname = "";  
	public boolean uniqueflag = false; //只有在SEQ的情况下才有用
}
