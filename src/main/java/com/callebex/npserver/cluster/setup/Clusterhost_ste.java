/*
 * Provides the client-side editing model for the np_cluster_hosts table, one row per cluster host.
 * New rows get default values, at most one row may keep master set to 1, and a save is rejected
 * when rows remain but none is the master. When the screen is started, it shows a notice and then
 * closes its own tab.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

import javax.swing.SwingUtilities;

public class Clusterhost_ste extends CSteModelAp {
    public Clusterhost_ste(CFrame frame) throws HeadlessException {
        super(frame, "集群服务器主机管理");
    }

    public String getTablename() {
        return "np_cluster_hosts";
    }

    public String getSaveCommandString() {
        return "clustercmd.保存服务器主机";
    }

    /**
     * Fills the default port 8080 and appname npserver into the new row before the base class
     * handles it, so the base sees a prefilled row.
     */
    protected int on_new(int newrow) {
        dbmodel.setItemValue(newrow, "port", "8080");
        dbmodel.setItemValue(newrow, "appname", "npserver");
        return super.on_new(newrow);
    }

    protected void on_itemvaluechange(int row, String colname, String value) {
        // The base class handles the change first, and only then are the other rows cleared.
        super.on_itemvaluechange(row, colname, value);
        // Setting master to 1 resets master to 0 on every row whose index differs from row, and
        // repaints each reset row.
        if (colname.equals("master") && value.equals("1")) {
            for (int i = 0; i < dbmodel.getRowCount(); i++) {
                if (i != row && dbmodel.getItemValue(i, "master").equals("1")) {
                    dbmodel.setItemValue(i, "master", "0");
                    tableChanged(i);
                }
            }
        }
    }

    @Override
    public void onstartRun() {
        super.onstartRun();
        super.errorMessage("提示", "使用自动注册服务器技术，不需要本功能定义服务器");
        // Closing is queued on the event thread with invokeLater, so it runs only after onstartRun
        // and the notice have returned. The tab to close is looked up by this model's getOpid().
        SwingUtilities.invokeLater(() -> Clientframe.getClientframe().closeTablImpl(getOpid()));
    }

    @Override
    public int on_beforesave() {
        int i = super.on_beforesave();
        if (i != 0) return i;
        boolean hasmaster = false;
        int notDeleteCount = 0;
        for (int j = 0; j < dbmodel.getRowCount(); j++) {
            if ("1".equals(dbmodel.getItemValue(j, "master"))) {
                hasmaster = true;
            }
            // 3 = deleted row status
            if (dbmodel.getdbStatus(j) != 3) {
                notDeleteCount++;
            }
        }
        // Example: two live rows, both with master 0, gives notDeleteCount 2 and hasmaster false,
        // so the save returns -1. If every row is marked deleted, notDeleteCount is 0 and the save
        // goes ahead with no master.
        if (notDeleteCount > 0 && !hasmaster) {
            errorMessage("错误", "必须定义一个管理服务器");
            return -1;
        }
        return 0;
    }
}
