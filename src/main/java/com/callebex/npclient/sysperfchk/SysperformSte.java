/*
 * Screen model that fills a table with check results sent back by the server's performance-check
 * request, and adds a toolbar button that asks the server to run table statistics. The first query
 * runs on a background thread started in onstartRun, while doRequery and runStatistics query on
 * the caller's thread. Each request goes through SendHelperAsync with a 2000L argument. Any reply
 * whose command text does not start with +OK becomes an exception whose message is that reply,
 * which is logged and shown. A successful query replaces the rows of dbmodel with the data model
 * carried in the response.
 */
package com.callebex.npclient.sysperfchk;

import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelperAsync;

import java.awt.HeadlessException;

import org.apache.log4j.Category;

public class SysperformSte extends CSteModel {

    public SysperformSte(CFrame frame, String title) throws HeadlessException {
        super(frame, title);
    }

    /**
     * Columns of SysperfDbmodel; the model names no table.
     */
    protected void loadDBColumnInfos() {
        // sumdbmodel and formcolumndisplayinfos are both derived from this dbmodel, so it must be
        // created first.
        dbmodel = new SysperfDbmodel();
        formcolumndisplayinfos = dbmodel.getDisplaycolumninfos();
        sumdbmodel = new Sumdbmodel(dbmodel);
    }

    public String getTablename() {
        return "xx";
    }


    public String getSaveCommandString() {
        return "xx";
    }
    /**
     * 首开时在独立线程中查询
     */
    public void onstartRun(){
        super.onstartRun();
        // Runs the first query off the calling thread, so opening the screen does not wait on the
        // server reply.
        new Thread(new Runnable() {
            public void run() {
                doQuery();
            }
        }).start();
    }

    /**
     * Synchronized on this model, so two doRequery calls cannot overlap. The onstartRun thread
     * calls doQuery directly and does not take this lock.
     */
    public synchronized void doRequery() {
        doQuery();
    }
    
    public void doQuery() {
        ClientRequest req = new ClientRequest("npserver.系统性能检查");
        try {
            setWaitCursor();
            ServerResponse sps = SendHelperAsync.sendRequestAsync(req, "系统性能检查", 2000L);
            if (!sps.getCommand().startsWith("+OK")) {
                throw new Exception(sps.getCommand());
            }

            // The rows are expected as a DataCommand at position 1. Any other type there throws
            // ClassCastException, which the catch below logs and reports.
            DataCommand dcmd = (DataCommand) sps.commandAt(1);
            DBTableModel memd = dcmd.getDbmodel();
            // Old rows are cleared before the new model is bound. tableChanged then refreshes the
            // view, and the first cell is selected.
            dbmodel.clearAll();
            dbmodel.bindMemds(memd);
            tableChanged();
            table.changeSelection(0, 0, false, false);
        } catch (Exception e) {
            Category.getInstance(getClass()).error("Error", e);
            errorMessage("error", e.getMessage());
        } finally {
            setDefaultCursor();
        }
    }


    /**
     * The statistics command is handled here and still passed on to the base handler, whose return
     * value is returned.
     */
    protected int on_actionPerformed(String acmd) {
        if("执行表统计".equals(acmd)){
            runStatistics();
        }
        return super.on_actionPerformed(acmd);
    }

    /**
     * 执行表统计
     */
    void runStatistics() {
        // Cancelling the confirmation returns before any request is sent.
        if(!YesnoDialog.yesno("提示","只需要执行一次表统计，执行一次时间较长，继续？")) return;
        
        ClientRequest req = new ClientRequest("npserver.执行表统计");
        try {
            setWaitCursor();
            ServerResponse sps = SendHelperAsync.sendRequestAsync(req, "执行表统计", 2000L);
            if (!sps.getCommand().startsWith("+OK")) {
                throw new Exception(sps.getCommand());
            }
            // The table is reloaded before the success message. doQuery handles its own errors, so
            // the success message appears even if the reload fails.
            doQuery();
            infoMessage("成功", "执行表统计成功");
        } catch (Exception e) {
            Category.getInstance(getClass()).error("Error", e);
            errorMessage("error", e.getMessage());
        } finally {
            setDefaultCursor();
        }

    }

    protected CStetoolbar createToolbar() {
        CStetoolbar tb = super.createToolbar();
        // Both arguments are the same text that on_actionPerformed compares against.
        tb.addCommandbutton("执行表统计", "执行表统计");
        return tb;
    }
}
