/*
 * Broadcast query asking which peer holds a given fileuri, optionally tagged with a user id and a
 * role id. The constructor writes type, fileuri, userid and roleid into fullUdpData. create reads
 * them back from just after the type, and it accepts shorter messages that carry only the fileuri.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Whohasfilecmd extends Commandbase {
	Category logger = Category.getInstance(Whohasfilecmd.class);

	String fileuri;
	String userid;
	String roleid;

	public Whohasfilecmd() {
		super(CMD_BROADCAST_EXISTSFILE);
	}

	public Whohasfilecmd(String fileuri, String userid, String roleid) {
		super(CMD_BROADCAST_EXISTSFILE);
		this.fileuri = fileuri;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			this.writeInt(baos, this.type);
			this.writeString(baos, fileuri);
			this.writeString(baos, userid);
			this.writeString(baos, roleid);
			this.fullUdpData = baos.toByteArray();
			this.datalen = fullUdpData.length;
		} catch (Exception ex) {
			logger.error("error", ex);
		}
	}

	/**
	 * Only a failed fileuri read propagates to the caller.
	 */
	public static Whohasfilecmd create(InputStream input) throws Exception {
		Whohasfilecmd r = new Whohasfilecmd();
		r.type = CMD_BROADCAST_EXISTSFILE;
		r.fileuri = readString(input);
		// If reading userid fails, roleid is never attempted and both stay null. If only roleid
		// fails, the userid already read is kept.
		try {
			r.userid = readString(input);
			r.roleid = readString(input);
		} catch (Exception ex) {
			// userid and roleid may be absent
		}
		return r;
	}

	public String getFileuri() {
		return fileuri;
	}

	public String getUserid() {
		return userid;
	}

	/**
	 * Changes the field only; fullUdpData still holds the values given at construction.
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}
}
