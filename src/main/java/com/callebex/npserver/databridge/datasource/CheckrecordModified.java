/*
 * Built from a batch select's parameters and its returned model. exec reruns the same SQL with for
 * update on the given connection through OracleDatasource.batchparamSelect. It then compares the
 * row count and every cell as strings, and throws at the first mismatch. toGson and createFromgson
 * carry only sql, params and maxrow through Wrapclass, so after deserializing, setOrgdbmodel must
 * supply the original model before exec runs.
 */
package com.callebex.npserver.databridge.datasource;

import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;
import java.util.Vector;

/**
 * 数据一致性监测：在事务内第二次查询，核对第一次的结果
 * <br>select * from t_xj_invoice where zh='204612' for update
 * <br>执行后，新结果与orgdbmodel逐条逐列比对，
 * <br>一个属性有变化，就抛出一个异常
 */
public class CheckrecordModified extends DBActionBase{
	protected String sql;
	protected Vector<RecordTrunk> params;
	protected int maxrow = 1;
	
	DBTableModel orgdbmodel;
	public CheckrecordModified(){
		
	}
	/**
	 * The params vector is shared with bps by reference, not rebuilt.
	 */
	public CheckrecordModified(Batchparams bps,Batchparamreturn bpreturn){
		sql=bps.sql;
		params=bps.params;
		maxrow=bps.maxrow;
		orgdbmodel=bpreturn.dbmodel;
	}
	@SuppressWarnings("rawtypes")
	public void exec(Connection con) throws Exception {
		Batchparams bps=new Batchparams();
		// For update locks the selected rows until the transaction ends, so the comparison
		// reflects rows that stay as read for the rest of that transaction.
		bps.sql=sql+" for update";
		bps.params=params;
		bps.maxrow=maxrow;
		
		OracleDatasource h=new OracleDatasource();
		h.setCon(con);
		Batchparamreturn bpreturn=h.batchparamSelect(bps);
		// A different row count fails before any cell is compared, e.g. 2 rows originally against
		// 3 now.
		if (bpreturn.dbmodel.getRowCount()!=orgdbmodel.getRowCount()){
			throw new Exception("数据库记录数已发生变化：原"+orgdbmodel.getRowCount()+",现在"+bpreturn.dbmodel.getRowCount()+",sql:"+sql);
		}
		// Rows and columns are matched by position, so the check relies on both selects returning
		// rows in the same order; the column name in the message comes from the original model.
		for (int i=0;i<orgdbmodel.getRowCount();i++){
			RecordTrunk lastrecord=orgdbmodel.getRecordThunk(i);
			RecordTrunk newrecord=bpreturn.dbmodel.getRecordThunk(i);
			for (int j=0;j<orgdbmodel.getColumnCount();j++){
				String lastvalue=lastrecord.getdbValueAt(j);
				String newvalue=newrecord.getdbValueAt(j);
				if (!lastvalue.equals(newvalue)){
					DBColumnDisplayInfo cinfo=orgdbmodel.getDisplaycolumninfos().get(j);
					String colname=cinfo.getColname();
					throw new Exception("数据库记录数已发生变化："+sql+"，列名"+colname+",原值="+lastvalue+"，现值"+newvalue);
				}
			}
		}
		
		
	}
	@Override
	public String toGson() {
		Gson gson = new Gson();
		Wrapclass w=new Wrapclass();
		w.sql=sql;
		w.params=params;
		w.maxrow=maxrow;
		return gson.toJson(w);
	}

	public static  CheckrecordModified createFromgson(String st){
		Gson gson = new Gson();
		Wrapclass w=gson.fromJson(st, Wrapclass.class);
		CheckrecordModified ret=new CheckrecordModified();
		ret.sql=w.sql;
		ret.params=w.params;
		ret.maxrow=w.maxrow;
		return ret;
	}
	protected static class Wrapclass {
		protected String sql;
		protected Vector<RecordTrunk> params;
		protected int maxrow;
	}
	public DBTableModel getOrgdbmodel() {
		return orgdbmodel;
	}
	public void setOrgdbmodel(DBTableModel orgdbmodel) {
		this.orgdbmodel = orgdbmodel;
	}
	
	
}
