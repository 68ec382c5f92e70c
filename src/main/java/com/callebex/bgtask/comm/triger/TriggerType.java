/*
 * Lists the four trigger kinds, each with a display name, the value stored as a Setting runType,
 * and whether it repeats; only once is not cyclic.
 */
package com.callebex.bgtask.comm.triger;

/**
 * 触发器类型
 */
public enum TriggerType{
	once("一次性","1",false),interval("间隔","2",true),weekly("每周","3",true),monthly("每月","4",true);
	private String displayName = "";
	private String value = "";
	private boolean cyclic;
	private TriggerType(String displayName,String value,boolean cyclic){
		this.displayName = displayName;
		this.value = value;
		this.cyclic = cyclic;
	}
	public String getName() {
		return displayName;
	}
	/**
	 * The setters change the shared constant for the whole program, which alters what
	 * TriggerFactor's lookups match.
	 */
	public void setName(String displayName) {
		this.displayName = displayName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isCyclic() {
		return cyclic;
	}
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}
}
