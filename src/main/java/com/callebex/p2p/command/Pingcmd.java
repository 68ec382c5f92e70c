/*
 * Ping packet carrying one user id string. The constructor encodes the type and the id. create
 * reads the id from a stream already past the type.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Pingcmd extends Commandbase{
	Category logger = Category.getInstance(Pingcmd.class);
	
	/**
	 * Empty unless set by the constructor or create.
	 */
	String userid="";   //发为id号
	public Pingcmd(){
		super(CMD_PING);
	}
	public Pingcmd(String userid) {
		super(CMD_PING);
		this.userid = userid;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			writeInt(os,type);
			writeString(os, userid);
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	public static Pingcmd create(InputStream is)throws Exception{
		Pingcmd cmd = new Pingcmd();
		cmd.type = CMD_PING;
		cmd.userid = readString(is);
		return cmd;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
}
