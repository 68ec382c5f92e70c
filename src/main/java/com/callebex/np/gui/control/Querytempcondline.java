/*
 * One condition row of a query template: column name, type and title, an operator with one or two
 * values, opening and closing parentheses, a logical operator, an edit flag and a class-item flag.
 * It only holds data; Gson writes and reads it by field name inside Querytemplates, so renaming a
 * field changes the saved file format.
 */
package com.callebex.np.gui.control;

/**
 * 查询模板的条件行
 */
public class Querytempcondline {
	
	/**
	 * Every field starts non-null (empty strings, "and", "m"), so getters return non-null unless a
	 * setter or loaded JSON stores null.
	 */
	protected String colname="";
	protected String coltype="";
	protected String title="";
	protected String opvalue="";//操作符
	protected String value="";
	protected String value1="";//若操作符是between
	protected String parentheses1="";
	protected String parentheses2="";
	protected String logicop="and";
	protected String mdflag="m";//是否可修改 m,h
	protected boolean isclass=false;//是否是分类项
	
	
	public void setIsclass(boolean isclass)
	{
		this.isclass=isclass;
	}
	public boolean isClass()
	{
		return isclass;
	}
	
	public String getColname() {
		return colname;
	}
	public void setColname(String colname) {
		this.colname = colname;
	}
	
	public void setColtype(String coltype)
	{
		this.coltype=coltype;
	}
	public String getColtype() {
		return coltype;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getOpvalue() {
		return opvalue;
	}
	public void setOpvalue(String opvalue) {
		this.opvalue = opvalue;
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
	public String getLogicop() {
		return logicop;
	}
	public void setLogicop(String logicop) {
		this.logicop = logicop;
	}
	public String getParentheses1() {
		return parentheses1;
	}
	public void setParentheses1(String parentheses1) {
		this.parentheses1 = parentheses1;
	}
	public String getParentheses2() {
		return parentheses2;
	}
	public void setParentheses2(String parentheses2) {
		this.parentheses2 = parentheses2;
	}
	public String getMdflag() {
		return mdflag;
	}
	public void setMdflag(String mdflag) {
		this.mdflag = mdflag;
	}

}
