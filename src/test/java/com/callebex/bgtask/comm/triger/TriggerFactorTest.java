/*
 * Checks the next run time TriggerFactor builds for run types 1 to 4. It also checks that a
 * trigger due in the current minute fires, and a weekly case that crosses into the next week.
 * setting() takes the run time from the time half of begintime, and dates come from inDays
 * relative to today, so the checks hold on any run date.
 */
package com.callebex.bgtask.comm.triger;

import static org.junit.jupiter.api.Assertions.*;

import com.callebex.bgtask.comm.entity.Setting;
import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.np.util.DefaultNPParam;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Next run times of the four run types, as SettingDialog writes a task's settings. */
class TriggerFactorTest {
	static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@BeforeAll
	static void inProcess() {
		DefaultNPParam.debug = 1;
	}

	static Setting setting(String runtype, String begintime) {
		Setting s = new Setting();
		s.setRunType(runtype);
		s.setBeginTime(begintime);
		// For "2030-01-01 10:30:00" the run time is "10:30:00"; a begintime without a space would
		// throw here.
		s.setRunTime(begintime.split(" ")[1]);
		return s;
	}

	static String inDays(int days) {
		// The 1000L turns the product into a long, so -1 day gives -86,400,000 ms. substring(0,
		// 10) keeps only yyyy-MM-dd.
		return f.format(new Date(System.currentTimeMillis() + days * 24 * 3600 * 1000L)).substring(0, 10);
	}

	@Test
	void nextTimesOfTheFourRunTypes() throws Exception {
		String begin = inDays(2) + " 10:30:00";
		assertEquals(begin, TriggerFactor.buildTrigger(setting("1", begin), "").getTriggerTime());

		Setting interval = setting("2", inDays(-1) + " 08:00:00");
		interval.setIntervaltime("00:01:00");
		// The interval is added to the given last run: 12:00:00 plus 00:01:00 is 12:01:00.
		assertEquals("2030-01-01 12:01:00", TriggerFactor.buildTrigger(interval, "2030-01-01 12:00:00").getTriggerTime());

		Setting weekly = setting("3", inDays(-1) + " 08:00:00");
		weekly.setWeeks("1,4");
		Calendar c = Calendar.getInstance();
		c.setTime(f.parse(TriggerFactor.buildTrigger(weekly, "").getTriggerTime()));
		// DAY_OF_WEEK - 1 maps Sunday 1 to 0, Monday 2 to 1 and Thursday 5 to 4, so "1,4" means
		// Monday and Thursday.
		assertTrue(Arrays.asList(1, 4).contains(c.get(Calendar.DAY_OF_WEEK) - 1), c.getTime().toString());
		assertEquals("08:00:00", f.format(c.getTime()).substring(11));
		assertTrue(c.getTimeInMillis() > System.currentTimeMillis());

		Setting monthly = setting("4", inDays(-1) + " 08:00:00");
		monthly.setDays("15");
		c.setTime(f.parse(TriggerFactor.buildTrigger(monthly, "").getTriggerTime()));
		assertEquals(15, c.get(Calendar.DATE));
		assertEquals("08:00:00", f.format(c.getTime()).substring(11));
		assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
	}

	@Test
	void aTriggerFiresInTheMinuteItIsDue() throws Exception {
		String now = DateHelper.getDateString();
		// Given a now of the form yyyy-MM-dd HH:mm:ss, this keeps its minute and sets the seconds
		// to 59, so the begin time is not earlier than now but is in the same minute.
		assertTrue(TriggerFactor.buildTrigger(setting("1", now.substring(0, 17) + "59")).isTriggered());
	}

	@Test
	void weeklyFromSundayWithOnlySaturdayListedRunsSixDaysLater() throws Exception {
		Calendar sunday = Calendar.getInstance();
		// Starting with tomorrow makes the chosen Sunday lie 1 to 7 days ahead, never today.
		do {
			sunday.add(Calendar.DATE, 1);
		} while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
		Setting weekly = setting("3", f.format(sunday.getTime()).substring(0, 10) + " 08:00:00");
		// Under the same mapping "6" is Saturday, which is 6 days after the starting Sunday.
		weekly.setWeeks("6");
		sunday.add(Calendar.DATE, 6);
		assertEquals(f.format(sunday.getTime()).substring(0, 10) + " 08:00:00",
				TriggerFactor.buildTrigger(weekly, "").getTriggerTime());
	}
}
