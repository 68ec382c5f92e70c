/*
 * Holds one HTTP request as it is read: method, url, headers, and body bytes gathered over several
 * reads. addHead picks up Content-Length as headers arrive, and append counts each body chunk.
 * isInputcompleted compares the two, so headers must be added before completeness means anything.
 * getBodystring decodes the collected bytes as UTF-8.
 */
package com.callebex.uisvr;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Category;

public class HttpRequest{

	Category logger = Category.getInstance(getClass());
	public HttpRequest() {

		
	}
	protected String method = "";
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	

	public int getContentlength() {
		return contentlength;
	}

	public void setContentlength(int contentlength) {
		this.contentlength = contentlength;
	}

	public int getBodyreaded() {
		return bodyreaded;
	}

	protected String url = "";


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	protected HashMap<String, String> httphead = new HashMap<String, String>();

	public HashMap<String, String> getHttphead() {
		return httphead;
	}

	public void setHttphead(HashMap<String, String> httphead) {
		this.httphead = httphead;
	}

	/**
	 * Names are stored exactly as given and getHead looks them up exactly, yet only the
	 * Content-Length test ignores case. A non-numeric length throws NumberFormatException.
	 */
	public void addHead(String name, String value) {
		httphead.put(name, value);
		if (name.equalsIgnoreCase("Content-Length")) {
			this.contentlength = Integer.parseInt(value);
		}

	}

	public String getHead(String name) {
		return httphead.get(name);
	}
	public Set<String> getHeads(){
		return httphead.keySet();
	}
	// 消息体长度
	int contentlength = -1;
	ByteArrayOutputStream bodybuffer;
	int bodyreaded = 0;

	
	/**
	 * With no Content-Length (still -1) or a zero length, the request is complete at once. With a
	 * length of 100, 60 bytes read gives false, and a further 40 gives true.
	 */
	public boolean isInputcompleted() {
		
		String contenttype=this.getHead("Content-Type");
		if(contenttype!=null&&contenttype.startsWith("application/json")) {
			
		}
		
		
		if (contentlength <= 0) {
			return true;
		} 
		return bodyreaded >= contentlength;
	}

	@Override
	public String toString() {
		return "Httphead [method=" + method + ", url=" + url + ", contentlength=" + contentlength + ", bodyreaded="
				+ bodyreaded + "]";
	}

	

	/**
	 * Takes the bytes from position to limit, so the caller must flip the buffer first; any error
	 * is logged and not rethrown.
	 */
	public void append(ByteBuffer readbuffer) {
		try {

			if (bodybuffer == null) {
				bodybuffer = new ByteArrayOutputStream();

			}
			int readed = readbuffer.limit() - readbuffer.position();
			byte[] readbuf = new byte[readed];
			readbuffer.get(readbuf);
			bodybuffer.write(readbuf);
			this.bodyreaded += readed;
			logger.info("bodyreaded="+bodyreaded);
		} catch (Exception e) {
			logger.error("ERROR", e);

		}

	}
	/**
	 * Returns "" when no body chunk was ever appended.
	 */
	public String getBodystring() {
		try {
			if (bodybuffer == null) {
				return "";
			}
			return new String(bodybuffer.toByteArray(),"utf-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Error", e);
			return e.getMessage();
		}
	}
}
