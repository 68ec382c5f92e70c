/*
 * Title strip for a dialog: a logo label, a title label and a close button, placed by hand because
 * the panel has no layout manager. Their positions are recomputed every time the panel paints. The
 * close button forwards its clicks, with action command "close", to the listener given to the
 * constructor.
 */
package com.callebex.npclient.system;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogTitlebar extends JPanel
{
   private static final long serialVersionUID = 1L;
   public int BARHEIGHT = 41;
   int margin = 1; //按钮偏移边框
   JLabel iconLabel = null;
   private JButton closeButton;
   ActionListener closeListener;
   JLabel titleLabel = null;
   int gap = 20;
   JFrame owner = null;

   private String imagePath = "com/callebex/npclient/system/img/";
   private Toolkit toolkit = Toolkit.getDefaultToolkit();
   private ClassLoader classLoader = this.getClass().getClassLoader();
   private Image frameImage = null;
   private Image iconImage = null;
   private Image closeImage = null;


   /**
    * The listener must be supplied here, because initComponentes attaches it to the close button
    * once and nothing replaces it later.
    */
   public DialogTitlebar(ActionListener cl)
   {
      super();
      this.setLayout(null);
      this.setOpaque(false);
      closeListener = cl;
      initComponentes();
   }

   /**
    * Zero insets let the children sit flush against the panel edge whatever border is set.
    */
   public Insets getInsets()
   {
      return new Insets(0, 0, 0, 0);
   }

   protected void initComponentes()
   {
      ImageIcon icon = new ImageIcon(toolkit.getImage(classLoader.getResource(imagePath + "prodlogo.gif")));
      iconLabel = new JLabel("\u7cfb\u7edf\u767b\u5f55", icon, JLabel.CENTER);
      add(iconLabel);

      titleLabel = new JLabel();
      Font tf = new Font("\u5b8b\u4f53", Font.PLAIN, 12);
      titleLabel.setFont(tf);
      add(titleLabel);

      closeButton = new JButton()
      {

      };
      closeButton.addActionListener(closeListener);
      closeButton.setActionCommand("close");
      add(closeButton);
   }

   public void paint(Graphics g)
   {

      super.paint(g);
   }

   /**
    * Bounds are set during painting, so the children have no position until the first paint. The
    * icon label starts at x -6 and the title follows after gap pixels. Example: an icon label 90
    * wide ends at 84, so the title starts at 104. The close button sits margin pixels in from the
    * right and top edges.
    */
   protected void paintComponent(Graphics g)
   {

      super.paintComponent(g);

      iconLabel.setBounds(-6, 1, iconLabel.getPreferredSize().width, iconLabel.getPreferredSize().height);
      titleLabel.setBounds(iconLabel.getX() + iconLabel.getWidth() + gap, 1, titleLabel.getPreferredSize().width, titleLabel.getPreferredSize().height);
      closeButton.setBounds(getWidth() - closeButton.getPreferredSize().width - margin, margin, closeButton.getPreferredSize().width, closeButton.getPreferredSize().height);
   }

   /**
    * Only the text changes here. The label's width catches up on the next paint, because bounds
    * are taken from its preferred size then.
    */
   public void setTitle(String title)
   {
      titleLabel.setText(title);
   }
}
