/*
 * Modal dialog where the user marks which of the given data columns are sales amounts and which
 * are cost amounts for the gross profit kept in a ProfitrateWrap. The table is filled from
 * datacols, then ticked from the wrap's salescolnames and costcolnames, and FlagEditTable keeps a
 * row from being both. On OK, collectFlags requires at least one sales and one cost column, then
 * clears the wrap and refills its two lists in row order. If either check fails, the dialog stays
 * open and the wrap is unchanged.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.model.ProfitrateWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

public class ProfitrateDialog extends CDialogOkcancel
{
  private DBTableModel flagModel;
  private FlagEditTable flagTable;
  ProfitrateWrap profitWrap;
  Vector<PivotcolumnWrap> dataCols;

  public ProfitrateDialog(CDialog owner, String title, ProfitrateWrap wrap, Vector<PivotcolumnWrap> datacols)
  {
    super(owner, title, true);
    this.profitWrap = wrap;
    this.dataCols = datacols;
    // buildContent must run before loadColumns, since it creates flagModel through
    // createTablePane.
    buildContent();

    loadColumns();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.setPreferredSize(new Dimension(700, 400));
    this.localCenter();

  }

  void buildContent()
  {
    Container container = getContentPane();
    container.setLayout(new BorderLayout());

    JLabel label = new JLabel("指定金额列和成本列，用于求毛利");
    container.add(label, BorderLayout.NORTH);

    container.add(createTablePane(), BorderLayout.CENTER);
    container.add(createOkcancelPane(), BorderLayout.SOUTH);
  }

  void loadColumns()
  {
    for (PivotcolumnWrap col : dataCols)
    {
      int row = flagModel.getRowCount();
      flagModel.appendRow();
      flagModel.setItemValue(row, "colname", col.columnname);
      flagModel.setItemValue(row, "title", col.title);
      flagModel.setdbStatus(row, 0);
    }

    //填入已经存在的销售、成本列。
    for (String colname : profitWrap.salescolnames)
    {
      // Names in the wrap that are not among datacols give a negative row and are skipped, so they
      // are gone from the wrap after a successful OK.
      int row = flagModel.searchColumnvalue("colname", colname);
      if (row >= 0)
      {
        flagModel.setItemValue(row, "salesflag", "1");
        flagModel.setdbStatus(row, 0);
      }
    }

    for (String colname : profitWrap.costcolnames)
    {
      int row = flagModel.searchColumnvalue("colname", colname);
      if (row >= 0)
      {
        flagModel.setItemValue(row, "costflag", "1");
        flagModel.setdbStatus(row, 0);
      }
    }
  }

  int collectFlags()
  {
    // Ends any cell edit still open so a just-clicked checkbox is counted.
    flagTable.stopEdit();

    // The sum over the flag column is zero when no row holds "1", i.e. nothing is ticked.
    if (flagModel.sum("salesflag").compareTo(new BigDecimal(0)) == 0)
    {
      errorMessage("错误", "必须至少选择一个销售额列");
      return 1;
    }

    if (flagModel.sum("costflag").compareTo(new BigDecimal(0)) == 0)
    {
      errorMessage("错误", "必须至少选择一个成本列");
      return 1;
    }

    // The wrap is cleared only after both checks pass, so a rejected OK leaves its lists as they
    // were.
    profitWrap.clear();
    for (int i = 0; i < flagModel.getRowCount(); i++)
    {
      String salesflag = flagModel.getItemValue(i, "salesflag");
      if (salesflag.equals("1"))
      {
        String colname = flagModel.getItemValue(i, "colname");
        profitWrap.salescolnames.add(colname);
      }

      String costflag = flagModel.getItemValue(i, "costflag");
      if (costflag.equals("1"))
      {
        String colname = flagModel.getItemValue(i, "colname");
        profitWrap.costcolnames.add(colname);
      }

    }

    return 0;
  }


  /**
   * 创建销售、成本列标记的编辑表格
   */
  JComponent createTablePane()
  {
    Vector<DBColumnDisplayInfo> dminfos = new Vector<DBColumnDisplayInfo>();
    dminfos.add(new CLinenoDisplayinfo());

    DBColumnDisplayInfo dminfo = new DBColumnDisplayInfo("colname", "varchar", "统计列");
    dminfo.setTablecolumnwidth(200);
    dminfo.setReadonly(true);
    dminfos.add(dminfo);

    dminfo = new DBColumnDisplayInfo("title", "varchar", "列标题");
    dminfo.setTablecolumnwidth(200);
    dminfo.setReadonly(true);
    dminfos.add(dminfo);

    dminfo = new DBColumnDisplayInfo("salesflag", "varchar", "是销售金额");
    dminfo.setEditcomptype("checkbox");
    dminfos.add(dminfo);

    dminfo = new DBColumnDisplayInfo("costflag", "varchar", "是成本金额");
    dminfo.setEditcomptype("checkbox");
    dminfos.add(dminfo);


    flagModel = new DBTableModel(dminfos);
    Sumdbmodel model = new Sumdbmodel(flagModel);
    flagTable = new FlagEditTable(model);
    // Column 0 is the line-number column and gets its own renderer.
    flagTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(model));
    return new JScrollPane(flagTable);
  }

  @Override
  protected void onOk()
  {
    // A nonzero result keeps the dialog open; the base onOk runs only after the wrap is updated.
    if (collectFlags() != 0) return;

    super.onOk();
  }


  class FlagEditTable extends CEditableTable
  {
    public FlagEditTable(TableModel model)
    {
      super(model);
    }

    @Override
    protected void onitemchanged(int row, String colname)
    {
      // The base call runs first so the model holds the new value before it is read below.
      super.onitemchanged(row, colname);
      //销售额和成本只能互斥
      String newvalue = flagModel.getItemValue(row, colname);

      if (colname.equals("salesflag"))
      {
        // Ticking one flag clears the other on the same row, e.g. ticking cost on a sales row sets
        // salesflag to 0; unticking leaves the other flag alone.
        if (newvalue.equals("1"))
        {
          flagModel.setItemValue(row, "costflag", "0");
        }
      }
      else if (colname.equals("costflag"))
      {
        if (newvalue.equals("1"))
        {
          flagModel.setItemValue(row, "salesflag", "0");
        }
      }
    }
  }

}
