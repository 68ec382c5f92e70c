/*
 * Builds a master-detail editor that turns table designs copied from the clipboard into database
 * tables. importFromClipboard parses the clipboard text with WordStringParser and adds one master
 * row per table. Each table's columns go into their own detail model, stored in detaildbmodelmap
 * under the master row's temporary key. generateSelected reads those per-table detail models back
 * by the same key, rebuilds TableDef objects, runs each through Dbexecutor and marks its status
 * "1". Because that map is only filled by an import, an import has to run before generating.
 */
package com.callebex.npclient.word2db;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class Word2dbMde extends CMdeModel {
    public Word2dbMde() {
    }
    
    public Word2dbMde(CFrame cFrame,String sTitle) {
        super(cFrame,sTitle);
    }
    
    /**
     * The master side holds one row per parsed table.
     */
    protected CMasterModel createMastermodel() {
        return new TablenameSte(super.frame,"表名",this);
    }

    protected CDetailModel createDetailmodel() {
        return new ColumndtlSte(super.frame,"列名",this);
    }

    /**
     * Both sides relate on the "tablename" column, which importFromClipboard also writes into
     * every detail row it creates.
     */
    public String getMasterRelatecolname() {
        return "tablename";
    }

    public String getDetailRelatecolname() {
        return "tablename";
    }
    public String getSaveCommandString() {
        return "不存";
    }
    @Override
    protected int on_actionPerformed(String funcname) {
        if("从系统剪裁板粘贴".equals(funcname))
        {
            importFromClipboard();   
	        	return 0;
        }
        else if("执行生成".equals(funcname))
        {
            return 0;
        }
        else if("生成选中".equals(funcname))
        {
            generateSelected();
        	    return 0;
        }
        else if("说明".equals(funcname))
        {
            showDescription();
        	    return 0;
        }
        return super.on_actionPerformed(funcname);
    }
    void importFromClipboard()
    {
        // If the clipboard holds no text, the exception is only printed, content stays null and
        // the method returns before the models are touched.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard(); 
        String content = null ;
        try{
	        content = (String) clipboard.getData(DataFlavor.stringFlavor); 
        }catch(UnsupportedFlavorException u)
        {
            u.printStackTrace();
        }catch(IOException i)
        {
            i.printStackTrace();
        }
        if(content == null) return;
        String[] sarr = content.split("\n");
        Vector instrs = new Vector();
        // trim also drops the '\r' left by CRLF line ends and trailing tabs, so
        // "recdays\tNumber(10)\t回款账期\t" still splits into exactly three fields later.
        for(String s:sarr)instrs.add(s.trim());
        StringBuffer sberr = new StringBuffer();
        Vector defines = new WordStringParser().parse(instrs, sberr);
        DBTableModel dbmasterm = this.getMasterModel().getDBtableModel();
        DBTableModel dbdetailm = this.getDetailModel().getDBtableModel();
        // Clearing the map together with both models keeps detail models from an earlier import
        // from lingering under stale keys.
        dbmasterm.clearAll();
        dbdetailm.clearAll();
        detaildbmodelmap.clear();
        Dbexecutor dbexecutor = new Dbexecutor();
        Connection connection = null;

        try{
            connection = DBConnectPoolFactory.getInstance().getConnection();
            //将每个defines的定义TableDef，加到两个模型中
            for(TableDef td:(Vector<TableDef>)defines)
            {
                try{
                    //根据数据库情况填上表已否存在
                    boolean exists = dbexecutor.tableExists(connection,td.name);
                    td.status = exists?"1":"0";
                }catch(Exception e)
                {
                    // A failed existence check leaves td.status as TableDef set it, and the table
                    // is still added.
                    e.printStackTrace();
                }
                
                //填表的数据
                int rowno = dbmasterm.getRowCount();
                dbmasterm.appendRow();
                dbmasterm.setItemValue(rowno,"tablename", td.name);
                dbmasterm.setItemValue(rowno, "ctablename", td.cnName);
                dbmasterm.setItemValue(rowno,"tablestatus", td.status);
                // The temporary key links this master row to its own detail model;
                // generateSelected looks the model up again with it.
                String tmppkid = dbmasterm.getTmppkid(rowno);
                //取列模型的空副本做为该表的列
                DBTableModel columndtl = dbdetailm.copyStruct();
                detaildbmodelmap.put(tmppkid, columndtl);
                //将TableDef对象的columns填到模型中
                for(ColumnDef cd:td.columns)
                {
                    int rowno1 = columndtl.getRowCount();
                    columndtl.appendRow();
                    // Setting the relate value ties each column row to its master row's key.
                    columndtl.getRecordThunk(rowno1).setRelatevalue(tmppkid);
                    columndtl.setItemValue(rowno1, "tablename", td.name);
                    columndtl.setItemValue(rowno1,"colname", cd.name);
                    columndtl.setItemValue(rowno1,"coltype", cd.type);
                    columndtl.setItemValue(rowno1,"coldesc", cd.title);
                    columndtl.setdbStatus(rowno1,0);
                }//fore colums
                dbmasterm.setdbStatus(rowno,0);
            }//fore defines
        }catch(Exception e)
        {
            // An exception here, such as a failed connection, stops the loop; tables already added
            // remain in the models.
            this.errorMessage("error",e.getMessage());
        }finally{
            if(connection!=null)try{connection.close();}catch(SQLException e){e.printStackTrace();}
        }
        // The views are refreshed only once, after all rows are in, and the first table is then
        // selected.
        this.getMasterModel().tableChanged();
        this.getDetailModel().tableChanged();
        if(dbmasterm.getRowCount() > 0)
            this.getMasterModel().getTable().changeSelection(0, 0, false, false);

    }

    void generateSelected()
    {
        // Ending any cell edit first makes the values read below include what the user was still
        // typing.
        this.getMasterModel().getTable().stopEdit();
        this.getDetailModel().getTable().stopEdit();
        // The selected row indices are used directly as row numbers in the master model.
        int[] selectednos = this.getMasterModel().getTable().getSelectedRows();
        DBTableModel dbmasterm = this.getMasterModel().getDBtableModel();
        Connection connection = null;
        int successtablenum = 0;
        this.setWaitCursor();
        try{
            connection = DBConnectPoolFactory.getInstance().getConnection();
            Dbexecutor dbexecutor = new Dbexecutor();
            //对每个选中的表行，生成TableDef并在数据库中执行
            for(int rowno:selectednos)
            {
                String tmppkid = dbmasterm.getTmppkid(rowno);
                DBTableModel dbdetailm = detaildbmodelmap.get(tmppkid);
                String tableName = dbmasterm.getItemValue(rowno,"tablename");
                String chineseName = dbmasterm.getItemValue(rowno,"ctablename");
                //从列模型取出各列填到TableDef对象的columns中
                TableDef td = new TableDef(tableName,chineseName);
                for(int rowno1= 0;rowno1<dbdetailm.getRowCount();rowno1++)
                {
                    String colname = dbdetailm.getItemValue(rowno1, "colname");
                    String coltype = dbdetailm.getItemValue(rowno1,"coltype");
                    String coldesc = dbdetailm.getItemValue(rowno1,"coldesc");
                    td.columns.add(new ColumnDef(colname,coltype,coldesc));
                }//fore colums
                // The first failing table stops the whole run. For example, with rows 0, 1 and 2
                // selected and row 1 failing, row 0 is created and marked "1", "第2行错误" is shown,
                // row 2 is never tried, and no success message appears.
                try{
                    dbexecutor.execute(connection,td);
                    dbmasterm.setItemValue(rowno, "tablestatus","1");
                    successtablenum++;
                }catch(Exception e)
                {
                    // rowno+1 turns the zero-based index into the row number the user sees.
                    errorMessage("错误","第"+(rowno+1)+"行错误:"+e.getMessage());
                    //更新主表
                    this.getMasterModel().tableChanged();
                    this.getDetailModel().tableChanged();
                    if(dbmasterm.getRowCount() > 0)
                    {
                        this.getMasterModel().getTable().changeSelection(rowno, 0, false, false);
                        this.getMasterModel().getTable().scrollToCell(rowno, 0);
                    }
                    // Returning here still runs the finally block, which closes the connection and
                    // restores the cursor; the refresh below is skipped because it was done just
                    // above with the failed row selected.
                    return ;
                }
            }//fore defines
            this.infoMessage("成功","生成表、列、数据库字典成功"+successtablenum+"个表。");
        }catch(Exception e)
        {
            this.errorMessage("error",e.getMessage());
        }finally{
            if(connection!=null)try{connection.close();}catch(SQLException e){e.printStackTrace();}
            this.setDefaultCursor();
        }

        
        //更新主表
        this.getMasterModel().tableChanged();
        this.getDetailModel().tableChanged();
        if(dbmasterm.getRowCount() > 0)
            this.getMasterModel().getTable().changeSelection(0, 0, false, false);
    }
    void showDescription()
    {
        String theMessage = 
            "本功能必须在开发环境eclipse中运行。打开按示例公司《数据库设计说明书》格式编写的WORD文档，按CtRL+A" + 
            "全选，或选中表名开始的表设计，按Ctrl+C复制。在本功能中点击\"从系统剪裁板粘贴\"将word表和列导入本功能" + 
            "界面，可以编辑。最后选中一行或多行表点击\"生成选中\"。系统会在数据库中建表、加列、调整列，并生系统字典表sys_table_cn和sys_column_cn表。";
        this.infoMessage("说明", theMessage);
    }
}
