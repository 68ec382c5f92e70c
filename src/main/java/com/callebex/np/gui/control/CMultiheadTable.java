/*
 * A CTable whose header is always 50 pixels tall and never lets columns be dragged to a new order.
 * When columns are frozen, the header paints itself once, then paints again into an offscreen
 * image that is only as wide as the frozen division. It draws that copy over the left edge of the
 * visible area and then calls tcfm.freeze(). The copy is made only when tcfm is set, freezecol is
 * positive, the division is positive and the freeze overlay is visible.
 */
package com.callebex.np.gui.control;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 小标题表结构组件。
 *
 */

public class CMultiheadTable extends CTable {

    /**
     * 构造函数
     */
    public CMultiheadTable() {
        super();
    }

    /**
     * 构造函数
     * @param dm TableModel
     * @param cm TableColumnModel
     */
    public CMultiheadTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
    }

    /**
     * 构造函数
     * @param dm TableModel
     */
    public CMultiheadTable(TableModel dm) {
        super(dm);
    }

    /**
     * 清空引用
     */
    public void freeMemory() {
        super.freeMemory();
    }


    /**
     * JTable asks for its default header through this method, so every CMultiheadTable gets a
     * MultiheadHeader on the current column model.
     */
    protected JTableHeader createDefaultTableHeader() {
        return new MultiheadHeader(columnModel);
    }

    /**
     * 小标题表头
     *
     */
    class MultiheadHeader extends JTableHeader {
        public MultiheadHeader(TableColumnModel cm) {
            super(cm);

        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // The width from the default calculation is kept, but the height is fixed at 50 pixels
            // whatever the font or titles are.
            d = new Dimension( (int) d.getWidth(), 50);
            return d;
        }

        public boolean getReorderingAllowed() {
            return false;
        }

        //扩展表头的绘制过程，如果有列冻结，则同时绘制冻结部分，覆盖错位
        public void paint(Graphics g1) {
            super.paint(g1);
            if (tcfm != null) {
                if (CMultiheadTable.this.freezecol > 0) {
                    int imgWidth = tcfm.getDivision();
                    if (imgWidth > 0) {
                        if (tcfm.freezeOverlay.isVisible() == false) {
                            return;
                        }
                        Rectangle vr = getVisibleRect();
                        // Example: if the header is scrolled so that vr.x is 300 and the division
                        // is 120, the first 120 header pixels (the frozen columns) are painted
                        // into the image. They are then drawn again at x 300 to 420, covering the
                        // scrolled columns under them.
                        BufferedImage bimg = new BufferedImage(imgWidth, vr.height, BufferedImage.TYPE_INT_ARGB);
                        Graphics g = bimg.getGraphics();
                        g.setClip(0, 0, imgWidth, vr.height);
                        // The ARGB image starts out transparent, so it is filled before the header
                        // paints into it; this keeps the copy opaque so it fully hides the columns
                        // beneath.
                        g.fillRect(0, 0, imgWidth, vr.height);
                        super.paint(g);
                        g1.drawImage(bimg, vr.x, vr.y, imgWidth, vr.height, null);
                        g.dispose();
                        // Runs only after a copy has been drawn; the early return above skips it
                        // when the overlay is hidden.
                        tcfm.freeze();
                    }
                }
            }
        }

    }

}
