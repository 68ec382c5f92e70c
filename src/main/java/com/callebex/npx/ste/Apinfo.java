/*
 * Holds one authorization property as a name, a type and a value. It also defines the fixed
 * property names that CSteModelAp looks up with getApvalue. The forbid names take effect only when
 * their value is the exact string "true". Of the three fields, only the name is exposed through a
 * getter.
 */
package com.callebex.npx.ste;

/**
 * 授权属性(np_op_ap的一行)：属性名、类型、值
 */
public class Apinfo {
	/** 查询条件(where语句)，加到查询sql中 */
	public static final String APNAME_WHERES = "wheres";
	/** 以下为"true"时禁止 */
	public static final String APNAME_FORBIDNEW = "forbidnew";
	public static final String APNAME_FORBIDMODIFY = "forbidmodify";
	public static final String APNAME_FORBIDDELETE = "forbiddelete";
	public static final String APNAME_FORBIDSAVE = "forbidsave";
	public static final String APNAME_FORBIDEXPORT = "forbidexport";
	public static final String APNAME_FORBIDQUERY = "forbidquery";
	public static final String APNAME_FORBIDREPRINT = "forbidreprint";
	/** 打印方案的热键、分组、不分组设置 */
	public static final String APNAME_PRINTPLANHOTKEYS = "printplanhotkeys";
	public static final String APNAME_PRINTPLANGROUPS = "printplangroups";
	public static final String APNAME_PRINTPLANNOGROUPS = "printplannogroups";

	/**
	 * The fields default to "", so the two-argument constructor leaves apvalue empty rather than
	 * null.
	 */
	String apname = "";
	String aptype = "";
	String apvalue = "";

	public Apinfo(String apname, String aptype) {
		this.apname = apname;
		this.aptype = aptype;
	}

	public Apinfo(String apname, String aptype, String apvalue) {
		this(apname, aptype);
		this.apvalue = apvalue;
	}

	public String getApname() {
		return apname;
	}

}
