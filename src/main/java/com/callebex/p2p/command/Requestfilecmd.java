/*
 * Request for a byte range of the file with a given temporary id, optionally followed by extra
 * ranges. The three-argument constructor encodes only the type, id, start and length.
 * appendRequest adds ranges in memory, and finishAppend then re-encodes the packet with the range
 * count and each start and length pair. create reads the base fields and then any appended ranges.
 * On a malformed tail it keeps the base request and resets the count to zero.
 */
package com.callebex.p2p.command;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Category;

public class Requestfilecmd extends Commandbase{
	Category logger = Category.getInstance(Requestfilecmd.class);

	int filetmpid;     //这个 filuri对应的，临时分配的ID,必须只这个通讯仓库里唯一
	int filestartpos;
	int filelength;
	
	int appendCount = 0;
	int[] appendStartPos;
	int[] appendLength;
	
	public Requestfilecmd(){
		super(CMD_REQUESTFILE);
	}
	
	public Requestfilecmd(int filetmpid,int filestartpos,int filelength){
		super(CMD_REQUESTFILE);
		this.filetmpid = filetmpid;
		this.filestartpos = filestartpos;
		this.filelength = filelength;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			writeInt(os,type);
			writeInt(os, this.filetmpid);
			writeInt(os, this.filestartpos);
			writeInt(os, this.filelength);
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	
	public static Requestfilecmd create(InputStream is)throws Exception{
		Requestfilecmd cmd = new Requestfilecmd();
		cmd.type = CMD_REQUESTFILE;

		cmd.filetmpid = readInt(is);
		cmd.filestartpos = readInt(is);
		cmd.filelength = readInt(is);
		// When the stream ends right after the base fields, readInt returns -1. Since -1 is not
		// above available/8 (0), no ranges are read and the count stays 0.
		try{
			int appendcount = readInt(is);
			// Each range takes 8 bytes, so 16 remaining bytes allow at most 2 ranges.
			if(appendcount > is.available()/8){
				throw new Exception("invalid append count: "+appendcount);
			}
			for(int i=0;i<appendcount;i++){
				cmd.appendRequest(readInt(is), readInt(is));
			}
		}catch(Exception e){
			// Only the count is reset, so getAppendreqcount reports 0 after a bad tail.
			cmd.appendCount=0;
			e.printStackTrace();
		}
		return cmd;
	}
	
	

	public int getFiletmpid() {
		return filetmpid;
	}

	public int getFilestartpos() {
		return filestartpos;
	}

	public int getFilelength() {
		return filelength;
	}

	/**
	 * 如果下载请求时起始点落后，在其他的位置请求一段文件(进行断续的多次请求时);
	 * 
	 * @param appendpos
	 * @param appendlength
	 */
	public void appendRequest(int appendpos,int appendlength){
		appendCount++;
		int[] newarr = new int[appendCount];
		int[] newarr2 = new int[appendCount];
		if(appendStartPos!=null){
			System.arraycopy(appendStartPos, 0, newarr, 0, appendStartPos.length);
			System.arraycopy(appendLength, 0, newarr2, 0, appendLength.length);
		}
		newarr[newarr.length-1] = appendpos;
		newarr2[newarr2.length-1] = appendlength;
		appendStartPos = newarr;
		appendLength = newarr2;
	}
	public int getAppendreqcount(){
		return appendCount;
	}
	public int getAppendreqstartpos(int i ){
		return appendStartPos[i];
	}
	public int getAppendreqfilelength(int i){
		return appendLength[i];
	}
	/**
	 * Sums the appended lengths only, excluding the base length. Ranges (500,50) and (900,30) give
	 * 80.
	 */
	public int getTotalappendsize(){
		int appendSize = 0;
		for(int i=0;i<getAppendreqcount();i++){
			appendSize+=this.getAppendreqfilelength(i);
		}
		return appendSize;
	}
	/**
	 * Must run after the last appendRequest so the packet holds every range. It rebuilds the whole
	 * encoding from the current fields.
	 */
	public void finishAppend(){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try{
			writeInt(os,type);
			writeInt(os, this.filetmpid);
			writeInt(os, this.filestartpos);
			writeInt(os, this.filelength);

			writeInt(os, appendCount);
			for(int i=0;i<this.appendCount;i++){
				writeInt(os,appendStartPos[i]);
				writeInt(os,appendLength[i]);
			}
			fullUdpData = os.toByteArray();
			datalen = fullUdpData.length;
		}catch(Exception e){
			logger.error("error", e);
		}
	}
	/**
	 * Logs the peer, the base range and each appended range at debug level.
	 */
	public void dump(Category logger){
		StringBuffer sb = new StringBuffer();
		sb.append("peer:"+this.getFromip()+":"+this.getFromport());
		sb.append("\r\n");
		sb.append("startpos,len=").append(this.getFilestartpos()+","+this.getFilelength());
		sb.append("\r\n");
		sb.append("appendcount="+this.getAppendreqcount()).append("\r\n");
		for(int i=0;i<this.getAppendreqcount();i++){
			sb.append("appendcount="+i+",startpos,len="+this.getAppendreqstartpos(i)+","+this.getAppendreqfilelength(i)+"\r\n");
		}
		sb.append("\r\n");
		logger.debug(sb.toString());
	}
	//返回此请求的结束位置
	public int getEndpos(){
		// Start 0 with length 100 gives 100. With appended ranges, the last one added decides: a
		// final range (500,50) gives 550, even if an earlier range ends later.
		int endpos = this.filestartpos + this.filelength;
		if(this.getAppendreqcount()>0){
			endpos = this.getAppendreqstartpos(this.getAppendreqcount()-1) + this.getAppendreqfilelength(this.getAppendreqcount()-1);
		}
		return endpos;
	}
}
