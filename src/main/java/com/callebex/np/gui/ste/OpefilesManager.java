/*
 * Fetches attachment lists and a per-function electronic-archive flag from the server through
 * remote SQL, and caches the flag per opid. One ReentrantLock serialises both queries and every
 * access to the cache maps, which are plain HashMaps. A cached flag stays valid while the
 * changepoint that ChangepointClientCache reports for that opid compares equal to the one stored
 * with the entry. Otherwise the table is queried again. Both methods block on the server, so
 * callers keep them off the event dispatch thread.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.ChangepointClientCache;
import com.callebex.np.util.DecimalHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 页面附件管理器
 * 进行一部分缓存机制
 *
 */
public class OpefilesManager {
	private static OpefilesManager instance = null;
	public static final String cachenameopuseefiles="功能是否启用电子档案缓存";
	public static final String cachenameopefiles="功能电子档案附件缓存";

	public static synchronized OpefilesManager getInstance(){
		if(instance == null)
			instance = new OpefilesManager();
		return instance;
	}
	ReentrantLock lock = new ReentrantLock();

	/**
	 * Parsing through BigDecimal lets only numeric text into the SQL: " 12.50 " becomes "12.50",
	 * "1E3" becomes "1000", and non-numeric text throws NumberFormatException. Null becomes the
	 * SQL keyword null.
	 */
	private static String numericLiteral(String value) {
		if (value == null)
			return "null";
		return new BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * 通过服务器端查询，获取附件名称列表
	 * 尽量在非edt线程里调用。
	 * @throws Exception
	 */
	public DBTableModel getFilenames(String opid, String steclassname, String pkid)
			throws Exception{
		lock.lock();
		try{
		// 转义单引号，防止SQL注入
		String safeClassname = steclassname == null ? null : steclassname.replace("'", "''");
		String sql = "select fileid,opid,pkid,classname,filename "
				+ " from np_efiles_op_file where opid="+numericLiteral(opid)
				+ " and pkid="+numericLiteral(pkid)
				+ " and steclassname='"+safeClassname
				+"' order by classname,filename";
		RemotesqlHelper remote = new RemotesqlHelper();
		return remote.doSelect(sql,0,999999);
		}finally{
			lock.unlock();
		}
	}
	protected HashMap<String, DbmodelCacheinfo> cachemap = new HashMap<String, DbmodelCacheinfo>();
	protected class DbmodelCacheinfo{
		String name = "";
	}
	protected class Booleancacheinfo{
		String changepoint = "";
		boolean useEfiles;
	}
	protected HashMap<String, Booleancacheinfo> useefilesmap = new HashMap<String, Booleancacheinfo>();
	
	/**
	 * 是否启用电子档案，进行缓存，避免取得相同的配置一直要连通信。
	 * 尽量在非edt线程里调用。
	 * @throws Exception
	 */
	public boolean isOpuseefiles(String opid) throws Exception{

		if( opid==null || opid.length()==0)
			return false;
		lock.lock();
		try{
		String changepoint=ChangepointClientCache.getInstance().queryChangepoint(cachenameopuseefiles,  opid);
		
		Booleancacheinfo booleancacheinfo =  this.useefilesmap.get(opid);
		if (booleancacheinfo ==null){
			// A new entry keeps its empty changepoint and falls through to the query, so the first
			// call for an opid always goes to the server.
			booleancacheinfo = this.new Booleancacheinfo();
			this.useefilesmap.put(opid, booleancacheinfo);
		}else if( DecimalHelper.comparaDecimal(changepoint, booleancacheinfo.changepoint  )==0 ){
			return booleancacheinfo.useEfiles;
		}
		
		String sql = "select * from np_efiles_op where opid="+numericLiteral(opid);
		RemotesqlHelper remote = new RemotesqlHelper();
		DBTableModel model =  remote.doSelect(sql,0,1);
		if(model.getRowCount()==0){
			booleancacheinfo.useEfiles =  false;
		}else{
			// Only the exact value "1" counts as enabled, and a missing row also gives false.
			booleancacheinfo.useEfiles = "1".equals( model.getItemValue(0,"useefiles") );
		}
		// The changepoint is stored after the query, so the next call with an unchanged
		// changepoint returns this cached value.
		booleancacheinfo.changepoint = changepoint;
		return  booleancacheinfo.useEfiles ;
		}finally{
			lock.unlock();
		}
	}
}
