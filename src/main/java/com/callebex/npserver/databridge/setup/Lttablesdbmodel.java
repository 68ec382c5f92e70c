/*
 * In-memory table model with two varchar columns, tablename and cnname, each shown 200 wide; no
 * rows are added here.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

/**
 *
 * <p>Title: 用于显示逻辑表的内存表</p>
 */
public class Lttablesdbmodel extends DBTableModel {
    public Lttablesdbmodel() {
        super(createColumns());
    }

      /**
       * Static because it runs as the argument to the super constructor, before an instance
       * exists, where instance methods cannot be called.
       */
      static Vector<DBColumnDisplayInfo> createColumns() {
        Vector<DBColumnDisplayInfo> columns = new Vector<DBColumnDisplayInfo>();
        DBColumnDisplayInfo dbcolumninfo = new DBColumnDisplayInfo("tablename",
            "varchar", "表名");
        dbcolumninfo.setTablecolumnwidth(200);
        columns.add(dbcolumninfo);
          dbcolumninfo = new DBColumnDisplayInfo("cnname",
                                                 "varchar", "中文表名");
          dbcolumninfo.setTablecolumnwidth(200);
          columns.add(dbcolumninfo);
          return columns;
    }
}
