/*
 * Implements the AnyChat base, text-message and record/snapshot callback interfaces with empty
 * bodies, so a subclass overrides only the events it cares about. NpvideoManager's inner handler
 * extends it to forward events, and callers register their own subclasses with addListener.
 */
package com.callebex.npclient.video;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatRecordEvent;
import com.bairuitech.anychat.AnyChatTextMsgEvent;

public class NpvideoEventAdapter implements AnyChatBaseEvent,
		AnyChatRecordEvent, AnyChatTextMsgEvent {
	/**
	 * A listener that does not override a callback ignores that event without error.
	 */
	@Override
	public void OnAnyChatRecordEvent(int dwUserId, String szFileName,
			int dwElapse, int dwFlags, int dwParam, String userstr) {
		
	}

	@Override
	public void OnAnyChatSnapShotEvent(int dwUserId, String szFileName,
			int dwFlags, int dwParam, String userstr) {
		
	}

	@Override
	public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid,
			boolean bSecret, String message) {
		
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwUserId, int dwErrorCode) {
		
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int arg0) {
		
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnterRoom) {
		
	}

}
