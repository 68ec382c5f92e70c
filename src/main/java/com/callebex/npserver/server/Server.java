/*
 * Boots the process-wide server once, on the first getInstance(). Booting records the start time,
 * loads the server parameters and registers a JVM shutdown hook. The hook calls stop(), which runs
 * each Runnable in DefaultNPParam.servershutdowncalls a single time. If loading the parameters
 * fails, the error is logged and booting still continues.
 */
package com.callebex.npserver.server;

import com.callebex.np.util.DefaultNPParam;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * The server in this JVM, booted once: the start time, the server parameters (np_param) and the
 * stop hook that runs DefaultNPParam.servershutdowncalls. Database pools and the np_service
 * registry are opened on first use (DBConnectPoolFactory, ClusterManager).
 */
public class Server {
	static Category logger = Category.getInstance(Server.class);
	/**
	 * Created and booted inside the synchronized getInstance, so boot runs at most once per JVM.
	 */
	private static Server instance = null;
	private String startdatetime;
	/**
	 * Set by the first stop(). Any later call returns at once, for example the shutdown hook after
	 * an explicit stop.
	 */
	private boolean stopped = false;

	public static synchronized Server getInstance() {
		if (instance == null) {
			instance = new Server();
			instance.boot();
		}
		return instance;
	}

	private void boot() {
		startdatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try {
			ServerParam.getInstance().load();
		} catch (Exception e) {
			logger.error("读服务器参数np_param出错", e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread("npserver stop") {
			public void run() {
				Server.this.stop();
			}
		});
		logger.info("server started " + startdatetime);
	}

	/** Start of this server, yyyy-MM-dd HH:mm:ss. */
	public String getStartdatetime() {
		return startdatetime;
	}

	/** Runs the registered stop calls once. */
	public synchronized void stop() {
		if (stopped) return;
		stopped = true;
		for (Runnable r : DefaultNPParam.servershutdowncalls) {
			try {
				// Each call is isolated: a Throwable from one is logged and the remaining calls
				// still run.
				r.run();
			} catch (Throwable e) {
				logger.error("shutdown call", e);
			}
		}
		logger.info("server stopped");
	}
}
