/*
 * Process-wide singleton caching change-point strings per cache name and key, fetched through
 * SendHelper.queryCacheChangepoint and reused for expireMillis. One ReentrantLock guards the map
 * of maps, but the remote query runs outside it, so two threads may both query the same key and
 * the later put wins. cacheUpdate and cacheUpdateall drop entries to force a fresh query.
 */
package com.callebex.np.util;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

public class ChangepointClientCache {
	private static ChangepointClientCache instance=null;
	
	/**
	 * Synchronized lazy creation, so concurrent first calls share one instance.
	 */
	public static synchronized ChangepointClientCache getInstance() {
		if(instance==null) {
			instance=new ChangepointClientCache();
		}
		return instance;
	}

	Category logger=Category.getInstance(ChangepointClientCache.class);

	ReentrantLock lock=new ReentrantLock();
	//缓存map名, 行的cachemap
	HashMap<String,KeyedEntryMap> caches=new HashMap<String,KeyedEntryMap>();
	
	/**
	 * Entry lifetime is 30000 ms.
	 */
	long expireMillis=30000;
	private ChangepointClientCache() {		
	}
	/**
	 * 查询变更点; 变更点的缺省值为-1
	 * @param cachename
	 * @param keyid
	 * @return 变更点
	 */
	public String queryChangepoint(String cachename,String keyid) {
		// The lock covers only the lookup and the creation of a missing per-cache map.
		lock.lock(); 
		CacheEntry e=null;
		KeyedEntryMap keyecachemap=null;
		try {
			keyecachemap=caches.get(cachename);
			if(keyecachemap!=null) {
				e = keyecachemap.get(keyid);
			}
			else {
				keyecachemap=new KeyedEntryMap();
				caches.put(cachename, keyecachemap);
			}
		}
		finally {
			lock.unlock(); 
		}
		if(e!=null){
			long currtime=System.currentTimeMillis();
			// Stored at time t, an entry read at t+29999 ms is returned; at t+30000 ms it is
			// queried again.
			if(currtime-e.timestamp<this.expireMillis) {
				return e.value;
			}
		}
		String tmv=null;
		try{
			tmv=SendHelper.queryCacheChangepoint(cachename,keyid);
		}
		catch(Exception ex) {
			logger.error("Error", ex);
			// A failed query returns "-1" and caches nothing, so the next call queries again.
			return "-1";
		}
		CacheEntry ce=new CacheEntry();
		ce.value=tmv;
		ce.timestamp=System.currentTimeMillis();
		lock.lock();
		try{
			// Puts into the per-cache map captured earlier; cacheUpdateall only clears that map
			// and never replaces it, so the entry still lands in the live map.
			keyecachemap.put(keyid, ce);
		}
		finally{
			lock.unlock();
		}
		return tmv;
	}
	/**全部缓存对象无效。比如可能某张表的行都发生了变化
	 * 
	 * @param cachename
	 */
	public void cacheUpdateall(String cachename) {
		lock.lock(); 
		KeyedEntryMap keyecachemap=null;
		try {
			keyecachemap=caches.get(cachename);
			if(keyecachemap!=null) {
				keyecachemap.clear();
			}
		}
		finally {
			lock.unlock(); 
		}

	}
	/**某行缓存对象无效
	 * 
	 * @param cachename
	 * @param keyid
	 */
	public void cacheUpdate(String cachename,String keyid) {
		lock.lock(); 
		KeyedEntryMap keyecachemap=null;
		try {
			keyecachemap=caches.get(cachename);
			if(keyecachemap!=null) {
				keyecachemap.remove(keyid);
			}
		}
		finally {
			lock.unlock(); 
		}

	}
	class KeyedEntryMap extends HashMap<String,CacheEntry> {
		
	}
	class CacheEntry{
		String value;
		long timestamp;
	}
}
