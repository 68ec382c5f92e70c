/*
 * Declares the columns of the transaction master table: a line-number column followed by
 * per-transaction timing, pool, commit and rollback figures. Tranmaster builds its model from this
 * list, and DbcptranMde relies on the "tranid" column to fetch details and on "totaltime" to sort
 * the list.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Vector;

public class DbcptranDbmodel extends DBTableModel {
  public DbcptranDbmodel() {
    super(createColumns());
  }
  /**
   * Each entry gives a field name, a type ("number", "varchar" or "date") and a header label. The
   * name must match the field bound from the server response. "tranid" also links each master row
   * to its detail statements.
   */
  static Vector<DBColumnDisplayInfo> createColumns() {
    Vector v = new Vector();
    v.add(new CLinenoDisplayinfo());
    v.add(new DBColumnDisplayInfo("tranid","number","事务ID"));
    v.add(new DBColumnDisplayInfo("sessionid","number","sessionid"));
    v.add(new DBColumnDisplayInfo("tranname","varchar","命令名"));
    v.add(new DBColumnDisplayInfo("employeeid","number","操作员ID"));
    v.add(new DBColumnDisplayInfo("credate","date","创建时间"));
    v.add(new DBColumnDisplayInfo("borrowtime","number","获连接时间秒"));
    v.add(new DBColumnDisplayInfo("makeobjtime","number","新连接时间秒"));
    v.add(new DBColumnDisplayInfo("totaltime","number","用时秒"));
    v.add(new DBColumnDisplayInfo("procclassname","varchar","处理类名"));
    v.add(new DBColumnDisplayInfo("tracestring","varchar","程序跟踪"));
    v.add(new DBColumnDisplayInfo("statementcount","number","游标数"));
    v.add(new DBColumnDisplayInfo("poolname","varchar","连接池"));
    v.add(new DBColumnDisplayInfo("commitcount","number","提交次"));
    v.add(new DBColumnDisplayInfo("committime","number","提交秒"));
    v.add(new DBColumnDisplayInfo("rollbackcount","number","回滚次"));
    v.add(new DBColumnDisplayInfo("rollbacktime","number","回滚秒"));
    v.add(new DBColumnDisplayInfo("closed","number","是否关闭"));
    return v;
  }
}
