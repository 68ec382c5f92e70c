/*
 * Carries one sender id, a list of target ids and a list of Fileinfo entries, the argument shape
 * IMMessageSendIF.sendEfiles takes.
 */
package com.callebex.sns.gui;

import com.callebex.efiles.browser.Fileinfo;

import java.util.Vector;

public class IMeFilesInfo {
	String fromid;
	Vector<String> toids = new Vector<String>();
	Vector<Fileinfo> fileinfos = new Vector<Fileinfo>();

	public Vector<String> getToids() {
		return toids;
	}

	/**
	 * Stores the given Vector itself, so later changes to it through the caller show here.
	 */
	public void setToids(Vector<String> toids) {
		this.toids = toids;
	}

	public Vector<Fileinfo> getFileinfos() {
		return fileinfos;
	}

	public void setFileinfos(Vector<Fileinfo> fileinfos) {
		this.fileinfos = fileinfos;
	}

	public String getFromid() {
		return fromid;
	}

	public void setFromid(String fromid) {
		this.fromid = fromid;
	}

}
