/*
 * Holds a message text and its type, which is "info" unless the two-argument constructor supplies
 * another string.
 */
package com.callebex.np.gui.runop;

public class Runmessage {
	public static String MESSAGE_INFO = "info";
	public static String MESSAGE_ERROR = "error";

	public Runmessage(String msg){
		this.msg = msg;
		this.msgType = MESSAGE_INFO;
	}

	public Runmessage(String msg, String msgtype){
		this.msg = msg;
		this.msgType = msgtype;
	}

	String msg;

	public String getMsg() {
		return msg;
	}

	public String getMsgtype() {
		return msgType;
	}

	String msgType;
}
