/*
 * Describes one subquery or custom query: its type (one of the two constants), name, result title,
 * operation ID, stored where-clause or custom-field text, edit flag, and a check box for whether
 * it is used. Text given to setSubwheres passes through filter, which strips semicolons and runs
 * of dashes; fromGson sets fields directly, so its subwheres is not filtered.
 */
package com.callebex.np.gui.control;

import com.google.gson.Gson;

import javax.swing.JCheckBox;

/**
 * 子查询信息
 */
public class Subqueryinfo {

	public static final String TYPE_SUBQUERY="子查询";
	public static final String TYPE_SELFDEF="自定义查询";
	protected String type=TYPE_SELFDEF;
	protected String subqueryname="";//子查询定义时的名称
	protected String subquerycolname="";//子查询结果用在主查询时的标题(自定义查询无此定义)
	protected String subqueryopid="";//子查询的操作ID(自定义查询无此定义)
	protected String subwheres="";//若是子查询则是保存子查询的where条件,若是自定义查询则是保存自定义的字段	
	protected String mdflag="";//是否可修改 m,h
	
	private JCheckBox cbUse=new JCheckBox();//在查询中是否有用
	
	public Subqueryinfo(String subqueryname,String type,String mdflag)
	{
		this.subqueryname=subqueryname;
		this.type=type;
		this.mdflag=mdflag;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSubquerycolname() {
		return subquerycolname;
	}
	public void setSubquerycolname(String subquerycolname) {
		this.subquerycolname = subquerycolname;
	}
	public String getSubqueryopid() {
		return subqueryopid;
	}
	public void setSubqueryopid(String subqueryopid) {
		this.subqueryopid = subqueryopid;
	}
	public String getSubwheres() {
		return subwheres;
	}
	public void setSubwheres(String subwheres) {
		
		this.subwheres = filter(subwheres);
	}
	
	
	public static Subqueryinfo fromGson(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json, Subqueryinfo.class);
	}

	public String getSubqueryname() {
		return subqueryname;
	}

	public void setSubqueryname(String subqueryname) {
		this.subqueryname = subqueryname;
	}

	public JCheckBox getCbUse() {
		return cbUse;
	}

	public void setCbUse(JCheckBox cbUse) {
		this.cbUse = cbUse;
	}

	public String getMdflag() {
		return mdflag;
	}

	public void setMdflag(String mdflag) {
		this.mdflag = mdflag;
	}
	
	//过滤字符串中的有可能的非法组合:;，--
	public static String filter(String wheres)
	{
		// wheres must not be null. Each ';' is dropped, then each run of two or more '-' is
		// removed whole while a lone '-' stays; e.g. "a;b--c---d-e" becomes "ab--c---d-e", then
		// "abc---d-e", then "abcd-e".
		String advstring;
		StringBuffer sb=new StringBuffer();
		//防止非法插入
		//1 ;去掉
		for (int i=0;i<wheres.length();i++)
		{
			if (wheres.charAt(i)==';') continue;
			sb.append(wheres.charAt(i));
		}
		advstring=sb.toString();
		//2 --去掉
		while (true)
		{
			int pos=advstring.indexOf("--");
			if (pos<0) 
				break;
			int pos1=pos;
			while (pos1<advstring.length())
			{
				if (advstring.charAt(pos1)!='-') break;
				pos1++;
			}
			advstring=advstring.substring(0, pos)+
			              advstring.substring(pos1);
		}
		return advstring;
	}
	
}
