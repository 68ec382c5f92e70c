/*
 * Posts a transfer detail as shipped: it locks the bms_tr_dtl row with select-for-update, checks
 * its preparestatus, requires at least one temporary outbound doc in bms_st_io_doc_tmp, then sets
 * preparestatus to 3. Nothing is committed here, so the caller's transaction decides the outcome;
 * main runs it once against a debug database and then rolls back.
 */
package com.callebex.npserver.databridge.service;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npserver.databridge.executor.DatabridgeRunContext;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.sql.Connection;

public class RecstoutBridgeService extends DatabridgeServicebase {
    public void keepstoutxx(String trdtlid) throws Exception
    {
        // The datasource must be set before this call; main does this with setDatasource.
        Connection connection = this.getLocalconnect(this.datasource);
        // The row lock holds until the connection's transaction ends, so a concurrent posting of
        // the same detail waits instead of passing the status check too.
        SelectHelper sh = new SelectHelper("select * from bms_tr_dtl a where a.trdtlid=? for update");
        sh.bindParam(trdtlid);
        DBTableModel dtlModel = sh.executeSelect(connection,0,1);

        // When no row matches, both status checks are skipped and only the temp-doc lookup can
        // reject the call.
        if(dtlModel!=null && dtlModel.getRowCount()>0)
        {
            String preparestatus = dtlModel.getItemValue(0,"preparestatus");
            // "3" is the value this method writes below, so seeing it means the detail was already
            // posted; only "2" gets past both checks.
            if(preparestatus.equals("3"))
            {
                throw new Exception("该调度细单已经出库记账，不能重复出库记账。调度细单ID："+trdtlid);
            }
            else
            {
                if(!preparestatus.equals("2"))
                {
                  throw new Exception("该调度细单不是已定位状态，不能出库记账。调度细单ID："+trdtlid);
                }
            }
        }

        SelectHelper sh1 = new SelectHelper("select inoutid from bms_st_io_doc_tmp where trdtlid=?");
        sh1.bindParam(trdtlid);
        DBTableModel maxModel = sh1.executeSelect(connection,0, 10000);
        if (maxModel != null && maxModel.getRowCount() > 0) {
            //取到了inoutid

            for(int i=0; i<maxModel.getRowCount();i++)
            {
                String inoutid = maxModel.getItemValue(i,"inoutid");
            }

            // The status moves to 3 only when the temp-doc query returned at least one row.
            UpdateHelper uh = new UpdateHelper("update bms_tr_dtl set preparestatus=3 where trdtlid=?");
            uh.bindParam(trdtlid);
            uh.executeUpdate(connection);


        }
        else {
            throw new  Exception("找不到该调度细单对应的临时出库单，不能出库记账。调度细单ID："+trdtlid);
        }



    }

    public static void main(String args[])
    {

        DefaultNPParam.debug = 1;
        DefaultNPParam.develop = 1;
        DefaultNPParam.debugdbsid = "orcl";
        DefaultNPParam.debugdbip = "203.0.113.248";
        DefaultNPParam.debugdbusrname = "db_user";
        DefaultNPParam.debugdbpasswd = "db_password";
        DefaultNPParam.prodcontext = "npserver";
        DatabridgeRunContext runcontext = new DatabridgeRunContext();
        Userruninfo userinfo = new Userruninfo();
        userinfo.setUserid("0");
        runcontext.setUserinfo(userinfo);
        RecstoutBridgeService recstservice = new RecstoutBridgeService();
        try {
            Datasourcewrap dtwrap = new Datasourcewrap();
            recstservice.setDatasource(dtwrap);
            recstservice.setRuncontext(runcontext);

            recstservice.keepstoutxx("38974");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
         // Runs whether or not keepstoutxx threw, so the test leaves the database unchanged.
         runcontext.rollback();


        runcontext.closeAllConnection();

    }

}
