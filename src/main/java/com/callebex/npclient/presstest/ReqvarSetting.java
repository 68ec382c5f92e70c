/*
 * Holds one link from a value in a request command to a response variable name, keyed by request
 * index, command index, parameter name, row and column.
 */
package com.callebex.npclient.presstest;

/**
 * 设置请求命令相关的变量</br>
 * 一般用来设置某条请求命令中产生的参数赋值给哪个返回结果变量
 *
 *
 */
public class ReqvarSetting {

	protected String reqindex="";
	protected int reqcommandindex=0;
	protected String reqcommandtype="";
	protected String paramname="";
	protected int row=0;
	protected int col=0;
	protected String respvarname="";
	
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		// The request index and variable name are appended with no separator.
		sbuf.append("reqvar[").append(reqindex).append(respvarname).append("]");
		return sbuf.toString();
	}
}
