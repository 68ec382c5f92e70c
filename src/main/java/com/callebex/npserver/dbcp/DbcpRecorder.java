/*
 * Collects timings per connection and per statement for the transaction monitor. A record exists
 * only if monitoring was on when the connection was borrowed; the pool's proxy then sends every
 * call through Tranrecord.invoke. invoke counts commits and rollbacks and wraps each created
 * statement in a Stmtrecord proxy, which captures bound parameters, execution time and SQL.
 * Records sit in an insertion-ordered map keyed by a rising id, trimmed to the newest 5000 under
 * the map's lock. The request thread-local labels each record with command, employee and
 * processor.
 */
package com.callebex.npserver.dbcp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction monitor's records (DbcptranmonFrm, commands npdbcp:*): while monitoring is on,
 * every connection the pools hand out gets a Tranrecord (the pool's connection proxy calls
 * borrowed, invoke and close), and each statement made on it a Stmtrecord. The dispatcher names
 * the request the connections are borrowed for (setRequest); the newest MAXRECORDS are kept.
 */
public class DbcpRecorder {
	static final int MAXRECORDS = 5000;
	/**
	 * Volatile, so switching it affects the next borrow on any thread; connections already out
	 * keep or lack their record.
	 */
	static volatile boolean monitoring = false;
	/**
	 * Gives each record a unique, increasing id across threads.
	 */
	static AtomicLong transeq = new AtomicLong(0);
	/**
	 * Insertion order is borrow order, so the first keys are the oldest; every access locks the
	 * map.
	 */
	static LinkedHashMap<Long, Tranrecord> records = new LinkedHashMap<Long, Tranrecord>();
	/** command, employeeid, processor class of the request this thread (and the threads it starts) runs */
	static InheritableThreadLocal<String[]> request = new InheritableThreadLocal<String[]>();

	public static void setMonitoring(boolean on) {
		monitoring = on;
	}

	public static boolean isMonitoring() {
		return monitoring;
	}

	/**
	 * Drops all records; ids keep rising from where they were.
	 */
	public static void clear() {
		synchronized (records) {
			records.clear();
		}
	}

	public static void setRequest(String command, String employeeid, String classname) {
		request.set(new String[] { command, employeeid, classname });
	}

	/** The records, oldest first. */
	public static Vector<Tranrecord> getRecords() {
		synchronized (records) {
			// Returns a copy, so the caller can iterate while new records are added.
			return new Vector<Tranrecord>(records.values());
		}
	}

	public static Tranrecord getRecord(long tranid) {
		synchronized (records) {
			return records.get(tranid);
		}
	}

	/**
	 * A new record of a connection of the pool just handed out (waited borrowms for it, of which
	 * makeobjms making a new physical connection); null while monitoring is off.
	 */
	static Tranrecord borrowed(String poolname, Connection physical, long borrowms, long makeobjms) {
		if (!monitoring) return null;
		Tranrecord r = new Tranrecord();
		r.tranid = transeq.incrementAndGet();
		r.poolname = poolname;
		// Milliseconds become seconds: 1500 ms gives 1.5.
		r.borrowtime = borrowms / 1000.0;
		r.makeobjtime = makeobjms / 1000.0;
		String[] req = request.get();
		if (req != null) {
			r.tranname = req[0];
			r.employeeid = req[1];
			r.procclassname = req[2];
		}
		try {
			// Set only when the physical connection unwraps to a PostgreSQL connection; otherwise
			// sessionid stays 0.
			r.sessionid = physical.unwrap(org.postgresql.PGConnection.class).getBackendPID();
		} catch (Exception e) {
		}
		StringBuffer sb = new StringBuffer();
		// Records the caller's stack with the pool's own frames skipped, stopping once the text
		// passes 2000 characters.
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (e.getClassName().startsWith("com.callebex.npserver.dbcp.")) continue;
			sb.append(e.toString()).append("\n");
			if (sb.length() > 2000) break;
		}
		r.tracestring = sb.toString();
		synchronized (records) {
			records.put(r.tranid, r);
			Iterator<Long> it = records.keySet().iterator();
			// Adding one record to a full map removes the single oldest key, so the map keeps
			// 5000.
			while (records.size() > MAXRECORDS) {
				it.next();
				it.remove();
			}
		}
		return r;
	}

	public static class Tranrecord {
		public long tranid;
		public int sessionid;
		public String tranname = "";
		public String employeeid = "";
		public String procclassname = "";
		public String tracestring = "";
		public String poolname = "";
		public long credate = System.currentTimeMillis();
		public double borrowtime;
		public double makeobjtime;
		public long closetime = 0;
		public int commitcount;
		public double committime;
		public int rollbackcount;
		public double rollbacktime;
		public Vector<Stmtrecord> statements = new Vector<Stmtrecord>();
		/**
		 * Time of the previous statement creation, from which intervalms is measured; it starts at
		 * the borrow.
		 */
		long lastcalltime = credate;

		/** seconds from the borrow to the close (or until now while open) */
		public double getTotaltime() {
			// Example: a credate of 10,000 ms and a closetime of 12,500 ms give 2.5 seconds.
			return ((closetime > 0 ? closetime : System.currentTimeMillis()) - credate) / 1000.0;
		}

		public boolean isClosed() {
			return closetime > 0;
		}

		void close() {
			closetime = System.currentTimeMillis();
		}

		/**
		 * A call on the connection: commit and rollback are counted and timed, statements made
		 * are recorded.
		 */
		Object invoke(Connection physical, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			long t0 = System.currentTimeMillis();
			// A failing call throws InvocationTargetException to the pool proxy, which unwraps it;
			// nothing is counted for it.
			Object ret = m.invoke(physical, args);
			double secs = (System.currentTimeMillis() - t0) / 1000.0;
			if (n.equals("commit")) {
				commitcount++;
				committime += secs;
			} else if (n.equals("rollback")) {
				rollbackcount++;
				rollbacktime += secs;
			} else if (ret instanceof Statement && (n.startsWith("prepare") || n.equals("createStatement"))) {
				Stmtrecord s = new Stmtrecord();
				s.tranid = tranid;
				s.sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : "";
				s.intervalms = t0 - lastcalltime;
				lastcalltime = t0;
				statements.add(s);
				// The proxy has the method's declared type, so callers can cast it to
				// PreparedStatement or CallableStatement.
				return s.wrap((Statement) ret, m.getReturnType());
			}
			return ret;
		}
	}

	public static class Stmtrecord {
		public long tranid;
		public String sql = "";
		/**
		 * Sorted by parameter index, so bindparam lists values in placeholder order; setting the
		 * same index again replaces the earlier value.
		 */
		public TreeMap<Integer, String> params = new TreeMap<Integer, String>();
		public String bindparam = "";
		public long intervalms;
		public double totaltime;
		public boolean closed = false;

		Statement wrap(final Statement st, Class<?> type) {
			InvocationHandler h = new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					String n = m.getName();
					if (n.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
						// setNull records "null"; other setters record the value's text, so
						// setInt(2, 7) stores 2 -> "7".
						params.put((Integer) args[0], n.equals("setNull") ? "null" : String.valueOf(args[1]));
					} else if (n.equals("close")) {
						closed = true;
					}
					long t0 = System.currentTimeMillis();
					try {
						return m.invoke(st, args);
					} catch (InvocationTargetException e) {
						// Unwrapped, so callers see the driver's own exception.
						throw e.getTargetException();
					} finally {
						// Runs even when execution fails, so failed statements still show their
						// time, SQL and parameters; executeQuery(sql) on a plain Statement
						// replaces the SQL recorded at creation.
						if (n.startsWith("execute")) {
							totaltime += (System.currentTimeMillis() - t0) / 1000.0;
							if (args != null && args.length > 0 && args[0] instanceof String) sql = (String) args[0];
							bindparam = String.join(",", params.values());
						}
					}
				}
			};
			return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { type }, h);
		}
	}
}
