package com.callebex.npserver.dbcp;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Pools of database connections: the default pool "主连接" and named pools.
 * <p>
 * Settings of a pool (name "主连接" has no prefix): np.db.url, np.db.user, np.db.password; a named
 * pool X reads np.db.X.url, np.db.X.user, np.db.X.password. They are looked up in the system
 * properties, then in conf/npserver.properties under the server home (CurrentappHelper.guessAppdir)
 * or the working directory, then in the values the server program passed to
 * setDefaultpoolsettings. In debug mode the default pool falls back to the debugdb* fields of
 * DefaultNPParam as jdbc:postgresql://debugdbip:debugdbport/debugdbsid.
 */
public class DBConnectPoolFactory {
	public static final String DEFAULTPOOLNAME = "主连接";
	static Category logger = Category.getInstance(DBConnectPoolFactory.class);
	private static DBConnectPoolFactory instance = null;
	private static Properties programsettings = new Properties();
	private HashMap<String, Pool> pools = new HashMap<String, Pool>();

	public static synchronized DBConnectPoolFactory getInstance() {
		if (instance == null) {
			instance = new DBConnectPoolFactory();
		}
		return instance;
	}

	/**
	 * Settings of the default pool given by the server program (application.properties).
	 */
	public static void setDefaultpoolsettings(String url, String user, String password) {
		if (url != null) programsettings.setProperty("np.db.url", url);
		if (user != null) programsettings.setProperty("np.db.user", user);
		if (password != null) programsettings.setProperty("np.db.password", password);
	}

	public DBConnectpoolIF getDefaultpool() {
		try {
			return getPool(DEFAULTPOOLNAME);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * A connection of the default pool in a transaction (autocommit off), as the code that takes it
	 * commits or rolls back itself; what it leaves uncommitted is rolled back by close().
	 */
	public Connection getConnection() throws Exception {
		return getPool(DEFAULTPOOLNAME).getConnection();
	}

	/** A connection of the named pool; null or "" or "主连接" is the default pool. */
	public Connection getExtConnection(String poolname) throws Exception {
		if (poolname == null || poolname.length() == 0) {
			poolname = DEFAULTPOOLNAME;
		}
		return getPool(poolname).getConnection();
	}

	synchronized Pool getPool(String name) throws Exception {
		Pool p = pools.get(name);
		if (p != null) return p;
		String prefix = DEFAULTPOOLNAME.equals(name) ? "np.db." : "np.db." + name + ".";
		Properties conf = readConffile();
		String url = setting(conf, prefix + "url");
		String user = setting(conf, prefix + "user");
		String password = setting(conf, prefix + "password");
		if (url == null && DEFAULTPOOLNAME.equals(name) && DefaultNPParam.debug == 1
				&& DefaultNPParam.debugdbip != null) {
			url = "jdbc:postgresql://" + DefaultNPParam.debugdbip + ":" + DefaultNPParam.debugdbport + "/"
					+ DefaultNPParam.debugdbsid;
			user = DefaultNPParam.debugdbusrname;
			password = DefaultNPParam.debugdbpasswd;
		}
		if (url == null) {
			throw new Exception("连接池" + name + "没有设置数据库连接(" + prefix + "url)");
		}
		p = new Pool(url, user, password);
		p.name = name;
		pools.put(name, p);
		logger.info("创建连接池" + name + ",url=" + url + ",user=" + user);
		return p;
	}

	private String setting(Properties conf, String key) {
		String v = System.getProperty(key);
		if (v == null) v = conf.getProperty(key);
		if (v == null) v = programsettings.getProperty(key);
		return v;
	}

	private Properties readConffile() {
		Properties p = new Properties();
		File f = new File(CurrentappHelper.guessAppdir(), "conf/npserver.properties");
		if (!f.exists()) f = new File("conf/npserver.properties");
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
				logger.error("read " + f, e);
			}
		}
		return p;
	}

	/**
	 * A small pool: idle physical connections are kept for reuse, close() of the handed out
	 * connection rolls back what is open and puts it back.
	 */
	static class Pool implements DBConnectpoolIF {
		static final int MAXACTIVE = 100;
		static final int MAXIDLE = 20;
		String url, name;
		Properties props = new Properties();
		LinkedList<Connection> idle = new LinkedList<Connection>();
		int active = 0;

		Pool(String url, String user, String password) {
			this.url = url;
			if (user != null) props.setProperty("user", user);
			if (password != null) props.setProperty("password", password);
			// strings bound by setString are typed by the server, as with Oracle (dates, numbers)
			props.setProperty("stringtype", "unspecified");
		}

		public Connection getConnection() throws Exception {
			Connection con = null;
			long t0 = System.currentTimeMillis(), t1 = t0;
			synchronized (this) {
				long until = System.currentTimeMillis() + 30000;
				while (active >= MAXACTIVE) {
					long w = until - System.currentTimeMillis();
					if (w <= 0) throw new Exception("数据库连接池已满:" + MAXACTIVE);
					wait(w);
				}
				while (con == null && !idle.isEmpty()) {
					Connection c = idle.removeFirst();
					if (c.isValid(2)) con = c;
					else try { c.close(); } catch (Exception e) { }
				}
				active++;
			}
			try {
				if (con == null) {
					t1 = System.currentTimeMillis();
					con = DriverManager.getConnection(url, props);
				}
				con.setAutoCommit(false);
			} catch (Exception e) {
				release(null);
				throw e;
			}
			long now = System.currentTimeMillis();
			return wrap(con, DbcpRecorder.borrowed(name, con, now - t0, t1 == t0 ? 0 : now - t1));
		}

		synchronized void release(Connection physical) {
			active--;
			if (physical != null) {
				if (idle.size() < MAXIDLE) idle.add(physical);
				else try { physical.close(); } catch (Exception e) { }
			}
			notifyAll();
		}

		Connection wrap(final Connection physical, final DbcpRecorder.Tranrecord rec) {
			InvocationHandler h = new InvocationHandler() {
				boolean closed = false;

				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					String n = m.getName();
					if (n.equals("close")) {
						synchronized (this) {
							if (closed) return null;
							closed = true;
						}
						Connection back = physical;
						try {
							if (!physical.getAutoCommit()) physical.rollback();
						} catch (Exception e) {
							try { physical.close(); } catch (Exception e1) { }
							back = null;
						}
						if (rec != null) rec.close();
						release(back);
						return null;
					}
					if (n.equals("isClosed")) return closed || physical.isClosed();
					if (closed) throw new java.sql.SQLException("connection closed");
					try {
						return oraStatement(rec != null ? rec.invoke(physical, m, args) : m.invoke(physical, args), m.getReturnType());
					} catch (InvocationTargetException e) {
						throw oraError(e.getTargetException());
					}
				}
			};
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class[] { Connection.class }, h);
		}

		/** A statement of the connection: errors of its execution carry the Oracle error texts (ORATEXTS). */
		static Object oraStatement(final Object st, Class<?> type) {
			if (!(st instanceof java.sql.Statement) || !type.isInterface()) return st;
			return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { type }, (proxy, m, args) -> {
				try {
					return m.invoke(st, args);
				} catch (InvocationTargetException e) {
					throw oraError(e.getTargetException());
				}
			});
		}

		/** PostgreSQL SQLState -> the Oracle error the code tests for it. */
		static final String[][] ORATEXTS = { { "23505", "ORA-00001" }, { "42701", "ORA-01430" },
				{ "23503", "ORA-02292" }, { "42P01", "ORA-00942" } };

		/** e with the Oracle error code of its SQLState put before its message. */
		static Throwable oraError(Throwable e) {
			if (e instanceof java.sql.SQLException) {
				String state = ((java.sql.SQLException) e).getSQLState();
				for (String[] t : ORATEXTS) {
					if (t[0].equals(state)) {
						return new java.sql.SQLException(t[1] + ": " + e.getMessage(), state,
								((java.sql.SQLException) e).getErrorCode(), e);
					}
				}
			}
			return e;
		}

		public synchronized int getNumActive() {
			return active;
		}

		public synchronized int getNumIdle() {
			return idle.size();
		}
	}
}
