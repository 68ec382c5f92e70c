/*
 * Copies and reshapes DBTableModel data between tables: it qualifies column names with a table
 * prefix, joins detail rows to their master rows into one wide model, and copies columns through
 * ColumnPair mappings. It can also merge source rows into a master model or split joined rows back
 * into master and detail models. Bare column names get a "table." prefix, so same-named columns
 * from two tables can sit in one model. Master and detail rows are found by a linear scan that
 * compares the mapped non-sum columns. When no row matches, a new row is appended and its key is
 * taken from the key column's sequence through DBModel2Jdbc. copyMappedValues is the shared
 * writing step for merging and splitting: it adds up sum columns and leaves non-empty
 * keepExistingValue columns untouched.
 */
package com.callebex.np.gui.control;

import com.callebex.np.communicate.DBModel2Jdbc;
import com.callebex.np.util.DecimalHelper;

import java.sql.Connection;
import java.util.Vector;

public class DBTablemodelTranHelper{
	// 为其列名加上表名
	public static  DBTableModel createColwithtablename(String tablename,DBTableModel d){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo> ();
		for(DBColumnDisplayInfo c:d.getDisplaycolumninfos()){
			DBColumnDisplayInfo c2 = c.copy();
			String colname = c2.getColname();
			if(colname.indexOf(".")<0){
				c2.setColname(tablename+"."+colname);
			}
			cols.add(c2);
		}
		DBTableModel dest = new DBTableModel(cols);
		dest.getDataVector().addAll(d.getDataVector());
		return dest;
	}	
	
	//将表细单d join上总单m,加上d.dfkcol=m.mpkcol
	public static DBTableModel joindetail2master(String dtablename,DBTableModel d,String mtablename,DBTableModel m
			,String dfkcolname,String mpkcolname) throws Exception{
		
		// Detail columns come first, then master columns, each qualified unless it is already
		// dotted, so a key present in both tables yields two distinct columns.
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo> ();
		for(DBColumnDisplayInfo c:d.getDisplaycolumninfos()){
			DBColumnDisplayInfo c2 = c.copy();
			String colname = c2.getColname();
			if(colname.indexOf(".")<0){
				c2.setColname(dtablename+"."+colname);
			}
			cols.add(c2);
		}		
		for(DBColumnDisplayInfo c:m.getDisplaycolumninfos()){
			DBColumnDisplayInfo c2 = c.copy();
			
			String colname = c2.getColname();
			if(colname.indexOf(".")<0){
				c2.setColname(mtablename+"."+colname);
			}
			cols.add(c2);
		}
		
		DBTableModel dest = new DBTableModel(cols);
		
		//处理join,会出现子表记录相同的情况
		
		if(d.getColumnindex(dtablename+"."+dfkcolname)>=0){
			dfkcolname = dtablename+"."+dfkcolname;
		}
		
		// Each detail row gives one output row, so a master row referenced by several details is
		// repeated in each of them. A detail row with no matching master aborts the whole join.
		for(int i=0;i<d.getRowCount();i++){
			String fkid = d.getItemValue(i, dfkcolname);
			int mrow = m.searchColumnvalue(mpkcolname, fkid);
			if(mrow<0){
				throw new Exception("找不到总单"+mtablename+","+mpkcolname+"="+fkid);
			}
			// The index is taken before appendRow, so both copyJoinRow calls fill the same new
			// row.
			int row = dest.getRowCount();
			dest.appendRow();
			copyJoinRow(dtablename,d,i,dest,row);
			copyJoinRow(mtablename,m,mrow,dest,row);
		}
		
		return dest;
	}	
	
	//将源表复制到目标表
	public static void  tranValue(Connection con,DBTableModel source
			,DBTableModel target,Vector<ColumnPair> colpairs) throws Exception{
		
		// Every target column is checked before any row is appended, so a bad mapping throws
		// without growing target.
		for(ColumnPair c:colpairs){
				String scolname = c.getSrccolname();
				if(target.getColumnindex(c.getTargetcolname())<0){
					throw new Exception("目标表没有列"+scolname);
				}
		}		
		

		
		// baserow marks where the appended block starts; source row i is written to target row
		// baserow+i, after the existing rows.
		int baserow = target.getRowCount();
		for(int i=0;i<source.getRowCount();i++){
			int trow = target.getRowCount();
			target.appendRow();		
		}
		
		for(ColumnPair c:colpairs){
			String scolname = c.getSrccolname();
			String tcolname = c.getTargetcolname();
			
			int srcrow = source.getColumnindex(scolname);
			// A source name that is not a column is treated as a literal. sum( and count(
			// expressions are skipped, "sysdate" becomes the database time read through con, and
			// any other text is written unchanged into every new row.
			if(srcrow<0){
				//不是源表中的列,可能是copy固定值或者是sysdate,sum,count
				if(scolname.trim().startsWith("sum(") || scolname.trim().startsWith("count(")){
					continue;
				}
										
				if(scolname.equalsIgnoreCase("sysdate")){
					scolname = DBModel2Jdbc.getSysdatetime(con);
				}
				
				int tcol = target.getColumnindex(tcolname);
				for(int i=0;i<source.getRowCount();i++){	
					target.setItemValue(baserow+i, tcol, scolname);
				}
				continue;
			}
			
			int tcol = target.getColumnindex(tcolname);
			for(int i=0;i<source.getRowCount();i++){		
				target.setItemValue(baserow+i, tcol, source.getItemValue(i, srcrow));
				
			}		
			
		}
		
	}	
	

	
	//将源表当作细单加到总单中
	public static void copyandSum(Connection con,DBTableModel source,String mtablename
			,DBTableModel  target,String mpkcolname,Vector<ColumnPair> colpairs) throws Exception{
		
		// For each source row, the first target row whose mapped columns all equal the source
		// values is reused, leaving out the key and sum columns. If none matches, a row with a
		// sequence-generated key is appended.
		for(int row=0;row<source.getRowCount();row++){

			// 到总单中查找相应的单据
			int trow = -1;
			for(int i=0;i<target.getRowCount();i++){
				
				boolean q=false;
				for(ColumnPair c:colpairs){
					String scolname = c.getSrccolname();
					String tcolname = c.getTargetcolname();
					if(tcolname.equalsIgnoreCase(mpkcolname) 
							|| c.isSumcolumn()){
						//过滤主键列和汇总列
						continue;
					}
					
					String sval = source.getItemValue(row, scolname);
					String tval = target.getItemValue(i, tcolname);
					
					// Comparison is exact string equality, so "1" and "1.0" count as different and
					// force a new master row.
					if(sval.equals(tval)==false){
						
						q = true;
						break;
					}
				}
				if(q==false){					
					trow = i;
					break;
				}
			}
			String pk;
			if(trow>=0){
				pk = target.getItemValue(trow, mpkcolname);

			}else{
				//生成一个新单据
				String seqname = target.getDBColumnDisplayInfo(mpkcolname).getSeqname();
				if(seqname==null || seqname.length()==0){
					throw new Exception("主表m的主键列必须定义序列号");
				}
				pk = DBModel2Jdbc.getSeqvalue(con, seqname);	
				trow = target.getRowCount();
				target.appendRow();
				target.setItemValue(trow, mpkcolname, pk);
				
			}
			// Sum columns add onto the reused row, so two source rows with qty 2 and 3 merged into
			// one target row add 5 to its total.
			copyMappedValues(source, row, target, trow, colpairs);
			// The key is set again after the copy because a mapping onto the key column could
			// overwrite it.
			target.setItemValue(trow, mpkcolname, pk);
		}
	}	
	

	//将join表拆分到总单和细单
    public static void disJoin(Connection con,DBTableModel joined,String mtablename,DBTableModel target
    		,String dtablename,DBTableModel detail
    		,String mpkname,Vector<ColumnPair> mcolmap
    		,String dpkname,String dfkname,Vector<ColumnPair> dcolmap) throws Exception
	{
            
    	// Each joined row is handled master-first, so the master key is known before the detail
    	// row is matched and filled.
    	for(int row=0;row<joined.getRowCount();row++){

    		//到总单中查找相应的单据			
    		int trow = findMatchingRow(joined, row, mtablename, target, mcolmap,null);
    		String mpk;
    		if(trow>=0){
    			mpk = target.getItemValue(trow, mpkname);
    		}else{
    			//生成一个新单据

                String seqname = target.getDBColumnDisplayInfo(mpkname).getSeqname();
                if(seqname==null || seqname.length()==0){
                    throw new Exception("主表m的主键列必须定义序列号");
                }
                mpk = DBModel2Jdbc.getSeqvalue(con, seqname);

                trow = target.getRowCount();
                target.appendRow();
                
                // The new master key is written back into joined so that a mapping from that
                // column carries it into target.
                joined.setItemValue(row,mtablename+"."+mpkname, mpk);
                copyMappedValues(joined, row, target, trow, mcolmap);
    		}

    		//到细单中查找相应的单据			
    		joined.setItemValue(row,dtablename+"."+dfkname, mpk);
    		int drow = findMatchingRow(joined, row, dtablename, detail, dcolmap,dfkname);
    		String dpk;
    		if(drow<0){
    			
    			String seqname = detail.getDBColumnDisplayInfo(dpkname).getSeqname();
    			if(seqname==null || seqname.length()==0){
    				throw new Exception("细单表d的主键列必须定义序列号");
    			}
    			
    			//生成一个新单据
    			dpk =  DBModel2Jdbc.getSeqvalue(con, seqname);	
    		
    			drow = detail.getRowCount();
    			detail.appendRow();
    		}else{
    			dpk = detail.getItemValue(drow, dpkname);
    		}
    		
    		// Key and fk are written into joined, so copyMappedValues moves them into the detail
    		// row whether it is new or reused.
    		joined.setItemValue(row,dtablename+"."+dpkname, dpk);
    		joined.setItemValue(row,dtablename+"."+dfkname, mpk);
    		
            copyMappedValues(joined, row, detail, drow, dcolmap);
    		
    	}
	}

    /**
     * Returns the source column paired with targetColName, compared case-insensitively, or null if
     * no pair targets it.
     */
    private static String findSourceColumn(Vector<ColumnPair> colPairs, String targetColName) {
        for (ColumnPair c : colPairs) {
            if (c.getTargetcolname().equalsIgnoreCase(targetColName)) {
                return c.getSrccolname();
            }
        }
        return null;
    }
    
    /**
     * Returns the first target row whose non-sum mapped columns equal the source row, or -1. An
     * empty source value for the target's primary key, or for fkColName when one is given, is
     * skipped rather than compared. This lets a row that has no key yet match an existing row by
     * its other columns.
     */
    private static int findMatchingRow(DBTableModel source, int sourceRow, String sourceTable, 
                                     DBTableModel target, Vector<ColumnPair> colPairs, String fkColName) {
        for(int i = 0; i < target.getRowCount(); i++) {
            boolean match = true;
            for(ColumnPair c : colPairs) {
                if(c.isSumcolumn()) {
                    continue;
                }
                String scolname = c.getSrccolname();
                String tcolname = c.getTargetcolname();
                
                // 处理主键匹配
                if(tcolname.equalsIgnoreCase(target.getPkcolname())) {
                	String sscolname = findSourceColumn(colPairs, tcolname); 
                    String sval = source.getItemValue(sourceRow, sscolname);
                    if(sval.length() == 0) {
                        continue;
                    }
                }
                
                // 处理外键匹配
                if(fkColName != null && tcolname.equalsIgnoreCase(fkColName)) {
                	String sscolname = findSourceColumn(colPairs, tcolname); 
                    String sval = source.getItemValue(sourceRow, sscolname);
                    if(sval.length() == 0) {
                        continue;
                    }
                }
                
                String sval = source.getItemValue(sourceRow, scolname);
                String tval = target.getItemValue(i, tcolname);
                
                if(!sval.equals(tval)) {
                    match = false;
                    break;
                }
            }
            if(match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes each mapped column from sourceRow into targetRow, and throws as soon as either side
     * lacks a column.
     */
    private static void copyMappedValues(DBTableModel source, int sourceRow, DBTableModel target, int targetRow,
    		Vector<ColumnPair> colPairs) throws Exception {
    	for(ColumnPair c : colPairs) {
    		String scolname = c.getSrccolname();
    		String tcolname = c.getTargetcolname();
    		
    		if(source.getColumnindex(scolname) < 0) {
    			throw new Exception("源表没有列" + scolname);
    		}
    		if(target.getColumnindex(tcolname) < 0) {
    			throw new Exception("目标表没有列" + scolname);
    		}
    		
    		// 已有值的列保持不变
    		DBColumnDisplayInfo info = target.getDBColumnDisplayInfo(tcolname);
    		// Columns flagged keepExistingValue are left alone once they hold a non-empty value.
    		if(info.keepExistingValue && target.getItemValue(targetRow,tcolname).length() > 0) {
    			continue;
    		}
    		
    		// Sum columns accumulate: the source value is added to what the target row already
    		// holds, and the result goes through trimZero.
    		if(c.isSumcolumn()) {
    			target.setItemValue(targetRow,tcolname,DecimalHelper.trimZero(
    					DecimalHelper.add(target.getItemValue(targetRow,tcolname)
    					,source.getItemValue(sourceRow,scolname),10)));
    		} else {
    			target.setItemValue(targetRow, tcolname, source.getItemValue(sourceRow, scolname));
    		}
    	}
    }

    /**
     * Copies every column of one source row into tgtRow, qualifying bare names with tname. It
     * throws if the joined model lacks one of them.
     */
    private static void copyJoinRow(String tname, DBTableModel source, int srcRow, 
                                  DBTableModel target, int tgtRow) throws Exception {
        for(int i = 0; i < source.getColumnCount(); i++) {
            String scolname = source.getColumnDBName(i);
            String tcolname = scolname;
            if(tcolname.indexOf(".") < 0) {
                tcolname = tname + "." + scolname;
            }
            int targetCol = target.getColumnindex(tcolname);
            if(targetCol < 0) {
                throw new Exception("在join表中找不到" + tcolname);
            }
            target.setItemValue(tgtRow, targetCol, source.getItemValue(srcRow, scolname));
        }
    }

}
