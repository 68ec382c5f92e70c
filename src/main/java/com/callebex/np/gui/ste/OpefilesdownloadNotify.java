/*
 * Reports download progress as percentage text on an optional label, and runs an after-download
 * action once a download closes with result 0. Label updates go through
 * SwingUtilities.invokeLater, so they land on the event dispatch thread whatever thread calls
 * notify or close.
 */
package com.callebex.np.gui.ste;

import com.callebex.efiles.browser.AfterdownloadAction;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 下载文件提醒，如果传入标签，会在标签显示讯息。
 * 并且自定义在下载完成后，对参数afterDownloadAction进行回调。
 *
 */
public class OpefilesdownloadNotify implements P2pDownloadNotifyIF{
	String fileName;
	AfterdownloadAction afterDownloadAction = null;
	JLabel label = null;
	public OpefilesdownloadNotify(JLabel lbmessage, String fname, AfterdownloadAction afterdownloadaction){
		label =  lbmessage;
		fileName = fname;
		afterDownloadAction = afterdownloadaction;
	}
	
	public void notify(int totalsize, int downloadedsize, long usetimems){
	    // Adding 0.5 before truncating rounds to the nearest percent: 335 of 1000 bytes gives 34,
	    // and 333 gives 33.
	    final int percent = (int)(100.0 * downloadedsize / totalsize + 0.5 );
	    final StringBuffer text = new StringBuffer();
	    text.append(fileName+"已下载"+percent+"%");
	    if (label!=null){
	    	SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					label.setText(text.toString());
				}	
	    	});
	    }
	}

	public void log(String logmsg)
	{
	}

	public boolean isStoped()
	{
		// Returning false means this notifier never asks the download to stop.
		return false;
	}

	public void close(int result)
	{
	    if (result==0){
	    final StringBuffer text = new StringBuffer();
	    text.append(fileName+"下载完成");
	    if (label!=null)
	    	SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					label.setText(text.toString());
				}	
	    	});
	    }
		// The action runs on the thread that calls close, not on the event dispatch thread, and it
		// is skipped for any nonzero result.
		if(result==0 && afterDownloadAction!=null)
			afterDownloadAction.run();
	}
}
