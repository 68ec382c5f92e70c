/*
 * Handles, on the server, the table check the client sends from ScanlockSte. process sends one
 * command name to checkForeignKeyLocks and everything else to the base adapter.
 * checkForeignKeyLocks opens two pooled connections and calls Scanlocker.scanlock for each table
 * name. It writes the outcome and an index statement into the same table model the client sent,
 * then returns that model after +OK and an empty ParamCommand.
 */
package com.callebex.npclient.scanlock;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAsynAdapter;
import com.callebex.npserver.dbcp.DBConnectPoolFactory;

import java.sql.Connection;

public class ScanfklockDbprocessor extends RequestProcessorAsynAdapter{

    @Override
    public int process(Userruninfo userruninfo, ClientRequest request,
            ServerResponse response) throws Exception {
        // This command returns 0 once handled; every other command name is left to the base
        // adapter.
        if ("npserver.检查外键锁表".equals(request.getCommand())) {
            checkForeignKeyLocks(userruninfo, request, response);
            return 0;
        } else {
            return super.process(userruninfo, request, response);
        }
    }

    private void checkForeignKeyLocks(Userruninfo userruninfo,
            ClientRequest request, ServerResponse response) throws Exception {
        // The client's table list, read at position 2, is the same model that is updated row by
        // row and sent back.
        DataCommand dbcmd = (DataCommand)request.commandAt(2);
        DBTableModel tab = dbcmd.getDbmodel();
        
        Connection con = null;
        Connection con2 = null;
        try{
            con = DBConnectPoolFactory.getInstance().getConnection();
            // scanlock receives both connections, and createFkindexsql is given only the second.
            con2 = DBConnectPoolFactory.getInstance().getConnection();
            Scanlocker scanlocker = new Scanlocker();
            for (int i = 0;i<tab.getRowCount();i++){
                String table_name = tab.getItemValue(i, "table_name");
                // A progress message naming the table is sent before each check.
                asyncRunMessage("正在检查表"+table_name);
                try{
                    String lockt = scanlocker.scanlock(con, con2, table_name);
                    // A null result writes 无 with an empty index statement. Otherwise locktable
                    // starts with 锁表, the prefix ScanlockSte colours red.
                    if (lockt == null) {
                        tab.setItemValue(i, "locktable", "无");
                        tab.setItemValue(i, "indexsql", "");
                    }else{
                        tab.setItemValue(i, "locktable", "锁表:"+lockt);
                        tab.setItemValue(i, "indexsql", scanlocker.createFkindexsql(con2, table_name, lockt));
                    }
                }catch (Exception e) {
                    tab.setItemValue(i, "locktable", e.getMessage());
                    tab.setItemValue(i, "indexsql", "");
                }finally{
                    con.rollback();
                    con2.rollback();
                }
            }
            // The reply is status, then an empty ParamCommand, then the data, which ScanlockSte
            // reads back with commandAt(2).
            response.addCommand("+OK");
            response.addCommand(new ParamCommand());
            DataCommand cmd = new DataCommand();
            response.addCommand(cmd);
            cmd.setDbmodel(tab);
            
        }finally{
            if (con != null) {
                con.close();
                con = null;
            }
            if (con2 != null) {
                con2.close();
                con2 = null;
            }
        }
    }

}
