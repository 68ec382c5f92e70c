/*
 * Paints a dialog's left edge: a fixed top image, then a tiled image down the rest of the panel.
 * An optional bottom image is drawn if set, but it is never loaded here. The panel is non-opaque,
 * and because paint does not call super.paint, only these images are drawn.
 */
package com.callebex.npclient.system;

import com.callebex.nfn.utils.ImageUtil;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.Toolkit;

import javax.swing.JPanel;

/**
 * 对话框左侧border
 */
public class LeftBorder  extends JPanel {
   /**
    * Width that FilledDialogLayout uses when setting this border's bounds.
    */
   public int BORDERWIDTH = 2;
   private static final long serialVersionUID = 1L;
   Image topImage = null;
   Image tileImage = null;
   Image bottomImage = null; //底部可以不设置
   private String imagePath = "com/callebex/npclient/system/img/";
   private Toolkit toolkit = Toolkit.getDefaultToolkit();
   private ClassLoader classLoader = this.getClass().getClassLoader();

   public LeftBorder() {
      this.setOpaque(false);
      topImage = toolkit.getImage(classLoader.getResource(imagePath +
                                             "dialog_IE-left-01.png"));
      tileImage = toolkit.getImage(classLoader.getResource(imagePath +
                                             "dialog_IE-left-02.png"));

   }

   /**
    * Example: a height of 300 with a top image 20 tall draws the top at 0 and tiles y 20 to 300.
    * Image.getHeight returns -1 while the height is still unknown, which starts the tile one pixel
    * higher.
    */
   public void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      Composite origcomp = g2.getComposite();
      Dimension size = this.getSize();
      int x = 0;
      int y = 0;
      g2.drawImage(topImage, x, y, this);
      y += topImage.getHeight(this);
      int tileheight = size.height - y -
                  (bottomImage == null ? 0 : bottomImage.getHeight(this));
      TexturePaint tp = ImageUtil.createTexturePaint(tileImage);
      Paint oldpaint = g2.getPaint();
      g2.setPaint(tp);
      g2.fillRect(x, y, size.width, tileheight);
      g2.setPaint(oldpaint);
      if (bottomImage != null) {
         g2.drawImage(bottomImage, x, tileheight, this);
      }
      g2.setComposite(origcomp);
   }
}
