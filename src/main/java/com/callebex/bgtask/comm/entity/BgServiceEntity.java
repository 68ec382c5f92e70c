/*
 * Holds a task's id, its service id, its class name and its parameters; every field starts empty
 * rather than null.
 */
package com.callebex.bgtask.comm.entity;

import java.util.Vector;

/**
 * 任务对应的服务及其参数
 */
public class BgServiceEntity {
	protected String taskid = "";
	protected String serviceid = "";
	protected String classname = "";
	protected Vector<ServiceParameter> sp = new Vector<ServiceParameter>();

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public String getClassname() {
		return classname;
	}
	public void setClassname(String classname) {
		this.classname = classname;
	}
	public void setSp(Vector<ServiceParameter> sp) {
		// Stores the given Vector itself, so later changes made by the caller show up here.
		this.sp = sp;
	}
}
