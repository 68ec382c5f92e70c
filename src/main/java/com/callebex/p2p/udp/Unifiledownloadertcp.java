/*
 * Downloads the file a FileURI names into outputfile through MThreadDownloadhelper, sending a
 * fixed server command with the URI as its fileuri parameter. downloadfile creates the target
 * directory and runs a DownloadTask, which calls downloadViaHelper and counts down a latch in its
 * finally block. The result is 0 for success and -1 for failure, and the helper's error text is
 * kept for getErrormessage. main is a manual run that downloads one library jar into logs/out.dat.
 */
package com.callebex.p2p.udp;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.download.MThreadDownloadhelper;
import com.callebex.npclient.system.Clientframe;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.gui.P2pdownloadprogDlg;
import com.callebex.p2p.task.FileURI;

import java.awt.Frame;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Category;

public class Unifiledownloadertcp {

	Category logger = Category.getInstance(Unifiledownloadertcp.class);
	FileURI fileuri;
	File outputfile;
	int filelen;
	int status = 0;
	P2pDownloadNotifyIF notifyer = null;
	String downloaddesc = "";
	boolean withnotifyer = false;
	String errormessage = "";

	long starttime;
	int resultcode = 0;
	private P2pdownloadprogDlg progressdlg;


	boolean checkmd5afterdownload = true;

	/**
	 * The constructors differ only in which of notifyer, filelen, downloaddesc and withnotifyer
	 * they set; fields they leave unset keep their defaults.
	 */
	public Unifiledownloadertcp(FileURI fileuri, File outputitem) {
		this.fileuri = fileuri;
		this.outputfile = outputitem;
		this.downloaddesc = "";
		withnotifyer = false;
	}

	public Unifiledownloadertcp(FileURI fileuri, File outputitem,
			P2pDownloadNotifyIF notifyer) {
		this.fileuri = fileuri;
		this.outputfile = outputitem;
		this.downloaddesc = "";
		withnotifyer = false;
		this.notifyer = notifyer;
	}

	public Unifiledownloadertcp(FileURI fileuri, File outputfile,
			String downloaddesc, boolean notifyer) {
		this.fileuri = fileuri;
		this.outputfile = outputfile;
		this.downloaddesc = downloaddesc;
	    this.withnotifyer=notifyer;
	}

	public Unifiledownloadertcp(FileURI fileuri, int filelen,
			File outputitem, String downloaddesc, boolean notifyer) {
		this.fileuri = fileuri;
		this.filelen = filelen;
		this.outputfile = outputitem;
		this.downloaddesc = downloaddesc;
		this.withnotifyer = notifyer;
	}
	
	public int downloadfile() throws Exception{
		int  errorcode= -1;
	    // Missing parent directories are made first; a bare file name has no parent, and
	    // downloadViaHelper then saves into the working directory.
	    if ((outputfile.getParentFile() != null)
	            && (!outputfile.getParentFile().exists())) {
	        outputfile.getParentFile().mkdirs();
	    }
	    starttime = System.currentTimeMillis();
	    Clientframe f = null;
	    if (Clientframe.getInstance() != null) {
	        f = Clientframe.getInstance();
	    }

	    // Clearing withnotifyer sends control to the else branch, which runs the task
	    // synchronously on this thread and returns its result.
	    withnotifyer=false;
	    if (withnotifyer) {
	        progressdlg = new P2pdownloadprogDlg(f, "下载模块",
	                                                           downloaddesc, filelen);
	        progressdlg.pack();
	        if (notifyer == null) {
	            notifyer = progressdlg;
	        }
	        CountDownLatch finishlatch = new CountDownLatch(1);
	        DownloadTask thread = new DownloadTask(0, finishlatch);
	        thread.setDaemon(true);
	        thread.start();
	        if (withnotifyer) {
	            progressdlg.setVisible(true);
	        }
	        finishlatch.await();
	        return thread.result;
	    } else {
	        CountDownLatch finishlatch = new CountDownLatch(1);
	        DownloadTask thread = new DownloadTask(0, finishlatch);
	        thread.run();
	        return thread.result;
	    }
	}
	
	class DownloadTask extends Thread {
        int downloadtype = 0;
        CountDownLatch latch;
        int result = 0;
        public DownloadTask(int type, CountDownLatch latch) {
            this.downloadtype = type;
            this.latch = latch;
        }
        /**
         * When withnotifyer is set, this waits in 10 ms steps until the progress dialog is visible
         * before downloading.
         */
        public void run() {
            logger.debug("withnotifyer=" + withnotifyer);
            if (withnotifyer) {
                while (!progressdlg.isVisible()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                logger.debug("notifydlg 已显示，开始下载");
            }
            logger.debug("downloadtype=" + downloadtype);
            try {
                // Only type 0 downloads; any other type returns with result still 0.
                if (downloadtype == 0) {
                    logger.debug("全部从npserver下载");
                    try {
                        result = downloadViaHelper();
                    } catch (Exception ex) {
                        // Exceptions from the helper become result -1 instead of reaching
                        // downloadfile's caller.
                        logger.error("error", ex);
                        result = -1;
                    }
                } else {
                    return;
                }
            }finally
            {
                // Runs on every exit path, so the dialog is hidden and any thread waiting on the
                // latch is released even after a failure.
                if(progressdlg!=null)
                {
                    progressdlg.setVisible(false);
                }
                latch.countDown();
                logger.debug("call finishlatch.countDown()");
            }
        }
	}

          
	  private int downloadViaHelper() throws Exception{
		  int errorcode=0;
			MThreadDownloadhelper h = new MThreadDownloadhelper();
			ParamCommand cmd = new ParamCommand();
			String commandtype = "npserver.unifile.下载文件";
			cmd.addParam("fileuri", fileuri.toString());
			// The helper takes the directory and the file name separately; with no parent the
			// current directory is used and created if missing.
			File savedir =outputfile.getParentFile();
	        if (savedir==null) {
	            savedir=new File(".");
	        }
			if (!savedir.exists()) {
	            savedir.mkdirs();
	        }
			String title = "下载"+outputfile.getName();
			// A false return from the helper signals failure: its error message is kept and -1 is
			// returned, while exceptions propagate to DownloadTask.
			if(!h.download(
					(Frame) null,title,
					commandtype,cmd,
					savedir, outputfile.getName())) {
	          errormessage=h.getErrormessage();
              logger.error("下载失败"+errormessage);
              errorcode=-1;
            }
	        return errorcode;
	  }

	  public void close() {
	  }

  public static void main(String[] args) {
    DefaultNPParam.debug=0;
    DefaultNPParam.develop=0;

    DefaultNPParam.debugdbsid="data";
    DefaultNPParam.debugdbip="203.0.113.1";
    DefaultNPParam.debugdbusrname="dbuser";
    DefaultNPParam.debugdbpasswd="dbpassword";
    DefaultNPParam.prodcontext="npserver";
   
    DefaultNPParam.defaultappsvrurl = "http://203.0.113.6:18081/npserver/clientrequest.do";

    FileURI fileuri=FileURI.createNplibjar("pubsrv_c-4.3.32.jar");
System.out.println(fileuri.getFilename());
    try {
      for (int i = 0; i < 1; i++) {
          File outfile = new File("logs/out.dat");
          // Any earlier output is deleted first, and a negative result exits with status -1.
          outfile.delete();
          Unifiledownloadertcp d = new Unifiledownloadertcp(fileuri, outfile,
              "这是测试下载",true);
        try {
          if (d.downloadfile() < 0) {
                  System.err.println("下载中断或失败");
                  System.exit( -1);
              }
        } finally {
          d.close();
        }
      }
        



    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

public String getErrormessage() {
	return errormessage;
}

public boolean isCheckmd5afterdownload() {
	return checkmd5afterdownload;
}

public void setCheckmd5afterdownload(boolean checkmd5afterdownload) {
	this.checkmd5afterdownload = checkmd5afterdownload;
}
}
