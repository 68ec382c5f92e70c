/*
 * The contract for a database source of type oracle, sqlserver or remote. A source connects from a
 * parameter map or a connection pool, runs paged selects, applies a list of save actions, and
 * reads table, column, sequence, primary key and date metadata. It also runs grouped or
 * parameterised batch selects and is closed when done. Each metadata call has a form that takes a
 * schema and one that doesn't.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectpoolIF;

import java.util.HashMap;
import java.util.Vector;

public interface DatasourceIF {
	public final static String TYPE_ORACLE="oracle";
	public final static String TYPE_SQLSERVER="sqlserver";
	public final static String TYPE_REMOTE="remote";
	
	public String getType() ;
	public void connect(HashMap<String,String>  params)throws Exception;
	public void connect(DBConnectpoolIF pool)throws Exception;
	/**
	 * select
	 * @param sql
	 * @param startrow  从0开始
	 * @param maxrow   maxrow:1表示查唯一记录
	 * @return
	 * @throws Exception
	 */
	public DBTableModel select(String sql,int startrow,int maxrow) throws Exception;
	public DBTableModel select(SelectHelper s,int startrow,int maxrow) throws Exception;
	/**
	 * Actions such as ConstraintcheckAction and CheckrecordModified signal failure by throwing
	 * from their exec(Connection).
	 */
	public void execSaveactions(Vector<DBActionBase> actions) throws Exception ;
	public void close()throws Exception;

	public DBTableModel  listtablenames()throws Exception;
	public DBTableModel  listtablenames(String schema)throws Exception;
	public DBTableModel  listtablecols(String tablename)throws Exception;
	public DBTableModel  listtablecols(String schema,String tablename)throws Exception;
	public String  getSeq(String seqname)throws Exception;
	public String  getSeq(String schema,String seqname)throws Exception;
	public String  getPrimarykeyname(String tablename)throws Exception;
	public String  getPrimarykeyname(String schema,String tablename)throws Exception;
	
	public String[]  getPrimarykeyColumns(String tablename)throws Exception;
	public String[]  getPrimarykeyColumns(String schema,String tablename)throws Exception;
	
	public String getSysdate()throws Exception;
	public Vector<DBTableModel> selectBatch(Vector<SelectHelper> sels)throws Exception;
	
	/**
	 * CheckrecordModified calls this on an Oracle source to rerun a select with for update, then
	 * compares the returned dbmodel with the one from the first run.
	 */
	public Batchparamreturn batchparamSelect(Batchparams p) throws Exception;
	
}
