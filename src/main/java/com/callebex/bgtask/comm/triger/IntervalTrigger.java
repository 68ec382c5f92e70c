/*
 * Computes the next run of a repeating task as the last finish time plus a fixed HH:mm:ss
 * interval. When no finish time is known, it falls back to the start or reference time worked out
 * by Trigger.
 */
package com.callebex.bgtask.comm.triger;

import com.callebex.bgtask.comm.utils.DateHelper;

import java.util.Date;

import org.apache.log4j.Category;

public class IntervalTrigger extends Trigger {
	Category logger = Category.getInstance(getClass());
	private String intervalTime="";
	private String lastFinishTime = "";
	

	public String getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(String intervalTime) {
		this.intervalTime = intervalTime;
	}
	public IntervalTrigger(String beginTime,String ivTime,String lastFinishTime) {
		super(beginTime);
		this.intervalTime=ivTime;
		this.lastFinishTime = lastFinishTime;
	}

	/**
	 * Replaces the finish time with DateHelper.getDateString(), so the next getTriggerTime counts
	 * the interval from that string.
	 */
	public void updateLashFinishTime(){
		lastFinishTime = DateHelper.getDateString();
	}
	
	@Override
	 public String getTriggerTime(){
		//有上次完成时间则以其加间隔时间为准，否则按开始时间计算
		Date date= null;
		long tmpdateL = 0l;
		// An empty finish time gives startMillis if the begin time still lies ahead, else
		// referenceTime plus the interval. A finish time that fails to parse lands in the catch,
		// which repeats that same choice.
		try {
			if (lastFinishTime == null || lastFinishTime.trim().length() == 0)
				if(isAfterToday || isAfterNow)
					tmpdateL = startMillis;
				else
					tmpdateL = referenceTime + DateHelper.getTime(intervalTime,"HH:mm:ss"); 
			else
				tmpdateL = DateHelper.getDate(lastFinishTime).getTime() + DateHelper.getTime(intervalTime,"HH:mm:ss");
		} catch (Exception e) {
			logger.error("Error", e);
			if(isAfterToday || isAfterNow)
				tmpdateL = startMillis;
			else
				tmpdateL = referenceTime + DateHelper.getTime(intervalTime,"HH:mm:ss");
		}
		date = new Date(tmpdateL);
		return DateHelper.getDateString(date);
	    }

	@Override
	public TriggerType getTriggerType() {
		return TriggerType.interval;
	}
}
