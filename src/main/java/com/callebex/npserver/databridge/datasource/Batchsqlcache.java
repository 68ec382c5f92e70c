/*
 * Caches result rows of one SQL statement under string keys. addKeyrow copies a source row into
 * one shared model and records its row number under the key; getKeyrecords builds a fresh model
 * from the rows recorded for a key. Both methods lock the instance, so adds and reads don't
 * interleave.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.Vector;

public class Batchsqlcache {
	String sql="";
	public DBTableModel dbmodel;
	public  HashMap<String,Vector<Integer>> rowmap=new HashMap();
	
	public Batchsqlcache(String sql){
		this.sql=sql;
	}
	/**
	 * The first call fixes the column structure from srcmodel, so later source models must share
	 * that layout. rn is read before appending, so it is the new row's index: with 3 cached rows
	 * the new one gets 3. Repeating a key appends to its list.
	 */
	public synchronized void addKeyrow(String key,DBTableModel srcmodel,int row){
		if (dbmodel==null){
			dbmodel=srcmodel.copyStruct();
		}
		RecordTrunk rt=srcmodel.getRecordThunk(row);
		rt=rt.copy();
		int rn=dbmodel.getRowCount();
		dbmodel.appendRecord(rt);
		Vector<Integer> v=rowmap.get(key);
		if (v==null){
			v=new Vector();
			rowmap.put(key, v);
		}
		v.add(rn);
	}
	/**
	 * Returns null when nothing was ever cached or when the key has no rows. Otherwise each stored
	 * record goes through copy() before it is added to the new model.
	 */
	public synchronized DBTableModel getKeyrecords(String key){
		if (dbmodel==null){
			return null;
		}
		DBTableModel model=dbmodel.copyStruct();
		Vector<Integer> v=rowmap.get(key);
		if (v==null||v.size()==0){
			return null;
		}
		for (int rn:v){
			RecordTrunk rt=dbmodel.getRecordThunk(rn);
			model.addRecord(rt.copy());
		}
		return model;
		
	}
}
