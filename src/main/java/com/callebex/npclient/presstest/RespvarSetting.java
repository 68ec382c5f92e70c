/*
 * One variable binding: its name, its source request and response command, and either a parameter
 * name or a table cell's row and column.
 */
package com.callebex.npclient.presstest;

public class RespvarSetting {
	protected String varname="";
	protected String reqindex="";
	protected int respcommandindex=0;
	protected String respcommandtype="";
	protected String paramname="";
	protected int row=0;
	protected int col=0;
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append("RespvarSetting[").append(this.varname).append("]");
		return buff.toString();
	}
}
