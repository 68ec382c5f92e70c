/*
 * Caches a DBTableModel per table name and fetches one through RemoteDdlHelper on a miss.
 * getInstance lazily builds one shared manager under synchronization, but the public constructor
 * still allows separate instances, each with its own cache.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.RemoteDdlHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

public class SysddlManager {

	private static SysddlManager sharedInstance;

	public synchronized static SysddlManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new SysddlManager();
		}
		return sharedInstance;
	}

	private ConcurrentHashMap<String, DBTableModel> ddlCache;
	Category logger = Category.getInstance(getClass());

	public SysddlManager() {
		ddlCache = new ConcurrentHashMap<String, DBTableModel>();
	}

	public DBTableModel getSysddl(String tname) {
		DBTableModel dtm = ddlCache.get(tname);
		if (dtm != null) {
			return dtm;
		} else {
			RemoteDdlHelper remoteObj = new RemoteDdlHelper();
			try {
				remoteObj.doSelect(tname);
				DBTableModel ddlmodel = remoteObj.getDdlmodel();
				// Only non-null models are cached. A null result, or an exception that is logged
				// and answered with null, leaves no entry, so the next call for that name fetches
				// again.
				if (ddlmodel != null) {
					ddlCache.put(tname, ddlmodel);
				}
				return ddlmodel;
			} catch (Exception eee) {
				logger.error("ERROR", eee);
				return null;
			}
		}
	}
}
