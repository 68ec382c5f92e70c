/*
 * Implements the data source operations for Oracle on one JDBC connection. connect either opens
 * the connection from host parameters or takes it from a pool, and every later query, lookup and
 * save runs on that connection. The metadata methods read the Oracle dictionary views. When a
 * SYS_TABLE_CN or SYS_COLUMN_CN mapping table exists, they outer-join it to add Chinese display
 * names. batchparamSelect runs one parameterized SQL once per parameter row and merges all results
 * into one model. A static cache of rows per parameter key is shared by every instance.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;
import com.callebex.npserver.dbcp.DBConnectpoolIF;
import com.callebex.p2p.task.FileserviceTask;
import com.callebex.p2p.udp.Sender;

import com.callebex.sql.postgres.ToPostgres;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

public class OracleDatasource implements DatasourceIF {
	Category logger = Category.getInstance(OracleDatasource.class);
	
	 
	
	public OracleDatasource() {
		 
	}

	@Override
	public String getType() {
		return "oracle";
	}

	/**
	 * connectParams is read only by openConnection, and only when no pool has been set.
	 */
	HashMap<String, String> connectParams;
	DBConnectpoolIF pool;
	
	/**
	 * The cache is static, so it is shared by every instance. It is keyed by the exact SQL text
	 * and holds the rows seen for each parameter key, for use when a batch request sets usecache.
	 */
	static ConcurrentHashMap<String, Batchsqlcache> batchCache=new ConcurrentHashMap<String, Batchsqlcache>() ;	
	/**
	 * Stores the parameters first, because openConnection reads ip, port, sid, username and
	 * password from them.
	 */
	@Override
	public void connect(HashMap<String, String> connectParams) throws Exception {
		this.connectParams = connectParams;
		con = openConnection();
	}

	/**
	 * The single connection behind all queries and save actions of this instance; it is set by
	 * connect or setCon and closed by close.
	 */
	Connection con = null;

	@Override
	public DBTableModel select(String sql, int startrow, int maxrow)
			throws Exception {
		SelectHelper sh = new SelectHelper(sql); 
		return sh.executeSelect(con, startrow, maxrow);
	}

	/**
	 * Takes the connection straight from the pool; unlike openConnection, this path leaves the
	 * autocommit setting as the pool gives it.
	 */
	@Override
	public void connect(DBConnectpoolIF connectpool) throws Exception {
		this.pool = connectpool;
		con = connectpool.getConnection();
	}
	
	Connection openConnection() throws Exception {
		Connection c = null;
		if (this.pool != null) {
			c = this.pool.getConnection();
			 
			c.setAutoCommit(false);
			return c;
		}
		String ip = this.connectParams.get("ip");
		String port = this.connectParams.get("port");
		String sid = this.connectParams.get("sid");
		String userid = this.connectParams.get("username");
		String pwd = this.connectParams.get("password");
		Class.forName("oracle.jdbc.driver.OracleDriver");
		String dburl = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + sid;
		c = DriverManager.getConnection(dburl, userid, pwd);
		c.setAutoCommit(false);
		return c;
	}

	@Override
	public void close() throws Exception {
		if (con != null) {
			con.close();
		}

	}

	/**
	 * First counts SYS_TABLE_CN in the user's tab view. Only a count of exactly "1" joins the
	 * mapping table, and the (+) outer join keeps tables that have no mapping. Any other count
	 * falls back to repeating the table name as cnname.
	 */
	@Override
	public DBTableModel listtablenames() throws Exception {

		DBTableModel dm = new SelectHelper(
				"select count(*) ct from tab where tname = 'SYS_TABLE_CN'")
				.executeSelect(con, 0, 1);// 检查是否有中文表名映射

		String haschntab = dm.getItemValue(0, "ct");
		String sql = null;
		if (!dm.getItemValue(0, "ct").equals("1")) {
			sql = "select  tname tablename,tname cnname from tab where  tabtype='TABLE' order by tname";
		} else {
			sql = "select tname tablename,cnname from tab,SYS_TABLE_CN where tab.tname=sys_table_cn.tablename(+)  and   tabtype='TABLE' order by tname";
		}
		return new SelectHelper(sql).executeSelect(con, 0, 999999);
	}

	/**
	 * Chooses the SQL by the same SYS_COLUMN_CN check. Columns come back in colno order, and the
	 * table name is uppercased in SQL.
	 */
	@Override
	public DBTableModel listtablecols(String tablename) throws Exception {
		DBTableModel dm = new SelectHelper(
				"select count(*) ct from tab where tname = 'SYS_COLUMN_CN'")
				.executeSelect(con, 0, 1);// 检查是否有中文列名映射

		String haschntab = dm.getItemValue(0, "ct");
		String sql = "";
		if (dm.getItemValue(0, "ct").equals("1")) {
			sql = "select cname colname,cnname,coltype,width,precision,nvl(scale,0) scale "
					+ " from col,SYS_COLUMN_CN where  col.tname=sys_column_cn.tablename(+)  and col.cname=sys_column_cn.colname(+)   and tname=upper(?) order by colno";
		} else {
			sql = "select cname colname,cname cnname ,coltype,width,precision,nvl(scale,0) scale from col   where tname=upper(?) order by colno";
		}

		SelectHelper sh = new SelectHelper(sql);
		sh.bindParam(tablename);
		DBTableModel dbmimp = sh.executeSelect(con, 0, 1000);
		// An empty precision is filled from width; for example, width 40 with no precision becomes
		// precision 40. Types starting with NUMBER, VARCHAR or DATE are lowered to number, varchar
		// or date. VARCHAR2 thus becomes varchar, and other types stay unchanged.
		for (int i = 0; i < dbmimp.getRowCount(); i++) {
			String coltype = dbmimp.getItemValue(i, "coltype");
			String width = dbmimp.getItemValue(i, "width") ;
			if(dbmimp.getItemValue(i, "precision").length()==0&& width.length()>0){
				dbmimp.setItemValue(i, "precision",width) ;
			}
			if (coltype.startsWith("NUMBER")) {
				coltype = "number";
			} else if (coltype.startsWith("VARCHAR")) {
				coltype = "varchar";
			} else if (coltype.startsWith("DATE")) {
				coltype = "date";
			}
			dbmimp.setItemValueDbvalue(i, "coltype", coltype);
		}

		TablecolsDbmodel tcd = new TablecolsDbmodel();

		tcd.bindMemds(dbmimp);
		return dbmimp;

	}

	@Override
	public String getSeq(String seqname) throws Exception {

		return DBModel2Jdbc.getSeqvalue(con, seqname);
	}

	/**
	 * Returns the name of the table's 'P' constraint in the current user's schema, or null when
	 * the table has none.
	 */
	@Override
	public String getPrimarykeyname(String tablename) throws Exception {
		SelectHelper sh = new SelectHelper(
				"select constraint_name from user_constraints where table_name=? and constraint_type='P'");
		sh.bindParam(tablename.toUpperCase());
		DBTableModel dbm = sh.executeSelect(con, 0, 1);

		//主键不足一个，返回空
		if (dbm.getRowCount() == 0) {
			return null;
		}
		return dbm.getItemValue(0, "constraint_name");
	}

	/**
	 * Without a primary key, an error is logged and an empty array is returned. Otherwise the key
	 * columns come in position order; a key on (ORDERID, LINENO) yields ["ORDERID", "LINENO"].
	 */
	@Override
	public String[] getPrimarykeyColumns(String tablename) throws Exception {

		String pkn = getPrimarykeyname(tablename);
		if (pkn == null || pkn.length() == 0) {
			logger.error("表没有主键:" + tablename);
			return new String[0];

		}
		Vector<String> cols = new Vector<String>();
		SelectHelper sh = new SelectHelper(
				"select column_name from user_cons_columns  where table_name=? and constraint_name=? order by position");
		sh.bindParam(tablename.toUpperCase());
		sh.bindParam(pkn.toUpperCase());
		DBTableModel dbm = sh.executeSelect(con, 0, 1000);
		for (int i = 0; i < dbm.getRowCount(); i++) {
			cols.add(dbm.getItemValue(i, "column_name"));
		}
		String[] colsary = new String[cols.size()];
		for (int i = 0; i < colsary.length; i++) {
			colsary[i] = cols.get(i);

		}
		return colsary;

	}

	@Override
	public String getSysdate() throws Exception {

		return DBModel2Jdbc.getSysdatetime(con);
	}

	/**
	 * Runs the actions in list order on the shared connection. The first Exception is logged,
	 * rolls back the whole transaction and is rethrown, so earlier actions are undone too. This
	 * method never commits.
	 */
	@Override
	public void execSaveactions(Vector<DBActionBase> acts) throws Exception {
		try {
		for (DBActionBase ab : acts) {

			ab.exec(con);
		}
		} catch (Exception ex) {
			logger.error("error", ex) ;
			this.con.rollback(); 
			throw ex ;
		} 
		catch (Throwable t) { 
			throw t ;
		} 
	}

	 
 
	@Override
	public DBTableModel select(SelectHelper sh, int startrow, int maxrow)
			throws Exception {

		return sh.executeSelect(con, startrow, maxrow);
	}

	/**
	 * Runs each helper from row 0 with a 999999-row cap and returns the models in the same order
	 * as the helpers.
	 */
	@Override
	public Vector<DBTableModel> selectBatch(Vector<SelectHelper> shs)
			throws Exception {

		Vector<DBTableModel> rv = new Vector<DBTableModel>();
		for (SelectHelper sh : shs) {
			rv.add(sh.executeSelect(this.con, 0, 999999));
		}
		return rv;
	}

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	/**
	 * Same as the no-argument version, but over all_tables filtered by owner. The schema is
	 * uppercased first, so both the mapping check and the owner filter match dictionary names.
	 */
	@Override
	public DBTableModel listtablenames(String schema) throws Exception {
		schema = schema.toUpperCase();
		SelectHelper sh = new SelectHelper(
				"select count(*) ct from all_tables where table_name = 'SYS_TABLE_CN' and owner=?");
		sh.bindParam(schema);
		DBTableModel dm = sh.executeSelect(con, 0, 1);// 检查是否有中文表名映射

		String haschntab = dm.getItemValue(0, "ct");
		String sql = null;
		if (!dm.getItemValue(0, "ct").equals("1")) {
			sql = "select table_name tablename,table_name cnname from all_tables where  owner=?  order by table_name";
		} else {
			// The schema is spliced into the SQL text rather than bound, so it must pass
			// checkIdentifier first.
			checkIdentifier(schema);
			sql = "select table_name tablename,cnname from all_tables,"
					+ schema
					+ ".SYS_TABLE_CN where \n all_tables.table_name="
					+ schema
					+ ".SYS_TABLE_CN.tablename(+) \n  and owner=?  order by table_name";
		}
		SelectHelper sh1 = new SelectHelper(sql);
		sh1.bindParam(schema);
		return sh1.executeSelect(con, 0, 999999);
	}

	/**
	 * The schema and table are uppercased and bound as owner and table_name. Unlike the
	 * single-schema version, coltype keeps the dictionary's data_type unchanged; only an empty
	 * precision is filled from width.
	 */
	@Override
	public DBTableModel listtablecols(String schema, String tablename)
			throws Exception {
		schema = schema.toUpperCase();
		tablename = tablename.toUpperCase();
		SelectHelper shp = new SelectHelper(
				"select count(*) ct from all_tables where table_name = 'SYS_COLUMN_CN' and owner=?");
		shp.bindParam(schema);

		DBTableModel dm = shp.executeSelect(con, 0, 1);// 检查是否有中文列名映射

		String haschntab = dm.getItemValue(0, "ct");
		String sql = "";
		if (dm.getItemValue(0, "ct").equals("1")) {
			checkIdentifier(schema);
			sql = "select all_tab_cols.column_name colname,cnname,all_tab_cols.data_type coltype,all_tab_cols.data_length width, \n"
					+ "all_tab_cols.data_precision precision,all_tab_cols.data_scale scale from \n"
					+ "all_tab_cols,"
					+ schema
					+ ".SYS_COLUMN_CN \n"
					+ " where all_tab_cols.table_name = "
					+ schema
					+ ".SYS_COLUMN_CN.tablename(+) \n and all_tab_cols.column_name = "
					+ schema
					+ ".SYS_COLUMN_CN.colname(+) \n and owner=? and all_tab_cols.table_name=? \n order by all_tab_cols.column_id ";

		} else {
			sql = "select column_name colname,column_name cnname,data_type coltype,data_length width,\n "
					+ "data_precision precision,data_scale scale from \n "
					+ "all_tab_cols where owner=? and table_name=?  order by all_tab_cols.column_id";
		}

		SelectHelper sh = new SelectHelper(sql);
		sh.bindParam(schema);
		sh.bindParam(tablename);
		DBTableModel dbmimp = sh.executeSelect(con, 0, 1000);
		for (int i = 0; i < dbmimp.getRowCount(); i++) {
			String width = dbmimp.getItemValue(i, "width") ;
			if(dbmimp.getItemValue(i, "precision").length()==0&& width.length()>0){
				dbmimp.setItemValue(i, "precision",width) ;
			}
		}

		TablecolsDbmodel tcd = new TablecolsDbmodel();

		tcd.bindMemds(dbmimp);
		return dbmimp;
	}

	/**
	 * Both names are validated and spliced into "select SCHEMA.SEQ.nextval from dual", because
	 * identifiers cannot be bound. The SQL is converted when ToPostgres reports a Postgres
	 * connection. The first row's first column is returned, and any failure is logged with the
	 * sequence name and rethrown.
	 */
	@Override
	public String getSeq(String schema, String seqname) throws Exception {
		 
		checkIdentifier(schema);
		checkIdentifier(seqname);
		String sql = "select " + schema + "." + seqname + ".nextval from dual";

		PreparedStatement prep = null;
		try {
			prep = con.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(sql) : sql);

			ResultSet rs = prep.executeQuery();
			rs.next();
			return rs.getString(1);
		} catch (Exception ex) {
			logger.error("取序列号" + seqname + "失败", ex);
			throw ex;
		} finally {
			if (prep != null) {
				prep.close();
			}
		}
	}

	/**
	 * The name must start with a Unicode letter and then hold only letters, digits, _, $ or #.
	 * SCOTT or ORDER_SEQ pass, while 1ABC, A.B or null throw.
	 */
	private static String checkIdentifier(String name) throws Exception {
		if (name == null || !name.matches("\\p{L}[\\p{L}\\p{N}_$#]*")) {
			throw new Exception("名称不合法:" + name);
		}
		return name;
	}

	/**
	 * Schema-qualified form over all_constraints; both names are uppercased and null means no
	 * primary key.
	 */
	@Override
	public String getPrimarykeyname(String schema, String tablename)
			throws Exception {

		SelectHelper sh = new SelectHelper(
				"select constraint_name from all_constraints  where owner=? and table_name=? and constraint_type='P'");
		sh.bindParam(schema.toUpperCase());
		sh.bindParam(tablename.toUpperCase());
		DBTableModel dbm = sh.executeSelect(con, 0, 1);

		//主键不足一个，返回空
		if (dbm.getRowCount() == 0) {
			return null;
		}
		return dbm.getItemValue(0, "constraint_name");
	}

	/**
	 * Column lookup over all_cons_columns with the owner, table and constraint names all
	 * uppercased; with no key it returns an empty array.
	 */
	@Override
	public String[] getPrimarykeyColumns(String schema, String tablename)
			throws Exception {
		String pkn = getPrimarykeyname(schema, tablename);
		if (pkn == null || pkn.length() == 0) {
			logger.error("表没有主键:" + tablename);
			return new String[0];
		}

		Vector<String> cols = new Vector<String>();
		SelectHelper sh = new SelectHelper(
				"select column_name from all_cons_columns where owner=?  and table_name=? and constraint_name=? order by position");
		sh.bindParam(schema.toUpperCase());
		sh.bindParam(tablename.toUpperCase());
		sh.bindParam(pkn.toUpperCase());
		DBTableModel dbm = sh.executeSelect(con, 0, 1000);
		for (int i = 0; i < dbm.getRowCount(); i++) {
			cols.add(dbm.getItemValue(i, "column_name"));
		}
		String[] colsary = new String[cols.size()];
		for (int i = 0; i < colsary.length; i++) {
			colsary[i] = cols.get(i);

		}
		return colsary;
	}

	/**
	 * Prepares bp.sql once and runs it for each parameter row, collecting every result into
	 * bpr.dbmodel. bpr.rowmap maps each parameter row index to the dbmodel rows it produced. For
	 * example, if row 0 yields 2 rows and row 1 yields 1, rowmap is {0:[0,1], 1:[2]}. An empty
	 * parameter list throws before any SQL runs.
	 */
	@Override
	public Batchparamreturn batchparamSelect(Batchparams bp)
			throws Exception {
		PreparedStatement prep = null;
		DBTableModel dbm = null;
		

		/*rowmap是给定参数第n行的参数生成的sql返回的查询结果 在dbm中的行号集合*/

		int buffmaxrow=bp.maxrow;
		Batchparamreturn bpr = new Batchparamreturn() ;
		
		
		if(bp.params.size()==0){
			throw new Exception("不能为0个参数组") ;
		}
		// With usecache, the cache entry for this SQL is fetched or created and stored, so later
		// calls with the same SQL can reuse rows by parameter key.
		Batchsqlcache bsc=bp.usecache?batchCache.get(bp.sql):null ;
		if(bp.usecache&&bsc==null){
			bsc=new Batchsqlcache(bp.sql) ;
			this.batchCache.put(bp.sql, bsc)	 ;
		}
		try {
			prep = con.prepareStatement(ToPostgres.isPostgres(con) ? ToPostgres.toPGSql(bp.sql) : bp.sql);

			 
			for (int i = 0; i < bp.params.size(); i++) {
				RecordTrunk rt = bp.params.get(i);
				logger.debug("sql="+bp.sql+",params="+rt) ;
				//参数列以冒号拼接作为key
				StringBuffer keysb=new StringBuffer() ;
				// Parameter values are joined with colons, so values A and 7 give the key "A:7".
				for (int j = 0; j < rt.size(); j++) {
					if(keysb.length()>0){
						keysb.append(":") ;
					}
					keysb.append(rt.getValueAt(j)) ;
				}
				DBTableModel cdbm ;
				// On a cache hit, the cached rows are appended and their new indexes recorded for
				// row i without querying. If this is the first result, the model structure is
				// copied from the cached model.
				if(bsc!=null){
					cdbm=bsc.getKeyrecords(keysb.toString()) ;
					if(cdbm!=null){
						//已经存在，拷贝这些记录
						if(dbm==null){
							 dbm=cdbm.copyStruct();
							 bpr.dbmodel= dbm;
						}
				 		Vector<Integer> v = bpr.rowmap.get(i);
						if (v == null) {
							v = new Vector<Integer>();
							bpr.rowmap.put(i, v);
						}
						int dbmrowcount=bpr.dbmodel.getRowCount() ;
						RecordTrunk ct ;
						for (int row=0;row<cdbm.getRowCount();row++) {
							ct=cdbm.getRecordThunk(row) ;
							bpr.dbmodel.addRecord(ct) ; 
							v.add(dbmrowcount) ;
							dbmrowcount++ ;
						}
						continue ;
					}
				 	
				}

				// Every parameter is bound as a string at positions 1 through n.
				for (int j = 0; j < rt.size(); j++) {
					prep.setString(j + 1, rt.getValueAt(j));
				}
				ResultSet rs = prep.executeQuery(); 
				// Once a model exists, rows are appended one by one so that all parameter rows
				// share it. Each new row index goes into rowmap and into the cache under this key.
				// A parameter row with no results gets no rowmap entry on this path.
				if (dbm != null) {

					int count = 0;
					while (rs.next()) {
						
						int rownum = dbm.getRowCount();
						Vector<Integer> v = bpr.rowmap.get(i);
						if (v == null) {
							v = new Vector<Integer>();
							bpr.rowmap.put(i, v);
						}
						v.add(rownum);
						int cc = dbm.getColumnCount();
						RecordTrunk ct = new RecordTrunk(cc);
						ct.setDbstatus(0) ;
						dbm.addRecord(ct);
						for (int k = 0; k < cc; k++) {
							
							String rv = rs.getString(k + 1);
							if (rv == null) {
								rv = "";
							}
							// Date columns are cut to 19 characters, so "2020-01-02 03:04:05.0"
							// becomes "2020-01-02 03:04:05". Null values are stored as empty
							// strings.
							if (dbm.getColumnDBType(k).equalsIgnoreCase(
									"date")
									&& rv.length() > 19)
								rv = rv.substring(0, 19);
							ct.setdbValueAt(k, rv);
						}
						ct.setDbstatus(0) ;
						if(bsc!=null){
							bsc.addKeyrow(keysb.toString(), dbm, rownum) ;
						}
						count++;
						
						// count is checked after adding, so with maxrow 2 rows are taken until
						// count reaches 3.
						if (count <= buffmaxrow) {
							continue;
						}
						
						break;
					}

				} else {

					// The first executed query creates the model from the result set, capped by
					// maxrow. Its rows are 0 to n-1, and rowmap gets an entry even when n is 0.
					dbm = DBModel2Jdbc.createFromRS(rs, 0, buffmaxrow);
					Vector<Integer> v = new Vector<Integer>();
					for(int r=0;r<dbm.getRowCount();r++){
						v.add(r);
						if(bsc!=null){
							bsc.addKeyrow(keysb.toString(), dbm, r) ;
						}
					}
					
					bpr.rowmap.put(i, v);
					bpr.dbmodel = dbm;
				}
				rs.close();

			}

		} catch (Exception ex) {
			String errmsg = ex.getMessage() + ":" + bp.sql;
			logger.error(errmsg);
			logger.error("error", ex);
			throw new Exception(errmsg);

		} finally {
			if (prep != null) {
				prep.close();
			}
		}
		return bpr;
	}
	/**
	 * Sets debug and develop flags, connects to the default pool and runs a batch select with
	 * three single-value parameter rows, then prints the merged row count.
	 */
	public static void main(String []args){
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1 ;
		Sender.getInstance();
		FileserviceTask.getInstance() ;
		DefaultNPParam.debugdbsid = "orcl";
		DefaultNPParam.debugdbip = "203.0.113.10";
		DefaultNPParam.debugdbusrname = "DB_USERNAME";
		DefaultNPParam.debugdbpasswd = "DB_PASSWORD";
		DefaultNPParam.prodcontext = "npserver";	
		try {
			DBConnectpoolIF ddcp=DBConnectPoolFactory.getInstance().getDefaultpool() ;
			OracleDatasource od=new OracleDatasource() ;
			od.connect(ddcp) ;
			Batchparams bp=new Batchparams() ;
			bp.sql="select * from pub_goods where goodsid=?" ;
			RecordTrunk rt=new RecordTrunk(1) ;
			rt.set(0, "0") ;
			bp.params.add(rt) ;
			rt=new RecordTrunk(1) ;
			rt.set(0, "1") ;
			bp.params.add(rt) ;
			rt=new RecordTrunk(1) ;
			rt.set(0, "2") ;
			bp.params.add(rt) ;
			Batchparamreturn r=od.batchparamSelect(bp) ;
			System.out.println(r.dbmodel.getRowCount()) ;
		} catch (Exception e) {
			 
			e.printStackTrace();
		}
		
	}
}
