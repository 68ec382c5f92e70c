/*
 * Runs a parameterised select. bindParam collects string parameters in order. executeSelect
 * converts the SQL on PostgreSQL connections, binds the parameters and passes the ResultSet to
 * DBModel2Jdbc.createFromRS together with a row window. DeleteHelper and InsertHelper share
 * dumpError to log the failing SQL and its parameters.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器端执行select,结果为DBTableModel(列名小写).参数按绑定顺序以字符串传入.
 */
public class SelectHelper {
	String sql;

	Vector<String> vars = new Vector<String>();

	/**
	 * The default window starts at row 0 and allows Integer.MAX_VALUE - 1 rows.
	 */
	int startrow = 0;

	int maxrow = Integer.MAX_VALUE - 1;

	public SelectHelper(String sql) {
		this.sql = sql;
	}

	public void bindParam(String var) {
		vars.add(var);
	}

	public DBTableModel executeSelect(Connection con) throws Exception {
		// Uses the window set through setStartrow and setMaxrow.
		return executeSelect(con, startrow, maxrow);
	}

	/**
	 * 从startrow行(0开始)起最多取maxrow行
	 */
	public DBTableModel executeSelect(Connection con, int startrow, int maxrow) throws Exception {
		Log logger = LogFactory.getLog(SelectHelper.class);
		String realSql = ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(realSql);
			for (int i = 0; i < vars.size(); i++) {
				ps.setString(i + 1, vars.get(i));
			}
			ResultSet rs = ps.executeQuery();
			// createFromRS must finish reading before finally closes the statement, which under
			// JDBC also closes its result set.
			return DBModel2Jdbc.createFromRS(rs, startrow, maxrow);
		} catch (Exception e) {
			dumpError(logger, "查询失败", realSql, vars, e);
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}

	/**
	 * 记录sql和参数;e为null时只记录信息
	 */
	public static void dumpError(Log logger, String msg, String sql, Vector<String> vars, Exception e) {
		StringBuffer sb = new StringBuffer(msg).append("\nsql=").append(sql);
		// Parameters are numbered from 1, as placeholders are; a null vars logs the SQL alone.
		for (int i = 0; vars != null && i < vars.size(); i++) {
			sb.append("\n参数").append(i + 1).append("=").append(vars.get(i));
		}
		// With e null the text goes out at info level, so the SQL can be logged without a failure.
		if (e == null)
			logger.info(sb.toString());
		else
			logger.error(sb.toString(), e);
	}

	public String getSql() {
		return sql;
	}

	public Vector<String> getVars() {
		return vars;
	}

	public void setVars(Vector<String> vars) {
		this.vars = vars;
	}

	public int getStartrow() {
		return startrow;
	}

	public void setStartrow(int startrow) {
		this.startrow = startrow;
	}

	public int getMaxrow() {
		return maxrow;
	}

	public void setMaxrow(int maxrow) {
		this.maxrow = maxrow;
	}
}
