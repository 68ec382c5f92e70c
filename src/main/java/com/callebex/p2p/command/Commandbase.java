/*
 * Base class for the UDP command packets. It holds the command type, the encoded packet and its
 * length, and the sender's ip and port, and supplies encoding helpers to subclasses. Integers are
 * written as four bytes, low byte first. Strings are written as a four-byte byte count followed by
 * GBK bytes. Subclass constructors that take field values encode the type and then the fields into
 * fullUdpData. Their static create methods read the fields back from a stream already past the
 * type.
 */
package com.callebex.p2p.command;

import java.io.InputStream;
import java.io.OutputStream;

public class Commandbase{

	public static final int CMD_BROADCAST_EXISTSFILE = 1;
	public static final int CMD_HAVEFILE = 2;
	public static final int CMD_REQUESTFILE = 3;
	public static final int CMD_SENDFILE = 4; //传送文件内容
	public static final int CMD_PING = 5; //ping包
	public static final int CMD_UPLOADFILE = 6;  //上传文件
	public static final int CMD_RECVFILESUCCESS = 7;   //接受文件成功
	
	public static final int CMD_NSNS_HAVEMESSAGE=10;   //nsns信息包
	
	protected int type;

	int datalen;
	/**
	 * Null for objects built by a no-argument constructor or by create, since those never encode.
	 */
	byte[] fullUdpData;
	
	/**
	 * Little-endian: 258 is written as bytes 02 01 00 00.
	 */
	protected static void writeInt(OutputStream os,int i)throws Exception{
		os.write(i&0xFF);
		os.write((i>>8)&0xFF);
		os.write((i>>16)&0xFF);
		os.write((i>>24)&0xFF);
	}
	protected static void writeString(OutputStream os, String str)throws Exception{
		byte[] bb = str.getBytes("GBK");
		writeInt(os,bb.length);
		os.write(bb);
	}
	/**
	 * Reverses writeInt. On an exhausted stream each read is -1, so the result is -1.
	 */
	protected static int readInt(InputStream is)throws Exception{
		int b1,b2,b3,b4;
		b1 = is.read();
		b2 = is.read();
		b3 = is.read();
		b4 = is.read();
		return b1|(b2<<8)|(b3<<16)|(b4<<24);
	}
	protected static byte[] readBytes(InputStream is,int lengthtoread)throws Exception{
		checkLength(is, lengthtoread);
		byte[] bs = new byte[lengthtoread];
		is.read(bs,0,lengthtoread);
		return bs;
	}
	/**
	 * The length prefix is checked against the bytes still available before allocating.
	 */
	protected static String readString(InputStream is)throws Exception{
		int strlen = readInt(is);
		checkLength(is, strlen);
		byte[] bb = new byte[strlen];
		int len = is.read(bb);
		return new String(bb, 0, len,"GBK");
	}
	/**
	 * Rejects negative lengths and lengths beyond the remaining input. For example, 100 with only
	 * 20 bytes left throws.
	 */
	private static void checkLength(InputStream is,int len)throws Exception{
		if(len<0 || len>is.available()){
			throw new Exception("invalid length: "+len);
		}
	}
	String fromIp;  //发出这个包的来源IP
	int fromPort;   //来源端口
	
	//构造函数在子类中使用。
	public Commandbase(){
	}
	public Commandbase(int cmdtype){
		type = cmdtype;
	}
	
	public byte[] getFulludpData() {
		return fullUdpData;
	}
	//返回本命令的实际长度
	public int getDatalen() {
		return datalen;
	}
	/**
	 * @return the fromip
	 */
	public String getFromip() {
		return fromIp;
	}
	/**
	 * @param fromip the fromip to set
	 */
	public void setFromip(String fromip) {
		this.fromIp = fromip;
	}
	/**
	 * @return the fromport
	 */
	public int getFromport() {
		return fromPort;
	}
	/**
	 * @param fromport the fromport to set
	 */
	public void setFromport(int fromport) {
		this.fromPort = fromport;
	}
	
	public int getType() {
		return type;
	}
}
