/*
 * Records and reads a change timestamp for each cache name and key in the np_changepoint table,
 * using pooled connections. update() tries an UPDATE first and inserts a row when none matched;
 * getChangepoint() reads the stored value. Both methods only log database errors. After an error,
 * update does nothing more and the read returns 0, the same value as a key that never changed.
 */
package com.callebex.npserver.server.sysproc;

import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Category;

/**
 * Change points of cached data: for a cache name and key, the time (ms) of the last change, kept
 * in np_changepoint so every server of a cluster sees it. Clients compare it with the change point
 * of their copy ("npclient.查询changepoint").
 */
public class CachechangepointManager {
	static Category logger = Category.getInstance(CachechangepointManager.class);
	private static CachechangepointManager instance = null;

	public static synchronized CachechangepointManager getInstance() {
		if (instance == null) {
			instance = new CachechangepointManager();
		}
		return instance;
	}

	/** Marks cachename/key as changed now (own connection, committed at once). */
	public void update(String cachename, String key) {
		Connection con = null;
		try {
			con = DBConnectPoolFactory.getInstance().getConnection();
			long now = System.currentTimeMillis();
			PreparedStatement ps = con.prepareStatement(
					"update np_changepoint set changepoint=? where cachename=? and keyvalue=?");
			ps.setLong(1, now);
			ps.setString(2, cachename);
			ps.setString(3, key);
			// n counts the updated rows; 0 means no row exists yet for this cachename/key pair, so
			// one is inserted with the same timestamp.
			int n = ps.executeUpdate();
			ps.close();
			if (n == 0) {
				ps = con.prepareStatement("insert into np_changepoint(cachename,keyvalue,changepoint) values(?,?,?)");
				ps.setString(1, cachename);
				ps.setString(2, key);
				ps.setLong(3, now);
				ps.executeUpdate();
				ps.close();
			}
			// Commits the update or insert explicitly, before finally returns the connection.
			con.commit();
		} catch (Exception e) {
			logger.error("update changepoint " + cachename + "," + key, e);
		} finally {
			if (con != null) try { con.close(); } catch (Exception e) { }
		}
	}

	/** The last change of cachename/key; 0 when it never changed. */
	public long getChangepoint(String cachename, String key) {
		Connection con = null;
		try {
			con = DBConnectPoolFactory.getInstance().getConnection();
			PreparedStatement ps = con.prepareStatement(
					"select changepoint from np_changepoint where cachename=? and keyvalue=?");
			ps.setString(1, cachename);
			ps.setString(2, key);
			ResultSet rs = ps.executeQuery();
			// A missing row yields 0: a key that is queried before any update() returns 0.
			long ret = rs.next() ? rs.getLong(1) : 0;
			rs.close();
			ps.close();
			return ret;
		} catch (Exception e) {
			logger.error("query changepoint " + cachename + "," + key, e);
			return 0;
		} finally {
			if (con != null) try { con.close(); } catch (Exception e) { }
		}
	}
}
