/*
 * Paints a multilevel table header in three passes. It fills a vertical gradient as tall as levels
 * times the level height, then draws a full-height box and title for each column whose name has no
 * ':'. Last, it draws each ColumnTreeMergeInfo tree from the top down. Each group box runs from
 * its start column's header cell to its end column's and is one level tall, and each child sits
 * one level lower. It expects a CMultilevelTableheader with a merger set, a CTable, and a
 * DBTableModel, or a Sumdbmodel, which is unwrapped to the DBTableModel it holds.
 */
package com.callebex.np.gui.control;

import com.callebex.ide.swing.JideSwingUtilities;
import com.callebex.nfn.gui.uimanager.UIProperties;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class CMultilevelTableheaderUI extends BasicTableHeaderUI {
    Category logger = Category.getInstance(CMultilevelTableheaderUI.class);

    public CMultilevelTableheaderUI() {
    }

    //绘制
    public void paint(Graphics g, JComponent c) {
             CMultilevelTableheader multiheader=(CMultilevelTableheader)header;
             CTable table = (CTable)header.getTable();
             DBTableModel m = (DBTableModel) table.getModel();
            // Column infos and name lookups are read from the wrapped model, not from the
            // Sumdbmodel itself.
            if (m instanceof Sumdbmodel) {
                Sumdbmodel sm = (Sumdbmodel) m;
                m = sm.getDbmodel();
            }

            //画底框
            int headerheight = multiheader.getLevelcount() * multiheader.getSinglelevelheight();
            Rectangle headerrect = new Rectangle();
            headerrect.x = 0;
            headerrect.y = 0;
            headerrect.width = c.getWidth();
            headerrect.height = headerheight;
           fillBackground((Graphics2D)g, headerrect);


            //处理合并的树形结构
            TreeLevelMerger merger = multiheader.getLevelmerger();

            //先画单行的表头
            TableColumnModel cm = header.getColumnModel();
            int y = 0;
            int bottomh = multiheader.getSinglelevelheight();
            for (int viewn = 0; viewn < cm.getColumnCount(); viewn++) {
                int dispn = table.convertColumnIndexToModel(viewn);
                String colname = m.getDisplaycolumninfos().elementAt(dispn).getColname();
                // Columns whose name contains ':' get no box or title in this pass.
                if (colname.indexOf(":")>= 0) {
                    continue;
                }

                Rectangle rect = header.getHeaderRect(viewn);
                table.getCellRect(0, viewn, true);
                rect.y = y;
                rect.height = headerrect.height;
                // drawRect covers x to x+width. Shifting left by one makes this box's left edge
                // fall on the previous column's right edge, so neighbouring columns share one grid
                // line.
                rect.x -= 1;
                g.setColor(UIProperties.getInstance().getColor("table.grid.color"));
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
                g.setColor(Color.black);

                TableColumn col = cm.getColumn(viewn);
                Object o = col.getHeaderValue();
                // Header values must be Strings, or this cast throws.
                String coltitle = (String) o;
                drawTitle(g,multiheader,rect, coltitle);
            }


            //画树形（组合列)
            for (ColumnTreeMergeInfo r : merger.getMergeinfos()) {
                // Every root group starts at the top of the header (offset 0).
                drawColumnGroup(g,table,m,r,bottomh, 0);
            }
    }

    //画分组列头
    void drawColumnGroup(Graphics g,CTable table,DBTableModel dm,ColumnTreeMergeInfo mr, int bottomh, int poffset) {
        CMultilevelTableheader multiheader=(CMultilevelTableheader)header;
        multiheader.getLevelmerger();
        ColumnTreeMergeInfo mr0 = mr;

        // Despite its name, rowindex holds the model column index found by name. If the start or
        // end column is missing, an error is logged and this group and all its children are
        // skipped.
        int rowindex = dm.getColumnindex(mr0.getStartcolname());
        if (rowindex < 0) {
            logger.error("找不到列名" + mr0.getStartcolname());
            return;
        }
        int viewstartindex = table.convertColumnIndexToView(rowindex);
        Rectangle startrect = header.getHeaderRect(viewstartindex);

        Rectangle boundrect = new Rectangle();
        boundrect.x = startrect.x;
        boundrect.y = poffset;

        rowindex = dm.getColumnindex(mr0.getEndcolname());
        if (rowindex < 0) {
            logger.error("找不到列名" + mr0.getEndcolname());
            return;
        }
        int viewendindex = table.convertColumnIndexToView(rowindex);
        Rectangle endrect = header.getHeaderRect(viewendindex);
        // Example: start cell at x 100 and end cell at x 250 with width 80 gives a width of 250 +
        // 80 − 100 = 230.
        boundrect.width = endrect.x + endrect.width - boundrect.x;

        // Each group is one level tall. Its offset grows by bottomh at each depth, so with
        // 30-pixel levels a grandchild is drawn at y 60.
        boundrect.height = bottomh;

        g.setColor(UIProperties.getInstance().getColor("table.grid.color"));
        g.drawRect(boundrect.x, boundrect.y, boundrect.width, boundrect.height);
        multiheader.getColumnModel();
        g.setColor(Color.black);

        //上下左右各缩进一个
        boundrect.x += 2;
        boundrect.y += 2;
        boundrect.width -= 4;
        boundrect.height -= 4;
        drawTitle(g,multiheader,boundrect, mr.getTitle());

        //画子项的
        for (int k = 0; k < mr.getChildcount(); k++) {
            ColumnTreeMergeInfo kr = mr.getChild(k);
            drawColumnGroup(g,table,dm,kr,bottomh,poffset+bottomh);
        }
    }

    void drawTitle(Graphics g,JComponent label,Rectangle rect,String title){
        // The child Graphics is translated and clipped to rect, and it is disposed afterwards so
        // that clip never reaches the caller's Graphics.
        Graphics g2=g.create(rect.x,rect.y,rect.width,rect.height);
        JideSwingUtilities.drawMultilineString(label,g2,g2.getFontMetrics(),rect,title,0);
        g2.dispose();
        g2=null;
    }

    /**
     * 整个表头背景使用灰色渐变色
     */
    void fillBackground(Graphics2D g, Rectangle rect) {
        // The current paint is saved and restored at the end, so later drawing does not use the
        // gradient.
        Paint paint = g.getPaint();

        //整个表头背景使用灰色渐变色
        Point start = new Point(0, 0);
        // The gradient runs from the light color at the top to the gray color at the header's full
        // height.
        Point end = new Point(0, rect.height);
        UIProperties up=UIProperties.getInstance();

        Color light=up.getColor("table.head.background.light");
        Color gray=up.getColor("table.head.background.gray");
        g.setPaint(new GradientPaint(start, light, end, gray));
        g.fillRect(0, 0, rect.width, rect.height);
        g.setPaint(paint);
    }

}
