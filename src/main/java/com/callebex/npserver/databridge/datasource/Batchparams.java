/*
 * Describes one batch select: an SQL text, a list of parameter records, a row limit and a cache
 * flag. createParamdbmodel turns the parameter records into a table model, and toString renders
 * the SQL, the count and each record as text.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class Batchparams {
	public String sql;
	public Vector<RecordTrunk> params = new Vector<RecordTrunk>();
	public int  maxrow=1;
	public boolean usecache=false;

	public DBTableModel createParamdbmodel() {
		int colcount=0;
		// The column count comes from the first record only; with no params the model has zero
		// columns and no rows.
		if (params.size()>0){
			colcount = params.elementAt(0).size();
		}
		Vector columninfos = new Vector();
		// Every column is named c plus its index and typed varchar, whatever the values hold; for
		// example, records of two values give columns c0 and c1.
		for (int i = 0; i < colcount; i++) {
			DBColumnDisplayInfo cd = new DBColumnDisplayInfo("c" + i,
					"varchar");
			columninfos.add(cd);
		}
		DBTableModel model = new DBTableModel(columninfos);
		for (RecordTrunk param : params) {
			model.appendRecord(param);
		}
		return model;
	}
	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append("Batchparams,sql="+sql).append("paramcount="+params.size());
		for (int i=0;i<params.size();i++){
			RecordTrunk r=params.get(i);
			sb.append("\n").append(r);
		}
		return sb.toString();
	}
}
