/*
 * Acknowledgement packet with a temporary file id and an integer result. It is encoded as three
 * four-byte ints: type, id, result. create reads the id and the result from a stream already past
 * the type. UnifileUploader checks the id against its own and takes the result as the upload
 * outcome.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

/**
 * 文件传输成功
 *
 *
 */
public class ReceivefileSuccess extends Commandbase{
	Category logger = Category.getInstance(ReceivefileSuccess.class);
	
	int filetmpid;     //这个 filuri对应的，临时分配的ID,必须只这个通讯仓库里唯一

	/**
	 * Sent as a plain int. Its meaning is set by the side that builds the packet.
	 */
	int result = 0;  //处理结果
	public ReceivefileSuccess(){
		super(CMD_RECVFILESUCCESS);
	}
	
	/**
	 * udp数据包格式
	 * @param filetmpid 文件暂时的ID。
	 * @param result
	 */
	public ReceivefileSuccess(int filetmpid,int result) {
		super(CMD_RECVFILESUCCESS);
		this.filetmpid = filetmpid;
		this.result = result;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			writeInt(os,type);
			writeInt(os, this.filetmpid);
			writeInt(os, this.result);
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	public static ReceivefileSuccess create(InputStream is)throws Exception{
		ReceivefileSuccess cmd = new ReceivefileSuccess();
		cmd.type = CMD_RECVFILESUCCESS;

		cmd.filetmpid = readInt(is);
		cmd.result = readInt(is);
		return cmd;
	}
	public int getFiletmpid() {
		return filetmpid;
	}
	public void setFiletmpid(int filetmpid) {
		this.filetmpid = filetmpid;
	}
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
}
