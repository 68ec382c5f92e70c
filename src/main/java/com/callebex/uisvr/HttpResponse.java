/*
 * Holds a response body in memory and renders the status and CORS header lines that come before
 * it. Callers append bytes or JSON, then call bodyReady to fix the content length. getHttphead
 * renders normal or 302 redirect heads, while getOptionshead renders preflight heads with a zero
 * length. Body sending is tracked by bodysendcount, which getRemainbody advances chunk by chunk
 * until isBodysendComplete holds.
 */
package com.callebex.uisvr;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class HttpResponse {

	public HttpResponse() {
		
	}
	
	public boolean isHeadsend() {
		return headsend;
	}

	public void setHeadsend(boolean headsend) {
		this.headsend = headsend;
	}

	public int getBodysendcount() {
		return bodysendcount;
	}

	public void setBodysendcount(int bodysendcount) {
		this.bodysendcount = bodysendcount;
	}



	protected int status = 200;
	protected ByteArrayOutputStream bout = new ByteArrayOutputStream();

	
	
	public int getContentlength() {
		return contentlength;
	}

	

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public String getContenttype() {
		return contenttype;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public byte[] getData() {
		return bout.toByteArray();
	}

	/**
	 * Copies exactly length bytes from the buffer's current position and advances it. A buffer
	 * with fewer remaining bytes makes get throw BufferUnderflowException.
	 */
	public void append(ByteBuffer buf, int length) {
		byte[] bytes = new byte[length];
		buf.get(bytes);
		bout.write(bytes, 0, length);
	}
	/**
	 * Encodes the string as UTF-8 and switches the content type to JSON. An encoding failure is
	 * only printed, leaving the body and the type unchanged.
	 */
	public void appendJson(String s) {
		try {
			bout.write(s.getBytes("utf-8"));
			this.setContenttype("application/json;charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected boolean headsend = false;
	protected boolean ready = false;
	protected boolean options = false;
	protected String contenttype = "text/plain";

	protected int contentlength = 0;

	protected int bodysendcount = 0;

	public void addBodysend(int count) {
		bodysendcount += count;
	}

	/**
	 * Must run after the last append, because the content length is a snapshot of the body size
	 * and later appends are not counted in the header.
	 */
	public void bodyReady() {
		contentlength = bout.size();
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	
	boolean locationed = false;
	public boolean isLocationed() {
		return locationed;
	}

	public void setLocationed(boolean setLocation) {
		this.locationed = setLocation;
	}
	String location = "";
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getHttphead() {
		StringBuffer headsb = new StringBuffer();
		// A set redirect overrides the status with 302 and replaces the content headers with
		// Location.
		if(isLocationed()) {
			headsb.append("HTTP/1.1 302 Found\n");
		}else {
			headsb.append("HTTP/1.1 " + status + "\n");
		}
		headsb.append("Vary: Origin\n");
		headsb.append("Vary: Access-Control-Request-Method\n");
		headsb.append("Vary: Access-Control-Request-Headers\n");
		headsb.append("Access-Control-Allow-Origin: "+refOrigin+"\n");
		headsb.append("Access-Control-Allow-Credentials: true\n");
		if(isLocationed()) {
			headsb.append("Location: "+this.getLocation()+"\n");
		}else {
			headsb.append("Content-Type: " + contenttype + "\n");
			headsb.append("Content-length: " + this.getContentlength() + "\n");
		}
		
		headsb.append("\n");
		return headsb.toString();
	}

	/**
	 * Default allowed origin, which CorsProcessor replaces only for a same-host origin.
	 */
	private String refOrigin="http://localhost:"+WebuiConfig.serverport;
	private String refHeads="";
	
	public String getRefheads() {
		return refHeads;
	}

	public void setRefheads(String refheads) {
		this.refHeads = refheads;
	}

	public String getReforigin() {
		return refOrigin;
	}

	public void setReforigin(String reforigin) {
		this.refOrigin = reforigin;
	}

	public String getOptionshead() {
		StringBuffer headsb = new StringBuffer();
		headsb.append("HTTP/1.1 " + status + "\n");
		headsb.append("Vary: Origin\n");
		headsb.append("Vary: Access-Control-Request-Method\n");		
		headsb.append("Vary: Access-Control-Request-Headers\n");

	
		headsb.append("Access-Control-Allow-Origin: "+refOrigin+"\n");
		headsb.append("Access-Control-Allow-Credentials: true\n");
		// Requested headers are echoed back only when the preflight carried some.
		if (refHeads.length()>0) {
			headsb.append("Access-Control-Allow-Headers: "+this.refHeads+"\n");
		}
		headsb.append("Allow: GET,HEAD,POST,PUT,PATCH,DELETE,OPTIONS\n");
		headsb.append("Access-Control-Allow-Methods: GET, POST, DELETE, OPTIONS, PUT\n");
		headsb.append("Content-length: 0\n");
		headsb.append("Access-Control-Max-Age: 3600\n");
		headsb.append("Date: " + new Date() + "\n");
		headsb.append("\n");
		return headsb.toString();
	}

	/**
	 * With an empty body, where the length is 0, this holds at once.
	 */
	public boolean isBodysendComplete() {
		return this.bodysendcount >= this.getContentlength();
	}

	public boolean isOptions() {
		return options;
	}

	public void setOptions(boolean options) {
		this.options = options;
	}

	/**
	 * Copies the next thistimesize bytes starting at bodysendcount, then advances it. For example,
	 * a 10-byte body sent as 6 then 4 bytes is read from offsets 0 and 6. The whole body is copied
	 * on every call, and a size that reaches past the end makes arraycopy throw.
	 */
	public byte[] getRemainbody(int thistimesize) {
		byte[] remainbody=new byte[thistimesize];
		byte[] src=this.bout.toByteArray();
		System.arraycopy(src, this.bodysendcount, remainbody, 0, thistimesize);
		this.bodysendcount += thistimesize;
		return remainbody;
	}
	
	
	@Override
	public String toString() {
		return "HttpResponse [status=" + status + ", ready=" + ready + ", contenttype=" + contenttype
				+ ", contentlength=" + contentlength + ", bodysendcount=" + bodysendcount + "]";
	}

}
