/*
 * Supplies date parsing and formatting in the yyyy-MM-dd HH:mm:ss pattern, lookups for week-day
 * and day-of-month labels, and a clock corrected to the database server's time. updateTime reads
 * the database's current timestamp, either through a remote SQL helper or a pooled JDBC
 * connection, and stores the difference from the local clock in timeOffset. getTime adds that
 * offset to System.currentTimeMillis, and it calls updateTime again when no sync has succeeded yet
 * or the last one is more than ten minutes old. getCurrentDate, getDateString and the current-day
 * helpers all read time through getTime, so any of them may trigger a database query.
 */
package com.callebex.bgtask.comm.utils;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

public class DateHelper {
    private static Category logger = Category.getInstance(DateHelper.class);

    /**
     * Sunday comes first; getWeekIndex returns position plus one, so these labels map to 1..7 the
     * same way the Week enum values do.
     */
    public static final String[] weekDays = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
    /**
     * Entries 0 to 30 hold the day numbers 1 to 31 and entry 31 is the last-day label; getDayIndex
     * returns the zero-based position, so "1" gives 0 and the last-day label gives 31.
     */
    public static final String[] day_of_month = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
            "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
            "30", "31", "最后一天" };

    public static final String HHmmss = "HH:mm:ss";
    /**
     * Unit marker accepted by getTime(String, String) for values given as a number of days.
     */
    public static final String dd = "天";
    public static final String standardFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String oracle_standardFormat = "yyyy/MM/dd HH:mm:ss";
    /**
     * One shared formatter used by getOracleDate, whereas getDate builds a new formatter on each
     * call.
     */
    public static SimpleDateFormat format1 = new SimpleDateFormat(oracle_standardFormat);

    public  static final short SECOND_OF_HOUR = 60 * 60;
    public  static final short SECOND_OF_MIUTE = 60 ;
    public  static final short HOUR_OF_DAY = 24;
    public  static final long SECOND_OF_DAY = 60 * 60 * 24;
    public  static final long MILLIS_SECOND_OF_DAY = 86400000L;

    public static int getWeekIndex(String weekDay) {
        for (int i = 0; i < weekDays.length; i++) {
            if (weekDays[i].equals(weekDay)) {
                return i + 1;
            }
        }
        // A label not in the table gives -1 rather than an exception.
        return -1;
    }

    public static int getDayIndex(String dayName) {
        for (int i = 0; i < day_of_month.length; i++) {
            String string = day_of_month[i];
            if (string.equals(dayName))
                return i;
        }
        return -1;
    }

    

    public static Date getLocalDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Milliseconds to add to the local clock to get database time; updateTime also reads 0 as
     * meaning no offset has been measured yet.
     */
    private static long timeOffset = 0l;
    /**
     * Local time of the last successful sync; it stays 0 until one succeeds, so getTime calls
     * updateTime on every call until then.
     */
    private static long lastSyncTime=0l;

    public static synchronized long updateTime() {
        Date dbDate = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        Connection connection = null;
        long _beiginMS = 0l;
        long _endMS = 0l;
        long _sqlRunTime = 0l;
        String sql = "select to_char(current_timestamp, 'YYYY-MM-DD HH24:MI:SSXFF') curdate from dual ";

        try {
            String curdate = null;
            // Processes that are not in development mode and not running on the server go through
            // the remote SQL helper; all others use a pooled connection directly.
            if (DefaultNPParam.develop != 1 && !DefaultNPParam.runonserver) {
                RemotesqlHelper remotesqlHelper = new RemotesqlHelper();
                _beiginMS = System.currentTimeMillis();
                DBTableModel dbTableMode = remotesqlHelper.doSelect(sql, 0, 1);
                _endMS = System.currentTimeMillis();
                if (dbTableMode != null && dbTableMode.getRowCount() > 0) {
                    curdate = dbTableMode.getItemValue(0, 0);
                }
            } else {
                connection=DBConnectPoolFactory.getInstance().getConnection();
                try {
                    // The query is written in Oracle syntax and is rewritten with ToPostgres when
                    // the pooled connection is PostgreSQL.
                    statement = connection.prepareStatement(ToPostgres.isPostgres(connection) ? ToPostgres.toPGSql(sql) : sql);
                    _beiginMS = System.currentTimeMillis();
                    resultSet = statement.executeQuery();
                    _endMS = System.currentTimeMillis();
                    // If several rows come back, the last one wins.
                    while (resultSet.next()) {
                        curdate = resultSet.getString("curdate");
                    }
                } finally {
                	if(resultSet!=null)
                		resultSet.close();
                	if (statement != null)
                        statement.close();
                	if (connection!=null)
                		connection.close();
                }
            }
            // The timestamp must carry a fractional-seconds part after a dot; otherwise the sync
            // counts as failed and is logged.
            if (curdate == null || curdate.indexOf(".") == -1) {
                throw new Exception("同步服务器与数据库时间失败sql：select to_char(current_timestamp, 'YYYY-MM-DD HH24:MI:SSXFF') curdate from dual");
            }
            int index = curdate.indexOf(".");
            String timeStr = curdate.substring(0, index);
            String millisecond = curdate.substring(index + 1, curdate.length());
            // Dividing by 1000 treats the fraction as microseconds, so "123456" gives 123 ms,
            // which is added to the whole-second time parsed by getDate.
            long ms = Long.valueOf(millisecond) / 1000;
            long time = getDate(timeStr).getTime();
            dbDate = new Date(time + ms);
        } catch (Exception e) {
            logger.error(e);
        }
        // On any failure the method returns 0 and leaves timeOffset and lastSyncTime unchanged.
        if (dbDate == null)
            return 0l;
        // The database time is taken to match the midpoint of the query round trip, e.g. begin
        // 1000 and end 1040 give 1020.
        _sqlRunTime = (_beiginMS + _endMS) / 2;
        lastSyncTime=System.currentTimeMillis();
        // Once an offset exists, each new sample is averaged with it: an old offset of 200 and a
        // new sample of 300 give 250. A stored offset of exactly 0 makes the next sync use the raw
        // sample alone.
        if (timeOffset != 0)
            timeOffset = (timeOffset + dbDate.getTime() - _sqlRunTime) / 2l;
        else
            timeOffset = dbDate.getTime() - _sqlRunTime;
        System.out.println("数据库服务器与应用服务器时间差*：" + (dbDate.getTime() - _sqlRunTime)  +"(毫秒)");
        return timeOffset;
    }

    public static Date getCurrentDate() {
        return new Date(getTime());
    }

    public static long getTime() {
        // The synchronized updateTime runs first when no sync has happened or the last one is
        // older than ten minutes.
        if(lastSyncTime==0||isSyncExpired())
        	updateTime();
        return timeOffset + System.currentTimeMillis();
    }

    /**
     * 计算是否到达10分钟
     * @return
     */
    private static boolean isSyncExpired() {
    	int _10min=1000*60*10;
		return System.currentTimeMillis()-lastSyncTime>_10min;
	}

	public static Date getDate(String str) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(standardFormat);
        return simpleDateFormat.parse(str);
    }

    public static Date getOracleDate(String str) throws ParseException {
        return format1.parse(str);
    }

    public static String getDateString() {
        return new SimpleDateFormat(standardFormat).format(getCurrentDate());
    }

    public static String getDateString(Date date) {
        return new SimpleDateFormat(standardFormat).format(date);
    }
    
    /**
     * 去掉秒
     * @return
     */
    public static String getCurrentDateStringNoSecond() {
    	String currentDate = getDateString();
    	// Replaces the last two characters, the seconds, with "00", so a time part of 10:15:42
    	// becomes 10:15:00.
    	currentDate = currentDate.substring(0,currentDate.length() - 2);
    	currentDate = currentDate+"00";
        return currentDate;
    }
    
    /**
     * 去掉秒
     * @return
     */
    public static String getDateStringNoSecond(Date date) {
    	String currentDate = getDateString(date);
    	currentDate = currentDate.substring(0,currentDate.length() - 2);
    	currentDate = currentDate+"00";
        return currentDate;
    }

    // 当天日期加上指定的时分秒
    public static String getDateStringBySettingTime(String time) {
        // Takes the date part of the corrected current time and appends the caller's text
        // unchecked; getDateBySettingTime then parses the result and throws ParseException if that
        // text does not fit HH:mm:ss.
        return getDateString().split(" ")[0] + " " + time;
    }

    public static Date getDateBySettingTime(String time) throws ParseException {
        return getDate(getDateStringBySettingTime(time));
    }

    /**
     * Each label comes from weekDays, and the values "1" to "7" match the numbers getWeekIndex
     * returns.
     */
    public enum Week {
        Sunnday(weekDays[0], "1"), Monday(weekDays[1], "2"), Tuesday(weekDays[2], "3"), Wednesday(weekDays[3],
                "4"), Thursday(weekDays[4], "5"), Friday(weekDays[5], "6"), Saturday(weekDays[6], "7");

        private String name = "";
        private String value = "";

        Week(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
    
    public static boolean isCurDay(Date date){
       // Both bounds are inclusive and come from the corrected clock, so the current day is the
       // database-adjusted day.
       return  date.getTime()>=getCurDayBegin().getTime()  && date.getTime()<=getCurDayEnd().getTime();
    }
    
    //获取当天的开始时间
    public static Date getCurDayBegin(){
    	String time = "00"+":"+"00"+":"+"00";
    	Date date = null;
		try {
			// On a parse failure the stack trace is printed and null is returned.
			date = getDate(getDateString().split(" ")[0]+" "+time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return date;
    }
    
    //获取当天的结束时间
    public static Date getCurDayEnd(){
    	String time = "23"+":"+"59"+":"+"59";
    	Date date = null;
		try {
			date = getDate(getDateString().split(" ")[0]+" "+time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return date;
    }

    public static boolean lessThanCur(String time) throws ParseException {
        // True only when the parsed time is strictly earlier than the corrected current time.
        return getDate(time).getTime() - getCurrentDate().getTime() < 0;
    }
    
    public static long timeCompare(String time,long time2) throws ParseException{
    	// Positive when time lies after time2, in milliseconds.
    	return getDate(time).getTime()-time2;
    }

	/**
	 * 根据时间单位计算毫秒数 
	 * @param value 值
	 * @param timePattern 时间模式 diff:yyyy-MM-dd HH:mm:ss比较 天比较不是整数   HH:mm:ss:时分秒不能超过一天
	 * @return
	 */
	public static long getTime(String value,String timePattern){
		// Null inputs, an empty value and an unknown pattern all give 0, as do parse failures in
		// each branch below.
		if(value == null || timePattern == null || value.equals("")){
			return 0l;
		}
		if(timePattern.equals(standardFormat)){
			// This local dd exists only inside this block, so the check below compares against the
			// class constant dd.
			long dd = 0;
			try {
				 dd = getDate(value).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			};
			return dd;
		}
		
		if(timePattern.equals(dd)){
			float day = 0;
			try {
				day = Float.valueOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Fractional days are allowed: "1.5" gives 86400 × 1.5 × 1000 = 129600000 ms.
			return (long)(SECOND_OF_DAY*day * 1000);
		}
		
		if(timePattern.equals(HHmmss)){
			String[] time = value.split(":");
			// Exactly three colon-separated fields are required; anything else gives 0.
			if(time.length != 3){
				return 0;
			}
			try {
				int hh = Integer.valueOf(time[0]);
				int mm = Integer.valueOf(time[1]);
				int ss = Integer.valueOf(time[2]);
				// Casting to long before multiplying keeps the arithmetic in long; "01:30:15"
				// gives (3600 + 1800 + 15) × 1000 = 5415000 ms.
				return   (hh*(long)SECOND_OF_HOUR+mm*(long)SECOND_OF_MIUTE+ss)*1000; 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	

}
