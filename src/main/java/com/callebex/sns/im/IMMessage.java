/*
 * Instant message built on IMMessagebase, carrying text, a gson string, file part URLs, a receipt
 * flag, a part file list and an HTML document. The text constructor tags it as a message of text
 * type, and addPart and setGsonstring retag it as multipart.
 */
package com.callebex.sns.im;

import java.io.File;
import java.net.URL;
import java.util.Vector;

public class IMMessage extends IMMessagebase {
	protected String messagetext;
	protected String gsonstring;

	protected Vector<URL> fileparts = new Vector<URL>();

	protected int needRecipt = 0;
	protected String partfilelist;

	public IMMessage(String from, String to, String messagetext) {
		setImclasses(IMConstant.imclasses_message);
		setFrom(from);
		setTo(to);

		setType(IMConstant.MESSAGE_TEXT);

		this.messagetext = messagetext;
	}

	public IMMessage() {
	}

	public String getMessagetext() {
		return messagetext;
	}

	public void setMessagetext(String messagetext) {
		this.messagetext = messagetext;
	}

	/**
	 * Rebuilds the whole param from all parts on each call, joining bare file names with colons:
	 * parts ending in a.txt and b.png give a.txt:b.png, and a URL added twice is listed twice.
	 */
	public void addPart(URL fileurl) {
		fileparts.add(fileurl);
		setType(IMConstant.MESSAGE_MULTIPART);
		StringBuffer sb = new StringBuffer();
		for (URL url : fileparts) {
			if (sb.length() > 0)
				sb.append(":");
			sb.append(new File(url.getFile()).getName());
		}
		setParam(IMConstant.MESSAGE_FILEPARTS, sb.toString());

	}

	public Vector<URL> getFileparts() {
		return fileparts;
	}

	public String getGsonstring() {
		return gsonstring;
	}

	public void setGsonstring(String gsonstring) {
		setType(IMConstant.MESSAGE_MULTIPART);
		this.gsonstring = gsonstring;
	}

	public int getNeedRecipt() {
		return needRecipt;
	}

	public void setNeedRecipt(int needRecipt) {
		this.needRecipt = needRecipt;
	}

	public String getPartfilelist() {
		return partfilelist;
	}

	public void setPartfilelist(String partfilelist) {
		this.partfilelist = partfilelist;
	}

	protected IMHtmldocumentIF htmldoc = null;
	public IMHtmldocumentIF getHtmldoc() {
		return htmldoc;
	}

	public void setHtmldoc(IMHtmldocumentIF htmldoc) {
		this.htmldoc = htmldoc;
	}
	
	
}
