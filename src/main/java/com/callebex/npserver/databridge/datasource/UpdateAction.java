/*
 * Holds one update statement and its bind values as a save action that can travel as JSON and run
 * later on a JDBC connection. It is built from an UpdateHelper or by createFromgson, and exec
 * rebuilds an UpdateHelper from the stored SQL and values and executes it on the given connection.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 序列化
 *
 */
public class UpdateAction extends DBActionBase {
	protected String sql=null;
	protected Vector<String> vars=new Vector<String>();
	protected boolean updateSysmodifydate=true;
	public UpdateAction(UpdateHelper uh){
		this(uh,true);
	}

	/**
	 * The one-argument constructor passes true, so updateSysmodifydate is on unless a caller turns
	 * it off.
	 */
	public UpdateAction(UpdateHelper uh,boolean updateSysmodifydate){
		this.sql=uh.getSql();
		this.vars=uh.getVars();
		this.updateSysmodifydate=updateSysmodifydate;
	}
	
	@Override
	public void exec(Connection con) throws Exception {
		Category cat=Category.getInstance(UpdateAction.class);
		cat.debug("update action:"+sql+",updateSysmodifydate="+updateSysmodifydate);
		UpdateHelper uh=new UpdateHelper(this.sql);
		uh.setVars(this.vars);
		try{
			uh.setUpdateSysmodifydate(updateSysmodifydate);
			uh.executeUpdate(con);
		}catch(Exception te){
			String msg="更新错误sql:"+uh.getSql();
			cat.error(msg,te);
			throw new Exception(te.getMessage()+","+msg);
		}
	}
	
	/**
	 * UpdateAction declares no no-argument constructor, so Gson skips the field initializers:
	 * fields missing from the JSON come back null or false, not an empty Vector or true.
	 */
	public static UpdateAction createFromgson(String s) {
		Gson g=new Gson();
		return g.fromJson(s, UpdateAction.class);	
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Vector<String> getVars() {
		return vars;
	}

	public void setVars(Vector<String> vars) {
		this.vars = vars;
	}

	public boolean isUpdateSysmodifydate() {
		return updateSysmodifydate;
	}

	public void setUpdateSysmodifydate(boolean updateSysmodifydate) {
		this.updateSysmodifydate = updateSysmodifydate;
	}

}
