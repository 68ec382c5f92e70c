/*
 * Declares the columns of the statement-detail table: one line-number column, then the statement
 * fields the server returns for a transaction. StatementDetail builds its table model from this,
 * and DbcptranMde reads the "sql" and "bindparam" columns when it rebuilds executable SQL.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class DbcpstatementDbmodel extends DBTableModel {
  public DbcpstatementDbmodel() {
    super(createColumns());
  }
  /**
   * Column names must match the fields in the server's data, because rows are bound by name. The
   * order here is the display order.
   */
  static Vector<DBColumnDisplayInfo> createColumns() {
    Vector v = new Vector();
    v.add(new CLinenoDisplayinfo());
    v.add(new DBColumnDisplayInfo("tranid","number","事务ID"));
    v.add(new DBColumnDisplayInfo("intervalms","number","间隔ms"));
    v.add(new DBColumnDisplayInfo("totaltime","number","用时秒"));
    v.add(new DBColumnDisplayInfo("sql","varchar","SQL语句"));
    v.add(new DBColumnDisplayInfo("bindparam","varchar","SQL参数"));
    v.add(new DBColumnDisplayInfo("closeflag","varchar","关闭标志"));
    return v;
  }
}
