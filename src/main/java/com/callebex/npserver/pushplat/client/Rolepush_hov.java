/*
 * Defines the role-picker dialog that Rolepush_detail opens to choose roles. It shows a
 * search-mode table of three columns, filled from the np_role base query. The user can filter by
 * opcode, rolename and roleid. The DBTableModel returned by showDialog is read by roleid and
 * rolename, so both names must stay in the columns defined here.
 */
package com.callebex.npserver.pushplat.client;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.table.TableModel;

public class Rolepush_hov extends CHovBase {
  public Rolepush_hov() throws HeadlessException {
    // Search mode is switched on before any dialog is shown, titled for searching roles.
    this.setUsesearchmode(true);
    this.setSearchtitle("搜索角色");
  }
  protected TableModel createTablemodel(){
    Vector dis = new Vector();//List<DBColumnDisplayInfo>
    DBColumnDisplayInfo ci = null;
    ci = new DBColumnDisplayInfo("rolename", "varchar", "角色");//(columnname,datatypename,descr);
    dis.add(ci);
    ci = new DBColumnDisplayInfo("opcode", "varchar", "操作码");//(columnname,datatypename,descr);
    dis.add(ci);
    ci = new DBColumnDisplayInfo("roleid", "varchar", "角色ID");//(columnname,datatypename,descr);
    dis.add(ci);

    return new DBTableModel(dis);
  }
  public String getDefaultsql(){
    String sql="select roleid,opcode,rolename from np_role ";//不带where
return sql;
  }

  public Querycond getQuerycond() {
    Querycond qc=new Querycond();
    DBColumnDisplayInfo condcol = null;
    Querycondline line = null;
    condcol = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
    // Opcode filter input is upper-cased before use.
    condcol.setUppercase(true);
    line = new Querycondline(qc, condcol);
    qc.add(line);
    condcol = new DBColumnDisplayInfo("rolename", "varchar", "角色");
    line = new Querycondline(qc, condcol);
    qc.add(line);
    // The roleid condition is typed "number", while the displayed roleid column is "varchar".
    condcol = new DBColumnDisplayInfo("roleid", "number", "角色ID");
    line = new Querycondline(qc, condcol);
    qc.add(line);
return qc;
  }
  /**
   * The order here (roleid, rolename, opcode) differs from the displayed column order and the
   * select list. Callers reading values by name are not affected by this.
   */
  public String [] getColumns(){//一行的数据
     String [] columns = new String[]{"roleid","rolename","opcode"};
  return columns;
  }
  public String getDesc(){
  return "选择角色";
  }
}
