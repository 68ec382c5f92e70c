/*
 * Reads primary-key and column metadata for a table from the dictionary views user_constraints,
 * user_cons_columns and col through SelectHelper. The table name is upper-cased both for the bind
 * parameters and for the cache keys. Three static maps hold results per table for the life of the
 * class and are shared by every caller. Each lookup method except getTablepkname checks its cache
 * first. The key lookups first find the primary-key constraint name, then list that constraint's
 * columns.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;
import java.util.HashMap;

public class TablepkHelper {

	/**
	 * Upper-cased table name to its key columns joined by "&".
	 */
	static HashMap<String, String> pkColNameCache = new HashMap<String, String>();
	static class PkColumnTypeMap extends HashMap<String, String> {
	}

	/**
	 * Upper-cased table name to a map of key column name to coltype.
	 */
	static HashMap<String, PkColumnTypeMap> pkColTypesCache = new HashMap<String, PkColumnTypeMap>();

	/**
	 * Returns key columns in constraint position order, for example "ORDER_ID&LINE_NO" for a
	 * two-column key. It returns null when there is no key; nulls are not cached, so such tables
	 * are queried again on every call.
	 */
	public static String getPkcolname(Connection con, String tablename)
			throws Exception {
		String s = pkColNameCache.get(tablename.toUpperCase());
		if (s != null)
			return s;
		SelectHelper qhv = new SelectHelper(
				"select constraint_name from user_constraints where table_name=? and constraint_type='P'");
		qhv.bindParam(tablename.toUpperCase());
		DBTableModel modelv = qhv.executeSelect(con, 0, 1);
		if (modelv.getRowCount() == 0)
			return null;
		String cname = modelv.getItemValue(0, "constraint_name");
		qhv = new SelectHelper(
				"select column_name from user_cons_columns  where table_name=? and constraint_name=? order by position");
		qhv.bindParam(tablename.toUpperCase());
		qhv.bindParam(cname.toUpperCase());
		modelv = qhv.executeSelect(con, 0, 1000);
		if (modelv.getRowCount() == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < modelv.getRowCount(); i++) {
			if (sb.length() > 0)
				sb.append("&");
			// Column names are upper-cased here, unlike the map keys built in getPkcolnames.
			sb.append(modelv.getItemValue(i, "column_name").toUpperCase());
		}

		String colname = sb.toString();

		pkColNameCache.put(tablename.toUpperCase(), colname);
		return colname;
	}

	/**
	 * Returns key column name to coltype, with names as the dictionary returns them. An empty map
	 * is returned, uncached, when there is no key.
	 */
	public static HashMap<String, String> getPkcolnames(Connection con,
			String tablename) throws Exception {
		PkColumnTypeMap ptm = pkColTypesCache.get(tablename.toUpperCase());
		if (ptm != null)
			return ptm;
		ptm = new PkColumnTypeMap();
		SelectHelper qhv = new SelectHelper(
				"select constraint_name from user_constraints where table_name=? and constraint_type='P'");
		qhv.bindParam(tablename.toUpperCase());
		DBTableModel modelv = qhv.executeSelect(con, 0, 1);
		if (modelv.getRowCount() == 0)
			return ptm;
		String cname = modelv.getItemValue(0, "constraint_name");
		qhv = new SelectHelper(
				"select column_name from user_cons_columns  where table_name=? and constraint_name=? order by position");
		qhv.bindParam(tablename.toUpperCase());
		qhv.bindParam(cname.toUpperCase());
		modelv = qhv.executeSelect(con, 0, 1000);
		if (modelv.getRowCount() == 0) {
			return ptm;
		}
		// The map is cached before the type lookups fill it. If a column has no row in col, the
		// early return leaves a partly filled map cached, and later calls return that map.
		pkColTypesCache.put(tablename.toUpperCase(), ptm);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < modelv.getRowCount(); i++) {
			String cvname = modelv.getItemValue(i, "column_name");
			qhv = new SelectHelper(
					"select coltype from col where tname=? and cname=?");
			qhv.bindParam(tablename.toUpperCase());
			qhv.bindParam(cvname.toUpperCase());
			DBTableModel mv = qhv.executeSelect(con, 0, 1);
			if (mv.getRowCount() <= 0)
				return ptm;
			ptm.put(cvname, mv.getItemValue(0, "coltype"));
		}

		return ptm;
	}

	static class ColumnTypeMap extends HashMap<String, String> {
	}

	static HashMap<String, ColumnTypeMap> columnTypesCache = new HashMap<String, ColumnTypeMap>();

	/**
	 * Maps every column of the table to its coltype.
	 */
	public static HashMap<String, String> getColumnnames(Connection con,
			String tablename) throws Exception {
		ColumnTypeMap ctm = columnTypesCache.get(tablename.toUpperCase());
		if (ctm != null)
			return ctm;
		SelectHelper sh = new SelectHelper(
				"select cname,coltype from col where tname=?");
		sh.bindParam(tablename.toUpperCase());
		DBTableModel dtm = sh.executeSelect(con, 0, 1000);
		ctm = new ColumnTypeMap();
		// The map is cached before it is filled, so a table with no rows in col caches an empty
		// map.
		columnTypesCache.put(tablename.toUpperCase(), ctm);

		for (int i = 0; i < dtm.getRowCount(); i++) {
			ctm.put(dtm.getItemValue(i, "cname"), dtm
					.getItemValue(i, "coltype"));
		}

		return ctm;

	}

	/**
	 * Queries on every call with no caching; returns null when the table has no primary key.
	 */
	public static String getTablepkname(Connection con, String tablename)
			throws Exception {
		SelectHelper qhv = new SelectHelper(
				"select constraint_name from user_constraints where table_name=? and constraint_type='P'");
		qhv.bindParam(tablename.toUpperCase());
		DBTableModel modelv = qhv.executeSelect(con, 0, 1);
		if (modelv.getRowCount() == 0)
			return null;
		return modelv.getItemValue(0, "constraint_name");
	}

}
