/*
 * Title bar for the operation list. It holds a bold title label and, only when button text is
 * given, a small action button; the inner ToolbarLayout places them on a white background.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.tbar.TBar;
import com.callebex.np.gui.tbar.TButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

/*
 * operationpane 上面的Bar，专门处理标题之类
 * 
 */
public class ListoppaneToolbar extends TBar
{
  JLabel titleLabel ;

  TButton actionButton ;

  public ListoppaneToolbar(String titletext, String btntext, ActionListener btnlistener)
  {
    super();
    setLayout(new ToolbarLayout());
    titleLabel = new JLabel(titletext);
    titleLabel.setOpaque(false);

    titleLabel.setFont(new Font("宋体", Font.BOLD, 12));

    // A null or empty button text leaves actionButton null, so neither the constructor nor the
    // layout touches it.
    if (btntext != null && btntext.length() > 0)
    {
      actionButton = new TButton(btntext);
      actionButton.addActionListener(btnlistener);
    }

    add(Box.createHorizontalStrut(10));
    add(titleLabel);
    if (actionButton != null)
      add(actionButton);

  }
  
  protected void paintComponent(Graphics g){
     super.paintComponent(g);
     g.setColor(Color.white);
     // The white fill runs after super.paintComponent, so it covers whatever the superclass
     // painted.
     g.fillRect(0, 0, getWidth(), getHeight());
  }

  public void setTitle(String text)
  {
    titleLabel.setText(text);
  }

  class ToolbarLayout implements LayoutManager
  {
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void layoutContainer(Container parent)
    {
      int x = 10;
      int y = 0;
      int height = 20;
      // The title is fixed at x 10, 100 wide and 20 high whatever the toolbar width. The strut
      // added earlier gets no bounds from this layout.
      titleLabel.setBounds(x, y, 100, height);
      if (actionButton != null)
      {
        int rightMargin = 3;
        int buttonWidth = 30;
        // The button is pinned to the right edge: on a 200-wide toolbar it spans x 167 to 197.
        int buttonX = getWidth() - rightMargin - buttonWidth;
        actionButton.setBounds(buttonX, y, buttonWidth, height);
      }
    }

    public Dimension minimumLayoutSize(Container parent)
    {
      return preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
      return new Dimension(70, 20);
    }

    public void removeLayoutComponent(Component comp)
    {
    }
  }

}
