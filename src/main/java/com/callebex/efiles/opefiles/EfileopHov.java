/*
 * Single-select picker that lists only operations already set up for electronic archiving. It
 * matches the multi-select picker in columns and search fields; only the base class, SQL and
 * description differ. getColumns names the fields returned for the chosen row.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * 此控件用于选择电子档案的操作
 */
public class EfileopHov extends CHovBase {

  public EfileopHov() {
    this.setUsesearchmode(true);
    this.setSearchtitle("搜索功能");
  }

  @Override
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

  @Override
  public String getDefaultsql() {
    // The IN subquery keeps an np_op row only if np_efiles_op has at least one row with its opid;
    // several matching rows still give one result row.
    String sql = "select opid,opcode,opname,prodname,modulename from np_op where opid in " +
        "\t(select opid from np_efiles_op where np_efiles_op.opid=np_op.opid)";
    return sql;
  }

  @Override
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
  @Override
  public String[] getColumns() {
    // opid must stay in this list.
    return new String[] {"opid", "opcode", "opname"};
  }
  @Override
  public String getDesc() {
    return "选择电子档案功能";
  }

}
