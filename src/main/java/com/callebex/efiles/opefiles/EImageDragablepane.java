/*
 * Shows a placeholder preview of one print item. An inner panel UI fills a white box the size of
 * the item and writes a label in the item's font: the item's own text for text items, a fixed
 * caption for image and signature-image items, and an empty string for any other type.
 */
package com.callebex.efiles.opefiles;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

public class   EImageDragablepane extends JPanel {
    /**
     * Read by the UI on each paint, so edits to the item show at the next repaint.
     */
    EImageItem item = null;

    public EImageDragablepane(EImageItem item) {
        this.item = item;
        setFocusable(true);
    }

    /**
     * Installing the custom UI here means a look-and-feel refresh keeps using this painter.
     */
    public void updateUI() {
        setUI(new ItemPanelUI());
    }

    class ItemPanelUI extends BasicPanelUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            Graphics2D g2d =(Graphics2D)g;
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0,0,item.getWidth(),item.getHeight());
            String text = "";
            if ("image".equals(item.getType())) {
                text = "图片";
            } else if ("text".equals(item.getType())) {
                text = item.getText();
            }else if ("signimage".equals(item.getType())) {
                text = "签名图片";
            }
            g2d.setColor(Color.black);
            g2d.setFont(new Font(item.getFontname(),Font.PLAIN,item.getFontsize()));
            // Baseline 16 pixels down and 1 pixel in from the box's top-left corner.
            g2d.drawString(text,1 ,16);
        }
    }
}
