/*
 * Describes one drill report link, selected by linkcolname in getCallrptlinks. The strings default
 * to empty and queryinfos starts empty.
 */
package com.callebex.npserver.rptcenter.pivottable.model;

import com.callebex.npserver.databridge.wrapper.Columnassignwrap;

import java.util.Vector;

public class CallrptWrap {
	public String rptid="";
	public String title = "";
	public String linkcolname = "";
	public String dirpath = "";
	public String rptname = "";
	public String stylename = "";
	public Vector<Columnassignwrap> queryinfos = new Vector<Columnassignwrap>();
}
