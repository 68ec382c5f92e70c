/*
 * Paints a zoomable design canvas: a gray background and, once a print plan is set, a white sheet
 * matching the plan's paper size in pixels. The fields scale, canvasWidth and printplan are read
 * on every paint, so changing them takes effect on the next repaint. draw works on a copy of the
 * component's transform and saves the original transform and color so it can put them back.
 */
package com.callebex.efiles.opefiles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

public class Designpane extends JPanel {
    /**
     * Zoom factor applied to everything draw paints; 1 draws paper pixels at screen pixels, 0.5 at
     * half size.
     */
    double scale = 1;
    int canvasWidth = 2000;
    int canvasHeight = 2000;
    EImagePrintPlan printplan = null;

    public Designpane() {
        super();
    }

    public void paint(Graphics g) {
        super.paint(g);
        draw((Graphics2D) g);
    }
    public void draw(Graphics2D g2){
        Color orgcolor = g2.getColor();
        AffineTransform orgtx = g2.getTransform();
        // A copy of the current transform is scaled so the zoom builds on the offset Swing already
        // set for this component, and the original stays available for restoring.
        AffineTransform tx = new AffineTransform(orgtx);
        tx.scale(scale,scale);
        g2.setTransform(tx);
        g2.setColor(Color.gray);
        g2.fillRect(0,0,canvasWidth,getHeight());
        g2.setColor(orgcolor);
        if (printplan==null){
            return;
        }
        int paperwidthpixel = printplan.getPaperwidthPixel();
        // In landscape the width is taken from the paper height. The height below is read from the
        // paper width in landscape and from the paper height otherwise.
        if (printplan.isLandscape()){
            paperwidthpixel = printplan.getPaperheightPixel();
        }
        int paperheightpixel = printplan.isLandscape() ? printplan.getPaperwidthPixel() : printplan.getPaperheightPixel();
        // Example: portrait paper 800 by 1100 pixels gives a line at x=800 running from 0 to 1100;
        // in landscape it moves to x=1100 and runs to 800.
        g2.drawLine(paperwidthpixel,0,paperwidthpixel,paperheightpixel);

        // 用白色把背景涂白
        g2.setColor(Color.white);
        g2.fillRect(0,0,paperwidthpixel,paperheightpixel);


        g2.setColor(orgcolor);

        g2.setColor(orgcolor);
        // On this path the unscaled transform is put back, so later painting in the same Graphics
        // is not zoomed again.
        g2.setTransform(orgtx);
    }

    public EImagePrintPlan getPrintplan() {
        return printplan;
    }

    public void setPrintplan(EImagePrintPlan printplan) {
        this.printplan = printplan;
    }
}
