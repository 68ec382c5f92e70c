/*
 * Downloads a mirror URL to a file, with resume, behind a modal progress dialog. download() shows
 * MirrorprogDlg and runs downloadFile on a worker thread, then waits on a latch for the result.
 * downloadFile issues an async GET with this object as the notify target, so responseReceived
 * checks sizes and receiveBytes writes chunks into a .download temp file. After every chunk, the
 * total length and the bytes written are saved as JSON in a .cfg file next to the target, so a
 * later run can resume with a Range request.
 */
package com.callebex.npclient.mirror;

import com.google.gson.Gson;
import com.callebex.np.util.FileUtils;
import com.callebex.np.util.MD5Helper;
import com.callebex.npclient.httpclient.HttpclientUtils;
import com.callebex.npclient.httpclient.HttpdownloadNotify;
import com.callebex.npclient.system.Clientframe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.log4j.Category;

public class MirrorDownload  implements HttpdownloadNotify{
	/**
	 * Loaded by downloadFile and then changed by responseReceived and receiveBytes.
	 */
	DownloadprogInfo progress = null;
	URL url = null;
	File outFile;
	int timeout = 10000;
	int maxRetries = 10;
	Category log =Category.getInstance(this.getClass());
	boolean success = false;
	private MirrorprogDlg progressDlg ;
	private long startTime;
	private long lastUpdateTime = 0;
	private File tempFile;
	/**
	 * Blocks until the worker ends and returns its result; a cancel only hides the dialog, and the
	 * call still waits for the worker.
	 */
	public boolean download(URL url,File outfile) {
		this.url = url;
		this.outFile = outfile;
		log.info("开始mirror:" + url.toString()+",outfile="+outfile.getAbsolutePath());
		progressDlg = new MirrorprogDlg(Clientframe.getClientframe(),"从镜像下载",url.toString(),0);
		progressDlg.pack();
		final CountDownLatch latch=new CountDownLatch(1);
 		class DownloadWorker extends Thread{
			CountDownLatch latch;
			public DownloadWorker(CountDownLatch latch){
				this.latch=latch;
			}
			public void run(){
				try {
					// The pause lets the modal setVisible(true) below open the dialog before the
					// worker can hide it.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				success = downloadFile(url, outFile);
				progressDlg.setVisible(false);
				latch.countDown();
			}
		}
 		new DownloadWorker(latch).start();
		progressDlg.setVisible(true);
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return success;
	}
	/**
	 * Set by responseReceived on a size mismatch, so the inner catch loops once more instead of
	 * failing.
	 */
	private boolean retryNeeded = false;
	boolean downloadFile(URL url, File file) {
		progress = loadProgress(file);
	    tempFile = new File(file.getParentFile(),file.getName() + ".download");
		try {
			startTime  = System.currentTimeMillis();
			HashMap<String,String> addreqheader = new HashMap<>();
			retryNeeded = false;
			while(true) {
				addreqheader.clear();
				// Asks only for bytes not yet written: with dlsize 4096 the header is bytes=4096-.
				if (progress.dlsize > 0) {
					addreqheader.put("Range","bytes="+progress.dlsize+"-");
				}
				log.info("begin get "+ url);
				Future response = HttpclientUtils.httpGetNotifyAsync(url.toString(), addreqheader, this, new FutureCallback<HttpResponse>() {

					@Override
					public void failed(Exception arg0) {
						log.error("error " + url.toString(),arg0);
					}
					@Override
					public void completed(HttpResponse arg0) {
						log.info("download completed:" + url.toString());
					}

					@Override
					public void cancelled() {
						log.info("cancel");
					}
				});
				try {
					HttpResponse resp = (HttpResponse) response.get();
					int respondcode = resp.getStatusLine().getStatusCode();
					log.info("respcode="+respondcode + ",url="+ url);
					// Codes 200 to 399 pass, so a 206 ranged reply counts; any other code deletes
					// the .cfg so the next call starts from zero.
					if (respondcode < 200 || respondcode >= 400) {
						getConfigfile(file).delete();
						throw new Exception("错误状态:" + respondcode+ ",url=" + url.toString());
					}
				} catch ( Exception e) {
					log.error("Error:"+ url,e);
					// the size check in responseReceived asked for a fresh download
					if (retryNeeded) {
						retryNeeded = false;
						continue;
					} else {
						throw new Exception("错误状态:" + e.getMessage() + ",url=" + url.toString());
					}
				}
				//下载成功
				File configfile = getConfigfile(file);
				log.info(configfile.getAbsolutePath());
				configfile.delete();
				configfile.deleteOnExit();
				FileUtils.copyFile(tempFile, file);
				tempFile.delete();
				tempFile.deleteOnExit();
				String md5 = MD5Helper.MD5(file);
				log.error(file.getName() + ",mirror已下载大小=" + file.length()+",md5="+md5);
				return true;
			}
		} catch (Exception e) {
			log.error("Error",e);
			return false;
		}
	}

	/**
	 * Writes to <name>.cfg.tmp first and only then replaces <name>.cfg, so a crash leaves either
	 * the old .cfg or a complete .tmp. Stamps lastdate and logs failures rather than throwing
	 * them.
	 */
	void saveProgress(File file , DownloadprogInfo info) {
		File configfile = getConfigfile(file);
		File file2  = new File(configfile.getParentFile(),configfile.getName()+".tmp");
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(file2));
			info.lastdate = System.currentTimeMillis();
			writer.println(new Gson().toJson(info));
			writer.flush();
			writer.close();
			configfile.delete();
			if (!file2.renameTo(configfile)) {
				FileUtils.copyFile(file2, configfile);
				file2.delete();
			}
		} catch (Exception e) {
			log.error("Error",e);
		} finally {
			if (writer !=null)writer.close();
		}
	}

	/**
	 * For test.jar this gives test.jar.cfg in the same directory.
	 */
	protected File getConfigfile(File outfile) {
		return new File(outfile.getParentFile(), outfile.getName() + ".cfg");
	}
	
	/**
	 * Gives a zeroed record when neither the .cfg nor the .tmp exists, when the .cfg is empty, or
	 * when reading fails.
	 */
	DownloadprogInfo loadProgress(File file) {
		DownloadprogInfo result = null;
		File configfile = getConfigfile(file);
		File file2 = new File(configfile.getParentFile(),configfile.getName()+".tmp");
		if  (!configfile.exists()) {
			if (!file2.exists()) {
				return new DownloadprogInfo();
			} else {
				// A lone .tmp means a save stopped after deleting the .cfg; it holds the last
				// complete record.
				file2.renameTo(configfile);
			}
		}
			
		String json = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(configfile));
			json = reader.readLine();
			if (json!=null ) {
				result = new Gson().fromJson(json,DownloadprogInfo.class);
			} else {
				result = new DownloadprogInfo();
			}
		} catch (Exception e) {
			log.error("Error",e);
			result = new DownloadprogInfo();
			return result;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}


	/**
	 * On a resume the body must be exactly the missing bytes. A saved filelength of 10000 with
	 * dlsize 4000 needs contentlength 6000; a contentlength of 7000 gives 11000, so the record is
	 * zeroed and the exception aborts the transfer. A fresh start stores contentlength as the
	 * total.
	 */
	@Override
	public void responseReceived(long contentlength,String contenttype,String contentencoding) throws IOException {
		log.info("contentlength="+ contentlength + ",contenttype=" + contenttype+",contentencoding=" + contentencoding);
		if (progress.dlsize!=0  && contentlength + progress.dlsize !=progress.filelength ) {
			String msg = "实际文件大小="+(contentlength + progress.dlsize) + ",上次下载时文件大小=" + progress.filelength  +",必须重新下载";
			retryNeeded = true;
			progress.filelength  = 0;
			progress.dlsize = 0;
			throw new IOException(msg);
		}
		if (progress.dlsize == 0) { 
			//如果是重新下载的，则需要重新初始化dlsize
			progress.filelength = (int) contentlength;
			saveProgress(outFile,progress);
		}
	}


	/**
	 * Checks the cancel flag first. Truncates the temp file when dlsize is 0, writes at offset
	 * dlsize, and saves progress after every chunk, so a resume starts right after the last byte
	 * on disk.
	 */
	@Override
	public void receiveBytes(byte[] buf, int rd) throws IOException {
		RandomAccessFile file =null;
		if (progressDlg.isStoped())
			throw new IOException("中断下载");
		try	{
			file = new RandomAccessFile(tempFile, "rw");
			if  (progress.dlsize==0) {
				file.setLength(0);
			}
			file.seek(progress.dlsize);
			file.write(buf, 0, rd);
			progress.dlsize += rd;
			log.info("已下载="+ progress.dlsize + ",url="+ url);
			saveProgress(outFile,progress);
			progressDlg.notify(progress.filelength, progress.dlsize, System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			log.error("Error",e);
			throw new IOException(e);
		} finally {
			if  (file!=null)
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}	
	}

	
	/**
	 * Manual test: downloads one jar to test.jar and prints its MD5.
	 */
	public static void main(String args[]) {
		MirrorDownload s =new MirrorDownload();
		String url = "https://mirror.example/npserverjars/poi-3.6.jar";
		URL url2;
		try {
			url2  = new URL(url);
			File file = new File("test.jar");
			MirrorDownload d = new MirrorDownload();
			d.download(url2, file);
			String md5 = MD5Helper.MD5(file);
			System.out.println("完成" + md5);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
}
