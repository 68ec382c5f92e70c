/*
 * Base for loggers that store each message as one inserted database row. A call to info, debug or
 * error rebuilds the InsertHelper through init and binds the message and the Logger level code
 * into the configured columns. addCommonCol then lets subclasses add columns, and standCommit
 * inserts and commits on a pooled connection. ih is replaced on each call with no locking, so
 * concurrent calls on one object share it.
 */
package com.callebex.bgtask.server.log;

import com.callebex.bgtask.server.dao.BaseDao;
import com.callebex.np.util.InsertHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * 数据库日志
 */
public abstract class CDBLogger extends BaseDao implements CLogger {
	static Category logger = Category.getInstance(CDBLogger.class);	
	private String table = "NP_TASK_INSTANCE_DTL";
	private String pk = "";
	private String seq = "";
	private String msgColname = "MESSAGE";
	private String levelColname = "LOGLEVEL";
	public InsertHelper ih = null;
	@Override
	public void init() {
		this.ih = new InsertHelper(table);
		if(!isNull(seq)){
			ih.bindSequence(pk, seq);
		}
	}

	/**
	 * init runs here with the values just set, so ih is ready before any subclass constructor body
	 * runs.
	 */
	public CDBLogger(String table, String pk, String seq){
		this.table = table;
		this.pk = pk;
		this.seq = seq;
		init();
	}
	
	@Override
	public void destroy() {
		
	}

	@Override
	public void info(String msg) {
		this.init();
		ih.bindParam(this.msgColname, msg);
		ih.bindParam(this.levelColname,Logger.INFO);
		this.addCommonCol();
		standCommit();
	}

	@Override
	public void debug(String msg) {
		this.init();
		ih.bindParam(this.msgColname, msg);
		ih.bindParam(this.levelColname,Logger.DEBUG);
		this.addCommonCol();
		standCommit();
	}

	@Override
	public void error(String msg) {
		this.init();
		ih.bindParam(this.msgColname, msg);
		ih.bindParam(this.levelColname,Logger.ERROR);
		this.addCommonCol();
		standCommit();
	}
	
	/**
	 * Hook for subclasses; called after the message and level are bound and before the insert.
	 */
	public void addCommonCol(){
		
	}
	
	/**
	 * Any failure in getting the connection, inserting or committing is logged and not rethrown,
	 * so callers never see it; the connection is closed whenever one was obtained.
	 */
	public final void standCommit(){
		Connection connection = null;
		try {
			connection = DBConnectPoolFactory.getInstance().getConnection();
			ih.executeInsert(connection);
			connection.commit();
		} catch (Exception e) {
			logger.error(e);
		}finally{
			if(connection!=null){
				try {
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True for null, empty or whitespace-only text such as "  ".
	 */
	public final boolean isNull(String c){
		return (c==null||c.trim().equals(""));
	}

	public final String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public InsertHelper getIn() {
		return ih;
	}

	public void setIn(InsertHelper in) {
		this.ih = in;
	}

	public String getMsg_colname() {
		return msgColname;
	}

	public void setMsg_colname(String msg_colname) {
		this.msgColname = msg_colname;
	}

	public String getLevel_colname() {
		return levelColname;
	}

	public void setLevel_colname(String level_colname) {
		this.levelColname = level_colname;
	}

}
