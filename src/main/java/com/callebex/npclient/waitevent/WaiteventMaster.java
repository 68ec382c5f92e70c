/*
 * Master grid listing sessions that are waiting right now: one row per v$session_wait entry joined
 * to its v$session row, with the wait event, its parameters and its timings.
 */
package com.callebex.npclient.waitevent;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class WaiteventMaster extends CMasterModel {
	public WaiteventMaster(){
		
	}
	public WaiteventMaster(CFrame frame, String name, CMdeModel parent) throws HeadlessException {
		super(frame, name, parent);
		
	}

	public String getTablename() {
		return "v$session";
	}

	public String getSaveCommandString() {
		return "";
	}
	/**
	 * The wheres argument is ignored and the query is fixed. It joins the two views on sid and
	 * drops rows whose WAIT_CLASS# is 6. Its sql_id column is the value the detail is related on.
	 */
	public String buildSelectSql(String wheres) {
		StringBuffer sqlb=new StringBuffer();
		
		sqlb.append("select s.sid,s.SERIAL#,s.SQL_ID,s.BLOCKING_SESSION,s.username,"
				+"\ns.status,s.machine,s.program,"
				+"\t\t\tw.STATE,"
				+"\nw.event,w.wait_time,w.SEQ#,w.p1,w.p2,w.p3,w.P1TEXT,w.P2TEXT,"
				+"\nw.p3text, w.SECONDS_IN_WAIT,w.STATE,w.WAIT_TIME_MICRO,w.TIME_REMAINING_MICRO "
				+" from v$session_wait w,v$session s where s.sid=w.sid"
				+"\nand w.WAIT_CLASS#<>6"
				);
		
		return sqlb.toString();
	}

	/**
	 * Passes an empty condition to the inherited doQuery.
	 */
	public void doQuery(){
		doQuery("");
	}
	
}
