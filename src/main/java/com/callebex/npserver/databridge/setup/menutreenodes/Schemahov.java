/*
 * Lookup dialog that lists database user names from all_users for one datasource. The username
 * condition line filters by prefix with LIKE. The result replaces the dialog table's rows, the
 * first row is selected, and a lone match is accepted automatically. getCondcolname maps the
 * invoking column username to the username condition line.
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

/**
 * 选择数据库Schema列表
 */
public class Schemahov extends  CHovBase{
    Datasourcewrap datasource;
    public Schemahov(Datasourcewrap  ds) throws HeadlessException {
        datasource = ds;
    }

    /**
     * 创建表格内容模型
     * @return
     */
    protected TableModel createTablemodel(){
        Vector columns = new Vector();
        DBColumnDisplayInfo info=null;
        info = new DBColumnDisplayInfo("username","varchar","数据库用户名");
        columns.add(info);
        return new DBTableModel(columns);
    }

    /**
     * 返回一个默认的查询Sql语句，用户可以在头次点击查询按钮时使用它
     * @return
     */
    public String getDefaultsql(){
        // The default SQL sorts by username. The SQL built in doQuery has no order by, so its rows
        // come in whatever order the database returns.
        return "select username from all_users order by username";
    }
    /**
     * 实现具体的查询动作,并将查询结果放到表格中
     */
    protected void doQuery(){
        String username= querycond.getQuerycondline("username").getValue();
        String sql = "select username from all_users";
        if (username.length()>0){
            // Quotes are doubled and % appended, so a typed SYS gives username like 'SYS%'.
            sql= sql + " where username like '" + username.replace("'", "''") + "%'";
        }
        try {
            ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasource);
            // The arguments 0 and 1000 are passed to doSelect. The executor is created for this
            // query and disconnected right after it.
            DBTableModel memds = exector.doSelect(sql,0,1000);
            exector.disconnect() ;
            DBTableModel dbTableModel = ((Sumdbmodel) dlgtable.getModel()).getDbmodel();
            dbTableModel.clearAll();
            // The new result replaces the old rows rather than being added to them.
            dbTableModel.bindMemds(memds);
            //更新列布局,对表格进行newcolumns后，必须调用下面'autoSize()'
            dlgtable.tableChanged(new TableModelEvent(dbTableModel)) ;
            dlgtable.autoSize();
            if (dbTableModel.getRowCount()>0){
                dlgtable.changeSelection(0, 0, false, false);
            }
            // A single matching user is accepted through onOk, queued so that it runs after row 0
            // has been selected.
            if (dbTableModel.getRowCount()==1) {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        onOk();
                    }
                }) ;
            }
        } catch (Exception e) {
            // A failed query only prints its stack trace; no message is shown to the user.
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
        dci = new DBColumnDisplayInfo("username","varchar","用户名");
        // The condition value is upper-cased before it is used in the LIKE filter.
        dci.setUppercase(true);
        cond.add (new Querycondline(cond,dci));
        return cond;
    }

    /**
     * 返回表格查询的结果字段缺省选择关联关系
     * @return
     */
    public String[] getColumns(){
        return new String[]{"username"};
    }

    /**
     * 返回对话繁楼的描述性说明
     * @return
     */
    public String getDesc(){
        return "选择数据库用户";
    }
    protected String getCondcolname(String invokecolname){
        // Only username is mapped here; every other column name is resolved by the base class.
        if (invokecolname.equals("username")) return "username";

        return super.getCondcolname(invokecolname);
    }
}
