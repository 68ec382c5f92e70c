/*
 * Saves a whole DBTableModel into one table as a database action. exec sends the model's rows and
 * column info to DBModel2Jdbc.save2DBotherwheres, together with an extra where-clause string. A
 * failed result is turned into an exception. For JSON, only the table name is serialized through
 * Wrap, so the model must be supplied separately when rebuilding with createFromgson.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;

public class SavedbmodelAction extends DBActionBase {
	public SavedbmodelAction( DBTableModel dm,String tablename) {
		super();
		this.dm = dm;
		this.tablename = tablename;
	}
 
	protected DBTableModel dm; 
	protected String tablename;
	
	protected String otherwheres="" ;
	/**
	 * The save runs as user "0". A nonzero result code becomes an Exception with the returned
	 * message, which lets a caller such as execSaveactions roll back.
	 */
	@Override
	public void exec(Connection con) throws Exception {
		Userruninfo uri=new Userruninfo() ;
		uri.setUserid("0") ;
		ResultCommand rc=DBModel2Jdbc.save2DBotherwheres(con, uri, tablename, null, dm.getDisplaycolumninfos(), dm, null,false, otherwheres) ;
		if(rc.getResult()!=0){
			throw new Exception(rc.getMessage()) ;
		}
	}
	public static class Wrap{
		protected String tablename ;
		 
	}
	/**
	 * Only tablename goes into the JSON, and otherwheres is not carried over.
	 */
	@Override
	public String toGson() {
		Wrap w=new Wrap() ;
		w.tablename=this.tablename ;
		
		Gson gs=new Gson() ;
		return gs.toJson(w) ;
	}
	public  static  SavedbmodelAction createFromgson(DBTableModel sdm,String json){
		Gson gs=new Gson() ;
		Wrap w=gs.fromJson(json, Wrap.class) ;
		return new SavedbmodelAction(sdm, w.tablename);
		
	}
	public DBTableModel getDm() {
		return dm;
	}
	public void setDm(DBTableModel dm) {
		this.dm = dm;
	}
	public String getTablename() {
		return tablename;
	}
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	public String getOtherwheres() {
		return otherwheres;
	}
	public void setOtherwheres(String otherwheres) {
		this.otherwheres = otherwheres;
	}
	
}
