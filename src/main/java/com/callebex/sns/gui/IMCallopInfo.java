package com.callebex.sns.gui;

import java.util.Vector;

public class IMCallopInfo{
	String title;
	String callopid;
	Vector<String> pkids = new Vector<String>();
	Vector<String> toids = new Vector<String>();
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCallopid() {
		return callopid;
	}
	public void setCallopid(String callopid) {
		this.callopid = callopid;
	}
	public Vector<String> getPkids() {
		return pkids;
	}
	/**
	 * Stores the given vector itself, so getHyperlink reads later changes to it.
	 */
	public void setPkids(Vector<String> pkids) {
		this.pkids = pkids;
	}
	public String getHyperlink() {
		StringBuffer sb = new StringBuffer();
		sb.append("callop://");
		sb.append(callopid);
		sb.append("/");
		int count = 0;
		for(String pkid:pkids) {
			if(count>0) sb.append(",");
			sb.append(pkid);
			count++;
		}
		return sb.toString();
	}
	
	public void addToid(String id){
		this.toids.add(id);
	}
	public Vector<String> getToids() {
		return toids;
	}
	
	
	
}
