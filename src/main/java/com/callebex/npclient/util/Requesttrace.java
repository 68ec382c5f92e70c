/*
 * Records named steps of one request and logs them as a single info message. The start time comes
 * from System.nanoTime at construction. dump writes that time, then each step's name and the nano
 * value of its Traceinfo, in the order the steps were added.
 */
package com.callebex.npclient.util;

import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * 请求过程跟踪，用于查看各个步骤的时间性能
 */
public class Requesttrace {
	public long startnano=0;
	public ArrayList<Traceinfo> traceinfos = new ArrayList<Traceinfo>();
	
	public Requesttrace(){
		startnano = System.nanoTime();
	}

	public void addStep(String stepname){
		traceinfos.add(new Traceinfo(stepname));
	}
	
	public void dump(Category c){
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("trace start "+startnano).append("\n");
		for (Traceinfo traceinfo : traceinfos) {
			strbuf.append(traceinfo.stepname).append("\t")
			.append(traceinfo.nano).append("\n");
		}
		c.info("xxxxxxxxdump trace:"+strbuf.toString());
	}
}
