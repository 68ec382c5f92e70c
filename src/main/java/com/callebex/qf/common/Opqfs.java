/*
 * Groups an operation's id and name with its list of Qf flow entries. Callers can look up an entry
 * by pid or drop, in memory only, every entry whose usestatus is not "1".
 */
package com.callebex.qf.common;

import java.util.Vector;

public class Opqfs {
	String opid;
	String opname;
	public String getOpid() {
		return opid;
	}
	public void setOpid(String opid) {
		this.opid = opid;
	}
	public String getOpname() {
		return opname;
	}
	public void setOpname(String opname) {
		this.opname = opname;
	}
	protected Vector<Qf> qfs=new Vector<Qf>();
	public Vector<Qf> getQfs() {
		return qfs;
	}
	public void setQfs(Vector<Qf> qfs) {
		this.qfs = qfs;
	}
	/**
	 * 将状态为非使用的qf清除，但不从数据库中除去
	 *
	 */
	public void clearNouse(){
		for(int i=0;i<qfs.size();i++){
			if(!qfs.elementAt(i).getUsestatus().equals("1")){
				// The i-- undoes the coming increment after a removal, so the element shifted into
				// slot i is checked as well.
				qfs.remove(i--);
			}
		}
	}
	public Qf getQf(String pid){
		for(Qf qf:qfs){
			// Returns the first entry whose pid matches, or null when none does.
			if(qf.getPid().equals(pid)){
				return qf;
			}
		}
		return null;
	}
}
