// Stand-in for the AnyChat video SDK, which no registry serves: the text message event.
// The stand-in SDK never fires it.
package com.bairuitech.anychat;

public interface AnyChatTextMsgEvent {
	void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message);
}
