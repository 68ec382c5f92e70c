/*
 * Describes one named, typed parameter of a component method. Its value is a string, and each
 * setValue tells the single registered listener. Types are given by the PARAMTYPE labels.
 */
package com.callebex.npclient.splitpage.method;

public class CompmethodParam {
	String paramname;
	public static final String PARAMTYPE_COMPNAME = "元件名";
	public static final String PARAMTYPE_COMPCOLUMN = "元件列";
	public static final String PARAMTYPE_BOOL = "布尔";
	public static final String PARAMTYPE_NUMBER = "数字";
	public static final String PARAMTYPE_STRING = "字串";
	public static final String PARAMTYPE_DATE = "日期";
	public static final String PARAMTYPE_COLUMNPAIR = "列名对";

	IMethodparamListener listener = null;

	protected String paramtype;// paramtype
	/**
	 * getValue turns a null value into "", so readers never get null.
	 */
	protected String value = "";// param value
	protected String desc; // param desc

	public CompmethodParam() {
		paramname = "";
		paramtype = "";
	}

	public void setParamlistener(IMethodparamListener l) {
		// Only one listener is held, and a later call replaces the earlier one.
		this.listener = l;
	}

	public CompmethodParam(String paramname, String paramtype) {
		super();
		this.paramname = paramname;
		this.paramtype = paramtype;
	}

	public String getParamname() {
		return paramname;
	}

	public void setParamname(String paramname) {
		this.paramname = paramname;
	}

	public String getParamtype() {
		return paramtype;
	}

	public void setParamtype(String paramtype) {
		this.paramtype = paramtype;
	}

	public String getValue() {
		if (value == null) {
			value = "";
		}
		return value;
	}

	public void setValue(String value) {
		// The listener is told even when the value is unchanged; for a CompmethodDefine this
		// reinstalls the method.
		this.value = value;
		if (listener != null) {
			listener.paramChanged(this);
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
