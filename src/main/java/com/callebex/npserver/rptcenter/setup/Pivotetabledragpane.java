/*
 * Panel for arranging a pivot table by drag and drop around the Pivottable built from the creator.
 * It keeps two lists: source columns placed in none of the row, column or data areas of the
 * creator's Pivottablemodel, and that model's data columns. One ColumnTransferHandler serves both
 * lists. A drag packs the selected rows into a PivotcolVector; a drop on the source list removes
 * those columns from whatever area holds them, and a drop on the data list adds number columns or
 * reorders existing ones. After a drop, dataChanged rebuilds both lists from the pivot model,
 * which is the only place the layout is kept.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.Pivottable;
import com.callebex.npserver.rptcenter.pivottable.PivottableCreator;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolVector;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * 透视表拖放组板。用于配置行列拖动。
 */
public class Pivotetabledragpane extends JPanel
{
  PivottableCreator creator;
  private DBTableModel dataColModel;
  private DataColumnTable dataTable;
  private DBTableModel sourceModel;
  private CEditableTable sourceTable;
  private Pivottable pivotTable;
  /**
   * Flavor for a PivotcolVector object; createTransferable offers it and importData asks for it.
   */
  DataFlavor columnFlavor = new DataFlavor(PivotcolVector.class, "PivotcolVector");

  public Pivotetabledragpane(PivottableCreator creator)
  {
    this.creator = creator;

    pivotTable = new Pivottable(creator);
    setLayout(new BorderLayout());

    //创建列表格，分割面板本身不加入界面。
    createSplitPane();

    this.add(pivotTable, BorderLayout.CENTER);

    // One handler instance serves both tables and tells them apart by comparing the component with
    // sourceTable and dataTable.
    ColumnTransferHandler handler = new ColumnTransferHandler();
    sourceTable.setDragEnabled(true);
    sourceTable.setTransferHandler(handler);
    dataTable.setDragEnabled(true);
    dataTable.setTransferHandler(handler);
  }

  private JComponent createSplitPane()
  {
    JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    pane.setLeftComponent(createSourceColumnPane());
    pane.setRightComponent(createDataColumnPane());
    pane.setDividerLocation(500);
    return pane;
  }

  private Component createDataColumnPane()
  {
    Vector<DBColumnDisplayInfo> dminfos = new Vector<DBColumnDisplayInfo>();

    DBColumnDisplayInfo dminfo = new DBColumnDisplayInfo("title", "varchar", "合计列名");
    dminfo.setTablecolumnwidth(200);
    dminfo.setReadonly(true);
    dminfos.add(dminfo);

    dminfo = new DBColumnDisplayInfo("colname", "varchar", "合计列名");
    dminfo.setReadonly(true);
    dminfos.add(dminfo);

    dminfo = new DBColumnDisplayInfo("coltype", "varchar", "列类型");
    dminfo.setReadonly(true);
    dminfos.add(dminfo);

    // Rows are written to dataColModel, while the table shows it through the Sumdbmodel wrapper,
    // so refreshes must call tableChanged on the table.
    dataColModel = new DBTableModel(dminfos);
    Sumdbmodel model = new Sumdbmodel(dataColModel);
    dataTable = new DataColumnTable(model);
    dataTable.setReadonly(false);
    dataTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    return new JScrollPane(dataTable);
  }

  private Component createSourceColumnPane()
  {
    Vector<DBColumnDisplayInfo> dminfos = new Vector<DBColumnDisplayInfo>();

    DBColumnDisplayInfo dminfo = new DBColumnDisplayInfo("title", "varchar", "数据列名");
    dminfo.setTablecolumnwidth(200);
    dminfos.add(dminfo);

    dminfos.add(new DBColumnDisplayInfo("colname", "varchar", "数据列名"));
    dminfos.add(new DBColumnDisplayInfo("coltype", "varchar", "列类型"));

    sourceModel = new DBTableModel(dminfos);
    Sumdbmodel model = new Sumdbmodel(sourceModel);
    sourceTable = new CEditableTable(model);
    sourceTable.setReadonly(true);
    sourceTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    return new JScrollPane(sourceTable);
  }

  /**
   * Adds no behaviour over CEditableTable; it only gives the data list its own type.
   */
  class DataColumnTable extends CEditableTable
  {
    public DataColumnTable(TableModel model)
    {
      super(model);
    }

}

  //刷新数据列框，行、列都不用进。
  void refreshSourceColumns()
  {
    sourceModel.clearAll();
    Pivottablemodel pivotModel = creator.getPivotmodel();
    // With no original data model the list stays empty after clearAll.
    if (pivotModel.getOrgdm() == null) return;
    Vector<DBColumnDisplayInfo> orgdisplays = pivotModel.getOrgdm().getDisplaycolumninfos();
    for (DBColumnDisplayInfo dminfo : orgdisplays)
    {
      String colname = dminfo.getColname();
      if (colname.equals("行号")) continue;
      // A column is listed only if it is in none of the three areas, so a column dragged into the
      // row area drops out of this list on the next refresh.
      int index = pivotModel.getArearowindex(colname);
      if (index >= 0) continue;
      index = pivotModel.getAreacolindex(colname);
      if (index >= 0) continue;
      index = pivotModel.getDatacolindex(colname);
      if (index >= 0) continue;

      //加入到绑定列中。
      int row = sourceModel.getRowCount();
      sourceModel.appendRow();
      sourceModel.setItemValue(row, "colname", dminfo.getColname());
      sourceModel.setItemValue(row, "title", dminfo.getTitle());
      sourceModel.setItemValue(row, "coltype", dminfo.getColtype());
    }

    sourceTable.tableChanged(new TableModelEvent(sourceModel));
  }

  //刷新合计列。
  void refreshDataColumns()
  {
    dataColModel.clearAll();
    Pivottablemodel pm = creator.getPivotmodel();
    // Rows are copied in datacols order, so a row index here equals an index in pm.datacols, which
    // the reorder code in importData relies on.
    for (int i = 0; i < pm.datacols.size(); i++)
    {
      PivotcolumnWrap w = pm.datacols.get(i);
      int row = dataColModel.getRowCount();
      dataColModel.appendRow();
      dataColModel.setItemValue(row, "colname", w.columnname);
      dataColModel.setItemValue(row, "title", w.title);
      dataColModel.setItemValue(row, "coltype", w.coltype);
    }

    dataTable.tableChanged(new TableModelEvent(dataColModel));

  }

  class ColumnTransferHandler extends TransferHandler
  {
    @Override
    public boolean importData(TransferSupport support)
    {
      PivotcolVector cols = null;
      try
      {
        Object obj = support.getTransferable().getTransferData(columnFlavor);
        // A failed read or a foreign object rejects the drop with nothing changed.
        if (obj == null || !(obj instanceof PivotcolVector)) return false;
        cols = (PivotcolVector)obj;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }

      Pivottablemodel pm = creator.getPivotmodel();

      Component comp = support.getComponent();
      // Dropping on the source list removes each column from the first area that holds it,
      // checking row area, then column area, then data columns, and removes its heading from
      // pivotTable.
      if (comp == sourceTable)
      {
        for (int j = 0; j < cols.cols.size(); j++)
        {
          PivotcolumnWrap col = cols.cols.get(j);
          int index = pm.getArearowindex(col);
          if (index >= 0)
          {
            pm.removeArearow(index);
            pivotTable.removeColumnhead(col.columnname);
          }
          else
          {
            index = pm.getAreacolindex(col);
            if (index >= 0)
            {
              pm.removeAreacol(index);
              pivotTable.removeColumnhead(col.columnname);
            }
            else
            {
              index = pm.getDatacolindex(col.columnname);
              if (index >= 0)
              {
                pm.removeDatacol(index);
                pivotTable.removeColumnhead(col.columnname);
              }
            }
          }
        }
      }
      else if (comp == dataTable)
      {
        Point loc = support.getDropLocation().getDropPoint();
        int toIndex = dataTable.rowAtPoint(loc);
        // Insertion point for new data columns; a drop outside any row or past the end appends,
        // e.g. with 3 rows a point on empty space gives -1, which becomes 3.
        if (toIndex < 0 || toIndex >= dataColModel.getRowCount()) toIndex = dataColModel.getRowCount();
        for (int j = 0; j < cols.cols.size(); j++)
        {
          PivotcolumnWrap col = cols.cols.get(j);

          //已是合计列则移动位置
          int index = pm.getDatacolindex(col.columnname);
          if (index >= 0)
          {
            int row = dataTable.rowAtPoint(loc);
            if (row < 0) row = dataColModel.getRowCount();
            if (row >= dataColModel.getRowCount())
            {
              row = dataColModel.getRowCount();
            }

            // Dropping a data column on its own row rejects the drop, stops handling any further
            // dragged columns and skips the refresh.
            if (index == row)
            {
              return false;
            }
            else if (index < row)
            {
              // Removing first shifts later indices down by one, hence row - 1; e.g. [A,B,C] with
              // A dropped on row 2 gives [B,A,C], and C dropped on row 0 gives [C,A,B].
              pm.insertDatacol(pm.datacols.remove(index), row - 1);
            }
            else
            {
              pm.insertDatacol(pm.datacols.remove(index), row);
            }
          }
          else
          {
            // Only number columns can become data columns; others are ignored. toIndex++ keeps
            // several dropped columns in drag order, e.g. X and Y dropped at row 1 land at 1 and
            // 2.
            if (col.coltype.equals("number"))
            {
              pm.insertDatacol(col, toIndex++);
            }
          }
        }

        dataChanged();
        return true;
      }

      // A drop on the source list refreshes the lists but returns false.
      dataChanged();
      return false;
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
      // Every drop is accepted here; importData does all the filtering.
      return true;
    }

    @Override
    public int getSourceActions(JComponent comp)
    {
      return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent comp)
    {
      Pivottablemodel pm = creator.getPivotmodel();
      if (comp == sourceTable)
      {
        // Each selected row becomes a PivotcolumnWrap built from the colname, coltype and title
        // cells of that row.
        int[] rows = sourceTable.getSelectedRows();
        PivotcolVector cols = new PivotcolVector();
        for (int i = 0; i < rows.length; i++)
        {
          int row = rows[i];
          PivotcolumnWrap col = new PivotcolumnWrap();
          col.columnname = sourceModel.getItemValue(row, "colname");
          col.coltype = sourceModel.getItemValue(row, "coltype");
          col.title = sourceModel.getItemValue(row, "title");
          cols.cols.add(col);
        }
        return new ColumnTransferable(cols);
      }
      else if (comp == dataTable)
      {
        int[] rows = dataTable.getSelectedRows();
        PivotcolVector cols = new PivotcolVector();
        for (int i = 0; i < rows.length; i++)
        {
          int row = rows[i];
          PivotcolumnWrap col = new PivotcolumnWrap();
          col.columnname = dataColModel.getItemValue(row, "colname");
          col.coltype = dataColModel.getItemValue(row, "coltype");
          col.title = dataColModel.getItemValue(row, "title");
          cols.cols.add(col);
        }
        return new ColumnTransferable(cols);
      }

      // Any other component yields no transferable, so no drag starts from it.
      return null;
    }

    class ColumnTransferable implements Transferable
    {
      PivotcolVector cols;

      public ColumnTransferable(PivotcolVector cols)
      {
        this.cols = cols;
      }

      @Override
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[]{columnFlavor};
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor)
      {
        return true;
      }

      @Override
      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
      {
        // The same column list is returned whatever flavor is asked for.
        return cols;
      }
    }


  }

  /**
   * Rebuilds both lists from the current pivot model; call it after any change to the model's
   * areas so the lists match it.
   */
  public void dataChanged()
  {
    refreshDataColumns();
    refreshSourceColumns();
  }


}
