/*
 * Implements each IMMessageSendIF method as a no-op, so subclasses override only the sends they
 * use.
 */
package com.callebex.sns.gui;

public class IMMessageSendIFAdaptor implements IMMessageSendIF{

	@Override
	public void sendMessage(String mesagetext) {
	}

	@Override
	public void sendMessagecallop(IMCallopInfo callopinfo) {
	}

	@Override
	public void sendEfiles(IMeFilesInfo efileinfos){};
}
