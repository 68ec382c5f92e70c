/*
 * Carries a save outcome: one of the three result codes, a message, and the affected records.
 */
package com.callebex.npclient.json;

import java.util.Vector;

import lombok.Data;

@Data
public class ResultcommandJson {
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILURE = 1;
	public static final int RESULT_PARTFAILURE=2;//部分提交错误，还有部分提交成功
	/**
	 * Starts at 0, which equals RESULT_OK, until it is set.
	 */
	protected int result;
	protected String message="";
	protected Vector<RecordTrunkJson> recs=new Vector();
	
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Vector<RecordTrunkJson> getRecs() {
		return recs;
	}
	public void setRecs(Vector<RecordTrunkJson> recs) {
		this.recs = recs;
	}
}
