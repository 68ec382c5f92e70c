/*
 * Base of the schedule triggers. The constructor parses a begin time into a start instant and a
 * reference time, subclasses turn these into the next run string, and isTriggered compares that
 * string with the current time.
 */
package com.callebex.bgtask.comm.triger;

import com.callebex.bgtask.comm.utils.DateHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class Trigger {

	public Calendar calendar = Calendar.getInstance();
	long startMillis = 0;
	long referenceTime = 0;
	protected boolean isAfterToday = false;
	protected boolean isAfterNow = false;
	
	/**
	 * startMillis is the time part resolved by getDateBySettingTime. If the full begin time falls
	 * after today's end, that full instant is used instead, and referenceTime takes the begin date
	 * with the current clock time. A ParseException is only printed, leaving the values at 0.
	 */
	public Trigger(String runTime)
	{
		String _runTime = runTime.split(" ")[1];
		try {
			long tStartTime= DateHelper.getDate(runTime).getTime();
			referenceTime = DateHelper.getTime();
			startMillis = DateHelper.getDateBySettingTime(_runTime).getTime();
			isAfterToday = tStartTime>DateHelper.getCurDayEnd().getTime();
			if (isAfterToday)
			{
				startMillis = tStartTime;
				referenceTime = DateHelper.getDate(runTime.split(" ")[0]+" "+DateHelper.getDateString().split(" ")[1]).getTime();
			}
			isAfterNow = tStartTime>referenceTime;
			calendar.setTime(new Date(startMillis));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public Trigger(){
		
	}
	
	public abstract TriggerType getTriggerType();
	
	  /**
	     * 获取下次执行时间
	     * @return
	     */
	    public String getTriggerTime() {
	    	// Without an override, the result is one minute before the current time, with no
	    	// seconds.
	    	Date date = new Date(DateHelper.getCurrentDate().getTime()-60000);
	    	return DateHelper.getDateStringNoSecond(date);
	    }
	    
	    /**
	     * 判断是否当触发状态
	     * @return
	     */
	    public boolean isTriggered() {
	    	String curTimeString = DateHelper.getCurrentDateStringNoSecond();
	    	// Matches the current minute whatever the trigger time's seconds, so callers must poll
	    	// at least once a minute.
	    	return this.getTriggerTime().startsWith(curTimeString.substring(0, curTimeString.length() - 2));
	    }
}
