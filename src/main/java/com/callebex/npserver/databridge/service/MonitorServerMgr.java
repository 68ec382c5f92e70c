/*
 * Runs the monitor servers defined by the .mserver files in the plan folder, each on its own
 * daemon thread that repeatedly polls source tables for rows whose monitor column is at or past a
 * stored timestamp, and passes those rows to a databridge plan. loadServerdefine builds the server
 * list, runServer starts an MserverRunner for a name, and stopServer stops that runner and waits
 * for its thread. Each runner loops checkMonitors, then processMonitor, then pollMonitor, reading
 * batches of up to 1000 rows. After a batch, the last good row's monitor value is saved through
 * MonitorcolRuninfo, so a restarted runner resumes from it. The start and stop methods are
 * synchronized on the singleton, and each server wrap's runningstatus is the flag shared between
 * them and the runner thread.
 */
package com.callebex.npserver.databridge.service;

import com.google.gson.Gson;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.ZipHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.executor.DatabridgeplanExecutor;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorWrap;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *
 * 服务器监控管理，包括启停控制，选择管理实现
 *
 */
public class MonitorServerMgr {
	Category logger = Category.getInstance(MonitorServerMgr.class);
	/**
	 * Holds every server definition. It is null only while the constructor's first load runs, so
	 * the null checks in startAll and stopAll let that load call stopAll safely.
	 */
	DatabridgeMonitorSvrsWrap serversWrap = null;

	private static MonitorServerMgr instance = null;

	/**
	 * Lazily creates the single manager under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public synchronized static MonitorServerMgr getInstance() {

		if (instance == null) {
			instance = new MonitorServerMgr();
		}

		return instance;
	}

	/**
	 * Maps a server name to its current runner. runServer adds the entry and stopServer removes
	 * it, so stopServer can reach the thread to interrupt.
	 */
	HashMap<String, MserverRunner> runnerMap = new HashMap<String, MserverRunner>();

	private MonitorServerMgr() {
		loadServerdefine();

	}

	/**
	 * Stops every running server before replacing the list, so no runner is left attached to the
	 * old list. Each .mserver file must hold its whole JSON definition on its first line, and any
	 * later lines are ignored. A missing folder yields an empty list, because listFiles returns
	 * null and the loop guard stops at once. A read or parse error ends the scan and keeps the
	 * servers read so far.
	 */
	public void loadServerdefine() {
		stopAll();
		serversWrap = new DatabridgeMonitorSvrsWrap();

		File appdir = CurrentappHelper.guessAppdir();
		File databridgeplandir = new File(appdir, "WEB-INF/databridgeplan");
		Gson gson = new Gson();

		BufferedReader br = null;

		try {
			File[] files = databridgeplandir.listFiles();

			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				if (file.isFile() && file.getName().toLowerCase().endsWith(".mserver")) {
					br = new BufferedReader(new FileReader(file));
					String json = br.readLine();
					br.close();
					if (json.length() > 0) {
						DatabridgeMonitorSvrWrap svrwrap = gson.fromJson(json, DatabridgeMonitorSvrWrap.class);
						serversWrap.mservers.add(svrwrap);
					}
				}
			}

		} catch (Exception e1) {
			logger.error("Error", e1);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the named server unless it is unknown or already running. The flag is set to 1 before
	 * the thread starts, so a second call in between is refused.
	 */
	public synchronized void runServer(String servername) {
		DatabridgeMonitorSvrWrap svrWrap = null;
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			if (wrap.servername.equals(servername)) {
				svrWrap = wrap;
				break;
			}
		}

		if (svrWrap == null) {
			logger.error("找不到服务" + servername);
			return;
		}
		// runningstatus is 1 while a runner is active and 0 after it exits.
		if (svrWrap.runningstatus == 1) {
			logger.error("服务器" + servername + "已启动，不需要再启动");
			return;
		}

		svrWrap.reset();
		svrWrap.runningstatus = 1;
		MserverRunner runner = new MserverRunner(svrWrap);
		runnerMap.put(servername, runner);

		// 挂接到服务器关闭线程上，当正常关闭服务器时，调用
		DefaultNPParam.servershutdowncalls.add(new Runnable() {
			@Override
			public void run() {
				runner.stop();
			}
		});
		Thread thread = new Thread(runner);
		runner.thread = thread;
		// As a daemon, the thread alone does not keep the JVM alive; main's sleep loop keeps the
		// process up when it runs standalone.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Polling loop for one server. The caches belong to this runner and live only while it runs.
	 * Each step checks stopped, so stop() takes effect at the next check, and the interrupt also
	 * wakes the sleep.
	 */
	class MserverRunner implements Runnable {
		DatabridgeMonitorSvrWrap svrWrap;
		Thread thread = null;
		boolean stopped = false;
		/**
		 * Keyed by "plan:databridge". Holds the databridge parsed from the plan zip, so each zip
		 * is unpacked once per run.
		 */
		HashMap<String, Databridgewrap> databridgeCache = new HashMap<String, Databridgewrap>();
		/**
		 * Same key. Holds the timestamp that the next poll of that monitor starts from.
		 */
		HashMap<String, MonitorcolRuninfo> runinfoMap = new HashMap<String, MonitorcolRuninfo>();
		DatabridgeRunContext runContext = null;

		public MserverRunner(DatabridgeMonitorSvrWrap svrWrap) {
			this.svrWrap = svrWrap;
		}

		public void stop() {
			stopped = true;
			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			svrWrap.runningstatus = 1;
			runContext = new DatabridgeRunContext();

			Userruninfo runinfo = new Userruninfo();
			runinfo.setUserid("0");
			runContext.setUserinfo(runinfo);

			try {
				while (!stopped) {
					checkMonitors();

					// 延迟一段时间再次进行
					try {
						// The value is passed to Thread.sleep as the pause between rounds. An
						// interrupt from stop() ends the loop here.
						Thread.sleep(svrWrap.delaymicrosecond);
					} catch (InterruptedException e1) {
						break;
					}
					logger.debug("mserver running=" + svrWrap.servername);
				}
			} finally {
				// Cleared however the runner ends, so the server can be started again. Clearing the
				// caches means a restarted runner rereads the plans and run files.
				svrWrap.runningstatus = 0;
				logger.debug("mserver exited=" + svrWrap.servername);
				databridgeCache.clear();
				runinfoMap.clear();
			}
		}

		/**
		 * Polls only monitors whose usestatus is 1, in list order, one after another on this
		 * thread.
		 */
		void checkMonitors() {
			for (DatabridgeMonitorWrap monitorwrap : svrWrap.databridgemonitors) {
				if (monitorwrap.usestatus != 1) {
					continue;
				}
				if (stopped) {
					return;
				}

				processMonitor(svrWrap, monitorwrap);
			}
		}

		/**
		 * Resolves the start timestamp and the databridge for one monitor, then polls in batches.
		 * The timestamp comes from the in-memory map, else from the run file, else a start value:
		 * "1970-1-1 00:00:00" for a date column, otherwise "-1". Errors are reported on the server
		 * wrap and end this monitor only for the current round.
		 */
		void processMonitor(DatabridgeMonitorSvrWrap mserverwrap, DatabridgeMonitorWrap monitorwrap) {
			String planname = monitorwrap.planname;
			String databridgename = monitorwrap.databridgename;
			// Example: plan "p1" and databridge "b1" give the key "p1:b1".
			String key = planname + ":" + databridgename;
			MonitorcolRuninfo runinfo = runinfoMap.get(key);
			if (runinfo == null) {
				runinfo = MonitorcolRuninfo.create(planname, databridgename);
				if (runinfo != null) {
					runinfoMap.put(key, runinfo);
				}
			}
			// 没有启动条件，记录错误日志
			if (monitorwrap.startcond.length() == 0) {
				String errinfo = "没有启动条件，服务=" + mserverwrap.servername + "，数据桥=" + databridgename;
				logger.error(errinfo);
				mserverwrap.appendRuninfo(errinfo);
				return;
			}

			if (stopped) {
				return;
			}
			// 第一次运行，任何记录都要运行的方式，最惨
			if (runinfo == null) {
				runinfo = new MonitorcolRuninfo();
				runinfo.databridgename = databridgename;
				runinfo.planname = planname;
				if (monitorwrap.monitorcoltype.equalsIgnoreCase("date")) {
					runinfo.timestampvalue = "1970-1-1 00:00:00";
				} else {
					runinfo.timestampvalue = "-1";
				}

				runinfoMap.put(key, runinfo);
			}
			// Copies the bound onto the monitor wrap, so it shows the starting timestamp even
			// before any batch succeeds.
			monitorwrap.timestampvalue = runinfo.timestampvalue;

			Databridgewrap databridgewrap = null;
			try {
				databridgewrap = databridgeCache.get(key);
				if (databridgewrap == null) {
					if (stopped) {
						return;
					}
					databridgewrap = loadDatabridge(planname, databridgename);
					// A failed load throws before the put, so nothing is cached and the next round
					// tries again.
					databridgeCache.put(key, databridgewrap);
				}
			} catch (Exception e) {
				String errinfo = "读取方案" + planname + "失败";
				logger.error(errinfo, e);
				mserverwrap.appendErrorinfo(errinfo);
				return;
			}
			if (databridgewrap == null) {
				String errinfo = "找不到数据桥" + databridgename;
				logger.error(errinfo);
				mserverwrap.appendErrorinfo(errinfo);
				return;
			}

			// 同一轮都从本轮开始的时间戳取，满批后取下一批；按新时间戳重取会又取到同一满批
			String timestampvalue = runinfo.timestampvalue;
			int startrow = 0;
			// Example: for 2500 matching rows, startrow 0 returns 1000, startrow 1000 returns
			// 1000, and startrow 2000 returns 500, which ends the loop. A batch with any errors
			// returns fewer than 1000 and also ends the round.
			while (true) {
				if (stopped) {
					return;
				}
				int result = pollMonitor(mserverwrap, monitorwrap, databridgewrap, runinfo, timestampvalue, startrow);
				// 不满一批(1000条)即已取完；时间戳往前一小时重取，等于0才停会空转
				if (result < 1000) {
					break;
				}
				startrow += 1000;
			}
		}

		/**
		 * 开始轮询
		 * 
		 * @param mserverwrap
		 * @param monitorwrap
		 * @param databridgewrap
		 * @param runinfo
		 * @param timestampvalue 本轮的起始时间戳
		 * @param startrow 本轮已取过的记录数
		 * @return 返回执行记录数，如果执行记录数为0,表示运行中断
		 */
		private int pollMonitor(DatabridgeMonitorSvrWrap mserverwrap, DatabridgeMonitorWrap monitorwrap,
				Databridgewrap databridgewrap, MonitorcolRuninfo runinfo, String timestampvalue, int startrow) {
			// Builds one select over all tables of the source logical table: the first table's key
			// columns plus the monitor column, joined by the foreign-column pairs and filtered by
			// startcond and the monitor column at or above the bound. Rows from startrow on are
			// then passed to the plan and committed. The monitor value of the last row before any
			// error becomes the new timestamp.
			Logictablewrap logicalwrap = databridgewrap.srclogictable;
			String schema = logicalwrap.schemawrap.schema;
			StringBuffer tableFrom/* from */ = new StringBuffer();
			StringBuffer collection/* select */ = new StringBuffer();

			StringBuffer joinCondition = new StringBuffer();

			// 从from, select 中定位主表
			Dbtablewrap dbtablewrap = logicalwrap.dbtables.get(0);
			// Example: table T with keys A and B builds the select list "T.A,T.B," followed by the
			// monitor column.
			for (String pkcolname : dbtablewrap.pkcolnames) {
				if (collection.length() > 0) {
					collection.append(",");
				}
				collection.append(dbtablewrap.tablename).append(".").append(pkcolname);
			}
			// 加上时间戳列
			collection.append(",").append(monitorwrap.monitorcolname);

			HashMap<String, String> ot_ft_map = new HashMap<>();
			Vector<String> tablenameVec = new Vector<String>();
			// 构成 from与条件
			for (Dbtablewrap tablewrap : logicalwrap.dbtables) {
				if (tableFrom.length() > 0) {
					tableFrom.append(",");
				}
				if (schema.length() > 0) {
					tableFrom.append(schema).append(".");
				}

				tableFrom.append(tablewrap.tablename);

				for (Columnassignwrap colwrap : tablewrap.foreigncols) {
					if (joinCondition.length() > 0) {
						joinCondition.append(" and ");
					}

					joinCondition.append(colwrap.targetcolname);
					joinCondition.append("=");
					// A source written as "${X}" joins on X itself, and other sources are used as
					// written. Example: target "B.aid" with source "${A.id}" appends "B.aid=A.id"
					// followed by a newline.
					if (colwrap.srccolname.indexOf("${") < 0) {
						joinCondition.append(colwrap.srccolname);
					} else {
						String srccolname = colwrap.srccolname;
						int p1 = srccolname.indexOf("${");
						// 取${}中的列名
						joinCondition.append(srccolname.substring(p1 + 2, srccolname.indexOf("}", p1 + 2))).append(
								"\n");
					}
				}
			}
			boolean existedJoinCondition = joinCondition.length() > 0;
			// select distinct
			String datasql = "select distinct " + collection.toString() + " from " + tableFrom.toString();
			// where
			if (joinCondition.length() > 0) {
				datasql += " where " + joinCondition.toString();
			}
			StringBuffer datasqlbuf = new StringBuffer();
			datasqlbuf.append(datasql);

			String startcond = monitorwrap.startcond;
			// startcond is wrapped in parentheses so that an "or" inside it cannot escape the join
			// conditions.
			if (existedJoinCondition) {
				datasqlbuf.append(" and (").append(startcond).append(")");
			} else {
				datasqlbuf.append(" where (").append(startcond).append(")");
			}

			// 追加时间戳
			datasqlbuf.append(" and ").append(monitorwrap.monitorcolname).append(">=");

			// For a date column, to_date parses the bound string and the bound is moved back one
			// hour, so a stored 12:30:00 reads rows from 11:30:00 again. Other columns compare
			// directly with the bound string.
			if (monitorwrap.monitorcoltype.equalsIgnoreCase("date")) {
				datasqlbuf.append("to_date(?,'yyyy-mm-dd hh24:mi:ss') - 1/24 ");
			} else {
				datasqlbuf.append("?");
			}

			datasqlbuf.append(" order by " + monitorwrap.monitorcolname);
			// 同一时间戳的记录按主键排定先后，分批取时不重不漏
			for (String pkcolname : dbtablewrap.pkcolnames) {
				datasqlbuf.append(",").append(dbtablewrap.tablename).append(".").append(pkcolname);
			}

			datasql = datasqlbuf.toString();
			String databridgename = databridgewrap.databridgename;
			try {
				SelectHelper helper = new SelectHelper(datasql);
				// An empty stored value falls back to the same start values that processMonitor
				// uses.
				if (timestampvalue.length() == 0) {// 还没运行过，置初始值
					if (monitorwrap.monitorcoltype.equals("date")) {
						timestampvalue = "1970-1-1 00:00:00";
					} else {
						timestampvalue = "-1";
					}
				}
				helper.bindParam(timestampvalue);

				String resultinfo = databridgename + "，时间戳=" + timestampvalue;

				if (stopped) {
					return 0;
				}
				// Reads at most 1000 rows per poll, from startrow on. processMonitor calls this
				// method again for the next 1000 only after a full batch.
				DBTableModel dbtbm = runContext.select(databridgewrap.srcds, helper, startrow, 1000);
				if (stopped) {
					return 0;
				}

				// No rows returns 0, which ends processMonitor's loop and leaves the stored
				// timestamp unchanged.
				if (dbtbm.getRowCount() == 0) {
					resultinfo = databridgename + "返回0条";
					return 0;
				}
				resultinfo = databridgename + "，取得待执行数据桥记录" + dbtbm.getRowCount() + "条";

				mserverwrap.appendRuninfo(resultinfo);

				// Builds one "table.key = ${key}" assignment per key column and passes it to the
				// plan with the rows. Example: key ID of table T gives T.ID=${ID}.
				Vector<Columnassignwrap> assignwrapv = new Vector<>();
				for (int i = 0; i < dbtablewrap.pkcolnames.length; i++) {
					String pkcolname = dbtablewrap.pkcolnames[i];
					Columnassignwrap assignwrap = new Columnassignwrap();
					assignwrapv.add(assignwrap);
					assignwrap.targetcolname = dbtablewrap.tablename + "." + pkcolname;
					assignwrap.assignmethod = "=";
					assignwrap.srccolname = "${" + pkcolname + "}";
				}

				if (stopped) {
					return 0;
				}

				DatabridgeplanExecutor executor = new DatabridgeplanExecutor();
				String monitor_planname = monitorwrap.planname;

				int errorcount = 0;
				// Reads the row value by the name after the first dot. "T.UPDTIME" becomes
				// "UPDTIME", and a name without a dot stays whole, since -1 + 1 = 0.
				int monitorfieldindex = monitorwrap.monitorcolname.indexOf(".");
				String monitorcolname = monitorwrap.monitorcolname.substring(monitorfieldindex+1);
				String latest_record_timestampvalue = "";
				// With maxrowcount 1, each row runs and commits as its own transaction, so a bad
				// row is rolled back alone. Otherwise the whole batch succeeds or fails together.
				if (monitorwrap.maxrowcount == 1) {
					// loop process each bmb record
					DBTableModel bmbdbtm = dbtbm.copyStruct();
					for (int row = 0; row < dbtbm.getRowCount(); row++) {
						try {
							// bmbdbtm has the batch's structure and holds one row at a time; it is
							// cleared and refilled for each row.
							bmbdbtm.clearAll();
							bmbdbtm.appendRecord(dbtbm.getRecordThunk(row));
							executor.doPlandatabridge(runContext, monitor_planname, databridgename, bmbdbtm,
									assignwrapv);

							if (stopped) {
								runContext.rollback();
								executor.rollback();
								return 0;
							}
							runContext.commit();
							executor.commit();
							// 假设时间戳为按时间更新，值为递增，按日期排序时以最后一笔记录作为轮询记录
							if (errorcount == 0)
								latest_record_timestampvalue = dbtbm.getItemValue(row, monitorcolname);
						} catch (Exception e1) {
							logger.error(databridgename, e1);
							runContext.rollback();
							executor.rollback();
							String errorstring = databridgename + e1.getMessage();
							mserverwrap.appendErrorinfo(errorstring);

							// After the first failure the timestamp stops advancing, so it stays
							// at the last row before the error and the failed row is read again
							// next round.
							errorcount++;
						}
					}
				} else {
					try {
						executor.doPlandatabridge(runContext, monitor_planname, databridgename, dbtbm, assignwrapv);
						if (stopped) {
							runContext.rollback();
							executor.rollback();
							return 0;
						}
						runContext.commit();
						executor.commit();
						// 假设时间戳为按时间更新，值为递增，按日期排序时以最后一笔记录作为轮询记录
						latest_record_timestampvalue = dbtbm.getItemValue(dbtbm.getRowCount() - 1, monitorcolname);
					} catch (Exception e) {
						logger.error(databridgename, e);
						runContext.rollback();
						executor.rollback();
						String errorstring = databridgename + e.getMessage();
						mserverwrap.appendErrorinfo(errorstring);
						// Counting every row as an error makes the method return 0.
						errorcount = dbtbm.getRowCount();
					}

				}
				if (stopped) {
					return 0;
				}

				// When no row succeeded this is "" and the stored timestamp is kept, so the next
				// poll starts from the same bound.
				if (latest_record_timestampvalue.length() > 0) {
					runinfo.timestampvalue = latest_record_timestampvalue;
				}
				// Written after every non-empty batch, even when the timestamp did not change.
				runinfo.write();
				if (runinfo.timestampvalue.length() > 0) {
					resultinfo = databridgename + "新时间戳" + runinfo.timestampvalue;
					mserverwrap.appendRuninfo(resultinfo);
					monitorwrap.timestampvalue = runinfo.timestampvalue;
				}

				// Example: 1000 rows with 3 errors returns 997, which is under 1000, so
				// processMonitor stops this round.
				return dbtbm.getRowCount() - errorcount;
			} catch (Exception e1) {
				logger.error("Error", e1);
				String errinfo = databridgename + "运行错误:" + e1.getMessage() + ",sql=" + datasql;
				mserverwrap.appendRuninfo(errinfo);
				return 0;
			} finally {
				// Connections are closed after every batch, on success or failure, so each poll
				// opens new ones.
				runContext.closeAllConnection();
			}
		}
	}

	/**
	 * Looks up the databridge's entry in <planname>.zip, extracts it to a temp file, parses it,
	 * and deletes the temp file. If a name appears twice, the last entry wins. A name that is not
	 * found throws.
	 */
	Databridgewrap loadDatabridge(String planname, String databridgename) throws Exception {
		File appdir = CurrentappHelper.guessAppdir();
		File databridgedir = new File(appdir, "WEB-INF/databridgeplan");

		File planfile = new File(databridgedir, planname + ".zip");

		DatabridgeplanWrapper planwrap = DatabridgeplanWrapper.create(planfile);

		String filename = null;
		for (Databridgenamefile namefile : planwrap.databridgenames) {
			if (namefile.databridegname.equals(databridgename)) {
				filename = namefile.filename;
			}
		}

		if (filename == null) {
			throw new Exception("找不到数据桥名" + databridgename + "方案=" + planname);
		}

		File tmpfile = File.createTempFile("databridge", ".dat");
		ZipHelper.extractFile(planfile, filename, tmpfile);

		Databridgewrap databridgewrap = Databridgewrap.create(tmpfile);

		tmpfile.delete();

		return databridgewrap;

	}

	/**
	 * Returns true only when both arrays have the same length and equal elements in order. A null
	 * first array gives false.
	 */
	public boolean pkequal(String[] priorpkvalues, String[] pkvalues) {
		if (priorpkvalues == null) {
			return false;
		}
		if (priorpkvalues.length != pkvalues.length) {
			return false;
		}
		for (int i = 0; i < priorpkvalues.length; i++) {
			if (!priorpkvalues[i].equals(pkvalues[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Standalone run: sets the debug database parameters, starts one server, and sleeps forever so
	 * the daemon thread keeps running.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop = 1;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.245";
		DefaultNPParam.debugdbusrname = "db_user";
		DefaultNPParam.debugdbpasswd = "db_password";
		DefaultNPParam.prodcontext = "npserver";

		MonitorServerMgr mgr = getInstance();
		mgr.runServer("erp数据到wms数据");

		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * runServer refuses servers that are already running, so only stopped servers are started.
	 */
	public synchronized void startAll() {
		if (serversWrap == null) {
			return;
		}
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			runServer(wrap.servername);
		}
	}

	/**
	 * Starts only the servers marked autostart.
	 */
	public synchronized void startAllauto() {

		if (serversWrap == null) {
			return;
		}
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			if (wrap.autostart)
				runServer(wrap.servername);
		}
	}

	public synchronized void stopAll() {
		if (serversWrap == null) {
			return;
		}
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			stopServer(wrap.servername);
		}
	}

	/**
	 * Stops the named server. If no runner is registered, it only clears the running flag.
	 */
	public synchronized void stopServer(String mservername) {
		DatabridgeMonitorSvrWrap svrWrap = null;
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			if (wrap.servername.equals(mservername)) {
				svrWrap = wrap;
				break;
			}
		}

		if (svrWrap == null) {
			logger.error("找不到服务" + mservername);
			return;
		}
		if (svrWrap.runningstatus == 0) {
			logger.error("服务器" + mservername + "已关闭，不需要再关");
			return;
		}
		MserverRunner runner = runnerMap.get(mservername);
		// The status is cleared by the runner thread once it has actually finished. Waiting for it
		// (up to 10 seconds) lets a start that follows find the server stopped.
		if (runner != null) {
			runner.stop();
			runnerMap.remove(mservername);
			try {
				runner.thread.join(10000);
			} catch (InterruptedException e) {
			}
		} else {
			svrWrap.runningstatus = 0;
			Category logger = Category.getInstance(MonitorServerMgr.class);
			logger.error("找不到svr name" + mservername);
		}
	}

	/**
	 * Returns the live list held by the manager, not a copy.
	 */
	public DatabridgeMonitorSvrsWrap getMserverswrap() {
		return serversWrap;
	}

	public DatabridgeMonitorSvrWrap getMserver(String svrname) {
		for (DatabridgeMonitorSvrWrap wrap : serversWrap.mservers) {
			if (wrap.servername.equals(svrname)) {
				return wrap;
			}
		}
		return null;
	}

	/**
	 * Stops all servers, then rewrites each existing run file to its start value: "1970-1-1
	 * 00:00:00" for a date column, otherwise "0". Monitors without a run file are skipped. Runners
	 * clear their caches on exit, so a restart reads these files again.
	 */
	public void resetTimestamp() {
		stopAll();
		for (DatabridgeMonitorSvrWrap mservwrap : serversWrap.mservers) {
			for (DatabridgeMonitorWrap monwrap : mservwrap.databridgemonitors) {
				MonitorcolRuninfo runinfo = MonitorcolRuninfo.create(monwrap.planname, monwrap.databridgename);
				if (runinfo == null) {
					continue;
				}
				if (monwrap.monitorcoltype.equals("date")) {
					runinfo.timestampvalue = "1970-1-1 00:00:00";
				} else {
					runinfo.timestampvalue = "0";
				}
				runinfo.write();
			}
		}
	}
}
