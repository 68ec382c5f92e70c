/*
 * Holds one query condition from the web UI: a column name, a comparison operator that defaults to
 * =, and up to two compared values that default to empty. queryWithCond builds these from the
 * reqdata JSON with fastjson and keys them by column name, so a later condition on the same column
 * replaces an earlier one.
 */
package com.callebex.uisvr;

/**
 * 查询条件的原始数据
 */

public class QuerycondlineWebUI{
	

	String colName;
	String queryOpValue="=";
	String value="";//被查询值1
	String value1="";//被查询值2
    public String getColname() {
		return colName;
	}

	public void setColname(String colname) {
		this.colName = colname;
	}

	public String getQueryopvalue() {
		return queryOpValue;
	}

	public void setQueryopvalue(String queryopvalue) {
		this.queryOpValue = queryopvalue;
	}
	
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	@Override
	public String toString() {
		return "QuerycondlineWebUI [colname=" + colName + ", queryopvalue="
				+ queryOpValue + ", value=" + value + ", value1=" + value1 + "]";
	}

	

}
