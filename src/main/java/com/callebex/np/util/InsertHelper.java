/*
 * Builds an insert from bound columns. Each bind call appends the column, value and type at the
 * same index of three vectors. executeInsert walks them in order and writes a placeholder, a
 * to_date call, sequence.nextval or sysdate for each column, collecting only string and date
 * values as parameters. It converts the SQL for PostgreSQL when needed, stores empty strings as
 * NULL and returns the row count. The setters replace whole vectors, and the three must stay the
 * same length.
 */
package com.callebex.np.util;

import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器端按列绑定生成并执行insert.colnames/vars/types一一对应,types为
 * string(参数),date(参数,yyyy-MM-dd[ HH:mm:ss]),sequence(vars为序列名),sysdate.
 */
public class InsertHelper {
	static final String TYPE_STRING = "string";
	static final String TYPE_DATE = "date";
	static final String TYPE_SEQUENCE = "sequence";
	static final String TYPE_SYSDATE = "sysdate";

	String tablename;

	/**
	 * Index i of colnames, vars and types describes the same column.
	 */
	Vector<String> colnames = new Vector<String>();

	Vector<String> vars = new Vector<String>();

	Vector<String> types = new Vector<String>();

	public InsertHelper(String tablename) {
		this.tablename = tablename;
	}

	void bind(String colname, String value, String type) {
		colnames.add(colname);
		vars.add(value);
		types.add(type);
	}

	public void bindParam(String colname, String value) {
		bind(colname, value, TYPE_STRING);
	}

	public void bindDateParam(String colname, String value) {
		bind(colname, value, TYPE_DATE);
	}

	public void bindSequence(String colname, String seqname) {
		bind(colname, seqname, TYPE_SEQUENCE);
	}

	/**
	 * sysdate and sequence columns are written into the SQL text and bind no parameter.
	 */
	public void bindSysdate(String colname) {
		bind(colname, "", TYPE_SYSDATE);
	}

	public int executeInsert(Connection con) throws Exception {
		Log logger = LogFactory.getLog(InsertHelper.class);
		StringBuffer cols = new StringBuffer();
		StringBuffer values = new StringBuffer();
		Vector<String> params = new Vector<String>();
		for (int i = 0; i < colnames.size(); i++) {
			if (i > 0) {
				cols.append(",");
				values.append(",");
			}
			cols.append(colnames.get(i));
			String type = types.get(i);
			String v = vars.get(i);
			// The sequence name is inserted into the SQL as is, not bound.
			if (TYPE_SEQUENCE.equals(type)) {
				values.append(v).append(".nextval");
			} else if (TYPE_SYSDATE.equals(type)) {
				values.append("sysdate");
			} else if (TYPE_DATE.equals(type)) {
				values.append("to_date(?,'yyyy-mm-dd hh24:mi:ss')");
				// A 10-character value (yyyy-MM-dd) gets " 00:00:00" appended so it fits the
				// to_date format; values of any other length pass unchanged.
				params.add(v != null && v.length() == 10 ? v + " 00:00:00" : v);
			} else {
				values.append("?");
				params.add(v);
			}
		}
		// Example: bindParam("a","x") then bindSysdate("b") on table t gives "insert into t(a,b)
		// values(?,sysdate)" with one parameter.
		String sql = "insert into " + tablename + "(" + cols + ") values(" + values + ")";
		String realSql = ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(realSql);
			for (int i = 0; i < params.size(); i++) {
				String v = params.get(i);
				// 空串按null存,和Oracle一致
				if (v == null || v.length() == 0)
					ps.setNull(i + 1, Types.VARCHAR);
				else
					ps.setString(i + 1, v);
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			// Logs params, the values in placeholder order, rather than vars.
			SelectHelper.dumpError(logger, "插入失败", realSql, params, e);
			throw e;
		} finally {
			if (ps != null)
				ps.close();
		}
	}

	public String getTablename() {
		return tablename;
	}

	public Vector<String> getColnames() {
		return colnames;
	}

	public void setColnames(Vector<String> colnames) {
		this.colnames = colnames;
	}

	public Vector<String> getVars() {
		return vars;
	}

	public void setVars(Vector<String> vars) {
		this.vars = vars;
	}

	public Vector<String> getTypes() {
		return types;
	}

	public void setTypes(Vector<String> types) {
		this.types = types;
	}
}
