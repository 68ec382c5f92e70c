/*
 * Serves static files from the working directory. process redirects any URL ending in a slash to
 * its index.html. Otherwise serveFile resolves the URL against the root, refuses paths that escape
 * it, and reads the file into the response through a 1 MB direct buffer. It then sets a content
 * type from the suffix. Every path through serveFile ends with bodyReady on the response.
 */
package com.callebex.uisvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Category;

public class StaticUIHandler {
	Category logger=Category.getInstance(this.getClass());
	private File rootDir =new File(".");
	public HttpResponse process(HttpRequest httprequest) {
		String url=httprequest.getUrl();
		HttpResponse resp=new HttpResponse();
		if (url.endsWith("/"))
		{//以/结尾，重定向为index.html
			// For example, a request for /app/ gets a 302 with Location /app/index.html, and no
			// file is read.
			resp.setStatus(302);
			resp.setLocationed(true);
			resp.setLocation(url+"index.html");
			return resp;
		}
		this.serveFile(httprequest, url, resp);

		return resp;
	}
	private boolean isUnderRoot(File f) {
		try {
			String base=rootDir.getCanonicalPath();
			String path=f.getCanonicalPath();
			// Adding the separator stops a sibling like /a/bc from passing as inside base /a/b;
			// canonical paths have already collapsed any .. segments.
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return path.equals(base)||path.startsWith(prefix);
		} catch (IOException e) {
			// If a canonical path cannot be computed, the file counts as outside the root and the
			// request gets a 404.
			return false;
		}
	}
	void serveFile(HttpRequest httprequest,String urlPath,HttpResponse resp) {
		File f=new File(rootDir, urlPath);
		logger.info("准备读取文件"+f.getAbsolutePath());
		if (!isUnderRoot(f)) {
			logger.error("文件不在根目录内"+f.getAbsolutePath());
			resp.setStatus(404);
			resp.bodyReady();
			return;
		}
		if (!f.exists()) {
			logger.error("找不到文件"+f.getAbsolutePath());
			resp.setStatus(404);
			resp.bodyReady();
			return;
		}
		FileInputStream fis=null;
		FileChannel fchannel=null;
		ByteBuffer bb=null;
		try {
			fis=new FileInputStream(f);
			fchannel=fis.getChannel();
			bb=ByteBuffer.allocateDirect(1024*1024);
			int readed=0;
			while (true) {
				readed=fchannel.read(bb);
				// A read returning 0 or -1 ends the loop; -1 marks end of file.
				if (readed<=0) {
					break;
				}
				bb.flip();
				resp.append(bb,readed);
				bb.flip();
			}
			resp.setStatus(200);
			String contenttype="";
			if (urlPath.endsWith(".js"))
			{
				contenttype="application/javascript";
			}
			else if (urlPath.endsWith(".css"))
			{
				contenttype="text/css";
			}
			else if (urlPath.endsWith(".html")||urlPath.endsWith(".htm"))
			{
				contenttype="text/html";
			}
			else if (urlPath.endsWith(".js.map"))
			{
				contenttype="application/octet-stream";
			}
			else
			{
				contenttype="text/plain";
				// Unknown suffixes are still served as text/plain, with an error logged.
				logger.error("不明文件后綴"+urlPath);
			}
			resp.setContenttype(contenttype);
		} catch(Exception e) {
			logger.error("Error", e);
			resp.setStatus(500);
		} finally {
			// This runs after the status is set to 200 or 500, so the response is completed on
			// both success and failure.
			resp.bodyReady();
			if (fchannel!=null)
			{
				try {
					fchannel.close();;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis!=null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
