/*
 * A table header that is as tall as the number of merge levels times 30 pixels, and is painted by
 * CMultilevelTableheaderUI from a TreeLevelMerger. The merger must be set with setLevelmerger
 * before the header is sized or painted, because getLevelcount reads it without a null check. A
 * double click on the header of a sortable CTable picks the column under the pointer, ignoring a
 * margin at each edge. It then sorts ascending, or flips the direction if that column is already
 * the sort column, and finally calls afterSort.
 */
package com.callebex.np.gui.control;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * 多级表头。使用前必须提供树形合并关系
 *
 */
public class CMultilevelTableheader extends JTableHeader {
    /**
     * Height of one header level in pixels; getPreferredSize and the UI's painting both multiply
     * it by the level count.
     */
    int singlelevelheight = 30;
    TreeLevelMerger levelmerger=null;

    /**
     * 构造函数
     * @param cm 表头列模型
     */
    public CMultilevelTableheader(TableColumnModel cm) {
        super(cm);
    }

    /**
     * 更新UI
     */
    public void updateUI(){
        // Whatever look and feel is installed, this header always uses the multilevel UI.
        setUI(new CMultilevelTableheaderUI());
    }
    public int getSinglelevelheight(){
        return singlelevelheight;
    }

    public int getLevelcount(){
        // Throws NullPointerException if no merger has been set.
        return levelmerger.getLevelcount();
    }

    public boolean isInlevel(int level,int columnindex){
        // Returns true for every level and column.
        return true;
    }

    /**
     * 获取视图列号
     * @param colname String
     * @return int
     */
    public int getViewColumnIndex(String colname){
        CTable table = (CTable)getTable();
        // The name is resolved to a model index by the DBTableModel and then converted to a view
        // index, so the table's model must be a DBTableModel.
        int dispcolindex=((DBTableModel)table.getModel()).getColumnindex(colname);
        return table.convertColumnIndexToView(dispcolindex);
    }

    /**
     *获得头所需要的大小。
     * 根据树形合并关系自动计算
     * @return Dimension
     */
    public Dimension getPreferredSize(){
        // Example: a merger with 3 levels gives 3 × 30 = 90 pixels, while the width is left to the
        // default calculation.
        int h = singlelevelheight * getLevelcount();
        return new Dimension(super.getPreferredSize().width,h) ;
    }

    /**
     * 清空此表头的引用，以便垃圾回收。
     */
    public void freeMemory(){
        // Only the table reference is cleared; the level merger is kept.
        table=null;
    }

    /**
    * 双击表头时按所点的列排序
    * @param e MouseEvent
    */
   protected void processMouseEvent(MouseEvent e) {
       // The default header handling runs first, so normal mouse listeners still get every event
       // before any sorting.
       super.processMouseEvent(e);

       CTable table = null;
       if(getTable()instanceof CTable) {
           table = (CTable)getTable();
       }
       if (MouseEvent.MOUSE_PRESSED == e.getID() && table != null && table.isSortable()) {
           if (e.getClickCount() > 1) {
               TableColumnModel cm = getTable().getColumnModel();
               int col = 0;
               int aimcol = -1;

               double startx = 0;
               double endx = 0;
               double x1 = e.getPoint().getX();

               //先收集有效宽度区域
               for (col = 0; col < cm.getColumnCount(); col++) {
                   double w = cm.getColumn(col).getWidth();
                   endx = startx + w;
                   // Example: a column 100 pixels wide starting at x 200 accepts clicks from 220
                   // to 280. A click at 210 or 290 matches no column, so aimcol stays -1.
                   double len = w * 0.2;

                   //有效宽度区域默认为去掉了两头20%的边界宽度
                   //为了点击的时候方便落在区域内
                   if (startx + len <= x1 && endx - len >= x1) {
                       aimcol = col;
                       break;
                   }
                   startx = startx + w;
               }

               if (aimcol >= 0) {
                   // The stored sort column is a view index (aimcol), but sort receives the model
                   // index of that column.
                   int dispcolindex = getColumnModel().getColumn(aimcol).getModelIndex();
                   if (table.getSortcolumnindex() == aimcol) {
                       // Any stored method other than "A" (case-insensitive) is treated as
                       // descending, so the next double click sorts ascending.
                       if (table.getSortmethod().equalsIgnoreCase("A")) {
                           table.setSortmethod("D");
                           table.sort(dispcolindex, "D");
                       }
                       else {
                           table.setSortmethod("A");
                           table.sort(dispcolindex, "A");
                       }
                   }
                   else {
                       table.setSortcolumnindex(aimcol);
                       table.setSortmethod("A");
                       table.sort(dispcolindex, "A");
                   }
               }

               // Called on every double click on a sortable table, even when the click fell in a
               // margin and nothing was sorted.
               table.afterSort();
           }
       }

       return;
   }

    public TreeLevelMerger getLevelmerger() {
        return levelmerger;
    }

    public void setLevelmerger(TreeLevelMerger levelmerger) {
        this.levelmerger = levelmerger;
    }
}
