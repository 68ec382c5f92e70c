/*
 * Imports the rows of a DBTableModel into a table, deciding for each row whether to insert it,
 * update it or leave it alone. batchInsertupdate hands off to insertOrUpdateBatch, which runs a
 * caller-supplied lookup query per row and uses copyChangedValues to compare the row with the
 * stored one. It then marks each row's db status: 1 for new, 2 for changed, 0 for unchanged. Rows
 * marked 1 are gathered into a structural clone and written by insertBatch as one JDBC batch. Rows
 * marked 2 go through DBModel2Jdbc.save2DB, but only under the insertupdate option. Everything
 * runs on the caller's Connection, and no commit or rollback is issued here.
 */
package com.callebex.np.communicate;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.TablepkHelper;
import com.callebex.npserver.jms.ExpimptableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 批量inset或update辅助类
 * 
 */
public class BatchinsertHelper {
  
	/**
	 * Public entry point that only reorders its arguments. checkuniquesql must take exactly
	 * uniquecols.length parameters, which are bound in array order from each row.
	 */
	public static void batchInsertupdate(Connection con,String tablename,
			DBTableModel dbmodel,ExpimptableInfo.ImportOption importoption,String checkuniquesql,
			String[] uniquecols) throws Exception{
		insertOrUpdateBatch(con,tablename,dbmodel,checkuniquesql,uniquecols,importoption);
	}
	
  /**
   * Builds one insert statement from the model's column list, then binds every row and executes
   * all of them as a single batch. A column takes part only if it is a database column of a
   * supported type, is updateable, and appears upper-cased in the table's real column names.
   */
  private static void insertBatch(Connection con,String tablename,
      DBTableModel dbmodel) throws Exception {
    Category cat = Category.getInstance(BatchinsertHelper.class);
    HashMap columnnames = TablepkHelper.getColumnnames(con, tablename);
    StringBuffer errsqlsb = new StringBuffer();
    int updaterec = 0;
	String dbcolumnname = "";
	String dbcolname = "";
	
    String importString = "insert";

    StringBuffer sqlbuffer = new StringBuffer();
	sqlbuffer.append("insert into "+tablename+"(");
    StringBuffer tmp1 = new StringBuffer();
    StringBuffer tmp2 = new StringBuffer();
    //构造insert string,从datamodel获取.
    Vector vect = dbmodel.getDisplaycolumninfos();
    Enumeration enumeration = vect.elements();
    boolean systimemodified = false;
    int colindex = 0;
    while (enumeration.hasMoreElements()) {
      DBColumnDisplayInfo columndisplayinfo = (DBColumnDisplayInfo)
          enumeration.nextElement();
      if ( (!columndisplayinfo.isDbcolumn()) ||
          (!DBModel2Jdbc.isSupportedColtype(columndisplayinfo.getColtype())) ||
          (!columndisplayinfo.isUpdateable())) {
        continue;
      }
      dbcolumnname = columndisplayinfo.getColname();
      if (!columnnames.containsKey(dbcolumnname.toUpperCase())) {
        continue;
      }
      //如果此列有修改时间戳列，则在构造insert语句时自动加入修改日期
      if (columndisplayinfo.isUpdateable() &&
          dbcolumnname.equalsIgnoreCase("sys_modifydate")) {
        if (tmp1.length() > 0) {
          tmp1.append(",");
          tmp2.append(",");
        }
        tmp1.append(columndisplayinfo.getColname());
        tmp2.append("sysdate");
        systimemodified=true;
      }
      else{
            if(tmp1.length()>0){
              tmp1.append(",");
              tmp2.append(",");
            }
            colindex++;
            tmp1.append(columndisplayinfo.getColname());
       	  tmp2.append(DBModel2Jdbc.sqlValueOf(columndisplayinfo));
      }
    }
    sqlbuffer.append(tmp1.toString());
    sqlbuffer.append(")values(");
    sqlbuffer.append(tmp2.toString());
    sqlbuffer.append(")");
    String sqlstring = sqlbuffer.toString();
    cat.debug("batch insert sql:"+sqlstring);
    PreparedStatement psmt = null;
      psmt = con.prepareStatement(sqlstring);
      try {
    	// Parameter indexes are recounted for each row using the same filters and order as the
    	// column pass above, plus the sys_modifydate skip. If one filter is changed without the
    	// other, values are bound to the wrong placeholder.
    	for(int rownum=0; rownum<dbmodel.getRowCount();rownum++){
    		//处理insertstring中的变量
    		enumeration = vect.elements();
    		colindex=0;
    		  while (enumeration.hasMoreElements()) {
    		      DBColumnDisplayInfo columndisplayinfo = (DBColumnDisplayInfo)
    		          enumeration.nextElement();
    		      //非数据库列、不支持的类型或不可更新的列,直接跳过
    		      if ( (!columndisplayinfo.isDbcolumn()) ||
    		          (!DBModel2Jdbc.isSupportedColtype(columndisplayinfo.getColtype())) ||
    		          (!columndisplayinfo.isUpdateable()) ) {
    		        continue;
    		      }

    		      dbcolname = columndisplayinfo.getColname();
    		      if (!columnnames.containsKey(dbcolname.toUpperCase())) {
    		        continue;
    		      }
    		      //   如果是系统修改时间戳，也跳过
    		      if (dbcolname.equalsIgnoreCase("sys_modifydate")) {
    		        continue;
    		      }
    		      String strOldvalue = "";
 		      colindex++;
		      strOldvalue = dbmodel.getItemValueWithoutformat(rownum,dbcolname);
		      //通常oracle表如果有主键,使用序列自动填充.
		      if(columndisplayinfo.getSeqname().length()>0){
		    	  strOldvalue = DBModel2Jdbc.getSeqvalue(con,columndisplayinfo.getSeqname());
		    	  dbmodel.setItemValue(rownum,columndisplayinfo.getColname(),strOldvalue);
		      }
 		      String newcolvalue = DBModel2Jdbc.formatValue(columndisplayinfo, strOldvalue);
 		      // An empty formatted value is bound as an empty string. A failure while binding it
 		      // is logged and swallowed, so the row is still added to the batch.
 		      if (newcolvalue.length()==0){
		    	  try{
					psmt.setString(colindex, "");
		    	  }catch(Exception e){
		    		  cat.error("Error",e);
		    	  }
		      }else{
				psmt.setString(colindex, newcolvalue);
		      }
    		  }	
 			psmt.addBatch();

    	}
          // All rows reach the database in one executeBatch call after the loop. The finally block
          // clears and closes the statement even when binding or execution throws.
          int[] results = psmt.executeBatch();
      }
      finally {
        if (psmt != null) {
          psmt.clearBatch();
          psmt.close();
          psmt=null;
        }
      }

  }	
	
	/**
	 * Example with uniquecols {"code"} and a row whose code is A01. No stored match gives status 1
	 * and an insert. A match whose other values differ gives status 2 and an update under
	 * insertupdate. An identical match gives status 0 and no write.
	 */
	private static void insertOrUpdateBatch(Connection con,String tablename,
				DBTableModel dbmodel,String importuniquesql,String[] importuniquecols,ExpimptableInfo.ImportOption importoption) throws Exception{
	    // 检查importuniquesql，直接从db中取出db值
	    // 如果rs没有记录，设置此条为insert的，否则为update的
	    Category cat = Category.getInstance(BatchinsertHelper.class);
	    cat.debug("导入检查唯一："+importuniquesql);
	    //检查sql参数和变量是否一致
	    for (String col:importuniquecols){
	    	int colindex = dbmodel.getColumnindex(col);
	    	if(colindex<0){
	    		throw new Exception("导入参数错误，dbmodel没有唯一列"+col);
	    	}
	    }
	    PreparedStatement importchkstatement = null;
	    try {
	      importchkstatement = con.prepareStatement(importuniquesql);
	      for(int rownum=0;rownum<dbmodel.getRowCount();rownum++){
	    	for (int i=0;i<importuniquecols.length;i++){
	    		importchkstatement.setString(i+1,dbmodel.getItemValue(rownum,importuniquecols[i]));
	    	}  
	        ResultSet tmprs = importchkstatement.executeQuery();
	        // All that matters is whether the lookup returned a row; only the first returned row,
	        // index 0, is compared.
	        DBTableModel tmpmodel = DBModel2Jdbc.createFromRS(tmprs,0, 999999);
	        if(tmpmodel.getRowCount()>0){
	        	//检查实际有没有更改
	        	boolean changed = copyChangedValues(tmpmodel,0,dbmodel,rownum);
	        	if(changed){
	        		dbmodel.setdbStatus(rownum,2);
	        	}else{
	          // With no differences, the row is re-bound to the stored values, and status 0 keeps
	          // it out of both the insert set and the update set.
	          dbmodel.bindDbmodeldbvalue(rownum,tmpmodel,0);
	          dbmodel.setdbStatus(rownum,0);
	        	}
	        }else{
	        	dbmodel.setdbStatus(rownum,1);  
	        }
	    	tmprs.close();
	    	
	      }

          //为dbmodel按new/下载的nochange分两个table，然后分别save一次
	    }finally {
	      if (importchkstatement != null) {
		      importchkstatement.close();
	      }
	    }
	    
	    cat.debug("tablename="+tablename+",importuniquesql="+importuniquesql);
	    
	    //将新的记录过来进行insert
	    DBTableModel insertdbmodel = dbmodel.copyStruct();
	    for (int i = 0, iend = dbmodel.getRowCount(); i < iend; i++) {
	    	RecordTrunk rt = dbmodel.getRecordThunk(i);
		    //  如果是新记录
		    if (rt.getDbstatus()==1){
		        insertdbmodel.getDataVector().add(rt);
		    }
	          }
	    cat.debug("将要批量insert "+tablename+"记录数="+insertdbmodel.getRowCount());
	    if(insertdbmodel.getRowCount()>0){
	    	insertBatch(con,tablename,insertdbmodel);
	    }
	    
	    //将更改了的记录过来进行update
	    DBTableModel updatedbmodel = dbmodel.copyStruct();
	    for (int i = 0, iend = dbmodel.getRowCount(); i < iend; i++) {
	    	RecordTrunk rt = dbmodel.getRecordThunk(i);
		    //  如果是更改了的记录
		    if (rt.getDbstatus()==2){
		        updatedbmodel.getDataVector().add(rt);
		    }
	          }
      // Under any other option, changed rows are collected and logged but never written.
      if (importoption == ExpimptableInfo.ImportOption.insertupdate) {
          cat.debug("将要批量update "+tablename+"记录数="+updatedbmodel.getRowCount());
          if(updatedbmodel.getRowCount()>0){
    	      //按importuniquecols设置dbmodel的pk
    	      for(String pkcol:importuniquecols){
    	    	  updatedbmodel.getDBColumnDisplayInfo(pkcol).setIspk(true);
    	      }
	    	ResultCommand rc = DBModel2Jdbc.save2DB(con, new Userruninfo(), tablename, null, updatedbmodel.getDisplaycolumninfos(),
	    			updatedbmodel, null, false);
	    	// A non-zero result aborts with save2DB's message; rows already inserted by
	    	// insertBatch are not undone here.
	    	if(rc.getResult()!=0){
	    		throw new Exception(rc.getMessage());
	    	}
	      }
      }
	}

	/**
	 * 将同步字段赋值.
	 * 
	 * @param orgdbmodel
	 * @param orowindex
	 * @param newdbmodel
	 * @param nrowindex
	 * @return 是否内容已经修改过.
	 */
	private static boolean copyChangedValues(DBTableModel orgdbmodel,
			int orowindex, DBTableModel newdbmodel, int nrowindex) {
		// Treats orgdbmodel as the stored row and newdbmodel as the imported row, matching columns
		// by database name. It skips sys_modifydate and any column absent from the import. Each
		// matched column's db value is overwritten with the stored value, so the comparison
		// baseline is the database.
		boolean changed = false; 
		for (int i = 0, iend = orgdbmodel.getColumnCount(); i < iend; i++) {
			String colname = orgdbmodel.getColumnDBName(i);
			if (!"sys_modifydate".equalsIgnoreCase(colname)) {
				//在原始dbmodel中获取column/value
				int colindex = newdbmodel.getColumnindex(colname);
				if (colindex >=0){
					//物理内存中,colindex和displaycolumninfos的index是一致的.
					DBColumnDisplayInfo dcdi = newdbmodel.getDisplaycolumninfos().elementAt(
							colindex);
					RecordTrunk rt = newdbmodel.getRecordThunk(nrowindex);
					String oldvalue =orgdbmodel.getItemValue(orowindex,colname);
					String nvalue = newdbmodel.getItemValue(nrowindex,colindex);
					//在新dbmodel的storagedata和olddata值同步为原始dbmodel中的值，因此第一次不会被认为是"修改"过
					rt.setdbValueAt(colindex, oldvalue);
					//如果不是seqname，则检查是否修改过
					if(!oldvalue.equals(nvalue)){
						if (dcdi.getSeqname().length() ==0){
							changed = true;
						//重新设置新值,使其被视为修改
						newdbmodel.setItemValue(nrowindex,colindex, nvalue);
						}
					}
				}
			}
		}
		return changed;
	}
}
