/*
 * Shows two one-column tables side by side, and dragging selected rows from the left table appends
 * copies of their text to the right table. The inner TableDragdrop turns the selected row indices
 * of the source table into JSON when a drag starts. When the drop arrives, it parses that JSON
 * back and reads each row's text from sourceModel. So the drop handler depends on the frame's
 * sourceModel and targetModel fields. Both models are built from the same column vector, so the
 * "text" column exists on both sides.
 */
package com.callebex.np.gui.dragdrop;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class DDTestFrm extends JFrame
{

  private CEditableTable targetTable;
  private DBTableModel targetModel;
  /**
   * The drop handler reads this model by row index, so the indices carried in the JSON only point
   * at the intended rows if the source rows have not changed since the drag began.
   */
  private DBTableModel sourceModel;

  public DDTestFrm() throws HeadlessException
  {
    super("测试拖拽");
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    initLayout();

  }

  void initLayout()
  {
    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    Vector colums = new Vector();
    DBColumnDisplayInfo col1 = new DBColumnDisplayInfo("text", "varchar", "文本");
    col1.setTablecolumnwidth(200);
    colums.add(col1);

    sourceModel = new DBTableModel(colums);
    // Each setItemValue addresses a row by index, so the row must already have been appended; rows
    // 0 and 1 exist only after these two appendRow calls.
    sourceModel.appendRow();
    sourceModel.setItemValue(0, "text", "这是表的记录");
    sourceModel.appendRow();
    sourceModel.setItemValue(1, "text", "这是表的记录");
    CEditableTable table = new CEditableTable(new Sumdbmodel(sourceModel));
    cp.add(new JScrollPane(table), BorderLayout.WEST);

    targetModel = new DBTableModel(colums);
    Sumdbmodel targetsumModel = new Sumdbmodel(targetModel);
    targetTable = new CEditableTable(targetsumModel);
    JScrollPane targetscrollpane = new JScrollPane(targetTable);
    targetscrollpane.setPreferredSize(new Dimension(320, 200));
    cp.add(targetscrollpane, BorderLayout.CENTER);
    // The handler object is not stored in a field; the transfer handlers installed on both tables
    // are inner objects of it, which keeps it reachable.
    TableDragdrop dragdrop = new TableDragdrop();
    dragdrop.setSrccomp(table);
    dragdrop.setTargetcomp(targetTable);

  }

  class TableDragdrop extends DragdropBase
  {

    @Override
    protected String getSrcstring(JComponent sourcecomp)
    {
      // With rows 0 and 1 selected, Gson writes the field by name and produces {"rows":[0,1]}.
      if (sourcecomp instanceof CTable)
      {
        CTable table = (CTable) sourcecomp;
        Paramobj po = new Paramobj();
        po.rows = table.getSelectedRows();
        return new Gson().toJson(po);
      }
      return "";
    }

    @Override
    protected boolean canTargetImport(TransferHandler.TransferSupport info)
    {
      return true;
    }

    @Override
    protected void onTargetImportstring(String importstr, TransferHandler.TransferSupport info)
    {
      Paramobj po = new Gson().fromJson(importstr, Paramobj.class);
      // Each carried index appends one row at the end of the target. Dropping [0,1] into an empty
      // target fills rows 0 and 1, and a second identical drop adds rows 2 and 3, so duplicates
      // are kept.
      for (int i = 0; i < po.rows.length; i++)
      {
        int row = po.rows[i];
        // The count is read before appendRow, so it equals the index the new row receives, for
        // example 0 when the target is empty.
        int newrow = targetModel.getRowCount();
        targetModel.appendRow();
        String text = sourceModel.getItemValue(row, "text");
        targetModel.setItemValue(newrow, "text", text);
      }
      // The model was changed directly, so a whole-table change event is sent to make the view
      // repaint the new rows.
      targetTable.tableChanged(new TableModelEvent(targetModel));
    }

  }

  /**
   * Gives the JSON shape shared by getSrcstring and onTargetImportstring; Gson fills rows by
   * matching the field name.
   */
  protected static class Paramobj
  {
    protected int[] rows;
  }

  public static void main(String[] args)
  {
    DDTestFrm frm = new DDTestFrm();
    frm.pack();
    frm.setVisible(true);
  }

}
