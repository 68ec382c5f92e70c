/*
 * Finds the next weekday on which a weekly task runs, from a comma-separated list of day numbers,
 * and advances Trigger's calendar to that day. Because the calendar is moved, a second call starts
 * from the date the first call reached.
 */
package com.callebex.bgtask.comm.triger;

import com.callebex.bgtask.comm.utils.DateHelper;

import java.util.Calendar;
import java.util.Date;

public class WeeklyTrigger extends Trigger {
	private String weeks="";
    public WeeklyTrigger(String beginTime,String weeks){	
    	super(beginTime);
    	this.weeks=weeks;
    }

	@Override
	public String getTriggerTime(){
		//如果当日 不在这个中则 往下一天找
		int dayIndex = calendar.get(Calendar.DAY_OF_WEEK)-1;
		
		// Day numbers use 0 for Sunday through 6 for Saturday, matching dayIndex, and must parse
		// as integers. Example: on Wednesday (3), "1,5" picks 5 and diff is 2; "1" alone gives
		// diff -2, which becomes 5, so next Monday.
		String[] dayArry=weeks.split(",");
		int nexttnextDay = Integer.valueOf(dayArry[0]);
		boolean todayPassed=false;
		boolean isToday = false;
		
		if(isAfterNow)
			isToday=false;
		else
			isToday = calendar.getTime().getTime() < referenceTime;
		
		int tmpDayIndex =-1;
		for(String day : dayArry){
			tmpDayIndex = Integer.valueOf(day);
			if(dayIndex<tmpDayIndex){
				nexttnextDay = tmpDayIndex;
				break;
			}else if(dayIndex == tmpDayIndex) {
				if(!isToday){
					nexttnextDay = tmpDayIndex;
					break;
				}else {
					isToday = false;
					todayPassed=true;
				}
			} 
		}
		
		
		int diff = 0;
		// A single listed day that is today but already past is pushed a full week ahead.
		if(todayPassed && dayArry.length==1){
			//今天已过，推到下周
			diff+=7;
		}else{
			diff=nexttnextDay-dayIndex;
			if(diff<0)
				diff = nexttnextDay+7 - dayIndex;
		}
		
			
		calendar.add(Calendar.DAY_OF_WEEK,diff);
		return DateHelper.getDateString(calendar.getTime());
	    }
	/**
	 * 获取日期对应的星期名称
	 * @param dt
	 * @return
	 */
	public static String getWeekOfDate(Date dt) {
        // Index 0 is Sunday, since DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;

        return weekDays[w];
    }

	@Override
	public TriggerType getTriggerType() {
		return TriggerType.weekly;
	}
	public static void main(String[] args){
		WeeklyTrigger trigger = new WeeklyTrigger("9:20:00","3");
		 
		System.out.println("nexttime："+trigger.getTriggerTime());
		long now = System.currentTimeMillis();
		long delay = now-1;
		
		System.out.println(delay);
	}
}
