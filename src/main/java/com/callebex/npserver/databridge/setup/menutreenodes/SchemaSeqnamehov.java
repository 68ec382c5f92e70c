/*
 * Lookup dialog that lists sequence names from a datasource. It uses the seq view when no schema
 * is given, and all_sequences filtered by sequence_owner otherwise. The sequence_name condition
 * line acts as a LIKE prefix filter. Results replace the dialog table's rows and the first row is
 * selected. Unlike the other lookups, it does not auto-accept a single match.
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

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * 查看schema下的所有序列号
 */
public class SchemaSeqnamehov extends  CHovBase{
    String schema;
    Datasourcewrap datasource;
    public SchemaSeqnamehov(Datasourcewrap  ds,String schemaname) throws HeadlessException {
        datasource = ds;
        schema = schemaname;
        // A null schema name becomes empty and chooses the seq branch. It is upper-cased before
        // the owner comparison.
        if (schema==null) schema="";
        schema = schema.toUpperCase();
    }
    /**
     * 创建表格内容模型
     * @return
     */
    protected TableModel createTablemodel(){
        Vector columns = new Vector();
        DBColumnDisplayInfo info=null;
        info= new DBColumnDisplayInfo("sequence_name","varchar","序列号");
        info.setUppercase(true);
        columns.add(info);
        return new DBTableModel(columns);
    }

    /**
     * 返回一个默认的查询Sql语句，用户可以在头次点击查询按钮时使用它
     * @return
     */
    public String getDefaultsql(){
        if (schema.length()==0)
            return "select sequence_name from seq order by sequence_name";
        // The owner literal has its quotes doubled in the same way as in doQuery.
        return "select sequence_name from all_sequences where sequence_owner='" + schema.replace("'", "''") + "' order by sequence_name ";
    }
    /**
     * 实现具体的查询动作,并将查询结果放到表格中
     */
    protected void doQuery(){
        String sequence_name= querycond.getQuerycondline("sequence_name").getValue();
        String sql;
        if (schema.length()==0){
            sql = "select sequence_name from seq ";
            if (sequence_name.length()>0){
                // In the seq branch the filter opens the WHERE clause; in the owner branch it is
                // appended with AND, because WHERE already holds the owner test.
                sql= sql + " where sequence_name like '" + sequence_name.replace("'", "''") + "%'";
            }
            sql = sql + "\torder by sequence_name" ;
        }else{
            sql = "select sequence_name from all_sequences where" +
                    " sequence_owner='" + schema.replace("'", "''") + "'";
            if (sequence_name.length()>0){
                // Example: typing SEQ_ with schema hr gives sequence_owner='HR' and sequence_name
                // like 'SEQ_%'. The underscore is itself a LIKE wildcard.
                sql= sql + " and sequence_name like '" + sequence_name.replace("'", "''") + "%'";
            }
            sql = sql + "\torder by sequence_name" ;
        }

        try {
            ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasource);
            // The arguments 0 and 1000 are passed to doSelect. The connection lives only for this
            // query.
            DBTableModel memds = exector.doSelect(sql,0,1000);
            exector.disconnect() ;
            DBTableModel dbTableModel = ((Sumdbmodel) dlgtable.getModel()).getDbmodel();
            // Clearing before binding leaves only the current result in the table.
            dbTableModel.clearAll();
            dbTableModel.bindMemds(memds);
            //更新列布局,对表格进行newcolumns后，必须调用下面'autoSize()'
            dlgtable.tableChanged(new TableModelEvent(dbTableModel)) ;
            dlgtable.autoSize();
            // Selects the first row when there is one. Even a single row waits for the user to
            // confirm.
            if (dbTableModel.getRowCount()>0){
                dlgtable.changeSelection(0, 0, false, false);
            }
        } catch (Exception e) {
            // Errors are only printed; the rows already shown stay in place if the failure happens
            // before clearAll.
            e.printStackTrace ();
        }
    }
    /**
     * 返回查询参数条件
     * @return
     */
    public Querycond getQuerycond(){
        //定义查询行
        Querycond cond = new Querycond ();
        DBColumnDisplayInfo dci= null;
        dci = new DBColumnDisplayInfo("sequence_name","varchar","序列号");
        // Typed filter text is upper-cased to fit the comparison against the upper-cased catalog
        // names.
        dci.setUppercase(true);
        cond.add (new Querycondline(cond,dci));
        return cond;
    }
    /**
     * 返回表格查询的结果字段缺省选择关联关系
     * @return
     */
    public String[] getColumns(){
        // sequence_name is the only column handed back from this lookup.
        return new String[]{"sequence_name"};
    }

    /**
     * 返回对话繁楼的描述性说明
     * @return
     */
    public String getDesc(){
        return "选择序列号";
    }
}
