/*
 * Describes a database table: its name, schema, columns, primary key columns with their sequence
 * names, foreign key assignments and code translations. getColumninfo, getColumntype and isPkcol
 * match column names case-insensitively. bindRealcols and createPkcoldm match exact names through
 * hash maps. bindRealcols marks each declared column as present or absent in a live column list
 * and copies its type, precision and scale from that list.
 */
package com.callebex.npserver.databridge.wrapper;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;

import java.util.HashMap;
import java.util.Vector;

public class Dbtablewrap{
  public String tablename;
  public String schema;
  /**表的中文名*/
  public String cnname;
  public Vector<DBColumnInfo> cols;
  /**物理主键名*/
  public String pkname;
  /**
   * The constructor does not set pkcolnames or seqnames; they stay null until assigned or
   * deserialized.
   */
  public String[] pkcolnames;
  /**seqnames:对应pkcolnames的序列名，如果无序列名，则对应的是""*/
  public String[] seqnames;
  /**与子表的关联字段*/
  public Vector<Columnassignwrap> foreigncols;
  /**使用到的数据类型转换*/
  public Vector<Codetranerwrap> codetrans;

  public Dbtablewrap()
  {
    tablename = "";
    schema = "";
    cnname = "";
    pkname = "";
    cols = new Vector<DBColumnInfo>();
    foreigncols = new Vector<Columnassignwrap>();
    codetrans=new Vector<Codetranerwrap>();
  }

  /**
   * 判断给定的字段名与主键匹配
   * @param colname String
   * @return boolean
   */
  public boolean isPkcol(String colname){
      // Case-insensitive, so "ID" matches a key column named "id".
      for(String k:this.pkcolnames){
          if (k.equalsIgnoreCase(colname))
              return true;
      }
      return false;
  }

  /**
   * 根据主键字段名取对应的序列名
   * @param colname 主键名
   * @return 序列名，没有时为null
   */
  public String getSeqname(String colname){
      // A table-qualified name is stripped first, and the prefix match is case-sensitive. For
      // table ORDERS, "ORDERS.ID" becomes "ID", which is then matched case-insensitively against
      // the key columns.
      String pre=tablename+".";
      if (colname.startsWith(pre))
          colname=colname.substring(pre.length());

      for(int i=0;i<pkcolnames.length;i++){
          String s=pkcolnames[i];
          if (s.equalsIgnoreCase(colname)) {
              // A missing or shorter seqnames array means no sequence. For example, key index 2
              // with only two sequence names returns null.
              if (seqnames==null || i>=seqnames.length)
                  return null;
              return seqnames[i];
          }
      }
      return null;
  }

  public String getFullname(){
      // Adds the schema prefix only when it is non-empty: schema "s" and table "t" give "s.t", and
      // an empty schema gives "t".
      if (this.schema!=null && this.schema.length()>0)
          return schema+"."+this.tablename;
      return this.tablename;
  }

  /**
   * 根据字段名取字段信息
   * @param colname String
   * @return DBColumnInfo
   */
  public DBColumnInfo getColumninfo(String colname){
        for(DBColumnInfo col:cols){
            if (col.getColumnname().equalsIgnoreCase(colname))
                return col;
        }
        return null;
  }

    /**
     * 取字段的类型
     * @param colname 字段名称
     * @return 字段类型
     */
  public String getColumntype(String colname){
        for(DBColumnInfo col:cols){
            if (col.getColumnname().equalsIgnoreCase(colname))
                return col.getColtype();
        }
        return null;
  }

  /**
   * 和真实的表字段进行关联
   * @param realcols 真实字段定义
   */
  public void bindRealcols(Vector<DBColumnInfo> realcols){
      // Keys are the exact live column names, so the lookup here is case-sensitive, unlike
      // getColumninfo.
      HashMap hash=new HashMap();
      for (DBColumnInfo ci : realcols) {
          hash.put(ci.getColumnname(),ci);
      }


      for (DBColumnInfo ci:this.cols) {
          DBColumnInfo dbci=(DBColumnInfo)hash.get(ci.getColumnname());
          // Columns missing from the live list are flagged as absent and keep their stored type.
          if (dbci==null) {
              ci.setExistsindb(false);
              continue;
          }

          ci.setExistsindb(true);
          ci.setColtype(dbci.getColtype());
          ci.setPrecision(dbci.getPrecision());
          ci.setScale(dbci.getScale());
      }
  }

  public DBTableModel createPkcoldm(){
      HashMap hash=new HashMap();
      for(String k:this.pkcolnames)
          hash.put(k,k);

      Vector v=new Vector();
      for (DBColumnInfo col:this.cols) {
          // Only columns named in pkcolnames (exact match) become display columns, in the order of
          // cols rather than the order of the key list.
          Object obj=hash.get(col.getColumnname());
          if(obj==null)
              continue;

          DBColumnDisplayInfo di=new DBColumnDisplayInfo(col.getColumnname(),col.getColtype(),col.getCnname());
          v.add(di);
      }

      return new DBTableModel(v);
  }

  @Override
  public String toString(){
     StringBuffer sb=new StringBuffer();
     // Produces schema.table(cnname), leaving out the schema part when it is empty.
     if (schema.length()>0)
         sb.append(schema).append(".");
     sb.append(tablename);
     sb.append("(").append(cnname).append(")");
     return sb.toString();
  }

  /**
   * The lists are copied element by element into this object's own vectors. The two arrays are
   * shared by reference with dw.
   */
  public void copyFrom(Dbtablewrap dw) {
        this.schema=dw.schema;
        this.tablename=dw.tablename;
        this.cnname=dw.cnname;
        this.pkname=dw.pkname;
        this.cols.clear();
        this.cols.addAll(dw.cols);
        this.pkcolnames=dw.pkcolnames;
        this.seqnames=dw.seqnames;
        this.foreigncols.clear();
        this.foreigncols.addAll(dw.foreigncols);
        this.codetrans.clear();
        this.codetrans.addAll(dw.codetrans);
  }
}
