/*
 * Keeps a process-wide registry of server records keyed by instance id, alongside a second map of
 * when each was last saved. getInstance lazily creates the single manager. getSelf builds this
 * server's record once and refreshes its pool counts on every call. list saves the self record
 * again, then evicts every record whose last save is older than its own expiration and returns the
 * rest. Expiry is checked only inside list, so stale records stay in memory until the next list
 * call.
 */
package com.callebex.npserver.cluster;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.cluster.setup.ServerrunInfo;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.dbcp.DBConnectpoolIF;
import com.callebex.npserver.server.sysproc.ClusterManager;
import com.callebex.npserver.server.sysproc.CurrentappHelper;

import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * The servers' self-registration (ServerrunInfo). Each server saves its own record; a record not
 * saved again within its expiration seconds is dropped. With the file session store the registry
 * is this server's memory, so it holds this server (saved afresh on every list()).
 */
public class ServerrunManager {
	static Category logger = Category.getInstance(ServerrunManager.class);
	private static ServerrunManager instance = null;
	/**
	 * Read only when the self record is first built, so setClustername must run before the first
	 * getSelf or list.
	 */
	private static String clustername = "noname";
	private ServerrunInfo self = null;
	private ConcurrentHashMap<String, ServerrunInfo> infos = new ConcurrentHashMap<String, ServerrunInfo>();
	private ConcurrentHashMap<String, Long> savetimes = new ConcurrentHashMap<String, Long>();

	public static synchronized ServerrunManager getInstance() {
		if (instance == null) instance = new ServerrunManager();
		return instance;
	}

	/** np.server.clustername of the server program. */
	public static void setClustername(String name) {
		clustername = name;
	}

	/** The record of this server, with its current pool counts. */
	public synchronized ServerrunInfo getSelf() {
		if (self == null) {
			self = ServerrunInfo.create();
			self.setClustername(clustername);
			self.setNpversion(DefaultNPParam.npversion);
			try {
				// Falls back to the loopback address when the local host cannot be resolved.
				self.setIp(InetAddress.getLocalHost().getHostAddress());
			} catch (Exception e) {
				self.setIp("127.0.0.1");
			}
			self.setPort(String.valueOf(ClusterManager.getConnectport(CurrentappHelper.guessAppdir().getPath())));
			self.createInstanceid();
		}
		// Pool counts are refreshed on every call. If the pool fails, the error is logged and the
		// previous counts stay.
		try {
			DBConnectpoolIF pool = DBConnectPoolFactory.getInstance().getDefaultpool();
			self.setDbactive(pool.getNumActive());
			self.setDbidle(pool.getNumIdle());
		} catch (Exception e) {
			logger.error("pool", e);
		}
		return self;
	}

	/** Saves a server's record; it lives expiration seconds from now. */
	public void save(ServerrunInfo info) {
		infos.put(info.getSvrinstanceid(), info);
		savetimes.put(info.getSvrinstanceid(), System.currentTimeMillis());
	}

	/** The servers whose records have not expired, this server among them. */
	public Vector<ServerrunInfo> list() {
		save(getSelf());
		long now = System.currentTimeMillis();
		Vector<ServerrunInfo> res = new Vector<ServerrunInfo>();
		for (ServerrunInfo info : infos.values()) {
			Long t = savetimes.get(info.getSvrinstanceid());
			// For example, a record saved 90 s ago with expiration 60 is dropped, since 90000 >
			// 60000 ms.
			if (t == null || now - t > info.getExpiration() * 1000L) {
				infos.remove(info.getSvrinstanceid());
				savetimes.remove(info.getSvrinstanceid());
				continue;
			}
			res.add(info);
		}
		return res;
	}
}
