/*
 * Downloads the file named by a FileURI into a local file. It first tries a Requestfiletask on a
 * daemon thread and, if that fails, tries once more through Unifiledownloadertcp. downloadfile
 * creates the parent directory and builds a progress dialog, which serves as the notifier when
 * none was given. It then starts DownloadThread and blocks on a CountDownLatch until that thread
 * ends. The caller and the thread share progressDlg, requestTask and showProgress. When the dialog
 * is shown, the thread waits for it to become visible and hides it when done. close only releases
 * the request task; downloadfile itself disposes the dialog, closes the notifier and closes the
 * TCP downloader.
 */
package com.callebex.p2p;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.system.Clientframe;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.gui.P2pdownloadprogDlg;
import com.callebex.p2p.task.FileService;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.Requestfiletask;
import com.callebex.p2p.udp.Sender;
import com.callebex.p2p.udp.Unifiledownloadertcp;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Category;

public class Unifiledownloader {
	Category logger = Category.getInstance(Unifiledownloader.class);

	FileURI fileUri;
	File outputFile;
	int dialogMode;  //对话框模式,见P2pdownloadprogdlg
	int errorCode = 0;
	String dialogTitle="";   //下载进度对话框的标题
	String downloadDesc = "";  //下载文件的描述，在下载的时候会显示出来
	boolean showProgress = false;    //是否显示下载进度对话框
	private P2pdownloadprogDlg progressDlg;
	Requestfiletask requestTask = null;
	int timeout = 300;  //超时时间
	P2pDownloadNotifyIF notifier = null;  //下载时间通知在requestfileTask里面调用的这个
	long startTime;  //开始下载的时间

	/**
	 * Each constructor builds it with the same file, output and display arguments it received.
	 */
	private Unifiledownloadertcp tcpDownloader;  //下载失败时，尝试从tcp下载一次.
	String errorMessage = "";
	boolean checkMd5AfterDownload = true;  //是否在文件下载完成后核查文件的MD5(默认为true)
	
	
	public Unifiledownloader(FileURI fileUri, File outputFile) {
		super();
		this.fileUri = fileUri;
		this.outputFile = outputFile;
		this.downloadDesc="";
		this.showProgress = false;
		tcpDownloader = new Unifiledownloadertcp(fileUri, outputFile);
	}
	
	public Unifiledownloader(FileURI fileUri, File outputFile,P2pDownloadNotifyIF notifyer) {
		super();
		this.fileUri = fileUri;
		this.outputFile = outputFile;
		this.downloadDesc="";
		this.showProgress = false;
		this.notifier = notifyer;
		tcpDownloader = new Unifiledownloadertcp(fileUri, outputFile,notifyer);
	}

	
	/**
	 * 
	 * @param fileUri
	 * @param outputFile  输出文件。如果这个文件的目录不存在，会创建这个目录。
	 * @param downloadDesc
	 * @param withnodifyer  是否弹出对话框显示下载进度
	 */
	public Unifiledownloader(FileURI fileUri, File outputFile,String downloadDesc,boolean withnodifyer ) {
		super();
		this.fileUri = fileUri;
		this.outputFile = outputFile;
		this.downloadDesc=downloadDesc;
		this.showProgress = withnodifyer;
		tcpDownloader = new Unifiledownloadertcp(fileUri, outputFile,downloadDesc,withnodifyer);
	}
	/**
	 * Returns 0 on success, the peer result when the user stopped it in the dialog, otherwise the
	 * TCP downloader's result, with its error message copied.
	 * The finally block always disposes the dialog, closes the notifier with ret and closes the
	 * TCP downloader.
	 */
	public int downloadfile()throws Exception{
		int ret = -1;
		try{
			// getParentFile is null for a bare file name, in which case no directory is created.
			if(outputFile.getParentFile()!=null && !outputFile.getParentFile().exists()){   //target file;
				outputFile.getParentFile().mkdirs();
			}

			startTime = System.currentTimeMillis();
			Clientframe clientframe = null;
			if(Clientframe.getInstance()!=null){
				clientframe = Clientframe.getInstance();
			}
			// The dialog is built even when showProgress is false, because it is the fallback
			// notifier and the source of isStoped.
			progressDlg = new P2pdownloadprogDlg(
					clientframe,
					"下载模块",
					downloadDesc,
					dialogMode);
			progressDlg.pack();
			if(notifier==null){
				notifier = progressDlg;
			}

			requestTask = new Requestfiletask(fileUri, outputFile);
			requestTask.setCheckmd5afterdownload(isCheckmd5afterdownload());
			requestTask.setNotify(notifier);
			// The thread counts this down in its finally block, so await returns even if doTask
			// throws.
			CountDownLatch latch = new CountDownLatch(1);
			DownloadThread th = new DownloadThread(latch);
			// Daemon, so a hung transfer does not keep the JVM alive.
			th.setDaemon(true);
			th.start();
			if(showProgress){
				progressDlg.setVisible(true);
			}
			latch.await();
			ret = th.result;
			// A zero result, or a dialog stopped by the user, returns the peer result as is. Every
			// other result falls through to the TCP attempt.
			if(ret==0 || progressDlg.isStoped()){//下载成功, 或用户中断下载
				return ret;
			}else{
				// Any other non-zero peer result falls back to TCP.
				ret = tcpDownloader.downloadfile();
				// After the TCP fallback, getErrormessage reports the TCP downloader's message.
				errorMessage = tcpDownloader.getErrormessage();
				return ret;
			}
		}finally{
			if(progressDlg!=null){
				progressDlg.dispose();
				progressDlg = null;
			}
			// ret is still -1 here if an exception left before the thread result was read.
			if(notifier!=null){
				notifier.close(ret);
			}
			tcpDownloader.close();
		}
	}
	/**
	 * Runs the peer request off the caller's thread and reports its outcome through result and the
	 * latch.
	 */
	class DownloadThread extends Thread{
		CountDownLatch latch = null;
		public DownloadThread(CountDownLatch l){
			this.latch = l;
		}
		/**
		 * Stays -1 if doTask throws.
		 */
		int result = -1;
		public void run() {
			if(showProgress){
				// Polls every 10 ms so the transfer starts only after the dialog is on screen.
				while(!progressDlg.isVisible()){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				// Removes any FileService entry for this URI before requesting it. A failure is
				// only logged.
				FileService.getInstance().removeFile(fileUri.toString());
			} catch (Exception e1) {
				logger.error("error",e1);
			}
			try{
				result = requestTask.doTask();
				logger.debug("download thread result="+result);
			}finally{
				if(progressDlg!=null){
					progressDlg.setVisible(false);
				}
				latch.countDown();
			}
		}
	}
	public void close(){
		if(requestTask!=null){
			requestTask.close();
		}
	}
	
	
	/**
	 * Downloads a library jar once with the progress dialog, prints the result, shuts down the
	 * Sender and exits, since other threads may still be running.
	 */
	public static void main(String[] args) {
		File inputFile = new File("E:\\npserver57\\npserver58\\build\\npcommon-5.9.05.jar");
		File outputFile = new File("D:\\npserver\\lib\\npcommon-5.9.05.jar");
		File outputFile2 = new File("D:\\npserver\\lib\\anychatdll.zip");
		DefaultNPParam.debug=0;
		DefaultNPParam.develop=0;
		DefaultNPParam.defaultappsvrurl="http://203.0.113.157:81/npserver/clientrequest.do";

		FileURI fileuri = FileURI.createNplibjar("lucene-merge-4.3.0.jar");
		for (int i = 0; i < 1; i++) {
			File f = new File("logs\\out1.zip");
			Unifiledownloader tt = new Unifiledownloader(fileuri, f,"下下下",true);
			try {
				f.delete();
				int xx = tt.downloadfile();
				System.out.println("ret="+xx);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				tt.close();
			}
		}
		Sender.getInstance().shutDown();
		System.exit(0);
	}
	/**
	 * @return the errormessage
	 */
	public String getErrormessage() {
		return errorMessage;
	}
	/**
	 * @return the checkmd5afterdownload
	 */
	public boolean isCheckmd5afterdownload() {
		return checkMd5AfterDownload;
	}
	/**
	 * @param checkmd5afterdownload the checkmd5afterdownload to set
	 */
	public void setCheckmd5afterdownload(boolean checkmd5afterdownload) {
		this.checkMd5AfterDownload = checkmd5afterdownload;
	}
	
}
