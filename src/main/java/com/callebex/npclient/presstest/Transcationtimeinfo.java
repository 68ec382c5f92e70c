/*
 * Collects latency statistics for one command in a load test: sent, succeeded and failed counts,
 * total, max and min milliseconds, and a timestamped list of every completed call's duration.
 * Callers bump the send count when a request goes out, then call incSuccess or incFail when it
 * finishes, and the getters derive average, pending count and spread from that shared state.
 */
package com.callebex.npclient.presstest;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Category;

public class Transcationtimeinfo {
	private String command;

	private transient volatile AtomicInteger sendCount = new AtomicInteger();
	private transient volatile AtomicInteger successCount = new AtomicInteger();
	private transient volatile AtomicInteger failCount = new AtomicInteger();
	private transient volatile AtomicLong totalMs = new AtomicLong();
	private transient volatile int maxMs = 0;
	private transient volatile int minMs = 0;
	
	private transient volatile CopyOnWriteArrayList<TimeXY> timeXYs = new CopyOnWriteArrayList<TimeXY>();
	
	Category logger = Category.getInstance(Transcationtimeinfo.class);
	
	public Transcationtimeinfo(String command)
	{
		this.command = command;
	}
	
	
	public void incSuccess(int tmpms)
	{
		successCount.incrementAndGet();
		totalMs.addAndGet(tmpms);
		if ( tmpms > maxMs)
		{
			maxMs = tmpms;
		}
		// A minimum of zero or less means no sample yet, so the first value is taken; samples 12
		// then 8 leave 8.
		if ( minMs <= 0)
		{
			minMs = tmpms;
		}
		else
		{
			if ( tmpms < minMs)
			{
				minMs = tmpms;
			}
		}
		
		TimeXY tmpxy = new TimeXY();
		tmpxy.time = System.currentTimeMillis();
		tmpxy.ivalue = tmpms;
		// Each duration is kept with its wall-clock time so getTranvariancems can revisit every
		// sample.
		timeXYs.add(tmpxy);
		
		
	}
	
	/**
	 * Failures count toward total, max, min and the sample list exactly like successes.
	 */
	public void incFail(int tmpms)
	{
		failCount.incrementAndGet();
		totalMs.addAndGet(tmpms);
		if ( tmpms > maxMs)
		{
			maxMs = tmpms;
		}
		if ( minMs <= 0)
		{
			minMs = tmpms;
		}
		else if ( tmpms < minMs)
		{
			minMs = tmpms;
		}
		
		TimeXY tmpxy = new TimeXY();
		tmpxy.time = System.currentTimeMillis();
		tmpxy.ivalue = tmpms;
		timeXYs.add(tmpxy);
		
	}
	
	public String getCommand()
	{
		return command;
	}
	public long getTotalms()
	{
		return totalMs.get();
	}
	public int getMaxms()
	{
		return maxMs;
	}
	public int getMinms()
	{
		return minMs;
	}
	public int getAvgms()
	{
		int reqcount = successCount.get() + failCount.get();
		if ( reqcount == 0)
		{
			return 0;
		}
		int avgms;
		// Rounds half up: total 25 over 2 requests gives (int)(12.5 + 0.5) = 13.
		avgms = (int)(totalMs.get()/(double)(reqcount) + 0.5);
		return avgms;
	}
	public int getCount()
	{
		return successCount.get() + failCount.get();
	}
	public int getSendcount()
	{
		return sendCount.get();
	}
	public int getSuccesscount()
	{
		return successCount.get();
	}
	public int getFailcount()
	{
		return failCount.get();
	}
	public int getWaitcount()
	{
		// Requests sent but not yet completed.
		return sendCount.get() - successCount.get() - failCount.get();
	}
	public void incSendcount()
	{
		sendCount.incrementAndGet();
	}
	public double getTranvariancems()
	{
		if ( this.timeXYs.size() == 0)
		{
			return 0.0;
		}
		// Uses the rounded average and returns the square root, so samples 10 and 20 give (25 +
		// 25) / 2 = 25, then 5.
		double avgms = getAvgms();
		double tmp = 0.0;
		int cnt = 0;
		for(int i =0;i < this.timeXYs.size();i++)
		{
			TimeXY txy = this.timeXYs.get(i);
			tmp = tmp + (txy.ivalue - avgms)  * (txy.ivalue - avgms);
			cnt++;
		}
		tmp = tmp/cnt;
		return Math.sqrt(tmp);
	}
	
}
