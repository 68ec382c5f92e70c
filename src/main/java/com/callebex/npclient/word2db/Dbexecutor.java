/*
 * Applies a TableDef to an Oracle schema through the given connection. execute creates the table,
 * or, when it already exists, adds or modifies each column. It then records the table and column
 * display names in sys_table_cn and sys_column_cn. Each statement is committed on its own, so a
 * failure part-way leaves the earlier steps applied.
 */
package com.callebex.npclient.word2db;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;

public class Dbexecutor {
	/**
	 * 表是否存在
	 */
	public boolean tableExists(Connection con, String tn) throws Exception {
		// Oracle stores unquoted table names in upper case in user_tables, so the name is
		// upper-cased before the lookup.
		tn = tn.toUpperCase();
		
		SelectHelper sh = new SelectHelper("select * from user_tables t where t.TABLE_NAME=?");
		sh.bindParam(tn);
		DBTableModel dm = sh.executeSelect(con);
		return dm.getRowCount() > 0;
	}

	public void execute(Connection con, TableDef tableinfo) throws Exception {
		if (tableExists(con, tableinfo.name.toUpperCase())) {
			addColumns(con, tableinfo);
		} else {
			createTable(con, tableinfo);
		}
		saveChineseNames(con, tableinfo);
	}

	/**
	 * 创建表
	 */
	private void createTable(Connection con, TableDef tableinfo) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("create table ").append(tableinfo.name).append("(");
		// For columns A NUMBER and B DATE the text becomes create table T(\n\tA NUMBER,\n\tB
		// DATE). The comma separator is written before every column after the first.
		int i = 0;
		for (ColumnDef cf : tableinfo.columns) {
			if (i > 0) {
				sql.append(",\n");
			} else {
				sql.append("\n");
			}
			sql.append("\t").append(cf.name).append(" ").append(cf.type);
			i++;
		}
		sql.append(")");
		UpdateHelper uh = new UpdateHelper(sql.toString());
		uh.executeUpdate(con);
		con.commit();
		return;
	}

	/**
	 * 添加列
	 */
	private void addColumns(Connection con, TableDef tableinfo) throws Exception {
		StringBuffer sql = new StringBuffer();
		for (ColumnDef cf : tableinfo.columns) {
			// The buffer is reset for each column, and each ALTER is committed separately, so
			// columns handled before a failure stay applied.
			sql.delete(0, sql.length());
			sql.append("alter table ").append(tableinfo.name).append(" ");
			sql.append(" add ").append(cf.name).append(" ").append(cf.type);
			UpdateHelper uh = new UpdateHelper(sql.toString());
			try {
				uh.executeUpdate(con);
				con.commit();
			} catch (Exception e) {
				// When the column already exists, the same definition is reissued as modify, so
				// its type becomes cf.type. Any other error is rethrown and ends the loop.
				con.rollback();
				if(e.getMessage().indexOf("ORA-01430")>=0){//列已存在
					sql.delete(0, sql.length());
					sql.append("alter table ").append(tableinfo.name).append(" ");
					sql.append(" modify ").append(cf.name).append(" ").append(cf.type);
					uh = new UpdateHelper(sql.toString());
					uh.executeUpdate(con);
					con.commit();
				}else{
					throw e;
				}
			}
		}
	}
	
	void saveChineseNames(Connection con,TableDef tableinfo)throws Exception{
		InsertHelper ih=new InsertHelper("sys_table_cn");
		String tablename=tableinfo.name.toUpperCase();
		ih.bindParam("tablename", tablename);
		ih.bindParam("cnname",tableinfo.cnName);
		
		try {
			ih.executeInsert(con);
		} catch (Exception e) {
			con.rollback();
			// ORA-00001 is Oracle's unique-constraint violation, meaning a row for this table
			// already exists. That row is updated instead, and only when cnName is non-empty, so
			// an empty name never overwrites a stored one.
			if(e.getMessage().indexOf("ORA-00001")>=0){
				UpdateHelper uh=new UpdateHelper("update sys_table_cn set cnname=? where tablename=?");
				uh.bindParam(tableinfo.cnName);
				uh.bindParam(tablename);
				if(tableinfo.cnName.length()>0){
					uh.executeUpdate(con);
				}
			}else{
				throw e;
			}
		}
		con.commit();
		
		// Column rows are keyed by the upper-cased table and column names. cf.title fills both
		// cntitle and cnname. The same insert-then-update fallback applies, with a commit after
		// each column.
		for(ColumnDef cf:tableinfo.columns){
			ih=new InsertHelper("sys_column_cn");
			ih.bindParam("tablename", tablename);
			ih.bindParam("colname", cf.name.toUpperCase());
			ih.bindParam("cntitle", cf.title);
			ih.bindParam("cnname", cf.title);
			
			try {
				ih.executeInsert(con);
			} catch (Exception e) {
				con.rollback();
				if(e.getMessage().indexOf("ORA-00001")>=0){
					UpdateHelper uh=new UpdateHelper("update sys_column_cn set cntitle=?,cnname=? where tablename=? and colname=?");
					uh.bindParam(cf.title);
					uh.bindParam(cf.title);
					uh.bindParam(tablename);
					uh.bindParam(cf.name.toUpperCase());
					if(cf.title.length()>0){
						uh.executeUpdate(con);
					}
				}else{
					throw e;
				}
			}
			con.commit();
		}
	}
}
