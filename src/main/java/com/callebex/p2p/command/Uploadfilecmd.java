/*
 * Announces a file that is about to be uploaded, with its temporary id, byte length, target
 * fileuri string and MD5 string. The four-argument constructor serializes type, id, length, target
 * and MD5, in that order, into fullUdpData. create reads the same fields after the type, which it
 * sets itself. The setters change only the fields; the bytes built at construction stay as they
 * were.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Uploadfilecmd extends Commandbase {
	Category logger = Category.getInstance(Uploadfilecmd.class);

	int filetmpid;
	String targeturi;
	/**
	 * Starts at 0, so an instance made with the no-argument constructor reports length 0 until
	 * create or the setter fills it in.
	 */
	int filelength = 0;
	String filemd5;

	/**
	 * Leaves type unset; create assigns CMD_UPLOADFILE after calling this.
	 */
	public Uploadfilecmd() {
	}

	public Uploadfilecmd(int filetmpid, String targeturi, int filelength,
			String filemd5) {
		super(CMD_UPLOADFILE);
		this.filetmpid = filetmpid;
		this.filelength = filelength;
		this.targeturi = targeturi;
		this.filemd5 = filemd5;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.writeInt(baos, this.type);
			this.writeInt(baos, filetmpid);
			this.writeInt(baos, filelength);
			this.writeString(baos, targeturi);
			this.writeString(baos, filemd5);
			this.fullUdpData = baos.toByteArray();
			this.datalen = fullUdpData.length;
		} catch (Exception ex) {
			logger.error("error", ex);
		}
	}

	/**
	 * Expects the stream to be positioned just after the type int. The read order must match the
	 * write order in the constructor.
	 */
	public static Uploadfilecmd create(InputStream input) throws Exception {
		Uploadfilecmd r = new Uploadfilecmd();
		r.type = CMD_UPLOADFILE;
		r.filetmpid = readInt(input);
		r.filelength = readInt(input);
		r.targeturi = readString(input);
		r.filemd5 = readString(input);
		return r;
	}

	public Category getLogger() {
		return logger;
	}

	public void setLogger(Category logger) {
		this.logger = logger;
	}

	public int getFiletmpid() {
		return filetmpid;
	}

	public void setFiletmpid(int filetmpid) {
		this.filetmpid = filetmpid;
	}

	public String getTargeturi() {
		return targeturi;
	}

	public void setTargeturi(String targeturi) {
		this.targeturi = targeturi;
	}

	public int getFilelength() {
		return filelength;
	}

	public void setFilelength(int filelength) {
		this.filelength = filelength;
	}

	public String getFilemd5() {
		return filemd5;
	}

	public void setFilemd5(String filemd5) {
		this.filemd5 = filemd5;
	}

}
