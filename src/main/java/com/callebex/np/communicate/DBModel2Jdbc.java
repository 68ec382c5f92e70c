/*
 * Server-side bridge between DBTableModel and one database table. save2DBotherwheres completes the
 * key flags and filters the columns against the data dictionary, then runs insertRow, updateRow or
 * deleteRow for each row. Each of these builds SQL with ? placeholders and goes through execute,
 * which converts it for PostgreSQL when needed and binds the collected values in order.
 * createFromRS goes the other way, turning each result value into text stored as both current and
 * database value.
 */
package com.callebex.np.communicate;

import com.callebex.np.util.TablepkHelper;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 服务器端:DBTableModel和数据库之间的转换.按行的dbstatus(1新增,2修改,3删除)保存,按结果集生成DBTableModel.
 */
public class DBModel2Jdbc {
	static Category logger = Category.getInstance(DBModel2Jdbc.class);

	/**
	 * to_date/to_char pattern for text shaped yyyy-MM-dd HH:mm:ss, the shape formatValue gives
	 * date values and getSysdatetime returns.
	 */
	static final String DATEFORMAT = "yyyy-mm-dd hh24:mi:ss";

	/**
	 * Passes an empty otherwheres, so rows are located by their key columns alone.
	 */
	public static ResultCommand save2DB(Connection con, Userruninfo userinfo, String tablename, String tablename2,
			Vector displaycolumninfos, DBTableModel dbmodel, Object reserved, boolean flag) throws Exception {
		return save2DBotherwheres(con, userinfo, tablename, tablename2, displaycolumninfos, dbmodel, reserved, flag,
				"");
	}

	/**
	 * 保存每一行,修改和删除以主键列(isIspk)的原值定位,otherwheres为附加条件.每行结果写入该行的saveresult/savemessage;
	 * PostgreSQL事务里每行在保存点内执行,出错的行退回保存点,后面的行照常执行.全部成功时各行dbvalue同步为新值,
	 * dbstatus置0(删除的行置deleted);有行出错时调用方回滚,执行成功的行也标为未保存.不提交.
	 */
	public static ResultCommand save2DBotherwheres(Connection con, Userruninfo userinfo, String tablename,
			String tablename2, Vector displaycolumninfos, DBTableModel dbmodel, Object reserved, boolean flag,
			String otherwheres) throws Exception {
		boolean pg = ToPostgres.isPostgres(con);
		// Savepoints are taken only on PostgreSQL inside a transaction, where a failed statement
		// would otherwise leave the transaction unusable for the rows after it; on other databases
		// a failed row just throws.
		boolean savepoints = pg && !con.getAutoCommit();
		boolean hasmodifydate = tableHasmodifydate(con, tablename);
		// Keys must be marked before tableColumns filters, and the marking changes the caller's
		// column objects; tableColumns then returns a new Vector and leaves the caller's list
		// unchanged.
		markPkcolumns(con, tablename, displaycolumninfos);
		displaycolumninfos = tableColumns(con, tablename, displaycolumninfos);
		ResultCommand rc = new ResultCommand();
		int errors = 0;
		String firsterror = "";
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			RecordTrunk rt = dbmodel.getRecordThunk(row);
			int status = rt.getDbstatus();
			// Rows with any other status run no SQL but still report success and appear in the
			// line results.
			Savepoint sp = savepoints && status >= 1 && status <= 3 ? con.setSavepoint() : null;
			try {
				if (status == 1) {
					insertRow(con, pg, tablename, displaycolumninfos, dbmodel, row, hasmodifydate);
				} else if (status == 2) {
					updateRow(con, pg, tablename, displaycolumninfos, dbmodel, row, hasmodifydate, otherwheres);
				} else if (status == 3) {
					deleteRow(con, pg, tablename, displaycolumninfos, dbmodel, row, otherwheres);
				}
				if (sp != null)
					con.releaseSavepoint(sp);
				rt.setSaveresult(0, "");
			} catch (Exception e) {
				logger.error("保存" + tablename + "第" + (row + 1) + "行失败", e);
				if (sp != null)
					con.rollback(sp);
				errors++;
				// Some exceptions carry no message, so toString supplies the text stored with the
				// row.
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				if (firsterror.length() == 0)
					firsterror = msg;
				rt.setSaveresult(1, msg);
			}
			rc.addLineresult(rt);
		}
		if (errors > 0) {
			// E.g. three rows where row 2 fails: row 2 keeps its own message, rows 1 and 3 get
			// "未保存:其它行保存失败," plus row 2's message, and no row's dbvalue is synchronized.
			setNotsaved(rc, "其它行保存失败," + firsterror);
		} else {
			for (int row = 0; row < dbmodel.getRowCount(); row++) {
				RecordTrunk rt = dbmodel.getRecordThunk(row);
				// Deleted rows stay in the model with the deleted flag set; every other row,
				// including status 0 ones, copies its current values into dbvalue.
				if (rt.getDbstatus() == 3) {
					rt.setDbdeleted(1);
				} else {
					dbmodel.synvalue2dbvalue(row);
					rt.setDbstatus(0);
				}
			}
		}
		rc.setResult(errors == 0 ? 0 : 1);
		rc.setMessage(firsterror);
		return rc;
	}

	/**
	 * 保存被回滚时:结果为0的行改为未保存(附上原因),客户端保留这些行的修改,下次保存再送
	 */
	public static void setNotsaved(ResultCommand rc, String reason) {
		for (RecordTrunk rt : rc.getLineresults())
			if (rt.getSaveresult() == 0)
				rt.setSaveresult(1, "未保存:" + reason);
	}

	/**
	 * Only updateable database columns of type number, varchar or date are written; other columns
	 * are left out of inserts and updates.
	 */
	static boolean isSavecolumn(DBColumnDisplayInfo ci) {
		return ci.isDbcolumn() && ci.isUpdateable() && isSupportedColtype(ci.getColtype());
	}

	static void insertRow(Connection con, boolean pg, String tablename, Vector displaycolumninfos,
			DBTableModel dbmodel, int row, boolean hasmodifydate) throws Exception {
		StringBuffer cols = new StringBuffer();
		StringBuffer values = new StringBuffer();
		Vector<String> vars = new Vector<String>();
		boolean modifydateset = false;
		for (Object o : displaycolumninfos) {
			DBColumnDisplayInfo ci = (DBColumnDisplayInfo) o;
			if (!isSavecolumn(ci))
				continue;
			String colname = ci.getColname();
			String value = dbmodel.getItemValueWithoutformat(row, colname);
			if (cols.length() > 0) {
				cols.append(",");
				values.append(",");
			}
			cols.append(colname);
			// The modification date is always the database time, written as literal SQL with no
			// bound value, whatever the model holds.
			if (colname.equalsIgnoreCase("sys_modifydate")) {
				values.append("sysdate");
				modifydateset = true;
				continue;
			}
			// E.g. table t_order with an empty key column that has no sequence takes its value
			// from t_order_seq, and the value is written back into the model so the saved row
			// carries the new key.
			String seqname = ci.getSeqname();
			// 没有指定序列的主键列取"表名_seq"序列
			if ((seqname == null || seqname.length() == 0) && ci.isIspk())
				seqname = tablename + "_seq";
			if ((value == null || value.length() == 0) && seqname != null && seqname.length() > 0) {
				value = getSeqvalue(con, seqname);
				dbmodel.setItemValue(row, colname, value);
			}
			values.append(sqlValueOf(ci));
			vars.add(formatValue(ci, value));
		}
		// A table that has sys_modifydate still gets it stamped on insert when the column list
		// lacks it.
		if (hasmodifydate && !modifydateset) {
			cols.append(cols.length() > 0 ? "," : "").append("sys_modifydate");
			values.append(values.length() > 0 ? "," : "").append("sysdate");
		}
		String sql = "insert into " + tablename + "(" + cols + ") values(" + values + ")";
		execute(con, pg, sql, vars);
	}

	static void updateRow(Connection con, boolean pg, String tablename, Vector displaycolumninfos,
			DBTableModel dbmodel, int row, boolean hasmodifydate, String otherwheres) throws Exception {
		RecordTrunk rt = dbmodel.getRecordThunk(row);
		StringBuffer sets = new StringBuffer();
		Vector<String> vars = new Vector<String>();
		for (Object o : displaycolumninfos) {
			DBColumnDisplayInfo ci = (DBColumnDisplayInfo) o;
			// Key columns are never changed by an update, since they locate the row. Only columns
			// the row marks as modified are set, and sys_modifydate is skipped here because it is
			// added below.
			if (!isSavecolumn(ci) || ci.isIspk())
				continue;
			int col = dbmodel.getColumnindex(ci.getColname());
			if (col < 0 || !rt.isColumnmodified(col) || ci.getColname().equalsIgnoreCase("sys_modifydate"))
				continue;
			if (sets.length() > 0)
				sets.append(",");
			sets.append(ci.getColname()).append("=").append(sqlValueOf(ci));
			vars.add(formatValue(ci, dbmodel.getItemValueWithoutformat(row, col)));
		}
		if (hasmodifydate) {
			sets.append(sets.length() > 0 ? "," : "").append("sys_modifydate=sysdate");
		}
		// With nothing modified and no modification date, the row runs no SQL and counts as saved.
		if (sets.length() == 0)
			return;
		// The set values are bound before the key values that pkWheres adds to vars, which matches
		// the order of the ? marks in the statement.
		String sql = "update " + tablename + " set " + sets + pkWheres(displaycolumninfos, dbmodel, row, vars, otherwheres);
		// No row matched the original key and otherwheres, so the row is reported as failed.
		if (execute(con, pg, sql, vars) == 0) {
			throw new Exception("记录不存在或已被删除");
		}
	}

	static void deleteRow(Connection con, boolean pg, String tablename, Vector displaycolumninfos,
			DBTableModel dbmodel, int row, String otherwheres) throws Exception {
		Vector<String> vars = new Vector<String>();
		// Unlike an update, a delete that matches no row is not treated as an error.
		String sql = "delete from " + tablename + pkWheres(displaycolumninfos, dbmodel, row, vars, otherwheres);
		execute(con, pg, sql, vars);
	}

	/**
	 * 列信息里没有标主键列时,按数据库字典(TablepkHelper)里表的主键标出
	 */
	static void markPkcolumns(Connection con, String tablename, Vector displaycolumninfos) throws Exception {
		// If any column is already flagged as a key, the dictionary is not consulted.
		for (Object o : displaycolumninfos)
			if (((DBColumnDisplayInfo) o).isIspk())
				return;
		String pk = TablepkHelper.getPkcolname(con, tablename);
		if (pk == null)
			return;
		// A composite key comes as names joined by &, e.g. "billid&lineno" marks both columns,
		// compared ignoring case.
		for (String c : pk.split("&"))
			for (Object o : displaycolumninfos)
				if (((DBColumnDisplayInfo) o).getColname().equalsIgnoreCase(c))
					((DBColumnDisplayInfo) o).setIspk(true);
	}

	/**
	 * 只保留保存表里有的列(数据库字典col),查询视图多出的列不保存;字典里查不到该表时全部保留
	 */
	static Vector tableColumns(Connection con, String tablename, Vector displaycolumninfos) throws Exception {
		HashMap<String, String> tablecols = TablepkHelper.getColumnnames(con, tablename);
		if (tablecols.isEmpty())
			return displaycolumninfos;
		// The dictionary map is looked up with upper-case names.
		Vector cols = new Vector();
		for (Object o : displaycolumninfos)
			if (tablecols.containsKey(((DBColumnDisplayInfo) o).getColname().toUpperCase()))
				cols.add(o);
		return cols;
	}

	/**
	 * 主键列原值构成的where
	 */
	static String pkWheres(Vector displaycolumninfos, DBTableModel dbmodel, int row, Vector<String> vars,
			String otherwheres) throws Exception {
		RecordTrunk rt = dbmodel.getRecordThunk(row);
		StringBuffer w = new StringBuffer();
		for (Object o : displaycolumninfos) {
			DBColumnDisplayInfo ci = (DBColumnDisplayInfo) o;
			if (!ci.isIspk() || !ci.isDbcolumn())
				continue;
			int col = dbmodel.getColumnindex(ci.getColname());
			// The original database value is used so that an edited key still finds the stored
			// row; when that value is blank, the current value is used instead.
			String v = rt.getdbValueAt(col);
			if (v == null || v.length() == 0)
				v = dbmodel.getItemValueWithoutformat(row, col);
			w.append(w.length() > 0 ? " and " : " where ").append(ci.getColname()).append("=").append(sqlValueOf(ci));
			vars.add(formatValue(ci, v));
		}
		if (w.length() == 0)
			throw new Exception("没有定义主键列,不能修改或删除");
		// otherwheres is appended as SQL text rather than bound, and it goes inside parentheses so
		// an or in it cannot widen the key condition.
		if (otherwheres != null && otherwheres.trim().length() > 0)
			w.append(" and (").append(otherwheres).append(")");
		return w.toString();
	}

	static int execute(Connection con, boolean pg, String sql, Vector<String> vars) throws Exception {
		String realsql = pg ? ToPostgres.toPGSql(sql) : sql;
		PreparedStatement ps = con.prepareStatement(realsql);
		try {
			for (int i = 0; i < vars.size(); i++) {
				String v = vars.get(i);
				// 空串按null存,和Oracle一致
				if (v == null || v.length() == 0)
					ps.setNull(i + 1, Types.VARCHAR);
				else
					ps.setString(i + 1, v);
			}
			return ps.executeUpdate();
		} catch (Exception e) {
			// The failing SQL and its values are logged before the exception returns to the
			// caller, which records it on the row.
			logger.error("sql error:" + realsql + " vars=" + vars);
			throw e;
		} finally {
			ps.close();
		}
	}

	public static boolean isSupportedColtype(String coltype) {
		return "number".equalsIgnoreCase(coltype) || "varchar".equalsIgnoreCase(coltype)
				|| "date".equalsIgnoreCase(coltype);
	}

	/**
	 * 绑定变量的写法,日期列用to_date
	 */
	public static String sqlValueOf(DBColumnDisplayInfo ci) {
		if ("date".equalsIgnoreCase(ci.getColtype()))
			return "to_date(?,'" + DATEFORMAT + "')";
		return "?";
	}

	/**
	 * 绑定前的值:数字去千分位,日期补足为yyyy-MM-dd HH:mm:ss
	 */
	public static String formatValue(DBColumnDisplayInfo ci, String value) {
		// null and blank values both end as "", which execute binds as SQL null.
		if (value == null)
			return "";
		value = value.trim();
		if (value.length() == 0)
			return value;
		// Thousands separators are removed, e.g. "1,234.50" becomes "1234.50".
		if ("number".equalsIgnoreCase(ci.getColtype()))
			return value.replaceAll(",", "");
		if ("date".equalsIgnoreCase(ci.getColtype())) {
			// A 10-character day gets " 00:00:00", a 16-character value with minutes gets ":00",
			// and anything longer than 19, such as fractional seconds, is cut to 19; other lengths
			// pass unchanged.
			if (value.length() == 10)
				return value + " 00:00:00";
			if (value.length() == 16)
				return value + ":00";
			if (value.length() > 19)
				return value.substring(0, 19);
		}
		return value;
	}

	/**
	 * 结果集从start行起(0开始)最多max行生成DBTableModel;列名小写,类型number,date,varchar;还有行时hasmore
	 */
	public static DBTableModel createFromRS(ResultSet rs, int start, int max) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		int colcount = md.getColumnCount();
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		// kinds holds 0 for text, 1 for number, 2 for a day-only date and 3 for a timestamp or
		// time, so the row loop needs no further type checks.
		int[] kinds = new int[colcount];
		for (int i = 0; i < colcount; i++) {
			String name = md.getColumnLabel(i + 1).toLowerCase();
			int t = md.getColumnType(i + 1);
			String coltype = "varchar";
			if (t == Types.NUMERIC || t == Types.DECIMAL || t == Types.INTEGER || t == Types.BIGINT
					|| t == Types.SMALLINT || t == Types.TINYINT || t == Types.DOUBLE || t == Types.FLOAT
					|| t == Types.REAL) {
				coltype = "number";
				kinds[i] = 1;
			} else if (t == Types.DATE) {
				coltype = "date";
				kinds[i] = 2;
			} else if (t == Types.TIMESTAMP || t == Types.TIMESTAMP_WITH_TIMEZONE || t == Types.TIME) {
				coltype = "date";
				kinds[i] = 3;
			}
			DBColumnDisplayInfo ci = new DBColumnDisplayInfo(name, coltype, name);
			if (kinds[i] == 1)
				ci.setNumberscale(Math.max(md.getScale(i + 1), 0));
			if (kinds[i] == 3)
				ci.setWithtime(true);
			cols.add(ci);
		}
		DBTableModel dm = new DBTableModel(cols);
		// Rows before start are skipped; if the result has no more than start rows, the model
		// comes back with its columns and no rows.
		for (int i = 0; i < start; i++) {
			if (!rs.next())
				return dm;
		}
		SimpleDateFormat dayformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int count = 0;
		while (count < max && rs.next()) {
			RecordTrunk rt = dm.appendRow();
			// Each row gets status 0 and the same text as value and dbvalue, so it reads as
			// unchanged until edited.
			rt.setDbstatus(0);
			for (int i = 0; i < colcount; i++) {
				String v;
				if (kinds[i] == 1) {
					// E.g. 12.500 becomes "12.5" and 100 stays "100", since toPlainString avoids
					// the 1E+2 form that stripTrailingZeros produces.
					java.math.BigDecimal d = rs.getBigDecimal(i + 1);
					// 去掉小数尾部的0,和Oracle NUMBER的取值一致
					v = d == null ? "" : d.stripTrailingZeros().toPlainString();
				} else if (kinds[i] == 2 || kinds[i] == 3) {
					Timestamp ts = rs.getTimestamp(i + 1);
					v = ts == null ? "" : (kinds[i] == 2 ? dayformat : timeformat).format(ts);
				} else {
					v = rs.getString(i + 1);
					if (v == null)
						v = "";
				}
				rt.setValueAt(i, v);
				rt.setdbValueAt(i, v);
			}
			count++;
		}
		// The extra next() runs only after max rows have been read. E.g. start 20 and max 10 over
		// 35 rows reads rows 21 to 30 and sets hasmore; over exactly 30 rows it does not.
		dm.setHasmore(count >= max && rs.next());
		return dm;
	}

	public static String getSeqvalue(Connection con, String seqname) throws Exception {
		boolean pg = ToPostgres.isPostgres(con);
		// On PostgreSQL the sequence name is bound to nextval in lower case; otherwise it goes
		// into the SQL text as seqname.nextval.
		PreparedStatement ps = con.prepareStatement(
				pg ? "select nextval(?)" : "select " + seqname + ".nextval from dual");
		try {
			if (pg)
				ps.setString(1, seqname.toLowerCase());
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getBigDecimal(1).toPlainString();
		} finally {
			ps.close();
		}
	}

	/**
	 * 数据库当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getSysdatetime(Connection con) throws Exception {
		// The Oracle form goes through toPGSql on PostgreSQL, and the result has the text shape
		// that formatValue gives dates.
		String sql = "select to_char(sysdate,'" + DATEFORMAT + "') from dual";
		PreparedStatement ps = con.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql);
		try {
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		} finally {
			ps.close();
		}
	}

	/**
	 * Guarded by synchronizing on the map itself. Entries are never removed here, so a column
	 * added to a table later is seen only in a new process.
	 */
	static HashMap<String, Boolean> modifydatecache = new HashMap<String, Boolean>();

	/**
	 * 表是否有sys_modifydate列(按表名缓存)
	 */
	public static boolean tableHasmodifydate(Connection con, String tablename) throws Exception {
		String key = tablename.toLowerCase();
		synchronized (modifydatecache) {
			Boolean b = modifydatecache.get(key);
			if (b != null)
				return b;
		}
		DatabaseMetaData md = con.getMetaData();
		String table = tablename;
		String schema = null;
		int dot = table.indexOf('.');
		if (dot > 0) {
			schema = table.substring(0, dot);
			table = table.substring(dot + 1);
		}
		boolean has = false;
		// Metadata names match case-sensitively, so the bare table name is tried in lower case and
		// then in upper case. A schema before a dot is passed in the case the database folds names
		// to.
		String[] names = { table.toLowerCase(), table.toUpperCase() };
		for (String t : names) {
			ResultSet rs = md.getColumns(null, schema == null ? null : (ToPostgres.isPostgres(con)
					? schema.toLowerCase() : schema.toUpperCase()), t, null);
			try {
				while (rs.next()) {
					if ("sys_modifydate".equalsIgnoreCase(rs.getString("COLUMN_NAME")))
						has = true;
				}
			} finally {
				rs.close();
			}
			if (has)
				break;
		}
		synchronized (modifydatecache) {
			modifydatecache.put(key, has);
		}
		return has;
	}
}
