/*
 * Tests whether one row of a table can be deleted while another connection holds an uncommitted
 * insert into it, and if not, reports which table the locks name. scanlock first reads one row on
 * `con` to check the table has data and to get its column structure. It then fills a new row,
 * giving primary key columns "-9" and foreign key columns values from a referenced row, and saves
 * it on `con`. Next a DeleteRowThread deletes on `selectcon`, and a latch is awaited for 500 ms. A
 * timeout triggers a v$lock query limited to the two sessions, and `con` is rolled back at the end
 * of that path. createFkindexsql separately builds create index statements for a detail table's
 * foreign key columns.
 */
package com.callebex.npclient.scanlock;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import com.callebex.sql.postgres.ToPostgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 锁表异常扫描
 *
 */
public class Scanlocker {
	/**
	 * @param con
	 * @param selectcon
	 * @param tablename
	 * @return 如果为null,说明其它异常，如果返回的是表名，该表被锁定
	 * @throws Exception 
	 */
	public String scanlock(Connection con,Connection selectcon,String tablename) throws Exception{
		// The rownum filter reads at most one row; it is only used to check that the table has
		// data and to obtain the column layout of the row inserted below.
		String sql=""
				+"select * from "+tablename
				+" where rownum=1"
		;
			SelectHelper selectHelper=new SelectHelper(sql);
			
			DBTableModel dbtablemodel=selectHelper.executeSelect(con);
			
			if(dbtablemodel.getRowCount()==0){
				throw new Exception("表中无记录，无法测试"+tablename);
			
			}
			
			
			// The fetched row is dropped and one empty row is appended, so row 0 becomes the
			// synthetic record whose key columns are filled in below.
			dbtablemodel.clearAll();
			
			dbtablemodel.appendRow();
			// Both session ids are read before the insert so the later v$lock query can be limited
			// to exactly these two sessions.
			String sessid1=getSessionId(con);
			String sessid2=getSessionId(selectcon);
			//根据主外键进行赋值
			SelectHelper constraintSelect=new SelectHelper(""
				+"select c.constraint_name,c.constraint_type,c.r_constraint_name"
				+" from user_constraints c where c.table_name=upper(?)");
			constraintSelect.bindParam(tablename);
			DBTableModel constraintsInfodbmodel=constraintSelect.executeSelect(con);
			// Each constraint of the table is handled by type: 'P' sets its columns to "-9", 'R'
			// copies values from a row of the referenced table, and all other types are ignored.
			for(int i=0;i<constraintsInfodbmodel.getRowCount();i++){
				String constraint_name=constraintsInfodbmodel.getItemValue(i, "constraint_name");
				String constraint_type=constraintsInfodbmodel.getItemValue(i, "constraint_type");
				String r_constraint_name=constraintsInfodbmodel.getItemValue(i, "r_constraint_name");
				if(constraint_type.equals("P")){
					//如果是主键，设为-9
					
					SelectHelper ccSelect=new SelectHelper("select * from user_cons_columns t"
							+" where t.constraint_name=? order by position");
					ccSelect.bindParam(constraint_name);
					DBTableModel ccdbmodel=ccSelect.executeSelect(con);
					markPrimaryKeys(dbtablemodel, ccdbmodel);
				}else if(constraint_type.equals("R")){
					//找外键对应的主键
					SelectHelper ccSelect=new SelectHelper("select * from user_cons_columns t"
							+" where t.constraint_name=? order by position");
					ccSelect.bindParam(constraint_name);
					DBTableModel ccdbmodel=ccSelect.executeSelect(con);//得到外键字段明细
					
					SelectHelper ccSelect2=new SelectHelper("select * from user_cons_columns t"
							+" where t.constraint_name=? order by position");
					ccSelect2.bindParam(r_constraint_name);
					DBTableModel ccdbmodel2=ccSelect2.executeSelect(con);//得到主键字段明细
					StringBuffer condsql=new StringBuffer();
					String column_name="";
					String rtablename="";
					// This joins the referenced key columns in position order; every row of one
					// constraint belongs to one table, so rtablename is that table.
					for(int j=0;j<ccdbmodel2.getRowCount();j++){
						rtablename=ccdbmodel2.getItemValue(j, "table_name");
						column_name=ccdbmodel2.getItemValue(j, "column_name");
						if(condsql.length()>0)condsql.append(",");
						condsql.append(column_name);
					}
					//把主键数据拖过来
					String primaryKeyCondsql=
						"select "+condsql.toString()
							+" from "+rtablename
							+" where rownum=1";
					SelectHelper primaryKeyValueSelectHelper
						=new SelectHelper(primaryKeyCondsql);
					DBTableModel primaryKeyValuedbmodel
						=primaryKeyValueSelectHelper.executeSelect(con);
					//给当前外键赋值
					if(primaryKeyValuedbmodel.getRowCount()>0)for(int j=0;j<ccdbmodel.getRowCount();j++){
						column_name=ccdbmodel.getItemValue(j, "column_name");
						dbtablemodel.setItemValue(0, column_name
								, primaryKeyValuedbmodel.getItemValue(0, j));
					}
				}
			}
			// The synthetic row is inserted through `con` and stays uncommitted; a nonzero result
			// code means the insert failed.
			ResultCommand result=DBModel2Jdbc.save2DB(con
					, new Userruninfo(), tablename, tablename+""
					, dbtablemodel.getDisplaycolumninfos()
					, dbtablemodel, null, false);

				if(result.getResult()!=0){
					con.rollback();
					throw new Exception("插入表失败，无法继续测试 "+tablename
							+","+result.getMessage());
				}else{
					//锁表以后删表操作，删不了比任何异常都有趣，多显示一些。
					try{
						//这里发出删除命令，锁表，看能否查询到真正锁定的表
						CountDownLatch latch = new CountDownLatch(1);//闭锁
						// The delete runs on the second session in a daemon thread, so a delete
						// that stays blocked does not keep the JVM alive after the wait gives up.
						DeleteRowThread dt=new DeleteRowThread(tablename, latch,selectcon);
						dt.setDaemon(true);
						dt.start();
						// await returns false when 500 ms pass before the thread counts down, and
						// that timeout is read as the delete being blocked by a lock.
						boolean bl=latch.await(500, TimeUnit.MILLISECONDS);
						if(bl==true){
							return null;//能删除锁不会有任何问题
						}else{//删除没成功，查锁表之类的异常信息。
							
							// This finds blocking table-level (TM) locks held by either session,
							// joined to user_objects by object id to turn the lock id into a table
							// name.
							String lockTablesql=""
		+"select vl.SID,vl.TYPE,vl.LMODE,vl.REQUEST,vl.CTIME,vl.BLOCK,\n"
		+"id1,uo.OBJECT_NAME from v$lock vl,user_objects uo where type='TM' and uo.OBJECT_ID=vl.ID1\n"
		+"and block=1 and vl.sid in ("+sessid1+","+sessid2+")"
		;
							SelectHelper lockSelect=new SelectHelper(lockTablesql);
							
							DBTableModel lockdbtablemodel=lockSelect.executeSelect(con);
							// Only the first row's name is returned; with no matching row the
							// method returns null, just as in the unblocked case.
							if(lockdbtablemodel.getRowCount()>0){//逻辑上 应该只有一条记录
								return lockdbtablemodel.getItemValue(0, "OBJECT_NAME");
							}else{
								return null;
							}

						}
					}finally{
						// Rolling back on every exit of this block discards the synthetic insert
						// and ends the transaction that held its locks.
						con.rollback();	
					}
					
				}
	}	
	
	
	/**
	 * For each primary key column listed in keydbmodel, the column is flagged as a key in dbmodel
	 * and row 0 gets the value "-9".
	 */
	private void markPrimaryKeys(DBTableModel dbmodel
			,DBTableModel keydbmodel) {
		for(int i=0;i<keydbmodel.getRowCount();i++){
			String colname=keydbmodel.getItemValue(i, "column_name");
			dbmodel.getDBColumnDisplayInfo(colname).setIspk(true);
			//是主键，直接设个-9
			dbmodel.setItemValue(0, colname, "-9");
		}
		
	}
	
	/**
	 * Deletes one row of the table on the given connection, rolls the delete back, and then counts
	 * down the latch that scanlock waits on.
	 */
	class DeleteRowThread extends Thread{
		String tableName;
		CountDownLatch latch;
		Connection con;
		public DeleteRowThread(String tableName, CountDownLatch latch, Connection con) {
			super();
			this.tableName = tableName;
			this.latch = latch;
			this.con = con;
		}

		@Override
		public void run() {
			PreparedStatement pt=null;
			String sql="delete "+tableName+" where rownum<=1";
			try{
				// The Oracle-style statement is converted when the connection is detected as
				// Postgres.
				pt=con.prepareStatement(ToPostgres.isPostgres(con)?ToPostgres.toPGSql(sql):sql);
				pt.executeUpdate();
			}catch(Exception e){
				// ORA-02292 (child record found) means the delete ran but was refused by a foreign
				// key rather than blocked, so it is not printed.
				if(e.getMessage().indexOf("ORA-02292")>=0){
					//外键异常，其实不是异常
				}else {
					e.printStackTrace();
				}
			}finally{
				try {
					pt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					con.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// The latch is released only after both the delete attempt and the rollback have
			// returned.
			latch.countDown();
		}
		
	}
	
	/**
	 * Returns the sid of this connection's own session from v$mystat as a string, which scanlock
	 * pastes into the v$lock filter.
	 */
	String getSessionId(Connection con) throws Exception{
		SelectHelper selectHelper=new SelectHelper("select sid from v$mystat where rownum=1");
		
		DBTableModel dbtablemodel=selectHelper.executeSelect(con);
		return dbtablemodel.getItemValue(0, 0);
	}

	/**
	 * @param con
	 * @param mastertablename
	 * @param detailtablename
	 * @return
	 * @throws Exception
	 */
	public String createFkindexsql(Connection con, String mastertablename
			, String detailtablename)throws Exception {
		String sql="";
		
		// The first primary key constraint found for the master table is taken; the detail's
		// foreign keys that reference it are looked up next.
		SelectHelper constraintSelect=new SelectHelper("select c.constraint_name,c.constraint_type"
			+",c.r_constraint_name from user_constraints c"
			+" where  c.table_name=upper(?) and constraint_type='P'");
		constraintSelect.bindParam(mastertablename);
		DBTableModel constraintsInfodbmodel=constraintSelect.executeSelect(con);
		String constraint_name=constraintsInfodbmodel.getItemValue(0, "constraint_name");
		
		SelectHelper ccSelect=new SelectHelper("select cc.column_name from user_cons_columns cc"
		+" where cc.constraint_name in (\n"
		+"select c.constraint_name from user_constraints c where\n"
		+" c.table_name=? and constraint_type='R' and r_constraint_name=? ) order by position");
		// The detail name is uppercased here because the data dictionary stores unquoted names in
		// uppercase; the master name is uppercased by upper(?) in the SQL instead.
		ccSelect.bindParam(detailtablename.toUpperCase());
		ccSelect.bindParam(constraint_name);
		DBTableModel ccdbmodel=ccSelect.executeSelect(con);
		
		StringBuffer buffer=new StringBuffer();		
		for(int j=0;j<ccdbmodel.getRowCount();j++){
			String column_name=ccdbmodel.getItemValue(j, "column_name");

			// Each foreign key column gives one statement, and the index name is at most 19 table
			// characters, "_" and 10 column characters (30 in all); table bms_su_dtl, column
			// SUPPLIER_ID gives bms_su_dtl_SUPPLIER_I.
			buffer.append("create index ");
			if(detailtablename.length()>19){
				buffer.append(detailtablename.substring(0, 19));
			}else{
				buffer.append(detailtablename);
			}
			buffer.append("_");
			if(column_name.length()>10){
				buffer.append(column_name.substring(0, 10));
			}else{
				buffer.append(column_name);
			}
			buffer.append(" on ").append(detailtablename).append("(").append(column_name).append(");\r\n");
		}
		return buffer.toString();
	}
	/**
	 * Sets debug connection settings, takes two pooled connections, runs the lock scan on one
	 * table and prints the table name found, or null.
	 */
	public static void main(String[] args){
		
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="YOUR_DB_USER";
		DefaultNPParam.debugdbpasswd="YOUR_DB_PASSWORD";
		DefaultNPParam.prodcontext="npserver";
		String tablename="bms_su_dtl";
		try {
			Connection con= DBConnectPoolFactory.getInstance().getConnection();
			Connection selectcon= DBConnectPoolFactory.getInstance().getConnection();
			Scanlocker scanlock=new Scanlocker();
			String locktable=scanlock.scanlock(con,selectcon,tablename);
			System.out.println("locktable="+locktable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
}
