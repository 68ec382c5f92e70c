/*
 * Holds the description of one table column: its name, display name, normalized type (number,
 * varchar or date), precision and scale, key and existence flags, calculated-column expression,
 * parameter name, statistics mode, alignment and display format. Apart from plain getters and
 * setters, the only logic is the static factory createDbtablecols. It reads the rows of a
 * DBTableModel and builds one object per row, mapping database type names onto the three lowercase
 * type words. Type-dependent size rules decide which of precision and scale are filled.
 */
package com.callebex.npserver.databridge.ltran;

import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 表中一列输入对象
 *
 * 这里都采用小写字母进行设定
 */
public class DBColumnInfo
{
    //表列名
    protected String columnname;

    //表列中文名,根据数据库取出表的中文名
    protected String cnname;
    //coltype:
    //	number:数字型
    //	varchar:字符型
    //	date:日期型
    protected String coltype;

    //精度:如对于字符型表示字符个数
    protected int precision;
    //标度
    protected int scale;

    //本列是否是主键列
    protected boolean pkcolumn;

    //本表列在数据库中是否存在
    protected boolean existsindb;

    //是否是一个数据库计算列(需要放置一个表达式到 dbcalcexpr中)
    protected boolean dbcalccol;
    //计算列表达式
    protected String dbcalcexpr;

    //本列作为参数传递时的参数名称
    protected String paramname = "";

    //是否求和统计
    protected boolean calcsum = false;

    //列统计方式
    protected String statistictype = "";

    /**
     * Paired with statistictype; like paramname and statistictype it starts as an empty string
     * rather than null, while the fields above without initializers start as null.
     */
    protected String statisticexpr = "";

    //求和统计
    public static final String STATISTICTYPE_SUM = "1";
    //求平均
    public static final String STATISTICTYPE_AVG = "2";
    //最大值
    public static final String STATISTICTYPE_MAX = "3";
    //最小值
    public static final String STATISTICTYPE_MIN = "4";
    //计数
    public static final String STATISTICTYPE_COUNT = "5";
    //占比
    public static final String STATISTICTYPE_PERCENT = "6";
    //公式算法
    public static final String STATISTICTYPE_CUSTOM = "99";


    /*
     * 本成员指明了本列 的对齐形式，使用下面的常量来赋值都比较好
     */
    protected String halign;
    //本列显示的数据格式控制字符串
    protected String displayformat;
    //左对齐
    public static final String HALIGN_LEFT = "1";
    //居中
    public static final String HALIGN_CENTER = "2";
    //右对齐
    public static final String HALIGN_RIGHT = "3";

    //本列对应的数据类型说明
    protected String classrelatetype;

    /**
     * Sets only name, type and size, so the boolean flags stay false and cnname, halign,
     * displayformat and the other uninitialized strings stay null until their setters run.
     */
    public DBColumnInfo(String columnname, String coltype, int precision, int scale) {
        this.columnname = columnname;
        this.coltype = coltype;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Used by createDbtablecols, which fills every field it knows through the setters.
     */
    public DBColumnInfo()
    {
    }

    public String getColumnname() {
        return columnname;
    }

    public void setColumnname(String columnname) {
        this.columnname = columnname;
    }

    public String getColtype() {
        return coltype;
    }

    public void setColtype(String coltype) {
        this.coltype = coltype;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isPkcolumn() {
        return pkcolumn;
    }

    public void setPkcolumn(boolean pkcolumn) {
        this.pkcolumn = pkcolumn;
    }

    public String getCnname() {
        return cnname;
    }

    public void setCnname(String cnname) {
        this.cnname = cnname;
    }



    /**
     * 从dbmodel中创建本对象的向量列表
     * @param coldm
     * @return
     */
    public static Vector<DBColumnInfo> createDbtablecols(DBTableModel coldm) {

        // Each row becomes one element, and the result keeps the row order of coldm.
        Vector<DBColumnInfo> dbcolumns = new Vector<DBColumnInfo>();

        //获取列信息
        for (int irow = 0; irow < coldm.getRowCount(); irow++) {
            // Reads the name from the model column "colname", not "cname" as
            // DBtable.createColumnFromDB does, so the given model must use these column names.
            String cname = coldm.getItemValue(irow, "colname");
            String tailnm = coldm.getItemValue(irow, "cnname");

            String coltype = coldm.getItemValue(irow, "coltype");
            String sprecion = coldm.getItemValue(irow, "precision");
            String sscale = coldm.getItemValue(irow, "scale");

            DBColumnInfo dctinfo = new DBColumnInfo();
            // The object is added before it is filled, so a row whose type cannot be handled still
            // appears in the result, with precision and scale left at 0.
            dbcolumns.add(dctinfo);
            dctinfo.setColumnname(cname);

            dctinfo.setCnname(tailnm);

            // Prefix matching lets sized or variant forms collapse onto one word, for example
            // "NUMBER(10,2)" becomes "number" and "VARCHAR2" becomes "varchar". Types such as
            // "CHAR" keep their original text and reach the error branch.
            if (coltype.startsWith("NUMBER")) {
                coltype = "number";
            } else if (coltype.startsWith("VARCHAR")) {
                coltype = "varchar";
            } else if (coltype.startsWith("DATE")) {
                coltype = "date";
            }

            dctinfo.setColtype(coltype);
            if (coltype.equals("number")) {
                int precision, scale;
                // Both values are parsed before either is stored. If either one is not an integer
                // (empty, null or text), both fall back to precision 10 and scale 0; for example
                // precision "12" with scale "" gives 10 and 0, not 12 and 0.
                try {
                    precision = Integer.parseInt(sprecion);
                    scale = Integer.parseInt(sscale);
                    dctinfo.setPrecision(precision);
                    dctinfo.setScale(scale);
                } catch (Exception e) {
                    dctinfo.setPrecision(10);
                    dctinfo.setScale(0);
                }
            } else if (coltype.startsWith("varchar") || coltype.equals("date")) {
                // There is no fallback here, so a non-integer precision throws
                // NumberFormatException out of the method and the whole vector is lost. Scale
                // stays 0 for these types.
                dctinfo.setPrecision(Integer.parseInt(sprecion));
            } else {
                // Unhandled types are only logged; the column stays in the result with its
                // unmapped type.
                Category catg = Category.getInstance(DBColumnInfo.class);
                catg.error("不能处理表列" + cname + "的类型" + coltype);
            }
        }
        return dbcolumns;
    }

    public boolean isExistsindb() {
        return existsindb;
    }

    public void setExistsindb(boolean existsindb) {
        this.existsindb = existsindb;
    }

    public boolean isDbcalccol() {
        return dbcalccol;
    }

    public void setDbcalccol(boolean dbcalccol) {
        this.dbcalccol = dbcalccol;
    }

    public String getDbcalcexpr() {
        return dbcalcexpr;
    }

    public void setDbcalcexpr(String dbcalcexpr) {
        this.dbcalcexpr = dbcalcexpr;
    }

    public String getParamname() {
        return paramname;
    }

    public void setParamname(String paramname) {
        this.paramname = paramname;
    }

    public boolean isCalcsum() {
        return calcsum;
    }

    public void setCalcsum(boolean calcsum) {
        this.calcsum = calcsum;
    }

    public String getStatistictype() {
        return statistictype;
    }

    public void setStatistictype(String statistictype) {
        this.statistictype = statistictype;
    }

    public String getStatisticexpr() {
        return statisticexpr;
    }

    public void setStatisticexpr(String statisticexpr) {
        this.statisticexpr = statisticexpr;
    }

    public String getHalign() {
        return halign;
    }

    public void setHalign(String halign) {
        this.halign = halign;
    }

    public String getDisplayformat() {
        return displayformat;
    }

    public void setDisplayformat(String displayformat) {
        this.displayformat = displayformat;
    }

    

    public String getClassrelatetype() {
        return classrelatetype;
    }

    public void setClassrelatetype(String classrelatetype) {
        this.classrelatetype = classrelatetype;
    }

   
  
    
}
