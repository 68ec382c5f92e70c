/*
 * Carries a query's SQL text, bind values and paging window between a SelectHelper and JSON. The
 * copy constructor lifts the four values out, toGson serializes the wrapper's fields,
 * createFromgson parses them back, and createSelecthelper rebuilds an equivalent SelectHelper on
 * the far side.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.util.SelectHelper;

import java.util.Vector;

public class SelecthelpWrap {
	protected String sql;
    protected Vector<String> vars;
    protected int startrow;
    protected int maxrow;
    /**
     * createFromgson relies on Gson building instances through this no-argument constructor before
     * it fills the fields.
     */
    public SelecthelpWrap(){
    	
    }
    public SelecthelpWrap(SelectHelper sh){
    	this.sql=sh.getSql();
    	this.vars=sh.getVars();
    	this.startrow=sh.getStartrow();
    	this.maxrow=sh.getMaxrow();
    } 
    public String toGson(){
    	Gson gson=new Gson();
    	return gson.toJson(this);
    }
	
    public SelectHelper createSelecthelper(){
    	SelectHelper sh=new SelectHelper(this.sql);
    	sh.setVars(this.vars);
    	sh.setStartrow(this.startrow);
    	sh.setMaxrow(this.maxrow);
    	return sh;
    }
	public static SelecthelpWrap createFromgson(String gson) {
		Gson g=new Gson();
		return g.fromJson(gson,SelecthelpWrap.class);
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Vector<String> getVars() {
		return vars;
	}

	public void setVars(Vector<String> vars) {
		this.vars = vars;
	}

	public int getStartrow() {
		return startrow;
	}

	public void setStartrow(int startrow) {
		this.startrow = startrow;
	}

	public int getMaxrow() {
		return maxrow;
	}

	public void setMaxrow(int maxrow) {
		this.maxrow = maxrow;
	}
}
