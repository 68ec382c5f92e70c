/*
 * Wraps one process-wide AnyChat SDK instance for the video client. Construction reads video
 * settings from np_param and refuses to start unless video is enabled. It then fetches, unpacks
 * and loads the native library, initialises the SDK and routes all its callbacks through one inner
 * handler. That handler passes each event on to the adapters registered with addListener. The
 * remaining public methods pass straight to the SDK, and Connect uses the server address and port
 * read at construction.
 */
package com.callebex.npclient.video;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.ZipHelper;
import com.callebex.p2p.Unifiledownloader;
import com.callebex.p2p.task.FileURI;

import java.awt.Component;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

public class NpvideoManager {
	Category logger=Category.getInstance(NpvideoManager.class);
	/**
	 * Set only after a constructor call succeeds; while video is disabled or loading fails it
	 * stays null, so each getInstance call tries again from scratch.
	 */
	static private NpvideoManager instance;
	private AnyChatCoreSDK sdk;
	private Vector<NpvideoEventAdapter> listeners;
	/**
	 * Defaults used until loadParams runs; loadParams replaces the address on every successful
	 * read and the port only when a port row exists.
	 */
	private String serverIp="203.0.113.6";
	private int serverPort=8906;
	private boolean enabled=false;
	static public synchronized NpvideoManager getInstance() throws Exception{
		if (instance==null){
			instance=new NpvideoManager();
		}
		return instance;
	}
	/**
	 * Order matters: the parameters decide whether to go on at all, and the native library is
	 * loaded before the AnyChatCoreSDK object is created and initialised.
	 */
	private NpvideoManager() throws Exception{
		if (!this.loadParams()) throw new Exception("参数设置为不启用视频");
		try {
			FileURI fu=FileURI.createPublichtml("anychatdll.zip");
			File dst=new File("lib/anychatdll.zip");
			Unifiledownloader ud=new Unifiledownloader(fu,dst);
			// With DefaultNPParam.debug set to 1 the download and unzip are skipped, and the
			// library must already be on the library path.
			if (DefaultNPParam.debug!=1){
				int rt=ud.downloadfile();
				if (rt<0) throw new Exception("下载anychatdll.zip失败");
				// Extracts the archive into the current working directory.
				ZipHelper.unzipFile(dst, new File("."));
			}
			System.loadLibrary("anychatcore4java");
			System.out.println("load anychatcore4java ok");
		} catch(java.lang.UnsatisfiedLinkError e){
			this.logger.error("",e);
			throw e;
		}catch(Exception e){
			this.logger.error("",e);
			throw e;
		}
		
		listeners=new Vector<NpvideoEventAdapter>();
		sdk=new AnyChatCoreSDK();
		sdk.InitSDK(0, 0);
		// One handler serves the base, text-message and record/snapshot callbacks, so every SDK
		// event reaches the listeners list.
		AnychareventHandle evh=new AnychareventHandle();
		sdk.SetBaseEvent(evh);
		sdk.SetTextMessageEvent(evh);
		sdk.SetRecordSnapShotEvent(evh);
		
		// The recording directory is created relative to the working directory, and its absolute
		// path is handed to the SDK as a string option.
		File f=new File("录音录像");
		f.mkdirs();
		sdk.SetSDKOptionInt(140, 0);
		sdk.SetSDKOptionString(12, f.getAbsolutePath());
	}
	
	/**
	 * Returns true only when the 视频.启用 row holds exactly "1". A missing row, any other value such
	 * as "true", or any exception (which is logged) yields false, and the constructor then refuses
	 * to start.
	 */
	boolean loadParams(){
		try {
			RemotesqlHelper h=new RemotesqlHelper();
			DBTableModel ptm=h.doSelect("select * from np_param where paramname like '视频.%'", 0,9999);
			String[] params={"视频.服务器IP","视频.服务器端口","视频.启用"};
			int i=ptm.searchColumnvalue("paramname", "视频.服务器IP");
			// Without an IP row the client's own server address is used.
			if (i<0){
				this.serverIp=DefaultNPParam.getServerip();
			}else{
				String value=ptm.getItemValue(i, "paramvalue");
				this.serverIp=value;
			}
			i=ptm.searchColumnvalue("paramname", "视频.服务器端口");
			if (i>=0){
				// An unparsable port such as "abc" resets to 8906; a missing row keeps the current
				// value.
				try{
					String value=ptm.getItemValue(i, "paramvalue");
					this.serverPort=Integer.parseInt(value);
				}catch(Exception e){
					this.serverPort=8906;
				}
			}
			i=ptm.searchColumnvalue("paramname", "视频.启用");
			if (i<0){
				this.enabled=false;
			}else{
				String value=ptm.getItemValue(i, "paramvalue");
				this.enabled="1".equals(value);
			}
			return this.enabled;
		} catch (Exception e) {
			this.logger.error("Error",e);
		}
		return false;
	}
	
	
	/**
	 * As an inner class it reads the enclosing manager's listeners; each callback forwards its
	 * arguments unchanged to every listener in registration order.
	 */
	protected  class AnychareventHandle extends NpvideoEventAdapter{
		@Override
		public void OnAnyChatRecordEvent(int dwUserId, String szFileName,
				int dwElapse, int dwFlags, int dwParam, String userstr) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatRecordEvent(dwUserId, szFileName, dwElapse, dwFlags, dwParam, userstr);
			}
		}
		@Override
		public void OnAnyChatSnapShotEvent(int dwUserId, String szFileName,
				int dwFlags, int dwParam, String userstr) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatSnapShotEvent(dwUserId, szFileName, dwFlags, dwParam, userstr);
			}
		}
		@Override
		public void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid,
				boolean bSecret, String message) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatTextMessage(dwFromUserid, dwToUserid, bSecret, message);
			}
		}
		@Override
		public void OnAnyChatConnectMessage(boolean bSuccess) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatConnectMessage(bSuccess);
			}
		}
		@Override
		public void OnAnyChatEnterRoomMessage(int dwUserId, int dwErrorCode) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatEnterRoomMessage(dwUserId, dwErrorCode);
			}
		}
		@Override
		public void OnAnyChatLinkCloseMessage(int arg0) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatLinkCloseMessage(arg0);
			}
		}
		@Override
		public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatLoginMessage(dwUserId, dwErrorCode);
			}
		}
		@Override
		public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatOnlineUserMessage(dwUserNum, dwRoomId);
			}
		}
		@Override
		public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnterRoom) {
			for(Iterator<NpvideoEventAdapter> it=listeners.iterator();it.hasNext();){
				NpvideoEventAdapter a=it.next();
				a.OnAnyChatUserAtRoomMessage(dwUserId, bEnterRoom);
			}
		}
	}
	/**
	 * Listeners are held in a Vector: the same adapter added twice is called twice per event, and
	 * removeListener drops only one occurrence.
	 */
	public void addListener(NpvideoEventAdapter l){
		this.listeners.add(l);
	}
	public void removeListener(NpvideoEventAdapter l){
		this.listeners.remove(l);
	}
	
	public int EnterRoom(int roomid,String roompass){
		return sdk.EnterRoom(roomid, roompass);
	}
	public int[] GetOnlineUser(){
		return sdk.GetOnlineUser();
	}
	public int SetVideoPos(int userid,Component videoview,int left,int top,int right,int bottom){
		return sdk.SetVideoPos(userid, videoview, left, top, right, bottom);
	}
	public int UserCameraControl(int userid,int bopen){
		return sdk.UserCameraControl(userid, bopen);
	}
	public int UserSpeakControl(int userid,int bopen){
		return sdk.UserSpeakControl(userid, bopen);
	}
	public int StreamRecordCtrl(int userid,int bstartrecord,int flags,int param){
		return sdk.StreamRecordCtrl(userid, bstartrecord, flags, param);
	}
	public int StreamRecordCtrlEx(int userid,int bstartrecord,int flags,int param,String userstr){
		return sdk.StreamRecordCtrlEx(userid, bstartrecord, flags, param, userstr);
	}
	
	public String QueryUserStateString(int userid,int infoId){
		return sdk.QueryUserStateString(userid, infoId);
	}
	public int GetUserSpeakVolume(int dwUserid){
		return sdk.GetUserSpeakVolume(dwUserid);
	}
	public int GetCameraState(int dwUserid){
		return sdk.GetCameraState(dwUserid);
	}
	public int GetSpeakState(int dwUserid){
		return sdk.GetSpeakState(dwUserid);
	}
	public int GetUserVideoWidth(int dwUserid){
		return sdk.GetUserVideoWidth(dwUserid);
	}
	public int GetUserVideoHeight(int dwUserid){
		return sdk.GetUserVideoHeight(dwUserid);
	}
	/**
	 * Uses serverIp and serverPort as loadParams left them.
	 */
	public int Connect(){
		return sdk.Connect(this.serverIp, serverPort);
	}
	public int Login(String oprator,String password){
		return sdk.Login(oprator, password);
	}
	public int SendTextMessage(int dwUserid,int secret,String message){
		return sdk.SendTextMessage(dwUserid, secret, message);
	}
	public int Logout(){
		return sdk.Logout();
	}
	public int Release(){
		return sdk.Release();
	}
	
	public String[] EnumVideoCapture(){
		return this.sdk.EnumVideoCapture();
	}
	public int selectVideocapture(String devicename){
		return sdk.SelectVideoCapture(devicename);
	}
}
