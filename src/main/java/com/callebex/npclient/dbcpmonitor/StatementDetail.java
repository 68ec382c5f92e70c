/*
 * Shows the SQL statements of one transaction as the detail side of the monitor. The columns come
 * from DbcpstatementDbmodel, and statement cells are drawn in red when the SQL names a "_v"
 * object.
 */
package com.callebex.npclient.dbcpmonitor;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.Color;
import java.awt.HeadlessException;

public class StatementDetail extends CDetailModel {
  public StatementDetail(CFrame parentframe, String title, CMdeModel mdemodel) throws
    HeadlessException {
    super(parentframe, title, mdemodel);
  }
  /**
   * Columns of DbcpstatementDbmodel; the model names no table.
   */
  protected void loadDBColumnInfos() {
    // dbmodel must be assigned first, because the display infos and the summary model are both
    // taken from it.
    dbmodel = new DbcpstatementDbmodel();
    formcolumndisplayinfos = dbmodel.getDisplaycolumninfos();
    sumdbmodel = new Sumdbmodel(dbmodel);
  }

  public String getTablename() {
    return "";
  }
  public String getSaveCommandString() {
   return "";
 }

 /**
  * sql中含_v视图的用红色显示
  */
 protected Color getCellColor(int row, String itemname) {
   // The row is range-checked before its value is read, and only the "sql" column is examined. The
   // text is lowercased, and "_v" counts only when followed by a space, tab or newline. For
   // example, "select * from emp_v where" is red, while "from emp_view" is not.
   if (row >= 0 && row < this.dbmodel.getRowCount() && "sql".equalsIgnoreCase(itemname)) {
     String sql = this.getItemValue(row, "sql").toLowerCase();
     if (sql.indexOf("_v ") >= 0 || sql.indexOf("_v\t") >= 0 || sql.indexOf("_v\n") >= 0) {
       return Color.red;
     }
   }
   return super.getCellColor(row, itemname);
 }
}
