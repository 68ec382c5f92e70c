/*
 * Downloads a URL to a local file while a modal progress dialog is shown, and returns whether the
 * transfer completed. download() opens the dialog and starts a worker thread. The worker picks the
 * HTTPS or plain HTTP path from the URL prefix, streams the body into the file in 100 KB chunks
 * and reports each chunk to the dialog. It then stores the outcome in the shared success field,
 * hides the dialog and releases a latch, so download() returns only after the worker is done.
 */
package com.callebex.npserver.clientinstall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ZipDownload {
	/**
	 * Progress of the current transfer; each download method replaces it with a fresh zeroed
	 * instance before connecting.
	 */
	ZipDownloadprogInfo progInfo=null;
	HttpURLConnection httpConn=null;
	HttpsURLConnection httpsConn=null;
	URL url=null;
	File outFile;
	/**
	 * Used as both the connect and the read timeout, so a server that sends nothing for 30 seconds
	 * fails the download.
	 */
	int timeoutMs = 30000;
	int retryCount=10;
	/**
	 * Written by the worker thread and read by download() only after the latch is released, which
	 * makes the written value visible to the waiting thread.
	 */
	boolean success=false;
	private  ZipprogDlg progDlg;
	/**
	 * Blocks the caller until the transfer ends: the modal setVisible(true) returns once the
	 * dialog is hidden, and the latch wait then holds until the worker has stored success.
	 */
	public boolean download(URL url,File outfile) {
		this.url=url;
		this.outFile=outfile;
		System.out.println("开始mirror:"+url.toString()+",outfile="+outfile.getAbsolutePath());

		// The bar starts with maximum 0; notify() sets the total once the response length is
		// known.
		progDlg = new ZipprogDlg(null, "从镜像下载", url.toString(),0);
		progDlg.pack();
		CountDownLatch latch = new CountDownLatch(1);
		
		// Started before the modal setVisible call below, because that call does not return until
		// the dialog is hidden.
		new DownloadThread(latch).start();
		
		progDlg.setVisible(true);
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return success;
	}

	class DownloadThread extends Thread{
		CountDownLatch latch;
		public DownloadThread(CountDownLatch latch){
			this.latch=latch;
		}
		public void run(){
			try {
				// The pause lets download() reach setVisible(true) first; a dialog hidden before
				// being shown would leave that modal call blocking with nothing left to hide it.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(url.toString().startsWith("https://"))
				success=downloadHttps(url,outFile);
			else
				success=downloadHttp(url,outFile);
			
			// Hiding the dialog ends the modal wait in download(); the countdown then lets its
			// latch wait finish.
			progDlg.setVisible(false);
			latch.countDown();
		}
	}
	
	/**
	 * Returns true only when a 2xx body was read to end of stream and the file closed; any
	 * exception, including the status failure below, is printed and becomes false.
	 */
	boolean downloadHttp(URL url,File file) {
		progInfo =new ZipDownloadprogInfo();
		progInfo.dlsize=0;
		progInfo.filelength =0;
		RandomAccessFile out = null;
		try {
			long lastlog = System.currentTimeMillis();
			// The connection is not opened here; getResponseCode() below sends the request.
			httpConn = openHttpConnection();
			if (progInfo.dlsize > 0) {// 断点续传
				httpConn.addRequestProperty("Range", "bytes=" + progInfo.dlsize + "-");
			}
			int responseCode = httpConn.getResponseCode();
			httpConn.getResponseMessage();
			// getContentLength() gives -1 when the server sends no length, and that value becomes
			// filelength.
			int ct = httpConn.getContentLength();
			httpConn.getContentType();
			if (progInfo.filelength == 0) {
				progInfo.filelength = ct;
			}else if (progInfo.filelength != (ct + progInfo.dlsize)) {
				progInfo = new ZipDownloadprogInfo();
				saveProgress(file, progInfo);
				httpConn = openHttpConnection();
				ct = httpConn.getContentLength();
				progInfo.filelength = ct;
				saveProgress(file, progInfo);
			}
			// Accepts 2xx only; a redirect not followed (e.g. http to https) fails like any other
			// status: the config file, if there is one, is removed and the download fails.
			if (responseCode < 200 || responseCode >= 300) {
				File configFile = getConfigfile(file);
				if (configFile != null)
					configFile.delete();
				throw new Exception("错误状态:" + responseCode + ",url=" + url.toString());
			}
			// 打开文件
			out = new RandomAccessFile(file, "rw");
			// 下载
			InputStream in = httpConn.getInputStream();
			// A 250,000-byte body takes at least three reads, for example 102,400 + 102,400 +
			// 45,200, written at offsets 0, 102,400 and 204,800.
			byte[] buf = new byte[100 * 1024];
			int len;
			// With a non-empty buffer read() blocks rather than returning 0, so the loop ends at
			// end of stream (-1) or on an exception.
			while ((len = in.read(buf)) > 0) {
				// Truncates before the first chunk so bytes of an older, longer file at this path
				// cannot remain after the new data.
				if (progInfo.dlsize == 0)// 重新开始
					out.setLength(0);
				out.seek(progInfo.dlsize);
				out.write(buf, 0, len);
				progInfo.dlsize += len;
				saveProgress(file, progInfo);
				// The dialog receives the total, the bytes so far and the milliseconds since the
				// request started.
				progDlg.notify(progInfo.filelength, progInfo.dlsize, System.currentTimeMillis()-lastlog);
			}
			in.close();
			httpConn.disconnect();
			out.close();
			out = null;
		} catch (Exception e) {
			System.err.println("Error" + e.getMessage());
			return false;
		} finally {
			// Still non-null only when an exception left the file open, since the normal path
			// closes it and clears the reference.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}
	/**
	 * Same flow as downloadHttp. Redirects are not followed here, so a 3xx fails the status check
	 * and the download.
	 */
	boolean downloadHttps(URL url,File file) {
		progInfo =new ZipDownloadprogInfo();
		progInfo.dlsize=0;
		progInfo.filelength =0;
		RandomAccessFile out = null;
		try {
			long lastlog = System.currentTimeMillis();
			// openHttpsConnection already connects, so connect and handshake errors surface on
			// this call.
			httpsConn = openHttpsConnection();
			if (progInfo.dlsize > 0) {// 断点续传
				httpConn.addRequestProperty("Range", "bytes=" + progInfo.dlsize + "-");
			}
			int responseCode = httpsConn.getResponseCode();
			httpsConn.getResponseMessage();
			int ct = httpsConn.getContentLength();
			httpsConn.getContentType();
			if (progInfo.filelength == 0) {
				progInfo.filelength = ct;
			}else if (progInfo.filelength != (ct + progInfo.dlsize)) {
				progInfo = new ZipDownloadprogInfo();
				saveProgress(file, progInfo);
				httpsConn = openHttpsConnection();
				ct = httpsConn.getContentLength();
				progInfo.filelength = ct;
				saveProgress(file, progInfo);
			}
			if (responseCode < 200 || responseCode >= 300) {
				File configFile = getConfigfile(file);
				if (configFile != null)
					configFile.delete();
				throw new Exception("错误状态:" + responseCode + ",url=" + url.toString());
			}
			// 打开文件
			out = new RandomAccessFile(file, "rw");
			// 下载
			InputStream in = httpsConn.getInputStream();
			byte[] buf = new byte[100 * 1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				if (progInfo.dlsize == 0)// 重新开始
					out.setLength(0);
				out.seek(progInfo.dlsize);
				out.write(buf, 0, len);
				progInfo.dlsize += len;
				saveProgress(file, progInfo);
				progDlg.notify(progInfo.filelength, progInfo.dlsize, System.currentTimeMillis()-lastlog);
			}
			in.close();
			httpsConn.disconnect();
			out.close();
			out = null;
		} catch (Exception e) {
			// This path prints the full stack trace, while the plain HTTP path prints only the
			// message.
			e.printStackTrace(System.err);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}
	/**
	 * Builds an unconnected connection for the url field with browser-like headers and the shared
	 * timeouts.
	 */
	HttpURLConnection openHttpConnection() throws Exception{
		HttpURLConnection con=(HttpURLConnection)url.openConnection();
		con.setConnectTimeout(timeoutMs);
		con.setReadTimeout(timeoutMs);
		con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2");
		con.addRequestProperty("Accept","*/*");
		con.addRequestProperty("Cache-Control", "close");
		con.addRequestProperty("Pragma", "no-cache");
		return con;
	}
	HttpsURLConnection openHttpsConnection() throws Exception{
		// A new SSL context is built on each call, with no client keys and a fresh SecureRandom;
		// getInstance throws if the SunJSSE provider is absent.
		SSLContext ssl= SSLContext.getInstance("SSL", "SunJSSE");
		TrustManager trust=new DelegatingTrustManager();
		TrustManager[] tm=new TrustManager[]{trust};
		SecureRandom srand=new SecureRandom();
		ssl.init(null, tm, srand);
		final SSLSocketFactory sslf= ssl.getSocketFactory();
		HttpsURLConnection con;

		con=(HttpsURLConnection)url.openConnection();
		// The factory is set on this connection only, so other HTTPS connections in the JVM keep
		// their own settings.
		con.setSSLSocketFactory(sslf);
		con.setRequestMethod("GET");
		con.setConnectTimeout(timeoutMs);
		con.setReadTimeout(timeoutMs);
		con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/14.0.835.163 Safari/535.2");
		con.addRequestProperty("Accept","*/*");
		con.addRequestProperty("Cache-Control", "close");
		con.addRequestProperty("Pragma", "no-cache");
		con.setInstanceFollowRedirects(false);
		// Performs the TLS handshake, so a certificate rejected by the trust manager surfaces as
		// an exception from this method.
		con.connect();
		return con;
	}
	/**
	 * Forwards certificate checks to the first X509TrustManager of a SunX509 factory initialised
	 * with a null KeyStore, which uses the JVM's default trust store. If setup fails,
	 * defaultManager stays null and both check methods reject every chain.
	 */
	class DelegatingTrustManager implements X509TrustManager{

		X509TrustManager defaultManager;
		public DelegatingTrustManager(){
			try {
	            TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
				trustMgrFactory.init((KeyStore) null);
	            // Probe for an X509 trust manager
	            TrustManager[] trustMgrs = trustMgrFactory.getTrustManagers();
	            for ( int i = 0; i < trustMgrs.length; i++ ) {
	                if ( trustMgrs[i] instanceof X509TrustManager ) {
	                	defaultManager = (X509TrustManager) trustMgrs[i];
	                    return;
	                }
	            }
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} 
		}
		@Override
		public void checkClientTrusted(X509Certificate[] cert, String authType)
				throws CertificateException {
			if (defaultManager == null)
				throw new CertificateException("No X509TrustManager available");
			defaultManager.checkClientTrusted(cert, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] cert, String authType)
				throws CertificateException {
			if (defaultManager == null)
				throw new CertificateException("No X509TrustManager available");
			defaultManager.checkServerTrusted(cert, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultManager.getAcceptedIssuers();
		}
		
	}
	void saveProgress(File file,ZipDownloadprogInfo pinfo){
		
	}
	/**
	 * Returns null here; the download methods delete whatever file this returns when the status is
	 * not 2xx, so only a subclass override makes that delete happen.
	 */
	protected File getConfigfile(File file) {
		return null;
	}
	/**
	 * Downloads a fixed HTTPS address to out.zip in the working directory and prints the result; a
	 * malformed address is printed instead.
	 */
	public static void main(String[] args) {
		new ZipDownload();
		String sss="https://203.0.113.10:443/npserver/npserver_c-6.3.03.zip";
		URL u;
		try {
			u = new URL(sss);
			File outfile=new File("out.zip");
			boolean ret=new ZipDownload().download(u,outfile);
			System.out.println("Ret="+ret);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	}
}
