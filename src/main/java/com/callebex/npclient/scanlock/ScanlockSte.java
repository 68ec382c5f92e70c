/*
 * Lists the schema's tables with any name found in sys_table_cn, and adds a toolbar button to
 * check selected tables for locking. After a confirmation, checkLockedTables sends each selected
 * row's table name, tagged with its row number, to the command handled by ScanfklockDbprocessor.
 * It then binds each returned row back onto its original row by that number. getCellColor paints
 * locktable red when the server reported a lock.
 */
package com.callebex.npclient.scanlock;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelperAsync;

import java.awt.Color;
import java.awt.HeadlessException;
import java.util.Vector;

public class ScanlockSte extends CSteModel{
    public ScanlockSte(CFrame parent, String title)
    throws HeadlessException {
        super(parent, title);
    }
    
    @Override
    public String getTablename() {
        return "user_tables";
    }

    public String getSaveCommandString() {
        return "";
    }
    
    /**
     * The (+) outer join keeps tables that have no sys_table_cn entry; an empty wheres adds
     * nothing, and a non-empty one is joined with and.
     */
    public String buildSelectSql(String wheres) {
        String sql = "select t.TABLE_NAME,ct.cnname from user_tables t,sys_table_cn ct\n"
            + "where\n"
            + "t.TABLE_NAME = ct.tablename(+)";
        if (wheres.length() > 0) {
            sql += " and " +	wheres ;
        }
        return sql;
    }
    
    @Override
    protected int on_actionPerformed(String actionCommand) {
        // The confirmation comes first because, as the dialog warns, the check briefly locks
        // tables; declining returns without sending anything.
        if ("检查锁表".equals(actionCommand)){
            if (!YesnoDialog.yesno("警告","本功能会制造短时锁表，应在开发环境运行或无正式业务时进行检查，继续？")) {
                return 0;
            }
            checkLockedTables();
            return 0;
        }else{
            return super.on_actionPerformed(actionCommand);
        }
    }
    
    void checkLockedTables() {
        // The selected indexes are used directly as dbmodel row numbers, both for reading names
        // and for binding results.
        int[] rows = table.getSelectedRows();
        if ( rows == null || rows.length == 0 ) {
            errorMessage("错误","选择一个或多个表进行检查");
            return;
        }
        Vector metadata = new Vector();
        metadata.add(new DBColumnDisplayInfo("lineno","number"));
        metadata.add(new DBColumnDisplayInfo("lineno","number"));
        metadata.add(new DBColumnDisplayInfo("TABLE_NAME","varchar"));
        metadata.add(new DBColumnDisplayInfo("locktable","varchar"));
        metadata.add(new DBColumnDisplayInfo("indexsql","varchar"));
        DBTableModel senddb = new DBTableModel(metadata);
        ClientRequest request = new ClientRequest("npserver.检查外键锁表");
        request.addCommand(new ParamCommand());
        DataCommand cmd = new DataCommand();
        request.addCommand(cmd);
        cmd.setDbmodel(senddb);
        // lineno stores each table's row index as text so the reply can be matched back. For
        // example, selecting rows 3 and 7 sends lineno 3 and 7, and the reply row with lineno 7 is
        // bound onto row 7.
        for (int i : rows){
            int row2 = senddb.getRowCount();
            senddb.appendRow();
            senddb.setItemValue(row2, "lineno", i+"");
            senddb.setItemValue(row2, "table_name", dbmodel.getItemValue(i, "table_name"));
        }
        try{
            // The command name must equal the one ScanfklockDbprocessor.process compares against;
            // the 2000L argument is passed to SendHelperAsync unchanged.
            ServerResponse response = SendHelperAsync.sendRequestAsync(request, "检查外键锁表", 2000L);
            if (!response.getCommand().startsWith("+OK")){
                throw new Exception(response.getCommand());
            }
            DataCommand rcmd = (DataCommand)response.commandAt(2);
            DBTableModel rdb = rcmd.getDbmodel();
            for (int i = 0;i<rdb.getRowCount();i++){
                // A lineno that does not parse as a number throws here and ends in the error
                // dialog.
                int mainrow = Integer.parseInt(rdb.getItemValue(i, "lineno"));
                dbmodel.bindDbmodel(mainrow, rdb, i);
                dbmodel.setdbStatus(mainrow, 0);
            }
            // The table view is refreshed once, after all returned rows are bound.
            tableChanged();
        }catch (Exception e){
            errorMessage("错误", e.getMessage());
        }
    }
    
    @Override
    protected Color getCellColor(int row, String colname) {
        // Rows outside the model fall back to the default colour before any value is read.
        if (row < 0 || row>= dbmodel.getRowCount()){
            return super.getCellColor(row, colname);
        }
        if (colname.equals("locktable")){
            String lockable = getItemValue(row, colname);
            // This matches the prefix ScanfklockDbprocessor writes for a found lock, so 无 or an
            // error message keeps the default colour.
            if (lockable.startsWith("锁表")){
                return Color.red;
            }
        }
        return super.getCellColor(row, colname);
    };

    protected CStetoolbar createToolbar() {
        CStetoolbar tb = super.createToolbar();
        // The button's command string is the one on_actionPerformed compares, so the two must
        // change together.
        tb.addCommandbutton("检查锁表", "检查锁表");
        return tb;
    }
}
