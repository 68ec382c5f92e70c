/*
 * exec runs the stored SQL as a query, rewritten through ToPostgres when the connection is
 * PostgreSQL. Any returned row counts as a violation and throws an exception built from
 * warnmessage and the SQL. createFromgson rebuilds an instance from JSON holding sql and
 * warnmessage.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;

import com.callebex.sql.postgres.ToPostgres;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * 自定义数据库的约束条件检查
 * <br>为自定义save()动作提供
 * <br>转成gson，在server端解析，执行check,不满足条件时抛出异常,
 * <br>该异常会取消当前事务（当前用户会话或批保存过程业务）,抛出前台
 */
public class ConstraintcheckAction extends DBActionBase{
	public String sql;
	public String warnmessage;
	public ConstraintcheckAction(String sql,String warnmessage){
		this.sql=sql;
		this.warnmessage=warnmessage;
	}
	public void exec(Connection con) throws Exception {
		PreparedStatement st = null;
		try {
			Category.getInstance(ConstraintcheckAction.class).debug("constraintcheck sql:"+sql);
			st = con
					.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql);
			ResultSet rs=st.executeQuery();
			// An empty result means the check passes; a single row is enough to fail, so the SQL
			// must select the offending rows.
			if (rs.next()){
				throw new Exception(warnmessage+":"+sql);
			}
		} finally {
			// Closing the statement in finally also runs when the violation is thrown; under JDBC
			// this closes its ResultSet too.
			if (st != null) {
				st.close();
				st = null;
			}
		}
		
	}
	public static ConstraintcheckAction createFromgson(String st){
		Gson gson = new Gson();
		return gson.fromJson(st, ConstraintcheckAction.class);
	}	

	
}
