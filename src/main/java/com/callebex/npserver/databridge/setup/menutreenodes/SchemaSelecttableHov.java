/*
 * Lookup dialog that lists table names from a datasource. With an empty schema, doQuery reads tab
 * and keeps rows whose tabtype is TABLE. Otherwise it reads all_tables filtered by owner. Text
 * typed in the tname condition line is matched as a prefix with LIKE. The result replaces the
 * dialog table's rows, and a single hit is accepted automatically.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class SchemaSelecttableHov extends  CHovBase{
    Datasourcewrap datasource;
    String schema="";
    public SchemaSelecttableHov(Datasourcewrap  ds, String schema) throws HeadlessException {
        datasource = ds;
        // A null schema becomes empty, which selects the tab branch. The name is upper-cased
        // before it is compared with the owner column.
        if (schema==null) schema="";
        schema = schema.toUpperCase();
        this.schema=schema;
    }
    /**
     * 实现具体的查询动作,并将查询结果放到表格中
     */
    protected void doQuery(){
        String tname= querycond.getQuerycondline("tname").getValue();
        String sql;
        //如果没有指定用户，则在其自身的表
        if (schema.length()==0){
            sql="select tname from tab where tabtype='TABLE' ";
            if (tname.length()>0){
                // Single quotes are doubled and a trailing % added, so typing O'B yields the
                // literal 'O''B%'.
                sql= sql + " and tname like '" + tname.replace("'", "''") + "%'";
            }
            // The tab character only separates the clause; the SQL parser treats it as whitespace.
            sql = sql + "\torder by tname" ;
        }else{
            sql = "select table_name tname from all_tables where " +
                    " owner='" + schema.replace("'", "''") + "'";
            if (tname.length()>0){
                sql= sql + " and table_name like '" + tname.replace("'", "''") + "%'";
            }
            // The order by goes last, after the optional prefix filter.
            sql = sql + " order by table_name" ;
        }

        try {
            ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasource);
            // The query runs with arguments 0 and 1000 on a connection made for this call only,
            // and is disconnected straight after.
            DBTableModel memds = exector.doSelect(sql,0,1000);
            exector.disconnect() ;
            DBTableModel dbTableModel = ((Sumdbmodel) dlgtable.getModel()).getDbmodel();
            // Old rows are cleared before the new result is bound, so results never pile up across
            // queries.
            dbTableModel.clearAll();
            dbTableModel.bindMemds(memds);
            //更新列布局,对表格进行newcolumns后，必须调用下面'autoSize()'
            dlgtable.tableChanged(new TableModelEvent(dbTableModel)) ;
            dlgtable.autoSize();
            if (dbTableModel.getRowCount()>0){
                dlgtable.changeSelection(0, 0, false, false);
            }
            // When exactly one table matches, onOk is queued with invokeLater. It then runs after
            // the current event finishes, once row 0 is already selected.
            if (dbTableModel.getRowCount()==1) {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        onOk();
                    }
                }) ;
            }

        } catch (Exception e) {
            // On failure the stack trace is printed and the dialog stays open.
            e.printStackTrace ();
        }

    }
    /**
     * 返回一个默认的查询Sql语句，用户可以在头次点击查询按钮时使用它
     * @return
     */
    public String getDefaultsql(){
        // An empty default SQL; doQuery builds its own SQL from the condition instead.
        return "";
    }
    /**
     * 返回查询参数条件
     * @return
     */
    public Querycond getQuerycond(){
        //定义查询行
        Querycond cond = new Querycond ();
        DBColumnDisplayInfo dci= null;
        dci = new DBColumnDisplayInfo("tname","varchar","表名",false);
        // The condition value is upper-cased, matching how the catalog names are compared.
        dci.setUppercase(true);
        cond.add (new Querycondline(cond,dci));
        return cond;
    }
    /**
     * 创建表格内容模型
     * @return
     */
    protected TableModel createTablemodel(){
        Vector columns = new Vector();
        DBColumnDisplayInfo info=null;

        info= new DBColumnDisplayInfo("tname","varchar","表名",false);
        columns.add(info);

        return new DBTableModel(columns);
    }
    /**
     * 返回对话繁楼的描述性说明
     * @return
     */
    public String getDesc(){
        return "选择表";
    }
    /**
     * 返回表格查询的结果字段缺省选择关联关系
     * @return
     */
    public String[] getColumns(){
        // tname is the only column this lookup returns to its caller.
        return new String[]{"tname"};
    }
}
