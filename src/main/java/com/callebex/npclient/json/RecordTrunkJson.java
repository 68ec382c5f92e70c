/*
 * Holds one row: the values as loaded plus a map of edited columns, so an edit never overwrites
 * the loaded value and both stay readable.
 */
package com.callebex.npclient.json;

import java.util.HashMap;
import java.util.Vector;

import lombok.Data;

@Data
public class RecordTrunkJson {
	protected int saveresult=0;//保存结果
	protected String savemessage="";
	protected Vector<String> dbvalues=new Vector<>();	//数据库中的原始值
	protected HashMap<Integer,String> currentvalue=new HashMap<>();//记录有改变的地方的新值
	protected int dbstatus=0;//记录状态
	protected int deleted=0;//删除标志 
	protected String tmppkid;
    protected String relatevalue;//关联值
	
	/**
	 * An edited value wins, and a column with no edit, or one edited to null, falls back to
	 * dbvalues.
	 */
	public String get(int col) {
		String val=currentvalue.get(col);
		if (val!=null) return val;
		return dbvalues.get(col);
	}
	
	public String getdbvalue(int col) {
		return dbvalues.get(col);
	}

	public void set(int col, String value) {
		currentvalue.put(col,value);
	}

	public int getdbstatus() {
		return dbstatus;
	}

	public String getTmppkid() {
		return tmppkid;
	}

	public void setTmppkid(String tmppkid) {
		this.tmppkid = tmppkid;
	}
}
