/*
 * Packet announcing a file: its unifile URI, a temporary id, its length and its MD5. The
 * four-argument constructor encodes the type, URI, id, length and MD5 in that order. create reads
 * the same fields in the same order after the type, so the two must change together. realfilepath
 * is never encoded; it exists only on the local object. equalsIpport treats two packets as coming
 * from the same peer when their source ip and port match.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Havefilecmd extends Commandbase{
	Category logger = Category.getInstance(Havefilecmd.class);

	String fileUri;    //在unifile框架结构里的file uri
	int filetmpid;     //这个 filuri对应的，临时分配的ID,必须只这个通讯仓库里唯一
	int filelength;
	String filemd5;
	/**
	 * Not part of the packet. UnifileUploader reads it to find the local file to upload.
	 */
	String realfilepath; //有些命令是本地生成的，那么要记录本地的文件路径信息

	public Havefilecmd(){
		super(CMD_HAVEFILE);
	}
	
	/**
	 * udp数据包格式
	 * @param fileuri
	 * @param filetmpid 文件暂时的ID。
	 * @param filelength
	 * @param filemd5
	 */
	public Havefilecmd(String fileuri,int filetmpid, int filelength,String filemd5) {
		super(CMD_HAVEFILE);
		this.fileUri = fileuri;
		this.filetmpid = filetmpid;
		this.filelength = filelength;
		this.filemd5 = filemd5;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			// A failure while encoding is only logged, leaving fullUdpData null and datalen 0.
			writeInt(os,type);
			writeString(os, fileuri);
			writeInt(os, this.filetmpid);
			writeInt(os, this.filelength);
			writeString(os, filemd5);
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	/**
	 * Expects the stream to start at the URI, after the type has already been read.
	 */
	public static Havefilecmd create(InputStream is)throws Exception{
		Havefilecmd cmd = new Havefilecmd();
		cmd.type = CMD_HAVEFILE;

		cmd.fileUri = readString(is);;
		cmd.filetmpid = readInt(is);
		cmd.filelength = readInt(is);
		cmd.filemd5 = readString(is);;
		return cmd;
	}
	public Category getLogger() {
		return logger;
	}
	public String getFileuri() {
		return fileUri;
	}
	public int getFiletmpid() {
		return filetmpid;
	}
	public int getFilelength() {
		return filelength;
	}
	public String getFilemd5() {
		return filemd5;
	}
	/**
	 * true 代表两者包的来源端肯定是同一端。
	 * @param h
	 * @return
	 */
	public boolean equalsIpport(Havefilecmd h){
		// Compares source addresses only, not file fields.
		if(h.fromIp.equals(this.fromIp) && h.fromPort == this.fromPort){
			return true;
		}else{
			return false;
		}
	}
	public String getRealfilepath() {
		return realfilepath;
	}
	public void setRealfilepath(String realfilepath) {
		this.realfilepath = realfilepath;
	}
	public void setLogger(Category logger) {
		this.logger = logger;
	}
	public void setFileuri(String fileuri) {
		this.fileUri = fileuri;
	}
	public void setFiletmpid(int filetmpid) {
		this.filetmpid = filetmpid;
	}
	public void setFilelength(int filelength) {
		this.filelength = filelength;
	}
	public void setFilemd5(String filemd5) {
		this.filemd5 = filemd5;
	}
	@Override
	public String toString() {
		return "havefilecmd fileuri="+fileUri+",filetmpid="+filetmpid;
	}
}
