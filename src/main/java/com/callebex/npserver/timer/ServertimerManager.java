/*
 * Loads timer class names from np_server_timer, instantiates each one through
 * DefaultNPParam.classloader and schedules it on a shared two-thread pool. start() reads the
 * database, so it needs a working connection pool. A read error just leaves no timers, and a class
 * that fails to load is logged and skipped without affecting the others.
 */
package com.callebex.npserver.timer;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Category;

/**
 * Runs the server timers: the ServertimerIF classes registered in np_server_timer (usestatus 1)
 * are created when the server program starts, and each one's onTimer() runs every getSecond()
 * seconds, the first time at once.
 */
public class ServertimerManager {
	static Category logger = Category.getInstance(ServertimerManager.class);
	private static ServertimerManager instance = null;
	/**
	 * Two daemon threads are shared by all timers, so timers never keep the JVM alive and at most
	 * two onTimer calls run at once.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "servertimer");
		t.setDaemon(true);
		return t;
	});
	private Vector<ServertimerIF> timers = new Vector<ServertimerIF>();

	public static synchronized ServertimerManager getInstance() {
		if (instance == null) instance = new ServertimerManager();
		return instance;
	}

	/** Creates and schedules the registered timers. */
	public void start() {
		Vector<String> classnames = new Vector<String>();
		try {
			Connection con = DBConnectPoolFactory.getInstance().getConnection();
			try {
				PreparedStatement ps = con.prepareStatement(
						"select classname from np_server_timer where usestatus=1 order by classname");
				// Each class name is trimmed as it is read. Rows arrive in classname order, which
				// is also the order in which timers are scheduled.
				ResultSet rs = ps.executeQuery();
				while (rs.next()) classnames.add(rs.getString(1).trim());
				rs.close();
				ps.close();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			logger.error("读np_server_timer出错", e);
		}
		for (String classname : classnames) {
			try {
				schedule((ServertimerIF) Class.forName(classname, true, DefaultNPParam.classloader)
						.getDeclaredConstructor().newInstance());
			} catch (Throwable e) {
				logger.error("定时任务" + classname, e);
			}
		}
	}

	/** Runs the timer's onTimer() now and then every getSecond() seconds. */
	public void schedule(final ServertimerIF timer) {
		// Fixed rate with an initial delay of 0. A run that takes longer than the period delays
		// the next one, because one task never overlaps itself. A getSecond() of 0 or less makes
		// scheduleAtFixedRate throw IllegalArgumentException, which start() logs as a failed
		// timer.
		executor.scheduleAtFixedRate(() -> {
			try {
				timer.onTimer();
			} catch (Throwable e) {
				// a failed run must not end the timer's later runs
				logger.error("定时任务" + timer.getName(), e);
			}
		}, 0, timer.getSecond(), TimeUnit.SECONDS);
		// Added only after scheduling succeeded, so getTimers lists only timers that were actually
		// scheduled.
		timers.add(timer);
		logger.info("定时任务" + timer.getName() + " " + timer.getType() + " 每" + timer.getSecond() + "秒");
	}

	/** The timers scheduled so far. */
	public Vector<ServertimerIF> getTimers() {
		// Returns the live Vector itself, not a copy.
		return timers;
	}
}
