/*
 * Runs one parameterised delete. The caller collects parameters with bindParam; executeDelete
 * converts the SQL when the connection is PostgreSQL, binds every parameter as a string and
 * returns the affected row count.
 */
package com.callebex.np.util;

import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器端执行delete语句,参数按绑定顺序以字符串传入
 */
public class DeleteHelper {
	String sql;

	/**
	 * Entry i binds to placeholder i+1, so bindParam calls must follow the order of the ? marks in
	 * sql.
	 */
	Vector<String> vars = new Vector<String>();

	public DeleteHelper(String sql) {
		this.sql = sql;
	}

	public void bindParam(String var) {
		vars.add(var);
	}

	/**
	 * 返回删除的行数
	 */
	public int executeDelete(Connection con) throws Exception {
		Log logger = LogFactory.getLog(DeleteHelper.class);
		String realSql = ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(realSql);
			for (int i = 0; i < vars.size(); i++) {
				ps.setString(i + 1, vars.get(i));
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			// The failing SQL and its parameters are logged before the exception is rethrown
			// unchanged; finally closes the statement on both paths.
			SelectHelper.dumpError(logger, "删除失败", realSql, vars, e);
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}
}
