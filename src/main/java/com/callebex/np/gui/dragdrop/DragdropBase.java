/*
 * Connects Swing drag and drop between one source component and one target component, carrying a
 * single string. setSrccomp installs an ExportHandler, which asks getSrcstring for the text and
 * wraps it in a StringSelection. setTargetcomp installs an ImportHandler, which accepts transfers
 * offering a String flavor and checks canTargetImport. It then pulls the string out with
 * getTranstring and hands it to onTargetImportstring. Subclasses override these three hooks; by
 * default the base accepts everything, exports an empty string and ignores drops. The overloads
 * taking a TransferHandler install that handler instead, so the hooks are not used for that
 * component.
 */
package com.callebex.np.gui.dragdrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.apache.log4j.Category;

public class DragdropBase
{
  Category logger = Category.getInstance(DragdropBase.class);

  public DragdropBase()
  {

  }

  /**
   * Each setter call replaces the stored wrapper, so one instance tracks only the most recently
   * set source and target.
   */
  protected DragComponent srccomp;
  protected DragComponent targetcomp;

  public void setSrccomp(JTextField srccomp)
  {
    this.srccomp = new DragComponent(srccomp);
    // Without drag enabled, Swing does not start a drag gesture, and the installed handler is
    // never asked to export.
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(new ExportHandler(this.srccomp));
  }

  public void setSrccomp(JTree srccomp)
  {
    this.srccomp = new DragComponent(srccomp);
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(new ExportHandler(this.srccomp));
  }

  public void setSrccomp(JTable srccomp)
  {
    this.srccomp = new DragComponent(srccomp);
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(new ExportHandler(this.srccomp));
  }

  public void setSrccomp(JTextField srccomp, TransferHandler transferhandler)
  {
    this.srccomp = new DragComponent(srccomp);
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(transferhandler);
  }

  public void setSrccomp(JTree srccomp, TransferHandler transferhandler)
  {
    this.srccomp = new DragComponent(srccomp);
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(transferhandler);
  }

  public void setSrccomp(JTable srccomp, TransferHandler transferhandler)
  {
    this.srccomp = new DragComponent(srccomp);
    srccomp.setDragEnabled(true);
    srccomp.setTransferHandler(transferhandler);
  }

  public void setTargetcomp(JTextField targetcomp)
  {
    this.targetcomp = new DragComponent(targetcomp);
    // INSERT places the drop between existing items rather than onto one.
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(new ImportHandler(this.targetcomp));
  }

  public void setTargetcomp(JTree targetcomp)
  {
    this.targetcomp = new DragComponent(targetcomp);
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(new ImportHandler(this.targetcomp));
  }

  public void setTargetcomp(JTable targetcomp)
  {
    this.targetcomp = new DragComponent(targetcomp);
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(new ImportHandler(this.targetcomp));
  }

  public void setTargetcomp(JTextField targetcomp, TransferHandler transferhandler)
  {
    this.targetcomp = new DragComponent(targetcomp);
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(transferhandler);
  }

  public void setTargetcomp(JTree targetcomp, TransferHandler transferhandler)
  {
    this.targetcomp = new DragComponent(targetcomp);
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(transferhandler);
  }

  public void setTargetcomp(JTable targetcomp, TransferHandler transferhandler)
  {
    this.targetcomp = new DragComponent(targetcomp);
    targetcomp.setDropMode(DropMode.INSERT);
    targetcomp.setTransferHandler(transferhandler);
  }

  /**
   * Holds the wrapped component; its constructors restrict it to text fields, trees and tables.
   */
  class DragComponent
  {

    JComponent component;

    public DragComponent(JTextField srccomp)
    {
      this.component = srccomp;
    }

    public DragComponent(JTree srccomp)
    {
      this.component = srccomp;
    }

    public DragComponent(JTable srccomp)
    {
      this.component = srccomp;
    }

  }

  class ExportHandler extends TransferHandler
  {

    DragComponent source;

    public ExportHandler(DragComponent source)
    {
      this.source = source;
    }

    /**
     * Only COPY is offered, so a drag never asks the source to remove its data.
     */
    @Override
    public int getSourceActions(JComponent comp)
    {
      return TransferHandler.COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c)
    {
      // The component passed in is the one being dragged from, which lets the subclass hook check
      // its type before reading a selection.
      String transtr = getSrcstring(c);
      return new StringSelection(transtr);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action)
    {
      super.exportDone(source, data, action);
    }

  }

  class ImportHandler extends TransferHandler
  {

    DragComponent target;

    public ImportHandler(DragComponent target)
    {
      this.target = target;
    }

    /**
     * StringSelection offers DataFlavor.stringFlavor, whose representation class is String, so
     * drags from an ExportHandler pass this scan. Transfers with no String flavor are rejected
     * before the subclass hook is consulted.
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {

      DataFlavor[] dataflavors = support.getDataFlavors();
      boolean canhandle = false;
      for (DataFlavor flavor : dataflavors)
      {
        if (flavor.getRepresentationClass().equals(String.class))
        {
          canhandle = true;
          break;
        }
      }
      if (!canhandle)
      {
        return false;
      }

      return canTargetImport(support);
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {
      return importString(support);
    }

    /**
     * Returns false when the string cannot be extracted, which tells Swing the drop failed; the
     * subclass hook then never runs.
     */
    boolean importString(TransferHandler.TransferSupport support)
    {
      Transferable tranable = support.getTransferable();
      String importstr = getTranstring(tranable);
      if (importstr == null)
      {
        return false;
      }
      onTargetImportstring(importstr, support);
      return true;
    }

  }

  /**
   * Extra acceptance check run only after a String flavor has been found; subclasses can refuse
   * drops by returning false.
   */
  protected boolean canTargetImport(TransferHandler.TransferSupport info)
  {
    return true;
  }

  /**
   * 使用默认的转换处理，需复写此方法
   * @param importstr
   * @param info
   */
  protected void onTargetImportstring(String importstr,
      TransferHandler.TransferSupport info)
  {
  }

  /**
   * 使用默认的转换处理，需复写此方法
   * @param sourcecomp
   */
  protected String getSrcstring(JComponent sourcecomp)
  {
    return "";
  }

  /**
   * Any exception while reading the data, such as an unsupported flavor or an IO failure, is
   * logged and turned into null, which importString treats as a failed import.
   */
  public static String getTranstring(Transferable tranable)
  {
    try
    {
      return (String) tranable.getTransferData(DataFlavor.stringFlavor);
    }
    catch (Exception e)
    {
      Category.getInstance(DragdropBase.class).error("Error", e);
    }
    return null;
  }

}
