/*
 * Holds the state for one data bridge run: a JDBC connection per connect-pool name for local
 * sources (localremote 0) and one ClientDatasourceExector per remote source (localremote 1). Each
 * query or save method first calls connect to open the source lazily and cache it. It then
 * forwards either to a fresh OracleDatasource over the cached connection or to the cached
 * executor. commit, rollback and closeAllConnection sweep every cached connection and executor, so
 * all sources touched in a run finish together.
 */
package com.callebex.npserver.databridge.executor;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.databridge.datasource.Batchparamreturn;
import com.callebex.npserver.databridge.datasource.Batchparams;
import com.callebex.npserver.databridge.datasource.DBActionBase;
import com.callebex.npserver.databridge.datasource.OracleDatasource;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class DatabridgeRunContext {
	Category logger=Category.getInstance(DatabridgeRunContext.class);
	/**
	 * Keyed by connect-pool name, so two data sources naming the same pool share one connection
	 * and one transaction.
	 */
	HashMap<String,Connection> connections=new HashMap<String,Connection>();
	/**
	 * Keyed by the Datasourcewrap object itself, so lookups depend on its equals and hashCode.
	 */
	HashMap<Datasourcewrap,ClientDatasourceExector> clientExectors=new HashMap<Datasourcewrap,ClientDatasourceExector>();
	
	DBTableModel dbTableModel=null;
	Userruninfo userinfo=null;
	
	public DatabridgeRunContext(){

	}
	/**
	 * The caller's connection is stored under a fixed key rather than a pool name, yet it still
	 * takes part in commit, rollback and closeAllConnection like pooled ones.
	 */
	public DatabridgeRunContext(Userruninfo userinfo,Connection con){
		connections.put("主连接",con);
		this.userinfo=userinfo;
	}
	
	/**
	 * A second call for a cached pool name or wrapper returns at once. A localremote value other
	 * than 0 or 1 caches nothing.
	 */
	public void connect(Datasourcewrap ds) throws Exception{
		if(ds.localremote==0){
			String connectpoolname=ds.getConnectpoolname();
			Connection connect=connections.get(connectpoolname);
			if(connect!=null)
				return;
			try {
				connect = DBConnectPoolFactory.getInstance().getExtConnection(connectpoolname);
				// Autocommit is off, so statements on every local source wait for this context's
				// commit or rollback.
				connect.setAutoCommit(false);
				connections.put(connectpoolname,connect);
			} catch (Exception e) {
				// A pool failure is rethrown as a plain Exception carrying the data source name,
				// the pool name and the cause's message; the cause itself is only logged.
				String msg="本地数据源"+ds.dsname+",取连接池"+connectpoolname+"失败:"+e.getMessage();
				logger.error(msg, e);
				throw new Exception(msg);
			}
		}else if(ds.localremote==1){
			ClientDatasourceExector clientExector=clientExectors.get(ds);
			if(clientExector!=null)
				return;
			clientExector= ClientDatasourceExector.createInstance(ds);
			clientExectors.put(ds,clientExector);
		}
	}
	/**
	 * startrow and maxrow page the result, and both branches pass them through unchanged.
	 */
	public DBTableModel doSelect(Datasourcewrap dswrap,String sql,int startrow,int maxrow) throws Exception{
		connect(dswrap);
		if(dswrap.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(dswrap);
			return oracleDatasource.select(sql,startrow,maxrow);
		}
		ClientDatasourceExector clientExector=clientExectors.get(dswrap);
		return clientExector.doSelect(sql, startrow, maxrow);
	}
	/**
	 * Expects connect to have run for this source, otherwise the lookup yields null and the
	 * OracleDatasource gets no connection. A new wrapper is built on every call, while the
	 * connection is shared.
	 */
	OracleDatasource createOracleDatasource(Datasourcewrap datasourcewrap){
		Connection connect=connections.get(datasourcewrap.getConnectpoolname());
		OracleDatasource oracleDatasource=new OracleDatasource();
		oracleDatasource.setCon(connect);
		return oracleDatasource;
	}
	public DBTableModel listtablenames(Datasourcewrap dswrap,String schema) throws Exception{
		connect(dswrap);
		// The schema is normalised before dispatch: null becomes "", and for example "scott"
		// becomes "SCOTT". On the local path an empty schema selects the schema-less overload; the
		// remote executor always receives the string, even when it is empty.
		if(schema==null){
			schema="";
		}
		schema=schema.toUpperCase();
		if(dswrap.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(dswrap);
			if(schema.length()==0){
				return oracleDatasource.listtablenames();
			}else{
				return oracleDatasource.listtablenames(schema);
			}
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(dswrap);
			return clientExector.listtablenames(schema);
		}
	}
	public DBTableModel listtablecols(Datasourcewrap dswrap,String schema,String tablename) throws Exception{
		connect(dswrap);
		if(schema==null){
			schema="";
		}
		schema=schema.toUpperCase();
		if(dswrap.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(dswrap);
			if(schema.length()==0){
				return oracleDatasource.listtablecols(tablename);
			}else{
				return oracleDatasource.listtablecols(schema,tablename);
			}
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(dswrap);
			return clientExector.listtablecols(schema,tablename);
		}
	}
	/**
	 * Uses the same schema normalisation and empty-schema dispatch as listtablenames, as do
	 * getPrimarykeyname and getPrimarykeyColumns.
	 */
	public String getSeq(Datasourcewrap ds,String schema,String seqname) throws Exception{
		connect(ds);
		if(schema==null){
			schema="";
		}
		schema=schema.toUpperCase();
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			if(schema.length()==0){
				return oracleDatasource.getSeq(seqname);
			}else{
				return oracleDatasource.getSeq(schema,seqname);
			}
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.getSeq(schema,seqname);
		}
	}
	public String getPrimarykeyname(Datasourcewrap ds,String schema,String tablename) throws Exception{
		connect(ds);
		if(schema==null){
			schema="";
		}
		schema=schema.toUpperCase();
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			if(schema.length()==0){
				return oracleDatasource.getPrimarykeyname(tablename);
			}else{
				return oracleDatasource.getPrimarykeyname(schema,tablename);
			}		
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.getPrimarykeyname(schema,tablename);
		}
	}
	public String[] getPrimarykeyColumns(Datasourcewrap ds,String schema,String tablename) throws Exception{
		connect(ds);
		if(schema==null){
			schema="";
		}
		schema=schema.toUpperCase();
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			if(schema.length()==0){
				return oracleDatasource.getPrimarykeyColumns(tablename);
			}else{
				return oracleDatasource.getPrimarykeyColumns(schema,tablename);
			}	
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.getPrimarykeyColumns(schema,tablename);
		}
	}
	public String getSysdate(Datasourcewrap ds) throws Exception{
		connect(ds);
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);			
			return oracleDatasource.getSysdate();
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.getSysdate();
		}
	}
	/**
	 * Only forwards the actions to the source; this method itself neither commits nor rolls back.
	 */
	public void execSaveactions(Datasourcewrap ds,Vector<DBActionBase> actions) throws Exception{
		connect(ds);
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			oracleDatasource.execSaveactions(actions);
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			clientExector.execSaveactions(actions);
		}
	}
	public DBTableModel select(Datasourcewrap ds,SelectHelper sh,int startrow,int maxrow) throws Exception{
		connect(ds);
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			return oracleDatasource.select(sh,startrow,maxrow);
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.select(sh,startrow,maxrow);
		}
	}
	public Vector<DBTableModel> selectBatch(Datasourcewrap ds,Vector<SelectHelper> shs) throws Exception{
		connect(ds);
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			return oracleDatasource.selectBatch(shs);
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.selectBatch(shs);
		}
	}	
	public Batchparamreturn batchparamSelect(Datasourcewrap ds,Batchparams batchparams) throws Exception{
		connect(ds);
		if(ds.localremote==0){
			OracleDatasource oracleDatasource=createOracleDatasource(ds);	
			return oracleDatasource.batchparamSelect(batchparams);
		}else{
			ClientDatasourceExector  clientExector=clientExectors.get(ds);
			return clientExector.batchparamSelect(batchparams);
		}
	}

	/**
	 * Closes one source and drops it from the cache, so a later connect opens it afresh.
	 */
	public void closeConnection(Datasourcewrap ds){
		if(ds.localremote==0){
			Connection connect=connections.get(ds.connectpoolname);	
			try{
				if(connect!=null)
					connect.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
			// Removed even when close threw, so that connection is never handed out again.
			connections.remove(ds.connectpoolname);
		}else{
			ClientDatasourceExector clientExector=clientExectors.get(ds);
			if(clientExector!=null){
				clientExector.disconnect();
				clientExectors.remove(ds);
			}
		}
	}
	/**
	 * Each connection and executor commits in turn; the first failure is thrown, so the caller
	 * rolls back the rest. Sources already committed stay committed.
	 */
	public void commit() throws Exception{
		// Local connections commit before any remote executor, and within each group the HashMap's
		// iteration order decides which goes first.
		for(Connection connection:connections.values()){
			try{
				connection.commit();
			}catch(SQLException e){
				throw e;
			}
		}
		for(ClientDatasourceExector clientExector:clientExectors.values()){
			try {
				clientExector.commit();
			} catch (Exception e) {
				logger.error("error", e);
				throw e;
			}
		}
	}
	/**
	 * Unlike commit, this keeps going past failures so every source gets its rollback attempt;
	 * errors are only printed or logged.
	 */
	public void rollback(){
		for(Connection connection:connections.values()){
			try{
				connection.rollback();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		for(ClientDatasourceExector clientExector:clientExectors.values()){
			try {
				clientExector.rollback();
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
	}
	/**
	 * Calls no commit or rollback first, then empties both caches; the context can be reused and
	 * will reconnect lazily.
	 */
	public void closeAllConnection(){
		for(Connection connection:connections.values()){
			try{
				connection.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		for(ClientDatasourceExector clientExector:clientExectors.values()){
			clientExector.disconnect();
		}
		connections.clear();
		clientExectors.clear();
	}
	public Userruninfo getUserinfo() {
		return userinfo;
	}
	public void setUserinfo(Userruninfo userinfo) {
		this.userinfo = userinfo;
	}
	/**
	 * Works like connect's local branch but returns the connection, and here a pool failure
	 * propagates unwrapped. Remote sources throw, and any other localremote value gives null.
	 */
	public Connection getLocalconnect(Datasourcewrap datasource) throws Exception{
		if(datasource.localremote==0){
			String connectpoolname=datasource.getConnectpoolname();
			Connection connect=connections.get(connectpoolname);
			if(connect!=null)
				return connect;
			connect= DBConnectPoolFactory.getInstance().getExtConnection(connectpoolname);
			connect.setAutoCommit(false);
			connections.put(connectpoolname,connect);
			return connect;
		}else if(datasource.localremote==1){
			throw new Exception("远程数据源"+datasource.dsname+"不能获得jdbc connection");
		}else{
			return null;
		}
		
	}
	/**
	 * Adds or replaces the connection for a pool name; a connection it replaces is not closed
	 * here.
	 */
	public void setConnectpoolConnection(String connectpoolname,Connection con){
		connections.put(connectpoolname,con);
	}
	/**
	 * Only forgets the connection; it is not closed, committed or rolled back, so the caller owns
	 * it afterwards.
	 */
	public void removeConnectpoolConnection(String connectpoolname){
		connections.remove(connectpoolname);
	}
}
