/*
 * Holds one database insert as plain fields: the table name and the parallel column, value and
 * type vectors taken from an InsertHelper. exec rebuilds a fresh InsertHelper from those fields
 * and runs the insert on the given connection. createFromgson restores an action from JSON by
 * letting Gson fill the same fields.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.util.InsertHelper;

import java.sql.Connection;
import java.util.Vector;

public class InsertAction extends DBActionBase{

	 

	public InsertAction(InsertHelper ih1) {
		super();
		this.tablename = ih1.getTablename();
		this.colnames = ih1.getColnames();
		this.vars = ih1.getVars();
		this.types = ih1.getTypes();
	}

	protected String tablename = "";
	protected Vector<String> colnames = new Vector<String>();
	protected Vector<String> vars = new Vector<String>();
	protected Vector<String> types = new Vector<String>();

	@Override
	public void exec(Connection con) throws Exception {
		  // A new helper is built on every call, so exec depends only on the fields, which may
		  // have been filled by Gson rather than by the constructor.
		  InsertHelper ih=new InsertHelper(tablename);
		  ih.setColnames(colnames); 
		  ih.setVars(vars);
		  ih.setTypes(types);
		  ih.executeInsert(con);
	}

	@Override
	public String toGson() {
		 
		return super.toGson();
	}

	public static InsertAction createFromgson(String json) {
		 			Gson gs=new Gson() ;
			return gs.fromJson(json, InsertAction.class) ;		 
	}

}
