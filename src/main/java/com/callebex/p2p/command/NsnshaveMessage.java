/*
 * Packet carrying one piece of a message for a user: message id, recipient id, total body length,
 * this piece's length and the piece's bytes. The encoding order is type, the two strings, the two
 * lengths, then the body. The constructor writes only the first thislen bytes of body. create
 * reads exactly thislen bytes after checking them against the remaining input.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

//nsns消息包，这个是有关nsns这个应用的命令包。
//消息体可以分解为几个小的UDP消息包进行传输。
public class NsnshaveMessage extends Commandbase{
	Category logger = Category.getInstance(NsnshaveMessage.class);
	
	int totallen;    //消息体总长度
	int thislen;     //消息体本包大小
	String msgid;       //消息id
	String touserid;    //发给谁的消息包
	byte[] messagebody;      //消息体
	
	public NsnshaveMessage(){
		super(CMD_NSNS_HAVEMESSAGE);
	}

	public NsnshaveMessage(String msgid,String touserid,int totallen,int thislen,byte[] body){
		super(CMD_NSNS_HAVEMESSAGE);
		this.msgid = msgid;
		this.touserid = touserid;
		this.totallen = totallen;
		this.thislen = thislen;
		this.messagebody = body;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			writeInt(os,type);
			writeString(os, msgid);
			writeString(os, touserid);
			writeInt(os, totallen);
			writeInt(os, thislen);
			// body must hold at least thislen bytes. Otherwise the write fails and the error is
			// logged, leaving fullUdpData null.
			os.write(body, 0, thislen);
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	public static NsnshaveMessage create(InputStream is)throws Exception{
		NsnshaveMessage cmd = new NsnshaveMessage();
		cmd.type = CMD_NSNS_HAVEMESSAGE;

		cmd.msgid = readString(is);
		cmd.touserid = readString(is);
		cmd.totallen = readInt(is);
		cmd.thislen = readInt(is);
		// A thislen that is negative or larger than the remaining input makes readBytes throw
		// instead of allocating.
		cmd.messagebody = readBytes(is, cmd.thislen);
		return cmd;
	}
	public int getTotallen() {
		return totallen;
	}
	public void setTotallen(int totallen) {
		this.totallen = totallen;
	}
	public int getThislen() {
		return thislen;
	}
	public void setThislen(int thislen) {
		this.thislen = thislen;
	}
	public byte[] getMessagebody() {
		return messagebody;
	}
	public void setMessagebody(byte[] messagebody) {
		this.messagebody = messagebody;
	}
	public String getMsgid() {
		return msgid;
	}
	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	public String getTouserid() {
		return touserid;
	}
	public void setTouserid(String touserid) {
		this.touserid = touserid;
	}

}
