/*
 * Finds the next date on which a monthly task runs, from a comma-separated day list and the start
 * held in Trigger's calendar, and moves that calendar to the result.
 */
package com.callebex.bgtask.comm.triger;

import com.callebex.bgtask.comm.utils.DateHelper;

import java.util.Calendar;

public class MonthlyTrigger extends Trigger {
	private String days="";

	public MonthlyTrigger(String runTime,String days){
		super(runTime);		
		this.days=days;			
	}

	@Override
	public String getTriggerTime(){
		//如果当日 不在这个中则 往下一天找
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int dayIndex = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		// Entries are read in list order, each counting as day of month getDayIndex(entry) + 1.
		// The first entry later than today wins; today wins only while its run time has not
		// passed; with no winner the first entry is used.
		String[] dayArry=days.split(",");
		int nextDay=0;
		int curDayIndex = DateHelper.getDayIndex(dayArry[0]);
		boolean todayPassed=false;
		boolean isToday = false;
		if(isAfterNow)
			isToday=false;
		else
			isToday = calendar.getTime().getTime() < referenceTime;
		int nexttnextDay = curDayIndex+1;
		
		for(String day:dayArry){
			nextDay = DateHelper.getDayIndex(day);
			if(dayIndex<nextDay+1){
				nexttnextDay = nextDay+1;
				break;
			}else if(dayIndex==nextDay+1){
				if(!isToday || isAfterToday){
					nexttnextDay = nextDay+1;
					break;
				}else{
					isToday = false;
					todayPassed=true;
				}
			}
		}
		// A target at or past the month's last day is clamped to that day. An earlier target goes
		// to next month, where the lenient Calendar rolls month 12 into January. Example: on the
		// 25th, with entries for the 5th and 20th, diff is -20, giving the 5th of next month.
		int lastday = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(nexttnextDay>=lastday){
			//设为本月最后一天
			calendar.set(Calendar.DATE, lastday);
		}else{
			int diff = nexttnextDay-dayIndex;
			if(diff<0){
				//下月第几天
				calendar.set(year,month+1, nexttnextDay, hour, minute);
			}else if(todayPassed && dayArry.length==1){
				//下月第几天
				calendar.set(year,month+1, nexttnextDay, hour, minute, second);
			}else{
				//本月第几天
				calendar.set(year,month, nexttnextDay, hour, minute, second);
			}
			
		}
		
		
		
		return DateHelper.getDateString(calendar.getTime());
	    }

	@Override
	public TriggerType getTriggerType() {
		return TriggerType.monthly;
	}

	public static void main(String[] args){
		MonthlyTrigger trigger = new MonthlyTrigger("14:00:00","50");
		System.out.println("nexttime:"+trigger.getTriggerTime());
	}
}
