// Stand-in for the AnyChat video SDK, which no registry serves: the connection and room events.
// The stand-in SDK never fires them.
package com.bairuitech.anychat;

public interface AnyChatBaseEvent {
	void OnAnyChatConnectMessage(boolean bSuccess);

	void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

	void OnAnyChatEnterRoomMessage(int dwUserId, int dwErrorCode);

	void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

	void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnterRoom);

	void OnAnyChatLinkCloseMessage(int dwErrorCode);
}
