/*
 * Describes one drill action link; getCalloplinks matches linkcolname against a column name.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

public class Callopwrap {
	public String title = "";
	public String linkcolname="";
	public String callopid="";
	public String wheres="";
}
