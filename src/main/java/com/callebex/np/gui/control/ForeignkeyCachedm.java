/*
 * Caches one DBTableModel per foreign-key id, with subclasses supplying the query through queryDm.
 * getDbmodel first fetches the id's current changepoint under cachename, from the server-side
 * manager or the client cache depending on runonserver. It returns the cached model when that
 * value compares equal to the stored one; otherwise it queries, stores the result with the new
 * changepoint and evicts the oldest ids. The lock guards only the map and key order, so
 * changepoint lookups and queries run unlocked. execSelect lets subclasses run SQL on a pooled
 * connection on the server or remotely on a client.
 */
package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.server.sysproc.CachechangepointManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Category;

/**
 * 外键参照数据的缓存，按变更点判断缓存是否失效
 */
abstract public class ForeignkeyCachedm {
  Category logger=Category.getInstance(ForeignkeyCachedm.class);

  private String cachename;

  /**
   * Upper bound on cached ids; trimCache enforces it after each insert.
   */
  int maxSize=1000;

  ReentrantLock lock=new ReentrantLock();

  HashMap<String,CacheEntry> cache=new HashMap<String,CacheEntry>();
  /**
   * Ids ordered oldest refresh first; it holds the same ids as cache's keys and is changed only
   * under lock.
   */
  Vector<String> cacheKeys=new Vector<String>();

  class CacheEntry{
    DBTableModel model;
    String changepoint;

    public CacheEntry(DBTableModel model,
                      String changepoint){
      this.model=model;
      this.changepoint=changepoint;
    }
  }

/**
 * cachename 用来查询缓存变更点
 * @param cachename String
 */
  public ForeignkeyCachedm(String cachename) {
    this.cachename=cachename;
  }

  /**
   * 查询缓存
   * @return DBTableModel
   */
  public DBTableModel getDbmodel(String fkid) {
    DBTableModel model=null;
    String changepoint=null;
    try {
      // Fetched before taking the lock so a slow server or remote lookup does not block other
      // threads.
      changepoint=fetchChangepoint(fkid);

      lock.lock();
      CacheEntry cacheentry=cache.get(fkid);
      if(cacheentry!=null){
        String cacheedcp=cacheentry.changepoint;
        // A cached entry without a changepoint is compared as "-1".
        if(cacheedcp==null)cacheedcp="-1";
        // Zero from DecimalHelper.comparaDecimal means the source is unchanged, so the stored
        // model is reused; hits do not move the id in cacheKeys.
        if(DecimalHelper.comparaDecimal(changepoint,cacheedcp)==0){
          return cacheentry.model;
        }
      }
    } catch (Exception ex) {
      logger.error("Error",ex);
      // Any failure during lookup returns null without attempting a query.
      return null;
    }finally{
      // The lock may not be held when fetchChangepoint throws before lock(), hence the check.
      if(lock.isHeldByCurrentThread())lock.unlock();
    }
    try {
      // Runs unlocked, so two threads missing the same id may both query; the later put wins.
      model=queryDm(fkid);
      CacheEntry cacheentry=new CacheEntry(model,changepoint);
      lock.lock();
      cache.put(fkid,cacheentry);
      // Remove-then-add moves fkid to the end, making it newest; with maxSize 1000, inserting the
      // 1001st id evicts the one at index 0.
      cacheKeys.remove(fkid);
      cacheKeys.add(fkid);
      trimCache();
      return model;
    } catch (Exception ex1) {
      logger.error("Error",ex1);
      return null;
    }finally{
      if(lock.isHeldByCurrentThread())lock.unlock();
    }

  }

  private void trimCache(){
    for(;cacheKeys.size()>maxSize;){
      String rm=cacheKeys.remove(0);
      cache.remove(rm);
    }
  }

  abstract protected DBTableModel queryDm(String fkid)throws Exception;

  private String fetchChangepoint(String fkid) throws Exception{
    if(DefaultNPParam.runonserver){
      // The server manager's value is turned into a string so both branches compare the same way.
      return String.valueOf(CachechangepointManager.getInstance().getChangepoint(this.cachename,fkid));
    }else{
      return ChangepointClientCache.getInstance().queryChangepoint(this.cachename,fkid);
    }
  }

  protected DBTableModel execSelect(String sql,int startrow,int maxrow)throws Exception{
    DBTableModel m=null;
    if(DefaultNPParam.runonserver){
      Connection cn=null;
      try{
        cn= DBConnectPoolFactory.getInstance().getConnection();
        m=new SelectHelper(sql).executeSelect(cn,startrow,maxrow);
        return m;
      }finally{
        // The connection is closed even when the select throws.
        if(cn!=null)cn.close();
      }

    }else{
      m=new RemotesqlHelper().doSelect(sql,startrow,maxrow);
      return m;
    }
  }
}
