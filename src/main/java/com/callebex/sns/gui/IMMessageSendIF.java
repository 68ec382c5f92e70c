/*
 * Outgoing side: sends plain text, a callop description or an eFiles bundle.
 */
package com.callebex.sns.gui;

public interface IMMessageSendIF {
	public void sendMessage( String mesagetext) ;
	public void sendMessagecallop( IMCallopInfo  callopinfo) ;
	
	public void sendEfiles( IMeFilesInfo  efileinfo) ;
	
}
