/*
 * Draws a dialog's bottom edge from three images: a fixed left piece, a fixed right piece, and a
 * centre strip tiled between them. Any child components are then painted on top. The panel is
 * non-opaque, so only these images show. Its inner layout asks for the parent's current width at a
 * fixed height and never moves children.
 */
package com.callebex.npclient.system;

import com.callebex.nfn.gui.skin.SkinFactory;
import com.callebex.nfn.utils.ImageUtil;

import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DialogStatusbar extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Height in pixels that both size queries of the inner layout report, so changing it changes
     * how tall the bar is asked to be.
     */
    public int STATUSBARHEIGHT = 10;
    Icon leftIcon = null;
    Icon rightIcon = null;

   public DialogStatusbar()
   {
      initImages();

      this.setOpaque(false);
   }

   private String imagePath = "com/callebex/npclient/system/img/";
   private Toolkit toolkit = Toolkit.getDefaultToolkit();
   private ClassLoader classLoader = this.getClass().getClassLoader();

   /**
    * Both edge images are read from the classpath under imagePath. The centre tile comes from the
    * skin factory at each paint instead.
    */
   private void initImages()
   {
      String vi = imagePath + "dialog_IE-bot-left.png";
      Image image = toolkit.getImage(classLoader.getResource(vi));
      leftIcon = new ImageIcon(image);

      vi = imagePath + "dialog_IE-bot-right.png";
      image = toolkit.getImage(classLoader.getResource(vi));
      rightIcon = new ImageIcon(image);

      this.setLayout(new StatusbarLayout());
   }

   /**
    * Example: a width of 300 with edge icons 8 pixels wide puts the left icon at 0, tiles x 8 to
    * 292, and puts the right icon at 292. The background is drawn before super.paint so that
    * children appear above it.
    */
   public void paint(Graphics g)
   {
      Graphics2D g2 = (Graphics2D) g;
      Composite comright = g2.getComposite();
      Dimension winsize = this.getSize();
      int x = 0;
      leftIcon.paintIcon(this, g2, x, 0);
      x += leftIcon.getIconWidth();
      // cx is where the right icon starts. If the panel is narrower than both icons together, cx -
      // x is negative and fillRect draws nothing.
      int cx = winsize.width - rightIcon.getIconWidth();
      TexturePaint tp = ImageUtil.createTexturePaint(SkinFactory.getDefault().
              getImage(
              "dialog_IE-bot-centre.png"));
      // The previous paint is put back so later drawing, including the children in super.paint,
      // does not use the texture.
      Paint oldpaint = g2.getPaint();
      g2.setPaint(tp);
      g2.fillRect(x, 0, cx - x, winsize.height);
      g2.setPaint(oldpaint);

      rightIcon.paintIcon(this, g2, cx, 0);
      super.paint(g2);
      g2.setComposite(comright);
   }


   /**
    * Places nothing itself, so children keep whatever bounds they were given. Only the reported
    * sizes matter, and parents use them to size the bar.
    */
   class StatusbarLayout implements LayoutManager
   {
      public void addLayoutComponent(String name, Component comp)
      {
      }

      public void layoutContainer(Container parent)
      {
      }

      public Dimension minimumLayoutSize(Container parent)
      {
         return new Dimension(parent.getWidth(), STATUSBARHEIGHT);
      }

      public Dimension preferredLayoutSize(Container parent)
      {
         return new Dimension(parent.getWidth(), STATUSBARHEIGHT);
      }

      public void removeLayoutComponent(Component comp)
      {
      }
   };

}
