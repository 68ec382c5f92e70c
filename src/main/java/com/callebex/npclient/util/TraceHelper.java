/*
 * Times a request's steps per thread: startTrace binds a fresh trace in a ThreadLocal, addStep
 * does nothing until then, and dump logs each interval in whole milliseconds and then unbinds the
 * trace.
 */
package com.callebex.npclient.util;

import org.apache.log4j.Category;

public class TraceHelper {
	static private ThreadLocal<Requesttrace> threadTrace=new ThreadLocal<Requesttrace>();
	static public void startTrace(){
		Requesttrace t=new Requesttrace();
		threadTrace.set(t);
	}
	static public void addStep(String stepname){
		Requesttrace t=threadTrace.get();
		if (t==null) return;
		t.addStep(stepname);
	}
	static public Requesttrace getReqtrace(){
		return threadTrace.get();
	}
	static public void dump(String operate,Category logger){
		long now=System.nanoTime();
		Requesttrace t=threadTrace.get();
		if (t==null) return ;
		if (t.traceinfos.size()==0) return;
		threadTrace.remove();
		StringBuffer sb=new StringBuffer();
		long start=t.startnano;
		Traceinfo ti0=null;
		// Each interval is named after the step that opened it; e.g. start 0, A at 5 ms, B at 12
		// ms and dump at 20 ms log the start label with 5, then A:7, then B:8.
		for(int i=0;i<t.traceinfos.size();i++){
			Traceinfo c=t.traceinfos.get(i);
			long timeused=c.nano-start;
			if (ti0==null){
				sb.append("开始至:").append(String.valueOf(timeused/1000000));
			}else{
				sb.append(ti0.stepname).append(":").append(String.valueOf(timeused/1000000));
			}
			start=c.nano;
			ti0=c;
			sb.append("\n");
		}
		long timeused=now-ti0.nano;
		sb.append(ti0.stepname).append(":").append(String.valueOf(timeused/1000000));
		logger.info(operate+":"+sb.toString());
	}
}
