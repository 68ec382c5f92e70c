/*
 * Holds one request that a virtual user will send and turns it into the compressed bytes to send.
 * The constructor takes the command from the request info and creates a message id from the user's
 * auth string. getData has the user fill in request variables, stamps the auth string, a sequence
 * id and the message id into the request context, and deflates the written request.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.communicate.ClientRequest;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Category;

public class RunningActiondata {
	private Vuser vuserinst = null;
	private String reqcommand = "";
	private String selectsql = "";
	protected String msgid = "";
	Reqinfo reqinfo = null;
	/**
	 * The message id is created once here, so every getData call on this object sends the same id.
	 */
	public RunningActiondata(Vuser vuserinst,Reqinfo reqinfo,int dataheadtailflag){
		this.vuserinst = vuserinst;
		this.reqinfo = reqinfo;
		this.dataheadtailflag = dataheadtailflag;
		setReqcommand(reqinfo.command);
		setMsgid(ClientRequest.createMsgid(vuserinst.getAuthstring()));
	}
		
	public Vuser getVuserinst() {
		return vuserinst;
	}

	/**
	 * The select SQL is added after a colon only when it is set; for example, q with select 1
	 * gives q:select 1.
	 */
	public String getReqcommand() {
		StringBuffer buff = new StringBuffer();
		buff.append(this.reqcommand);
		if(selectsql!=null && selectsql.length()>0){
			buff.append(":").append(selectsql);
		}
		return buff.toString();
	}

	public void setReqcommand(String reqcommand) {
		this.reqcommand = reqcommand;
	}
	
	public String getSelectsql() {
		return selectsql;
	}
	public void setSelectsql(String selectsql) {
		this.selectsql = selectsql;
	}
	private int dataheadtailflag=0;

	public int getDataheadtailflag() {
		return dataheadtailflag;
	}

	/**
	 * Returns null when the auth string is missing or writing fails; otherwise it returns the
	 * deflate-compressed request bytes.
	 */
	public byte[] getData() {
		//需要用变量或字段替换掉变量
		vuserinst.assignRequestvar(this.reqinfo);
		int seqid = 0;
		String authstring = this.vuserinst.getAuthstring();
		// Only the login command may go out with an empty auth string; any other command is logged
		// and not sent.
		if(!reqinfo.command.equals("npclient:login") && authstring.length()==0){
			Category.getInstance(this.getClass()).error("!!!!!!!!getData(),命令"+reqinfo.command+" authstring为空");
			return null;
		}
		else{
			reqinfo.req.putContextvalue("sendseqid",""+seqid);
		}
		reqinfo.req.setAuthstring(authstring);
		reqinfo.req.putContextvalue("msgid",getMsgid());
		Category.getInstance(this.getClass()).info("vuser data msgid="+getMsgid());
		ByteArrayOutputStream docout = new ByteArrayOutputStream();
		try{
			//压缩后输出
			DeflaterOutputStream zipout = new DeflaterOutputStream(docout);
			reqinfo.req.writeData(zipout);
			// finish writes the remaining compressed data into the byte stream before the bytes
			// are taken.
			zipout.finish();
			zipout.close();
			return docout.toByteArray();
		}
		catch(Exception exc){
			Category.getInstance(RunningActiondata.class).error("Error",exc);
		}
		return null;
	}

	/**
	 * The request's sequence value serves as the request index that bindings are keyed on.
	 */
	public String getReqindex(){
		return reqinfo.seq;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
}
