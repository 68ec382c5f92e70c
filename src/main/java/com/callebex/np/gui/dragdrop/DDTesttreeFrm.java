/*
 * Shows a default JTree next to a one-column table, and dropping a tree node on the table appends
 * the node's label as a new row. TreeDragdrop exports the selected node's user object as the
 * transfer string. On drop it writes that string straight into tableModel, so unlike the
 * table-to-table test no lookup back into the source is needed.
 */
package com.callebex.np.gui.dragdrop;

import com.callebex.np.gui.control.CEditableTable;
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
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DDTesttreeFrm extends JFrame
{

  private CEditableTable targetTable;
  private DBTableModel tableModel;

  public DDTesttreeFrm() throws HeadlessException
  {
    super("测试树拖拽");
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

    // The no-argument JTree builds Swing's sample tree, whose nodes are DefaultMutableTreeNode
    // with String user objects; the casts in getSrcstring rely on that.
    tree = new JTree();
    JScrollPane treescroll = new JScrollPane(tree);
    treescroll.setPreferredSize(new Dimension(320, 200));

    cp.add(treescroll, BorderLayout.WEST);

    tableModel = new DBTableModel(colums);
    Sumdbmodel targetsumModel = new Sumdbmodel(tableModel);
    targetTable = new CEditableTable(targetsumModel);
    JScrollPane targetscrollpane = new JScrollPane(targetTable);
    targetscrollpane.setPreferredSize(new Dimension(320, 200));
    cp.add(targetscrollpane, BorderLayout.CENTER);

    // The handler is not stored in a field; the transfer handlers installed on the tree and the
    // table are inner objects of it, which keeps it alive.
    TreeDragdrop dragdrop = new TreeDragdrop();

    dragdrop.setSrccomp(tree);

    dragdrop.setTargetcomp(targetTable);

  }

  class TreeDragdrop extends DragdropBase
  {

    @Override
    protected String getSrcstring(JComponent sourcecomp)
    {
      if (sourcecomp instanceof JTree)
      {
        JTree table = (JTree) sourcecomp;
        TreePath path = table.getSelectionPath();
        // When nothing is selected, an empty string is returned rather than null.
        if (path == null)
        {
          return "";
        }
        else
        {
          // If a node is of another class or holds a non-String user object, the cast throws
          // ClassCastException.
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
          return (String) node.getUserObject();
        }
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
      // Prints the numeric drop action; the export side only offers COPY.
      System.out.println(info.getDropAction());
      // The count is read before appendRow, so it is the index of the row about to be added.
      int newrow = tableModel.getRowCount();
      tableModel.appendRow();
      tableModel.setItemValue(newrow, "text", importstr);
      // The model was changed directly, so a whole-table change event makes the view show the new
      // row.
      targetTable.tableChanged(new TableModelEvent(tableModel));
    }

  }

  JTree tree = null;

  protected static class Paramobj
  {
    protected int[] rows;
  }

  public static void main(String[] args)
  {
    DDTesttreeFrm frm = new DDTesttreeFrm();
    frm.pack();
    frm.setVisible(true);
  }

}
