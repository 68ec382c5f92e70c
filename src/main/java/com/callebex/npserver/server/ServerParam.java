/*
 * Holds the np_param rows as a map from name to value, loaded from the database by load().
 * getInstance creates the object without loading it; Server.boot calls load() once at startup.
 */
package com.callebex.npserver.server;

import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server parameters: the rows of np_param (paramname, paramvalue), read at boot and again by
 * load() after they were changed.
 */
public class ServerParam {
	private static ServerParam instance = null;
	private ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();

	public static synchronized ServerParam getInstance() {
		if (instance == null) {
			instance = new ServerParam();
		}
		return instance;
	}

	public void load() throws Exception {
		// Rows go into a fresh map that replaces params only after the whole query succeeds. A
		// failed reload therefore keeps the previous parameters, and readers never see a
		// half-filled map.
		ConcurrentHashMap<String, String> m = new ConcurrentHashMap<String, String>();
		Connection con = DBConnectPoolFactory.getInstance().getConnection();
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("select paramname,paramvalue from np_param");
			while (rs.next()) {
				String v = rs.getString(2);
				// Rows with a null name are skipped, and a null value is stored as "", because
				// ConcurrentHashMap rejects null keys and values.
				if (rs.getString(1) != null) m.put(rs.getString(1), v == null ? "" : v);
			}
			rs.close();
			st.close();
		} finally {
			con.close();
		}
		params = m;
	}
}
