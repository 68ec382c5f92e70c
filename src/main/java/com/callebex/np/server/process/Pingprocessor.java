/*
 * Answers a "ping" request with a status line, the server version, the server time and a reboot
 * flag, and can add a database check and a padding payload. When the second command asks for
 * reqdbconnect=1, process hands a ConnectionChecker to the shared thread pool. It then blocks on a
 * private lock object until the checker signals from its finally block or ten seconds pass. After
 * that, the checker's fields are copied into the reply.
 */
package com.callebex.np.server.process;

import com.callebex.np.auth.UserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.dbcp.DBConnectpoolIF;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 报告服务器是否连通及数据库连接池状态
 * </p>
 */

public class Pingprocessor extends RequestProcessorAdapter {

	/**
	 * Pool of 100 threads shared by every request this processor handles, so concurrent database
	 * checks queue for a pool thread instead of each starting a new thread.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(100);
	

	@Override
	public int process(Userruninfo userinfo, ClientRequest req,
			ServerResponse resp) throws Exception {
		CommandBase command = req.commandAt(0);

		// A return of -1 means the request is not a ping, and nothing has been added to the
		// response.
		if ((command instanceof StringCommand) == false)
			return -1;

		StringCommand sc = (StringCommand) command;

		if (!(sc.getString().equals("ping")))
			return -1;
		String reqdbconnect = "";
		int respsize = 0;
		// Options are read only when a second command exists; a missing or non-numeric respsize
		// becomes 0.
		if (req.getCommandcount() > 1) {
			ParamCommand paramcommand = (ParamCommand) req.commandAt(1);
			reqdbconnect = paramcommand.getValue("reqdbconnect");
			try {
				respsize = Integer.parseInt(paramcommand.getValue("respsize"));
			} catch (Exception ex) {
				respsize = 0;
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		resp.addCommand(new StringCommand("+OK server ok "
				+ sdf.format(new Date())));
		// servertime is epoch milliseconds, unlike the formatted time in the status line.
		String servertime = String.valueOf(System.currentTimeMillis());
		String npversion = DefaultNPParam.npversion;
		ParamCommand param = new ParamCommand();
		resp.addCommand(param);
		param.addParam("version", npversion);
		param.addParam("servertime", servertime);
		param.addParam("notreboot", UserManager.notreboot(userinfo.getAuthstring()) ? "T" : "F");

		if (reqdbconnect != null && "1".equals(reqdbconnect)) {
			Object lock = new Object();
			ConnectionChecker checker = new ConnectionChecker(lock);

			this.executor.execute(checker);

			// wait at most 10 seconds for the database check
			synchronized (lock) {
				// The check may already have finished before this thread takes the lock, and its
				// notify would then be lost, so waiting then would last the full ten seconds.
				if (checker.status < 0) {
					lock.wait(10000);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("活动连接:").append(String.valueOf(checker.activeCount));
			sb.append(",空闲连接:").append(String.valueOf(checker.idleCount));
			// A status still at -1 means the checker had not reported within the wait.
			if (checker.status < 0) {
				sb.append("连接数据超时,超过10秒");
			} else {
				if (checker.status == 0) {
					sb.append("连接数据成功，用时").append(String.valueOf(checker.elapsedMillis)).append("毫秒");
				}else{
					sb.append("连接数据失败:").append(checker.errorMessage);
				}
			}
			param.addParam("connectmsg", sb.toString());
			param.addParam("numactive", String.valueOf(checker.activeCount));
			param.addParam("numidle", String.valueOf(checker.idleCount));
			param.addParam("connecttime", String.valueOf(checker.elapsedMillis));
			param.addParam("processes", checker.processLimit);
			param.addParam("runprocesses", checker.runningProcesses);
		}

		if (respsize > 0) {
			// Padding is capped at 65536 zero bytes: respsize 100000 yields 65536 bytes, and
			// respsize 500 yields 500.
			byte[] data = new byte[respsize < 65536 ? respsize : 65536];
			resp.addCommand(new BinfileCommand(data));
		}

		return 0;
	}

	/**
	 * Gathers pool counts, connection time and process figures on a pool thread; fields start at
	 * -1 or null so the caller can see which steps were not reached.
	 */
	class ConnectionChecker extends Thread {
		long elapsedMillis = -1;
		String errorMessage = "";
		int status = -1;
		Object lock = null;
		int idleCount = -1;
		int activeCount = -1;
		String processLimit;
		String runningProcesses;

		public ConnectionChecker(Object lock) {
			this.lock = lock;
		}

		@Override
		public void run() {
			Connection conn = null;
			long startMilis = System.currentTimeMillis();
			try {
				DBConnectpoolIF connectionPool = DBConnectPoolFactory
				.getInstance().getDefaultpool();
				this.activeCount = connectionPool.getNumActive();
				this.idleCount = connectionPool.getNumIdle();
				conn = connectionPool.getConnection();

				// status becomes 0 as soon as a connection is obtained, so later failures in the
				// process queries do not change it.
				this.status = 0;
				
				conn.setAutoCommit(false);
				// elapsedMillis covers the pool lookup, borrowing the connection and
				// setAutoCommit, but not the process queries.
				this.elapsedMillis = System.currentTimeMillis() - startMilis;
				
				try{
					// Each query has its own catch, so a failure leaves only that field null and
					// the other query still runs.
					SelectHelper sh = new SelectHelper("select value processes from v$parameter where name = 'processes'");
					String str = sh.executeSelect(conn, 0, 1).getItemValue(0, "processes");
					this.processLimit = str ;
				}catch (Exception e) {
					logger.error("error",e);
				}
				
				try{
					SelectHelper sh = new SelectHelper("select count(*) runprocesses from v$process");
					String str = sh.executeSelect(conn, 0, 1).getItemValue(0, "runprocesses");
					this.runningProcesses = str ;
				}catch (Exception e) {
					logger.error("error",e);
				}
				
				
			} catch (Exception e) {
				logger.error("Error",e);
				// Any failure up to obtaining the connection sets status 1 with the exception
				// message, which the caller reports as a connect failure.
				this.status = 1;
				this.errorMessage = e.getMessage();
			} finally {
				if (conn != null)
					try {
						conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}

				// Notifies under the same lock the caller waits on, and does so in finally so the
				// caller wakes on both success and failure.
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	}
}
