/*
 * Runs one parameterised update statement on a given connection. Before it runs, when enabled, a
 * sys_modifydate=sysdate assignment is spliced in if the target table has that column. The SQL is
 * translated for PostgreSQL connections. Bound values go in the order bindParam received them; the
 * affected row count is kept for getUpdatedrowcount.
 */
package com.callebex.np.util;

import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateHelper {

	String sql = null;

	/**
	 * Positional values bound as parameters 1..n in insertion order.
	 */
	Vector<String> vars = new Vector<String>();

	boolean logSql = false;

	private int updatedRowCount;

	private boolean updateSysmodifydate;

	public UpdateHelper(String sql) {
		this.sql = sql;
		updateSysmodifydate = true;
	}

	public void bindParam(String var) {
		vars.add(var);
	}

	public void executeUpdate(Connection con) throws Exception {
		Log logger = LogFactory.getLog(UpdateHelper.class);
		PreparedStatement ps = null;
		try {
			if (this.isUpdateSysmodifydate()) {
				// The rewritten SQL is stored back into sql, so a second call finds sys_modifydate
				// already present and does not add it again.
				sql = UpdateHelper.addSysModifydate(con, sql);
			}
			String realSql = sql;

			if (ToPostgres.isPostgres(con)) {
				// Only the executed text is translated; sql keeps the untranslated form.
				realSql = ToPostgres.toPGSql(sql);
			}
			ps = con.prepareStatement(realSql);
			Enumeration e = vars.elements();
			int i = 1;
			while (e.hasMoreElements()) {
				String var = (String) e.nextElement();
				// 空串按null,和Oracle一致
				ps.setString(i++, var == null || var.length() == 0 ? null : var);
			}
			updatedRowCount = ps.executeUpdate();
			logger.debug("updated rowcount=" + updatedRowCount);
			if (logSql) {
				SelectHelper.dumpError(logger, "修改成功", realSql, vars, null);
			}
		} catch (Exception e) {
			// Failures are logged with the untranslated SQL and the bound values, then rethrown.
			SelectHelper.dumpError(logger, "修改失败", sql, vars, e);
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	public boolean isLogsql() {
		return logSql;
	}

	public void setLogsql(boolean logsql) {
		this.logSql = logsql;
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

	// 为update语句增加sys_modifydate=sysdate（表含有sys_modifydate时）
	static String addSysModifydate(Connection con, String sql) throws Exception {
		// Any mention of sys_modifydate, in any case, leaves the statement unchanged.
		if (sql.toLowerCase().indexOf("sys_modifydate") >= 0) {
			return sql;
		}

		// The greedy .* matches up to the last whitespace-delimited SET on the first line; dot
		// does not match line breaks, so a newline before SET means no match.
		Pattern pattern = Pattern
				.compile("^\\s*[Uu][Pp][Dd][Aa][Tt][Ee]\\s.*\\s[Ss][Ee][Tt]\\s");
		Matcher matcher = pattern.matcher(sql);
		if (!matcher.find()) {
			return sql;
		}

		int tablestart = matcher.start(0);
		int tableend = matcher.end(0);

		String tablenameandset = sql.substring(tablestart, tableend).trim()
				.substring("update".length()).trim();
		// 找到set
		int idx = tablenameandset.toLowerCase().lastIndexOf("set");
		if (idx < 0) {
			return sql;
		}
		String tablename = tablenameandset.substring(0, idx);
		// Example: update t a set x=? gives tablename "t a " and tn t, and the result is update t
		// a  set sys_modifydate=sysdate,x=?.
		String[] tnparts = tablename.split("\\s");
		String tn = tablename;
		if (tnparts.length > 1) {
			tn = tnparts[0];
		}

		// 判断tablename是否含有modifydate
		if (!DBModel2Jdbc.tableHasmodifydate(con, tn.trim())) {
			return sql;
		}

		StringBuffer imagesql = new StringBuffer();
		imagesql.append("update ").append(tablename).append(
				" set sys_modifydate=sysdate,");

		imagesql.append(sql.substring(tableend));

		return imagesql.toString();
	}

	public static void main(String[] argv) {

		{
			String ip = "203.0.113.245";
			String sid = "orcl";
			String user = "db_user";
			String pass = "db_password";

			Connection con = null;
			try {
				Class.forName("oracle.jdbc.driver.OracleDriver");
				con = DriverManager.getConnection("jdbc:oracle:thin:@" + ip
						+ ":1521:" + sid, user, pass);
				con.setAutoCommit(false);
				// This statement already names sys_modifydate, so it is run unchanged and the
				// rollback discards its effect.
				String sql = "  update bms_su_dtl set settledqty=? , settledmoney=unitprice * ?  , sys_modifydate=sysdate where sudocdtlid=?";

				UpdateHelper su = new UpdateHelper(sql);
				su.bindParam("1");
				su.bindParam("2");
				su.bindParam("3");

				su.executeUpdate(con);

				System.out.println(su.getSql());

				con.rollback();

			} catch (Exception e1) {
				try {
					con.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				e1.printStackTrace();
			} finally {
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * @return the updateSysmodifydate
	 */
	public boolean isUpdateSysmodifydate() {
		return updateSysmodifydate;
	}

	/**
	 * @param updateSysmodifydate
	 *            the updateSysmodifydate to set
	 */
	public void setUpdateSysmodifydate(boolean updateSysmodifydate) {
		this.updateSysmodifydate = updateSysmodifydate;
	}

	public int getUpdatedrowcount() {
		return updatedRowCount;
	}

}
