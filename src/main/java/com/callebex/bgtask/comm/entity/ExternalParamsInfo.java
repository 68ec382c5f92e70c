/*
 * Describes one parameter a user supplies: its name, its meaning, and whether an empty value is
 * refused.
 */
package com.callebex.bgtask.comm.entity;

public class ExternalParamsInfo {
	public String paramname="";
	/** 用户输入的参数含义 */
	public String describ="";
	/** 用户输入的参数是否不支持空 */
	public String notNull = "";
	
	public ExternalParamsInfo() {
		super();
	}

	public ExternalParamsInfo(String paramname, String describ) {
		this.paramname = paramname;
		this.describ = describ;
	}

	/**
	 * The boolean is stored as "1" or "0"; the other two constructors leave the flag as "", a
	 * third state.
	 */
	public ExternalParamsInfo(String paramname, String describ, boolean notNull) {
		this.paramname = paramname;
		this.describ = describ;
		this.notNull = notNull?"1":"0";
	}

	public String getParamname() {
		return paramname;
	}

	public void setParamname(String paramname) {
		this.paramname = paramname;
	}

	public String getDescrib() {
		return describ;
	}

	public void setDescrib(String describ) {
		this.describ = describ;
	}

	/**
	 * Returns the flag string itself, not a boolean, so a caller must test its text.
	 */
	public String isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull?"1":"0";
	}
}
