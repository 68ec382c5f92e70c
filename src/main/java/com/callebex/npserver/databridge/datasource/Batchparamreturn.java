/*
 * Holds the result of a parameterised batch select and serializes it with Gson. main only builds a
 * one-entry sample and serializes it, then drops the string.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.Vector;

public class Batchparamreturn {
	/**
	 * transient makes Gson leave the table model out of toGson, so only rowmap and usecache reach
	 * the JSON.
	 */
	public transient DBTableModel dbmodel;
	public HashMap<Integer,Vector<Integer>> rowmap=new HashMap();
	public boolean usecache=false; //本返回结果是否来自内存缓存

	public String toGson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public static void main(String[] args){
		Batchparamreturn batchreturn=new Batchparamreturn();
		batchreturn.dbmodel=null;
		Vector<Integer>v=new Vector<>();
		v.add(2);
		batchreturn.rowmap.put(1, v);
		batchreturn.toGson();
	}
	
	
}
