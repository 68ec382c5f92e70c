/*
 * Lookup over np_cluster_hosts, by default sorted by IP and then port. It lets the user filter on
 * the ip column and shows ip, port and a master checkbox. autoReturn is false, so a selection is
 * not returned automatically.
 */
package com.callebex.npserver.cluster.setup;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

public class Hosthov extends CHovBase {

    public String getDefaultsql() {
        return "select * from np_cluster_hosts order by ip,port";
    }

    public Querycond getQuerycond() {
        Querycond querycond = new Querycond();
        // The ip column is the only query condition offered.
        DBColumnDisplayInfo info = new DBColumnDisplayInfo("ip", "varchar", "IP地址");
        querycond.add(new Querycondline(querycond, info));

        return querycond;
    }

    protected TableModel createTablemodel() {
        Vector vector = new Vector();
        vector.add(new DBColumnDisplayInfo("ip", "varchar", "IP地址"));
        vector.add(new DBColumnDisplayInfo("port", "varchar", "端口"));
        DBColumnDisplayInfo info = new DBColumnDisplayInfo("master", "varchar", "管理服务器");
        // Shows the master value as a checkbox instead of plain text.
        info.setEditcomptype("checkbox");
        vector.add(info);
        return new DBTableModel(vector);
    }

    public String getDesc() {
        return "取服务器主机";
    }

    protected boolean autoReturn() {
        return false;
    }
}
