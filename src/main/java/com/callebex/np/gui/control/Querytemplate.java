/*
 * One named query template: its operation ID, name, default flag and ordered condition rows.
 * getCondlines returns the live Vector, so callers change the rows in place.
 */
package com.callebex.np.gui.control;

import java.util.Vector;

/**
 * 一个查询模板
 */
public class Querytemplate {
	
	protected String opid="";//操作ID
	protected String templatename="";//模板名称
	/**
	 * Starts empty and non-null; only setCondlines can replace it.
	 */
	protected Vector<Querytempcondline> condlines=new Vector<Querytempcondline>();//条件行
	protected boolean defaulttemp=false;//是否缺省模板
	
	public boolean isDefaulttemp() {
		return defaulttemp;
	}
	public void setDefaulttemp(boolean defaulttemp) {
		this.defaulttemp = defaulttemp;
	}
	public String getOpid() {
		return opid;
	}
	public void setOpid(String opid) {
		this.opid = opid;
	}
	public String getTemplatename() {
		return templatename;
	}
	public void setTemplatename(String templatename) {
		this.templatename = templatename;
	}
	public Vector<Querytempcondline> getCondlines() {
		return condlines;
	}
	public void setCondlines(Vector<Querytempcondline> condlines) {
		this.condlines = condlines;
	}
	
}
