/*
 * Runs file downloads on a pool of five worker threads and refuses a second download of the same
 * file URI while the first is still active. download records the URI's string form in a
 * lock-guarded map and hands a DownloadTask to the pool. The task resolves a local file and runs
 * the downloader, and its finally block removes the map entry. shutDown stops the pool.
 */
package com.callebex.efiles.browser;

import com.callebex.np.util.NprunnablePool;
import com.callebex.p2p.Unifiledownloader;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerClient;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class DownloadService {

	int poolSize = 5;

	private static DownloadService instance = null;

	NprunnablePool pool = null;
	Category logger = Category.getInstance(DownloadService.class);
	
	/**
	 * Keyed by fileuri.toString(). An entry means the URI is queued or running. Caller threads and
	 * pool threads both use it, so it is only touched while holding lock.
	 */
	HashMap<String,FileURI> activeDownloads = new HashMap<String, FileURI>();
	ReentrantLock lock = new ReentrantLock();

	public static synchronized DownloadService getInstance() {
		if (instance == null) {
			instance = new DownloadService();
		}
		return instance;
	}

	private DownloadService() {
		pool = new NprunnablePool("download",poolSize,poolSize);
	}

	/**
	 * Returns false without queueing when the key is already present. The check and the put share
	 * one lock hold, so two concurrent calls for one URI cannot both succeed.
	 */
	public boolean download(FileURI fileuri, P2pDownloadNotifyIF callback) {
		lock.lock();
		try{
			String key = fileuri.toString();
			FileURI fuio = activeDownloads.get(key);
			logger.debug("fileuri, get fileurio="+ fuio);
			if(fuio!=null)
				return false;
			activeDownloads.put(fileuri.toString(), fileuri);
		}finally{
			lock.unlock();
		}

		DownloadTask task = new DownloadTask(fileuri, callback);
		// Runs after unlocking. The entry is already stored, so a duplicate call arriving now is
		// refused.
		pool.execute(task);

		return true;

	}

	class DownloadTask implements Runnable {
		FileURI fileuri;
		P2pDownloadNotifyIF callback;

		public DownloadTask(FileURI fileuri, P2pDownloadNotifyIF callback) {
			this.fileuri = fileuri;
			this.callback = callback;
		}

		public void run() {
			Unifiledownloader unifiledownloader = null;
			File file = null;
			try {

				file = FileuriManagerClient.getInstance().fileuri2file(
						fileuri);
				unifiledownloader = new Unifiledownloader(fileuri, file,
						callback);
				int r = unifiledownloader.downloadfile();
				logger.debug("ret=" + r);
			} catch (Exception ee) {
				logger.error("", ee);
				// Once made, the downloader closes the callback itself, also on an exception.
				if (callback != null && unifiledownloader == null)
					callback.close(-1);
			} finally {
				if (unifiledownloader != null)
					unifiledownloader.close();
				// Removing the entry here lets the same URI be downloaded again, even after a
				// failure.
				lock.lock();
				try{
					activeDownloads.remove(fileuri.toString());
				}finally{
					lock.unlock();
				}
			}
		}
	}
	
	public void shutDown(){
		if(pool!=null)
			pool.shutDown();
	}
	

}
