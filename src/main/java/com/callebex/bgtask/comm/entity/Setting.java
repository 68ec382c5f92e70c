/*
 * Holds a task's schedule settings as strings and can build them from one row of a task table
 * model. TriggerFactor reads runType to choose a trigger kind and passes beginTime, intervaltime,
 * weeks or days to that trigger. The getters turn a null field into "" (or "0" for redoflag), so
 * those consumers never receive null from them.
 */
package com.callebex.bgtask.comm.entity;

import com.callebex.np.gui.control.DBTableModel;

/**
 * 负责处理触发条件数据
 */
public class Setting {
	/**执行类型*/
	protected String runType = "1";
	/**开始执行时间*/
	protected String beginTime = "2014-10-12 11:20:00";
	/**执行时间*/
	protected String runTime = "00:00:00";
	/** 间隔时间 */
	protected String intervaltime = "00:00:00";
	/**周*/
	protected String weeks = "1";
    /**日*/
	protected String days = "1";
	/**是否补做标志*/
	protected String redoflag = "1";
	/**有效时间*/
	protected String validitytime = "00:10:00";
	/**有效天数*/
	protected String validitydays = "1";
	
	/**
	 * Keeps the defaults above: run type "1", which is once in TriggerType, and run, interval and
	 * validity times in HH:mm:ss form.
	 */
	public Setting(){}
	
	/**
	 * Arguments come in a different order from the fields, and intervalSecond is stored into
	 * intervaltime. beginTime must hold a date and a time separated by one space, because the
	 * Trigger constructor splits on that space.
	 */
	public Setting(String runType, String runTime, String intervalSecond,
			String weeks, String days, String beginTime, String redoflag,
			String validitytime,String validitydays) {
		super();
		this.runType = runType;
		this.runTime = runTime;
		this.intervaltime = intervalSecond;
		this.weeks = weeks;
		this.days = days;
		this.beginTime = beginTime;
		this.redoflag = redoflag;
		this.validitytime = validitytime;
		this.validitydays = validitydays;
	}
	
	public String getRunType() {
		if(runType==null)
			return "";
		return runType;
	}
	public void setRunType(String runType) {
		this.runType = runType;
	}
	public String getRunTime() {
		if(runTime==null)
			return "";
		return runTime;
	}
	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}
	public String getIntervaltime() {
		if(intervaltime == null)
			return "";
		return intervaltime;
	}
	public void setIntervaltime(String intervalTime) {
		this.intervaltime = intervalTime;
	}
	public String getWeeks() {
		if(weeks==null)
			return "";
		return weeks;
	}
	public void setWeeks(String weeks) {
		this.weeks = weeks;
	}
	public String getDays() {
		if(days==null)
			return "";
		return days;
	}
	public void setDays(String days) {
		this.days = days;
	}
	public String getBeginTime() {
		if(beginTime==null)
			return "";
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	/**
	 * Unlike the other getters, a null flag reads as "0" here rather than "".
	 */
	public String getRedoflag() {
		if(redoflag == null)
			return "0";
		return redoflag;
	}

	public void setRedoflag(String redoflag) {
		this.redoflag = redoflag;
	}

	public String getValiditytime() {
		if(validitytime==null)
			return "";
		return validitytime;
	}

	public void setValiditytime(String validitytime) {
		this.validitytime = validitytime;
	}

	public String getValiditydays() {
		if(validitydays==null)
			return "";
		return validitydays;
	}

	public void setValiditydays(String validitydays) {
		this.validitydays = validitydays;
	}

	/**
	 * 根据任务表创建执行对象
	 * @param taskModel
	 * @param row
	 * @return
	 */
	public static Setting createSetting(DBTableModel taskModel,int row){
		// Copies nine columns of the given row into a fresh Setting through the setters, so any
		// null the model returns is kept and only smoothed away by the getters. Column names are
		// passed to getItemValue exactly as written, in mixed case.
		Setting setting = new Setting();
		setting.setRunType(taskModel.getItemValue(row, "runType"));
		setting.setBeginTime(taskModel.getItemValue(row, "begintime"));
		setting.setRunTime(taskModel.getItemValue(row, "RUNTIME"));
		setting.setIntervaltime(taskModel.getItemValue(row, "intervaltime"));
		setting.setDays(taskModel.getItemValue(row, "days"));
		setting.setWeeks(taskModel.getItemValue(row, "weeks"));
		setting.setRedoflag(taskModel.getItemValue(row, "redoflag"));
		setting.setValiditydays(taskModel.getItemValue(row, "validitydays"));
		setting.setValiditytime(taskModel.getItemValue(row, "validitytime"));
		return setting;
	}
	@Override
	public String toString() {
		// Labels the interval as intervalSecond and prints raw fields, so nulls show as "null"
		// here.
		return "Setting [runType=" + runType + ", beginTime=" + beginTime
				+ ", runTime=" + runTime + ", intervalSecond="
				+ intervaltime + ", weeks=" + weeks + ", days=" + days
				+ ", redoflag=" + redoflag + ", validitytime=" + validitytime
				+ ", validitydays=" + validitydays + "]";
	}
}
