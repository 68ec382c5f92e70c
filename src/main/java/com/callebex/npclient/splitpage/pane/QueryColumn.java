/*
 * One query column setting: a column name, whether it is required, a flag that is MASTER "m" or
 * DETAIL "d", and display info. Defaults are an empty name, not required, and MASTER.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

public class QueryColumn {
    public static final String MASTER = "m";
    public static final String DETAIL = "d";

    private DBColumnDisplayInfo info ;

    private String colname = "";
    private boolean must = false; // 是否必须
    private String flag = MASTER; // m：主表的，		d：附表的

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public DBColumnDisplayInfo getInfo() {
        return info;
    }

    public void setInfo(DBColumnDisplayInfo info) {
        // Stores the result of info.copy() instead of the argument itself; a null argument throws
        // NullPointerException.
        this.info = info.copy();
    }

}
