/*
 * Holds a result table as ordered column descriptors plus one record per row. Reads and writes by
 * name map the name through getColumnindex to a position in displaycolumninfos, then use that
 * position to index the row's RecordTrunkJson. Writes therefore land in the record's edit map, and
 * getItemDbValue still sees the loaded value.
 */
package com.callebex.npclient.json;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import lombok.Data;

import org.apache.log4j.Category;

@Data
public class DBTableModelJson {
	/**
	 * A column's position here is the index used into every row's values.
	 */
	protected Vector<DBColumnDisplayInfoJson> displaycolumninfos=new Vector();//显示列信息
	public int getRowCount(){
		return recs.size();
	}
	protected Vector<RecordTrunkJson> recs=new Vector();

	public Vector<DBColumnDisplayInfoJson> getDisplaycolumninfos() {
		return displaycolumninfos;
	}

	public void setDisplaycolumninfos(Vector<DBColumnDisplayInfoJson> displaycolumninfos) {
		this.displaycolumninfos = displaycolumninfos;
	}

	/**
	 * An unknown name is logged and returns null, while a bad row index throws from Vector.get.
	 */
	public String getItemValue(int row, String colname) {
		int colindex = getColumnindex(colname);
		if (colindex < 0) {
			Category.getInstance(this.getClass()).error("找不到列" + colname);
			return null;
		}
		return getItemValue(row, colindex);
	}

	public  String getItemValue(int row, int col){
		return getRecordThunk(row).get(col);
	}
 
	
	public String getItemDbValue(int row, int col) {
		return getRecordThunk(row).getdbvalue(col);
	}
	
	public RecordTrunkJson getRecordThunk(int row){
		return recs.get(row);
	}
	
	public void setItemValue(int row, String colname, String value) {
		int colindex = getColumnindex(colname);
		if (colindex < 0) {
			Category.getInstance(this.getClass()).error("找不到列" + colname);
			return ;
		}
		setItemValue(row, colindex,value);
	}
	public void setItemValue(int row, int col,String value) {
		getRecordThunk(row).set(col,value);
	}

	/**
	 * Matching ignores case and the first match wins, so "GOODSID" finds "goodsid"; no match
	 * returns -1 and a null colname throws.
	 */
	public int getColumnindex(String colname) {
		int index = 0;
		for (Enumeration e = displaycolumninfos.elements(); e.hasMoreElements();) {
			DBColumnDisplayInfoJson info = (DBColumnDisplayInfoJson) e.nextElement();
			if (colname.equalsIgnoreCase(info.getColname())) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public int getdbStatus(int row) {
		RecordTrunkJson thunk=getRecordThunk(row);
		return thunk.getdbstatus();
	}


	public DBColumnDisplayInfoJson getDBColumnDisplayInfo(String editname) {
		for (Iterator<DBColumnDisplayInfoJson> it=displaycolumninfos.iterator();it.hasNext();){
			DBColumnDisplayInfoJson info=it.next();
			if (info.getColname().equalsIgnoreCase(editname)) return info;
		}
		return null;
	}
	
	/**
	 * 返回行的临时pkid，尚未设置时用当前时间、随机数与行号生成并保存
	 */
	public String getTmppkid(int row) {
		RecordTrunkJson rec=getRecordThunk(row);
		String tmppkid=rec.getTmppkid();
		if (tmppkid==null || tmppkid.length()==0){
			Random r=new Random(System.currentTimeMillis());
			// Example: a clock of 5000 ms and a random 42 for row 7 give 5042 followed by 7, the
			// id "50427", and it is stored so later calls return the same id.
			long rndlong=System.currentTimeMillis()+r.nextInt(10000);
			tmppkid=String.valueOf(rndlong)+String.valueOf(row);
			rec.setTmppkid(tmppkid);
		}
		return tmppkid;
	}

	public Vector<RecordTrunkJson> getRecs() {
		return recs;
	}

	public void setRecs(Vector<RecordTrunkJson> recs) {
		this.recs = recs;
	}
}
