/*
 * Holds the settings of one conversion rule as public fields for other code to fill and read: its
 * name, kind, source choice, SQL text, result columns and two flags.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

/**
 * 
 * @ClassName: TrancodeWrap
 * @Description: 转换逻辑编码
 */
public class TrancodeWrap {
	
	public String trancodename="";	//转换逻辑名称
	public String trancodetype="";	//转换逻辑类型，行转列、列转行、特定sql、组合字段
	public String sourcetarget="源数据源";	//可选择两个数据源：目标数据源或源数据源
	public String sql="";	//特定sql
	public Vector<String> returncols=new Vector<String>();
	public boolean noreturnthrowerror = true;
	public boolean usecache=false; //是否使用缓存
}
