/*
 * Records one named trace step with the System.nanoTime reading taken at construction.
 */
package com.callebex.npclient.util;

public class Traceinfo {
	public String stepname="";
	public long nano=0;
	public Traceinfo(String stepname){
		this.stepname=stepname;
		nano=System.nanoTime();
	}
}
