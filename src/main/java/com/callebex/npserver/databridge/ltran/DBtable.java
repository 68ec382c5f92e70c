/*
 * Describes one database table: its name, an ordered list of DBColumnInfo, indexes, primary-key
 * name, comma-separated primary-key columns and a key sequence name. createColumnFromDB fills the
 * columns by querying the col dictionary through RemotesqlHelper. createDbmodel then turns those
 * columns into a DBTableModel, flagging key columns and giving them the sequence name. fillCnname
 * and the static fillChinesecolname look up display names in SYS_COLUMN_CN by uppercase column
 * name. Columns and key settings must be in place before the first getDbmodel call, because that
 * call caches its model.
 */
package com.callebex.npserver.databridge.ltran;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

public class DBtable
{
    protected String tablename="";

    /**
     * Order follows colno when filled by createColumnFromDB; the vector is shared by reference
     * through setDbcolumns and copyFrom.
     */
    protected Vector<DBColumnInfo> dbcolumns = new Vector<DBColumnInfo>();

    protected Vector<DBIndexinfo> indexes = new Vector<DBIndexinfo>();

    protected String pkname = "";
    //本表的主键的 主键列
    protected String pkcolname = "";
    //本表主键序号名称
    protected String pkseqname = "";

    /**
     * Built once by getDbmodel and never reset in this class, so later column or key changes do
     * not reach an already built model.
     */
    DBTableModel dbmodel;

    public DBtable() {
    }

    public DBtable(String tblnm) {
        this.tablename = tblnm;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getPkcolname() {
        return pkcolname;
    }
    
    public void setPkcolname(String pkcolname) {
        this.pkcolname = pkcolname;
    }

    
    public String getPkseqname() {
        return pkseqname;
    }

    public void setPkseqname(String pkseqname) {
        this.pkseqname = pkseqname;
    }

    public Vector<DBColumnInfo> getDbcolumns() {
        return dbcolumns;
    }

    /**
     * Keeps the caller's vector itself, so later changes made through either reference affect
     * both.
     */
    public void setDbcolumns(Vector<DBColumnInfo> dbcolumns) {
        this.dbcolumns = dbcolumns;
    }

    @Override
    public String toString() {
        return this.tablename;
    }


    /**
     * 创建 本对象中的属性
     * @throws java.lang.Exception
     */
    public void createColumnFromDB() throws Exception
    {
        createColumnFromDB(tablename);
        
    }
    
    public void createColumnFromDB(String srctable) throws Exception {
        // The name is uppercased and its single quotes are doubled, so O'x is sent inside the
        // literal as 'O''X'. Ordering by colno keeps the declared column order.
        String sql = "select cname,coltype,width,precision,scale  from col where tname='" +
                srctable.toUpperCase().replace("'", "''") + "' order by colno";

        RemotesqlHelper rps = new RemotesqlHelper();
        DBTableModel coldm = rps.doSelect(sql, 0, 99999);

        // Clearing first makes a repeated load replace the columns rather than append. Because the
        // vector itself is cleared, any table sharing it through copyFrom or setDbcolumns loses
        // its columns too.
        dbcolumns.clear();

        //获取列信息
        for (int irow = 0; irow < coldm.getRowCount(); irow++) {
            DBColumnInfo dctinfo = new DBColumnInfo();
            String cname = coldm.getItemValue(irow, "cname");

            String coltype = coldm.getItemValue(irow, "coltype");
            // For varchar and date the size comes from width here, whereas createDbtablecols uses
            // precision.
            String width = coldm.getItemValue(irow, "width");
            String sprecion = coldm.getItemValue(irow, "precision");
            String sscale = coldm.getItemValue(irow, "scale");

            dctinfo.setColumnname(cname);
            
            if (coltype.startsWith("NUMBER")) {
                coltype = "number";
            } else if (coltype.startsWith("VARCHAR")) {
                coltype = "varchar";
            }else if (coltype.startsWith("DATE")) {
                coltype = "date";
            }
            dctinfo.setColtype(coltype);
            if (coltype.equals("number")) {
                int precision, scale;
                // If either value is not an integer, the column gets precision 10 and scale 0.
                try {
                    precision = Integer.parseInt(sprecion);
                    scale = Integer.parseInt(sscale);
                    dctinfo.setPrecision(precision);
                    dctinfo.setScale(scale);
                } catch (Exception e) {
                    dctinfo.setPrecision(10);
                    dctinfo.setScale(0);
                }
            } else if (coltype.startsWith("varchar")||coltype.equals("date") ) {
                // A non-integer width throws out of the method after the clear, leaving only the
                // rows added so far.
                dctinfo.setPrecision(Integer.parseInt(width));
            } else {
                Category catg = Category.getInstance(DBtable.class);
                catg.error("不能处理表" + tablename + "列" + cname + "的类型" + coltype);
                // Unsupported types are skipped, so they never appear in dbcolumns;
                // createDbtablecols keeps them instead.
                continue;
            }

            dbcolumns.add(dctinfo);
        }
    }

    public DBTableModel getDbmodel() {

        // Lazy creation: the first call fixes the model for the life of this object.
        if (this.dbmodel == null) {
            dbmodel = this.createDbmodel();
        }
        return dbmodel;
    }


    /**
     * 创建DBTableMoel
     * @return
     */
    public DBTableModel createDbmodel()
    {
        Vector<DBColumnDisplayInfo> dctis = new Vector();

        for (DBColumnInfo dci : this.getDbcolumns()) {
            DBColumnDisplayInfo dcdi = new DBColumnDisplayInfo(dci.getColumnname(), dci.getColtype());
            dctis.add(dcdi);
            // Key matching ignores case, and every key column receives the same pkseqname.
            if (this.isPkcolname(dci.getColumnname())) {
                dcdi.setIspk(true);
                dcdi.setSeqname(this.pkseqname);
            }

        }

        return new DBTableModel(dctis);
    }
    
    
    /**
     * 获取表的主键列
     * @return
     */
    public String[] getPkcolnames()
    {
        // Empty or null gives an empty array; "ID,CODE" gives {"ID","CODE"}, and "ID, CODE" gives
        // a second element " CODE" with its space.
        if(pkcolname==null||pkcolname.length()==0) return new String[]{};
        return pkcolname.split(",");

    }
    
    /**
     * 查看本列是否是主键之一
     * @param colname
     * @return
     */
    public boolean isPkcolname(String colname)
    {
        // Splitting "" yields one empty element, not zero, so with no key set only an empty
        // colname would match.
        String[] pkcns = pkcolname.split(",");
        if(pkcns==null||pkcns.length==0) return false;
        for(int i = 0;i<pkcns.length;i++){
            if(pkcns[i].equalsIgnoreCase(colname))return true;
        }
        return false;
    }

    public String getPkname() {
        return pkname;
    }

    public void setPkname(String pkname) {
        this.pkname = pkname;
    }


    public Vector<DBIndexinfo> getIndexes() {
        return indexes;
    }

    public void setIndexes(Vector<DBIndexinfo> indexes) {
        this.indexes = indexes;
    }

    /**
     * 自己赋为和peertable相同
     * @param peertable
     */
    public void copyFrom(DBtable peertable )
    {
        // Lists are shared, not copied, and the cached dbmodel is not copied, so this object keeps
        // whatever model it had already built.
        this.tablename = peertable.tablename;
        this.dbcolumns = peertable.dbcolumns;
        this.indexes = peertable.indexes;
        this.pkname = peertable.pkname;
        this.pkcolname = peertable.pkcolname;
        this.pkseqname = peertable.pkseqname;
    }


    /**
     * 从数据库字典中填充本表所有列的中文名
     */
    public void fillCnname()throws Exception
    {
        //从咱们的cn库取出中文名称
        String cnsql = "select cnname ,colname from SYS_COLUMN_CN " +
                "where tablename=upper('" + this.tablename.replace("'", "''") + "')";
        RemotesqlHelper cnrs = new RemotesqlHelper();
        DBTableModel rsdm = cnrs.doSelect(cnsql, 0, 1000);
        // Keyed by uppercase column name, so a later duplicate row for the same column replaces
        // the earlier one.
        HashMap cntails = new HashMap();
        for (int irow = 0; irow < rsdm.getRowCount(); irow++) {
            String columnname = rsdm.getItemValue(irow, "colname");
            columnname = columnname.toUpperCase();
            String cnname = rsdm.getItemValue(irow, "cnname");
            cntails.put(columnname, cnname);
        }   


        for (DBColumnInfo dcinfo : this.getDbcolumns()) {
            // Overwrites any existing display name whenever the dictionary has an entry; columns
            // without one keep theirs.
            String cnn = (String) cntails.get(dcinfo.getColumnname().toUpperCase());
            if (cnn != null) {
                dcinfo.setCnname(cnn);
            }
        }
    }


    /**
     * Static form working on any column list; unlike fillCnname it keeps display names that are
     * already non-empty.
     */
    public static void fillChinesecolname(String tablename,Vector<DBColumnInfo> dbcolumns)throws Exception
    {
                //从咱们的cn库取出中文名称
        String cnsql = "select cnname ,colname from SYS_COLUMN_CN "+
                "where tablename=upper('"+tablename.replace("'", "''")+"')";
        RemotesqlHelper cnrs = new RemotesqlHelper();
        DBTableModel rsdm = cnrs.doSelect(cnsql,0,1000);
        HashMap cntails = new HashMap();
        for(int irow = 0;irow<rsdm.getRowCount();irow++){
             String columnname = rsdm.getItemValue(irow,"colname");
             columnname = columnname.toUpperCase();
             String cnname = rsdm.getItemValue(irow,"cnname");
             cntails.put(columnname,cnname);
        }


        for (DBColumnInfo dcinfo : dbcolumns) {
            //判断本列如果有中文名称，则采用 本中文名称
            String ctcnname = dcinfo.getCnname();
            if(ctcnname!=null&&ctcnname.length()>0) continue;
            String cnn = (String) cntails.get(dcinfo.getColumnname().toUpperCase());
            // Empty dictionary values are ignored, so a blank entry never replaces a missing name.
            if (cnn != null&&cnn.length()>0) {
                dcinfo.setCnname(cnn);
            }
        }
    }
}
