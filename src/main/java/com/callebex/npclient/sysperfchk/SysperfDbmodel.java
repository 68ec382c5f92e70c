/*
 * Table model for the system performance check screen, made of four varchar columns: name, value,
 * prefervalue and memo, each given a Chinese display title.
 */
package com.callebex.npclient.sysperfchk;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class SysperfDbmodel extends DBTableModel {

    public SysperfDbmodel() {
        super(defaultColumns());
    }

    /**
     * A new vector is built on each call, so models created by the constructor never share one
     * column list.
     */
    static Vector<DBColumnDisplayInfo> defaultColumns() {
        Vector<DBColumnDisplayInfo> colinfo = new Vector<DBColumnDisplayInfo>();
        colinfo.add(new DBColumnDisplayInfo("name", "varchar", "检查项"));
        colinfo.add(new DBColumnDisplayInfo("value", "varchar", "值"));
        colinfo.add(new DBColumnDisplayInfo("prefervalue", "varchar", "理想值"));
        colinfo.add(new DBColumnDisplayInfo("memo", "varchar", "提醒"));
        return colinfo;
    }

}
