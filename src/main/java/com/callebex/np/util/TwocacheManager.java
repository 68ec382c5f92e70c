/*
 * Keeps two on-disk search index slots for one SQL query and serves searches from one while the
 * other is rebuilt. Marker files in each slot directory record its state across restarts:
 * finished.lock holds the build time. The constructor builds slot 0 at once and then starts a
 * daemon thread. That thread calls swapCache every refreshTime ms. Readers block in
 * getIndexsearcher until some slot is current; buildSlot and getIndexsearcher coordinate through
 * the lock monitor.
 */
package com.callebex.np.util;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.ScoreDoc;

/**
 * 
 * @describe 将select转存 互为cache的管理
 */
public class TwocacheManager {
	Category logger = Category.getInstance(TwocacheManager.class);

	/**
	 * refreshState derives these from marker files: no directory or no marker gives EMPTY,
	 * updating.lock alone gives UPDATING, and finished.lock, checked first, gives FINISHED.
	 */
	static int STATE_EMPTY = 1;

	static int STATE_UPDATING = 2;

	static int STATE_FINISHED = 3;

	static String finishedLockFile = "finished.lock";

	static String updatingLockFile = "updating.lock";

	String cacheName = "";

	/**
	 * Exactly two slots, in directories cacheName_0 and cacheName_1 under the cache root.
	 */
	CacheSlot[] slots;

	/**
	 * Stays -1 until a build or swap succeeds; getIndexsearcher waits while it is negative.
	 */
	int currentIndex = -1;

	Object lock = new Object();

	DBTableModel tableModel;

	// 缓存支持的字段，字段名字2工程名字的映射

	HashMap<String, String> searchColumns;

	HashMap<String, String> chineseColumns;

	String indexSql;

	/**
	 * Default five minutes; the refresh thread reads it before each sleep, so setRefreshtime
	 * applies from the next cycle.
	 */
	long refreshTime = 60 * 5 * 1000;

	private RefreshThread refreshThread;

	// 可中英文检索字段，例如：trnchn，goodscd

	public TwocacheManager(String cachename, String indexsql,
			DBTableModel dbmodel, HashMap<String, String> searchcolmap,
			HashMap<String, String> chinesecolmap) {
		this.cacheName = cachename;
		tableModel = dbmodel;

		this.searchColumns = searchcolmap;
		this.chineseColumns = chinesecolmap;
		this.indexSql = indexsql;

		File cacherootdir = Localdbcache.getCacherootdir();
		slots = new CacheSlot[2];
		slots[0] = new CacheSlot();
		slots[0].dir = new File(cacherootdir, cachename + "_0");
		slots[0].refreshState();

		slots[1] = new CacheSlot();
		slots[1].dir = new File(cacherootdir, cachename + "_1");
		// After both states are read, slot 0 is rebuilt synchronously, so the constructor blocks
		// until the query and index build finish or fail.
		slots[1].refreshState();

		// 当前先选择0为当前目录
		buildSlot(0);
		// 服务器停止时候的shutdowncall
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (refreshThread != null) {
					refreshThread.requestStop();
				}
			}

		};
		// On server shutdown this stops the refresh loop by setting its flag and interrupting its
		// sleep.
		DefaultNPParam.servershutdowncalls.add(runnable);
		// The first loop pass runs swapCache immediately, so slot 0, just built and newest, stays
		// current while slot 1 is rebuilt.
		refreshThread = new RefreshThread();
		refreshThread.start();
	}

	/**
	 * Build times count only for FINISHED slots. The newer slot is made current and the other is
	 * rebuilt, and buildSlot then makes the rebuilt one current, so slots alternate. Example:
	 * t0=1000, t1=2000 makes 1 current and rebuilds 0; the next pass finds 0 newer and rebuilds 1.
	 */
	void swapCache() {
		// 兩個cache的創建時間
		long t0 = 0, t1 = 0;
		slots[0].refreshState();
		slots[1].refreshState();

		if (slots[0].getState() == STATE_FINISHED) {
			t0 = slots[0].getBuildTime();
		}
		if (slots[1].getState() == STATE_FINISHED) {
			t1 = slots[1].getBuildTime();
		}
		logger.info("swap cache,t0=" + t0 + ",t1=" + t1);
		if (t0 > 0 && t1 > 0) {
			// Equal build times favour slot 0.
			if (t0 >= t1) {
				logger.info("swap cache,t0=" + t0 + ",t1=" + t1
						+ ",setcurrent 0,build 1");
				setCurrentIndex(0);
				buildSlot(1);
			} else {
				logger.info("swap cache,t0=" + t0 + ",t1=" + t1
						+ ",setcurrent 1,build 0");
				setCurrentIndex(1);
				buildSlot(0);
			}
		} else {
			if (t0 > 0) {
				logger.info("swap cache,t0=" + t0 + ",t1=" + t1
						+ ",setcurrent 0,build 1");
				setCurrentIndex(0);
				buildSlot(1);
			} else if (t1 > 0) {
				logger.info("swap cache,t0=" + t0 + ",t1=" + t1
						+ ",setcurrent 1,build 0");
				setCurrentIndex(1);
				buildSlot(0);
			} else {
				// Neither slot is finished, so only slot 0 is rebuilt; currentIndex is set only if
				// that build succeeds.
				logger.info("swap cache,t0=" + t0 + ",t1=" + t1 + ",build 0");
				buildSlot(0);
			}
		}
	}

	void buildSlot(int index) {

		// The slot's searcher and reader are dropped before its directory is rewritten; a failed
		// close is logged, and the build still proceeds.
		if (slots[index].searcher != null) {
			slots[index].searcher = null;
		}
		if (slots[index].reader != null) {
			try {
				slots[index].reader.close();
				slots[index].reader = null;
			} catch (IOException e) {
				logger.error("error", e);
			}
		}
		// 创建updating.lock
		File lockfile = new File(slots[index].dir, updatingLockFile);
		// A failure to create updating.lock is ignored; the build still proceeds.
		try {
			if (!lockfile.getParentFile().exists()) {
				lockfile.getParentFile().mkdirs();
			}
			new FileOutputStream(lockfile).close();
		} catch (Exception e) {

		}

		Connection con = null;

		try {
			logger.info("正在创建缓存" + slots[index].dir.getName());

			con = DBConnectPoolFactory.getInstance().getConnection();
			SelectHelper selecthelper = new SelectHelper(indexSql);
			DBTableModel memds = selecthelper.executeSelect(con, 0, 999999);
			tableModel.clearAll();
			// tableModel is only a staging holder: it is bound to the query result, passed to
			// Localdbcache.buildCache, then cleared with the result.
			tableModel.bindMemds(memds);

			Localdbcache.buildCache(slots[index].dir.getName(), tableModel,
					searchColumns, chineseColumns);

			memds.clearAll();
			tableModel.clearAll();

			// 创建searcher
			createSearcher(index);

			// 创建finished.lock，并且设置创建时间；updating.lock在finally中删除
			slots[index].buildTime = System.currentTimeMillis();
			slots[index].state = STATE_FINISHED;
			File finishedfile = new File(slots[index].dir,
					TwocacheManager.finishedLockFile);
			PrintWriter pw = new PrintWriter(new FileWriter(finishedfile));
			pw.print(String.valueOf(slots[index].buildTime));
			pw.close();

			logger.info("创建缓存" + slots[index].dir.getName() + "完毕");
			// The freshly built slot becomes current before waiters in getIndexsearcher are woken.
			setCurrentIndex(index);

			logger.debug("after create search,currentdirindex=" + index
					+ ",indexsearcher=" + slots[index].searcher);

			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			logger.error("Error", e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
			// updating.lock is deleted whether or not the build succeeded.
			if (lockfile != null) {
				lockfile.delete();
			}

		}

	}

	/**
	 * Failures are only logged, so a slot may be left with no searcher, and getIndexsearcher then
	 * returns null for it.
	 */
	private void createSearcher(int index) {
		logger.info("begin createSearcher currentdirindex=" + index + ",dir="
				+ slots[index].dir.getName());
		try {
			// 创建indexsearcher
			if (slots[index].reader != null) {
				slots[index].reader.close();
			}
			slots[index].reader = Localdbcache.createIndexreader(slots[index].dir
					.getName());
			IndexSearcher searcher = new IndexSearcher(slots[index].reader);
			slots[index].searcher = searcher;
		} catch (Exception e) {
			logger.error("Error", e);
		}
	}

	/**
	 * Blocks until some slot has been made current; returns null if interrupted while waiting.
	 */
	public IndexSearcher getIndexsearcher() {
		synchronized (lock) {
			logger.debug("getIndexsearcher,currentdirindex=" + this.currentIndex);
			while (this.currentIndex < 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}

			logger.debug("got searcher " + this.currentIndex);
			return slots[this.currentIndex].searcher;
		}
	}

	class CacheSlot {
		File dir;

		int state;

		long buildTime;

		IndexReader reader;

		IndexSearcher searcher;

		public void refreshState() {
			// Starts from EMPTY each time; buildTime is updated only when finished.lock exists.
			this.state = STATE_EMPTY;
			if (!dir.exists()) {
				this.state = STATE_EMPTY;
				return;
			}
			// 检查finishedfile
			File finishedfile = new File(dir, finishedLockFile);
			if (finishedfile.exists()) {
				buildTime = this.readBuildTime(finishedfile);
				state = STATE_FINISHED;
				return;
			}
			// 检查updatingFile
			File updatingFile = new File(dir, updatingLockFile);
			if (updatingFile.exists()) {
				state = STATE_UPDATING;
				return;
			}

		}

		public long getBuildTime() {
			return buildTime;
		}

		/**
		 * An empty, missing-line or unparseable file yields 0, which swapCache treats as not
		 * usable.
		 */
		private long readBuildTime(File file) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				String line = in.readLine();
				if (line == null || line.length() == 0) {
					return 0;
				}
				return Long.parseLong(line);
			} catch (Exception e) {
				logger.error("Error", e);
				return 0;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public int getState() {
			return state;
		}
	}

	/**
	 * Column layout matching the demo query in main.
	 */
	static DBTableModel createTableModel() {
		Vector vc = new Vector();
		vc.add(new DBColumnDisplayInfo("goodsid", "number"));
		vc.add(new DBColumnDisplayInfo("opcode", "varchar"));
		vc.add(new DBColumnDisplayInfo("goodsname", "varchar"));
		return new DBTableModel(vc);
	}

	/**
	 * Daemon, so it does not keep the JVM alive. Each loop runs swapCache and then sleeps;
	 * requestStop sets the flag and interrupts the sleep, which ends the loop.
	 */
	class RefreshThread extends Thread {
		Thread worker = null;

		boolean stopped = false;

		public RefreshThread() {
			this.setDaemon(true);
		}

		public void run() {
			logger.info("RefreshThread thread started");
			worker = Thread.currentThread();
			while (!stopped) {
				swapCache();

				try {
					Thread.sleep(refreshTime);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		public void requestStop() {
			this.stopped = true;
			if (worker != null) {
				worker.interrupt();
			}
		}
	}

	public long getRefreshtime() {
		return refreshTime;
	}

	public void setRefreshtime(long refreshtime) {
		this.refreshTime = refreshtime;
	}

	private void setCurrentIndex(int currentIndex) {

		// Opens a searcher lazily for a slot that was finished on disk but never opened in this
		// process.
		if (slots[currentIndex].searcher == null) {
			createSearcher(currentIndex);
		}
		this.currentIndex = currentIndex;
	}

	/**
	 * Demo: builds the cache for a goods query, refreshes every 5 seconds, and repeatedly searches
	 * the current index.
	 */
	public static void main(String args[]) {
		DefaultNPParam.debug = 1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbip = "203.0.113.246";
		DefaultNPParam.debugdbusrname = "test_user";
		DefaultNPParam.debugdbpasswd = "test_password";
		DefaultNPParam.debugdbsid = "orcl";
		String cacheName = "pub_goods缓存";
		String indexSql = "select goodsid,opcode,goodsname from pub_goods where rownum<=1000000";
		HashMap searchcolumns = new HashMap();
		HashMap chinesecolumns = new HashMap();
		searchcolumns.put("opcode", "opcode");
		searchcolumns.put("goodsname", "goodsname");

		TwocacheManager t = new TwocacheManager(cacheName, indexSql, createTableModel(),
				searchcolumns, chinesecolumns);

		t.setRefreshtime(5 * 1000);

		Category.getInstance(TwocacheManager.class);
		while (true) {
			try {
				Thread.sleep(6 * 1000);
				// 获取当前的indexsearcher
				IndexSearcher s = t.getIndexsearcher();
				// Regex search on the np_interindex field for values containing wwh, printing the
				// goodsname of up to 10 hits.
				Term t3 = new Term("np_interindex",  ".*wwh.*");	
				RegexpQuery rq=new RegexpQuery(t3);
				ScoreDoc[] sds = s.search(rq,10).scoreDocs;
				System.out.println(sds.length);
				String goodsname ;
				for (ScoreDoc sd : sds) {
					goodsname = s.doc(sd.doc).getField("goodsname").stringValue();
					System.out.println("String goodsname="+goodsname);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
