/*
 * Multi-select picker for operations, searchable by code, name, id, product and module. The base
 * class takes the column model, default SQL and search conditions defined here; getColumns names
 * the fields passed back for each chosen row.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 此控件用于选择功能(多选)
 */
public class EfileOp_hov extends CMultiHov {

  public EfileOp_hov() {
    this.setUsesearchmode(true);
    this.setSearchtitle("搜索功能");
  }

  /**
   * The display order differs from the SQL's column order; the same five names appear in both.
   */
  protected TableModel createTablemodel() {
    Vector vs = new Vector();
    DBColumnDisplayInfo m_cols[] = null;
    vs.add(new DBColumnDisplayInfo("opname", "varchar", "功能名"));
    vs.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
    vs.add(new DBColumnDisplayInfo("prodname", "varchar", "产品"));
    vs.add(new DBColumnDisplayInfo("modulename", "varchar", "模块名"));
    vs.add(new DBColumnDisplayInfo("opid", "number", "功能ID"));

    return new DBTableModel(vs);
  }

  public String getDefaultsql() {
    // No filter: every row of np_op can be chosen.
    String sql = "Select opid,opcode,opname,prodname,modulename from np_op";
    return sql;
  }

  /**
   * Each line becomes one search field; the opcode entry is set to upper case.
   */
  public Querycond getQuerycond() {
    Querycond qc = new Querycond();
    DBColumnDisplayInfo col = new DBColumnDisplayInfo("opcode", "varchar", "操作码");
    col.setUppercase(true);
    
    qc.add(new Querycondline(qc, col));

    col = new DBColumnDisplayInfo("opname", "varchar", "功能名");
    qc.add(new Querycondline(qc, col));
    col = new DBColumnDisplayInfo("opid", "number", "功能ID", true);
    qc.add(new Querycondline(qc, col));
    col = new DBColumnDisplayInfo("prodname", "varchar", "产品名", false);
    qc.add(new Querycondline(qc, col));
    col = new DBColumnDisplayInfo("modulename", "varchar", "模块名", true);
    qc.add(new Querycondline(qc, col));
    return qc;
  }


  /**
   * 列数必须有opid字段!
   */
  public String[] getColumns() {
    // opid comes first and must stay in the list.
    return new String[] {"opid", "opcode", "opname"};
  }

  public String getDesc() {
    return "选择功能(多选)";
  }
}
