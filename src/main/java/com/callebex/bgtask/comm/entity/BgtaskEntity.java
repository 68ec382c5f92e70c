/*
 * Holds one background task's record as plain strings: its ids, name, use status, next and last
 * run times, result message and status, and last finish time, alongside the task's Setting
 * schedule and its BgServiceEntity. Callers fill it through the setters and read it back through
 * the getters; nothing here computes or checks a value.
 */
package com.callebex.bgtask.comm.entity;

public class BgtaskEntity{
	/**
	 * Every string field starts as an empty string, so a getter returns "" rather than null until
	 * a setter stores null.
	 */
	protected String taskID = "";
	protected String serviceid = "";
	protected String taskName = "";
	protected String useStatus = "";
	protected String nextTime = "";
	protected String lastTime = "";
	protected String resultMsg = "";
	protected String resultstatus = "";
	protected String lastFinishTime = "";
	/**
	 * The service and setting references start null and stay null until their setters are called.
	 */
	protected BgServiceEntity bgServiceEntity = null;
	

	public BgServiceEntity getBgServiceEntity() {
		return bgServiceEntity;
	}
	public void setBgServiceEntity(BgServiceEntity bgServiceEntity) {
		this.bgServiceEntity = bgServiceEntity;
	}
	public String getLastFinishTime() {
		return lastFinishTime;
	}
	public void setLastFinishTime(String lastFinishTime) {
		this.lastFinishTime = lastFinishTime;
	}
	protected Setting setting = null;
	
	
	public String getTaskID() {
		return taskID;
	}
	public String getServiceid() {
		return serviceid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public String getUseStatus() {
		return useStatus;
	}
	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}
	public String getNextTime() {
		return nextTime;
	}
	public void setNextTime(String nextTime) {
		this.nextTime = nextTime;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	@Override
	public String toString() {
		return "BgtaskEntity [taskID=" + taskID
				+ ", taskName=" + taskName + ", useStatus=" + useStatus
				+ ", nextTime=" + nextTime + ", lastTime=" + lastTime
				+ ", resultMsg=" + resultMsg + ", resultstatus=" + resultstatus + ", setting=" + setting+ "]";
	}
	public String getResultstatus() {
		return resultstatus;
	}
	public void setResultstatus(String resultstatus) {
		this.resultstatus = resultstatus;
	}
	public Setting getSetting() {
		return setting;
	}
	public void setSetting(Setting setting) {
		this.setting = setting;
	}

}
