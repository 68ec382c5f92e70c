// Stand-in for the AnyChat video SDK, which no registry serves: the record and snapshot events.
// The stand-in SDK never fires them.
package com.bairuitech.anychat;

public interface AnyChatRecordEvent {
	void OnAnyChatRecordEvent(int dwUserId, String szFileName, int dwElapse, int dwFlags, int dwParam, String userstr);

	void OnAnyChatSnapShotEvent(int dwUserId, String szFileName, int dwFlags, int dwParam, String userstr);
}
