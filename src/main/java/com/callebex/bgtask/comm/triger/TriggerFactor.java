/*
 * Builds the matching Trigger subclass for a task's Setting and maps TriggerType values and
 * display names back to enum constants. buildTrigger(Setting, ...) turns runType into a
 * TriggerType through getTriggerTypeByValue. The typed overload then passes beginTime and that
 * type's own setting field to the matching constructor.
 */
package com.callebex.bgtask.comm.triger;

import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.utils.DateHelper;

import java.util.Iterator;
import java.util.Vector;

public class TriggerFactor {
	/**
	 * 构建触发器
	 * @param type 触发器类型
	 * @param setting 执行配置
	 * @param args 参数(第一个为上次完成时间)
	 * @return
	 */
	public static Trigger buildTrigger(TriggerType type,Setting setting,String...args) {
		String beginTime = setting.getBeginTime();
		
		// Switching on a null type throws NullPointerException, so a runType that matches nothing
		// fails here through the Setting overload rather than reaching default.
		switch(type){
	    case once:
			return new OnceTrigger(beginTime);
	    case interval:
	    	// Only the interval case reads args, taking args[0] as the last finish time. With no
	    	// args it stays null, and IntervalTrigger counts from its start or reference time.
	    	String lastFinishTime = null;
	    	if(args!=null && args.length>0){
				lastFinishTime = args[0];
			}
	    	return new IntervalTrigger(beginTime, setting.getIntervaltime(), lastFinishTime);
	    case weekly:
	    	return new WeeklyTrigger(beginTime, setting.getWeeks());
	    case monthly:
	    	return new MonthlyTrigger(beginTime, setting.getDays());
	    default:
	    	return null;
	    }
		
	}
	
	public static Trigger buildTrigger(Setting setting,String...args){
		return buildTrigger( getTriggerTypeByValue(setting.getRunType()),setting,args);
	}
	
    /**
     * Gives the lookup order for the methods below, and each returns the first constant that
     * matches. The vector is public and mutable, so entries added or removed elsewhere change
     * every lookup.
     */
    public static Vector<TriggerType> TriggerTypeEnums=new Vector<TriggerType>();  
    static {  
    	TriggerTypeEnums.add(TriggerType.once);
        TriggerTypeEnums.add(TriggerType.interval);  
        TriggerTypeEnums.add(TriggerType.weekly);  
        TriggerTypeEnums.add(TriggerType.monthly);  
    }  
    /**
     * 根据触发器值类型获取触发器类型
     * @param value
     * @return
     */
    public static TriggerType getTriggerTypeByValue(String value){
    	// runType values "1" to "4" map to once, interval, weekly and monthly; any other value,
    	// including null, gives null.
    	for(TriggerType triggerType : TriggerTypeEnums){
    		if(triggerType.getValue().equals(value))
    			return triggerType;
    	}
    	
    	return null;
    }

    /**
     * 根据名称获取触发器类型
     * 
     * @param name
     * @return
     */
    public static TriggerType getTriggerTypeByName(String name) {  
    	// Compares against the display name, not the enum constant's identifier.
    	for(TriggerType triggerType : TriggerTypeEnums){
    		if(triggerType.getName().equals(name))
    			return triggerType;
    	}  
        return null;  
    } 
    /**
     * 根据名称获取触发器值类型
     * 
     * @param name
     * @return
     */
    public static String getTriggerValueByName(String name) {  
    	for(TriggerType triggerType : TriggerTypeEnums){
    		if(triggerType.getName().equals(name))
    			return triggerType.getValue();
    	}  
        return null;  
    } 
    
    public static Iterator<TriggerType> getIterator(){
    	return TriggerTypeEnums.iterator();
    }
    
    
    /**
     * Builds one trigger per run type from four Settings and prints each one's next time and
     * triggered flag. The interval trigger receives the current time string as its last finish
     * time.
     */
    public static void main(String[] args) {
    	//测试触发器
    	String baseTime ="09:45:00";
    	String weeks = DateHelper.Week.Sunnday.getValue();
    	String days = "12";
    	Setting setting1 ,setting2 , setting3 , setting4 ;
    	setting1 = new Setting("1", baseTime, "6000","1","1","1","1","2014-10-12 11:20:00","");
    	setting2 = new Setting("2", baseTime, "6000","1","1","1","1","2014-10-12 11:20:00","2");
    	setting3 = new Setting("3", baseTime, "6000","1","1","1","1","2014-10-12 11:20:00","1");
    	setting4 = new Setting("4", baseTime, "6000","1","1","1","1","2014-10-12 11:20:00","0");
		Trigger onceTrigger = TriggerFactor.buildTrigger(setting1,DateHelper.getCurrentDateStringNoSecond());
		Trigger intervalTrigger = TriggerFactor.buildTrigger(setting2,DateHelper.getCurrentDateStringNoSecond());
		Trigger weeklyTrigger= TriggerFactor.buildTrigger(setting3,baseTime,weeks);
		Trigger monthlyTrigger = TriggerFactor.buildTrigger(setting4,baseTime,days);
		System.out.println(TriggerType.once.getName()+"once触发时间:" + onceTrigger.getTriggerTime());
		System.out.println(TriggerType.once.getName()+"once是否触发:" + onceTrigger.isTriggered());
		System.out.println(TriggerType.interval.getName()+"interval触发时间:" + intervalTrigger.getTriggerTime());
		System.out.println(TriggerType.interval.getName()+"interval是否触发:" + intervalTrigger.isTriggered());
		System.out.println(TriggerType.weekly.getName()+"weekly触发时间:" + weeklyTrigger.getTriggerTime());
		System.out.println(TriggerType.weekly.getName()+"weekly是否触发:" + weeklyTrigger.isTriggered());
		System.out.println(TriggerType.monthly.getName()+"monthlyTrigger触发时间:" + monthlyTrigger.getTriggerTime());
		System.out.println(TriggerType.monthly.getName()+"monthlyTrigger是否触发:" + monthlyTrigger.isTriggered());
	}
}
