// Stand-in for the AnyChat video SDK, which no registry serves: its native library
// (anychatcore4java) exists for Windows only. Here there is no video device and no video server:
// setting options and releasing succeed (0), everything that needs a server, a room, a camera
// or a microphone fails with ERROR (-1), queries answer "nothing" and no event is ever fired.
package com.bairuitech.anychat;

import java.awt.Component;

public class AnyChatCoreSDK {
	/** Returned by every call that needs the missing server or device. */
	private static final int ERROR = -1;

	public int InitSDK(int dwReserved1, int dwReserved2) {
		return 0;
	}

	public void SetBaseEvent(AnyChatBaseEvent e) {
	}

	public void SetTextMessageEvent(AnyChatTextMsgEvent e) {
	}

	public void SetRecordSnapShotEvent(AnyChatRecordEvent e) {
	}

	public int SetSDKOptionInt(int optname, int value) {
		return 0;
	}

	public int SetSDKOptionString(int optname, String value) {
		return 0;
	}

	public int Connect(String serverIp, int port) {
		return ERROR;
	}

	public int Login(String username, String password) {
		return ERROR;
	}

	public int EnterRoom(int roomid, String roompass) {
		return ERROR;
	}

	public int[] GetOnlineUser() {
		return new int[0];
	}

	public int SetVideoPos(int userid, Component view, int left, int top, int right, int bottom) {
		return ERROR;
	}

	public int UserCameraControl(int userid, int bopen) {
		return ERROR;
	}

	public int UserSpeakControl(int userid, int bopen) {
		return ERROR;
	}

	public int StreamRecordCtrl(int userid, int bstartrecord, int flags, int param) {
		return ERROR;
	}

	public int StreamRecordCtrlEx(int userid, int bstartrecord, int flags, int param, String userstr) {
		return ERROR;
	}

	public String QueryUserStateString(int userid, int infoId) {
		return "";
	}

	public int GetUserSpeakVolume(int userid) {
		return 0;
	}

	public int GetCameraState(int userid) {
		return 0;
	}

	public int GetSpeakState(int userid) {
		return 0;
	}

	public int GetUserVideoWidth(int userid) {
		return 0;
	}

	public int GetUserVideoHeight(int userid) {
		return 0;
	}

	public int SendTextMessage(int userid, int secret, String message) {
		return ERROR;
	}

	public int Logout() {
		return 0;
	}

	public int Release() {
		return 0;
	}

	public String[] EnumVideoCapture() {
		return new String[0];
	}

	public int SelectVideoCapture(String devicename) {
		return ERROR;
	}
}
