/*
 * Uploads a local file to the application server in chunks of up to 1,048,576 bytes through
 * SendHelper. First it registers the file with FileService, which returns a Havefilecmd whose URI,
 * temporary id and real path identify the upload. uploadFile records the target ip, port and start
 * time, then uploadRealFile sends the chunks and turns any failure into -1. The UDP callbacks use
 * the same fields: sendFile counts bytes sent to that ip, port and id, and recvData takes the
 * peer's result from a success packet with the same id. The notifier, when set, gets progress
 * updates and is closed with the final result.
 */
package com.callebex.p2p;

import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.np.util.StringUtil;
import com.callebex.p2p.command.Commandbase;
import com.callebex.p2p.command.Havefilecmd;
import com.callebex.p2p.command.ReceivefileSuccess;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.task.FileService;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileserviceTask;
import com.callebex.p2p.udp.Recvpacket;
import com.callebex.p2p.udp.Sender;
import com.callebex.p2p.udp.UdpdatarecvIF;
import com.callebex.p2p.udp.UdpdatasendIF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Category;

public class UnifileUploader implements UdpdatarecvIF,UdpdatasendIF{
	Category logger = Category.getInstance(UnifileUploader.class);

	private Havefilecmd fileCmd;
	Object lock = new Object();
	boolean recvSuccess = false;
	/**
	 * Stays -100 if FileService.addFile throws, so the notifier is closed with -100. Otherwise
	 * uploadRealFile replaces it, and recvData can replace it again.
	 */
	int result = -100;
	String serverIp;
	int serverPort;
	/**
	 * Grows only for sends whose ip, port and temporary id match this upload. It feeds the
	 * progress and speed figures.
	 */
	int sentBytes=0;
	long startTime = 0;  //开始传输的时间
	P2pDownloadNotifyIF notifyer = null;
	boolean useTcpIfNeed = false;
	
	
	/**
	 * Returns 0 when every chunk was accepted and -1 when uploadRealFile caught an error. An
	 * exception is thrown only if registering the file with FileService fails.
	 */
	public int uploadFile(String ip, int port, File realfile,FileURI targetFileUri) throws Exception{
		serverIp = ip; serverPort = port;
		startTime = System.currentTimeMillis();
		try{
			// fileCmd must be set before sendFile or recvData run, because both read its temporary
			// id and length.
			fileCmd = FileService.getInstance().addFile(targetFileUri,realfile);
			result = uploadRealFile();
			return result;
		}finally{
			// Runs even when addFile throws. It detaches this object from the Sender and closes
			// the notifier with whatever result holds.
			Sender.getInstance().removeRecvlistener(this);
			Sender.getInstance().removeSendif(this);
			if(notifyer!=null){
				notifyer.close(result);
			}
		}
	}
	
	/**
	 * Any exception from reading or sending is logged and not rethrown, so callers see only 0 or
	 * -1.
	 */
	private int uploadRealFile(){
		int ret = 0;
		try {
			uploadInChunks(new File(fileCmd.getRealfilepath()));
		} catch (Exception e) {
			logger.error("Error", e);
			ret=-1;
		}
		return ret;
	}
	
	/**
	 * Only CMD_RECVFILESUCCESS packets are handled. It returns 0 for a matching acknowledgement
	 * and -1 for any other type, a foreign id or a parse error.
	 */
	public int recvData(int commandtype, Recvpacket recvfrom) {
		if(commandtype==Commandbase.CMD_RECVFILESUCCESS){
			// Starts at offset 4 to skip the four-byte command type, which ReceivefileSuccess
			// writes before the id and result.
			ByteArrayInputStream is = new ByteArrayInputStream(recvfrom.getData(), 4, recvfrom.getDatalen());
			try {
				ReceivefileSuccess cmd = ReceivefileSuccess.create(is);
				int myid = fileCmd.getFiletmpid();
				int otherid = cmd.getFiletmpid();
				// Acknowledgements for other uploads on the same Sender are ignored here.
				if(otherid!=myid){
					return -1;
				}
				recvSuccess=true;
				{
					result = cmd.getResult();
					long usetime = System.currentTimeMillis()-startTime;
					System.out.println(usetime);
					// Bytes per second from milliseconds: 2,000,000 bytes in 4000 ms gives
					// 2,000,000 / 4.0 = 500,000.
					String binsize = StringUtil.bytes2string((int)(sentBytes/(usetime/1000.0)));
					if(notifyer!=null){
						notifyer.notify(fileCmd.getFilelength(), sentBytes, usetime);
					}
				}
				// Wakes any thread blocked in lock.wait().
				synchronized (lock) {
					lock.notifyAll();
				}
				return 0;
			} catch (Exception e) {
				logger.error("error",e);
			}
		}
		return -1;
	}
	public void shutDown() {
		
	}
	/**
	 * Called by the Sender for every outgoing file send. Only sends to this upload's server and
	 * temporary id are added to sentBytes.
	 */
	public void sendFile(String toip, int toport, int oldtmpid, int filestartpos, int filelength) {
		if(toip.equals(serverIp) && toport==serverPort && oldtmpid==fileCmd.getFiletmpid()){
			sentBytes+=filelength;
		}
		// The notifier is updated on every send, matched or not, with the current total and
		// elapsed milliseconds.
		if(notifyer!=null){
			notifyer.notify(fileCmd.getFilelength(), sentBytes, System.currentTimeMillis()-startTime);
		}
	}
	// --------------------------------------------------------------------------------------------------
	/**
	 * @return the notifyer
	 */
	public P2pDownloadNotifyIF getNotifyer() {
		return notifyer;
	}
	// --------------------------------------------------------------------------------------------------
	/**
	 * @param notifyer the notifyer to set
	 */
	public void setNotifyer(P2pDownloadNotifyIF notifyer) {
		this.notifyer = notifyer;
	}
	//将fileChunk这个文件的内容以文件块的方式上传到服务器
		void uploadInChunks(File fileChunk)throws Exception{
			// A 2.5 MiB file (2,621,440 bytes) goes out as chunks of 1,048,576, 1,048,576 and
			// 524,288 bytes at start positions 0, 1,048,576 and 2,097,152.
			int maxChunkSize = 1024 * 1024;
			int remainingSizeToUpload = (int) fileChunk.length();
			byte[] bbuf = new byte[maxChunkSize];
			FileInputStream bis = null;
			int hasReadByteCount;
			try {
				bis = new FileInputStream(fileChunk);
				int startPos = 0;
				//用文件流向servlet发送上传文件的请求
				while (remainingSizeToUpload > 0) {
					hasReadByteCount = bis.read(bbuf);
					remainingSizeToUpload -= hasReadByteCount;
					// The finished flag is true only for the chunk that brings the remaining count
					// to 0.
					sendChunk(fileChunk,
							startPos,
							hasReadByteCount, 
							bbuf,
							remainingSizeToUpload == 0);
					// Becomes the file offset of the next chunk.
					startPos += hasReadByteCount;
					float progress = (float) startPos / fileChunk.length() * 100.0F;
				}
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * 上传文件的一个块
		 */
		void sendChunk(File fileChunk,
				int startPos,
				int length,
				byte[] data,
				boolean isFinished) throws Exception {
			
			// The reply's first command must be a string starting with "+OK". Any other reply is
			// thrown as an exception with the reply text, which ends the chunk loop.
			ClientRequest req = new ClientRequest("npserver.unifile.上传文件");
			ParamCommand param = new ParamCommand();
			req.addCommand(param);
			param.addParam("withfile", "true");
			param.addParam("length", String.valueOf(length));
			param.addParam("startpos", String.valueOf(startPos));
			param.addParam("finished", isFinished?"true":"false");
			param.addParam("fileuri", fileCmd.getFileuri());
			// Sends only the first length bytes of the shared buffer, because the last chunk
			// leaves older bytes after that point.
			req.addCommand(new BinfileCommand(data, 0, length));
			String ret = ((StringCommand)SendHelper.sendRequest(req).commandAt(0)).getString();
			if(!ret.startsWith("+OK")){
				throw new Exception(ret);
			}
		}
		
		public boolean isUsetcpifneed() {
			return useTcpIfNeed;
		}
		public void setUsetcpifneed(boolean usetcpifneed) {
			this.useTcpIfNeed = usetcpifneed;
		}
		/**
		 * Sets the debug flags and server URL, and creates the Sender and FileserviceTask
		 * instances before uploading. Sender is shut down only after a successful return.
		 */
		public static void main(String[] args) {
			DefaultNPParam.debug=1;
			DefaultNPParam.develop=1;
			DefaultNPParam.defaultappsvrurl="http://203.0.113.245:8080/npserver/clientrequest.do";
			
			Sender.getInstance();
			FileserviceTask.getInstance();
			
			File realfile = new File("lib/lucene-merge-4.3.0.jar");
			FileURI targetfileuri = FileURI.createNsnsfile("1234");
			UnifileUploader uploader = new UnifileUploader();
			try {
				int ret = uploader.uploadFile("203.0.113.245", 4002, realfile, targetfileuri);
				System.out.println("完成上传result="+ret);
				Sender.getInstance().shutDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

}
