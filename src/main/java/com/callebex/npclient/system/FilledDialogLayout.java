/*
 * Lays out a custom dialog whose parts are handed in through the public fields; addLayoutComponent
 * ignores what is added. Each layout pass stores the parent size, stretches the content panel over
 * the whole parent, and places the title bar over the top edge. Any part left null is skipped.
 */
package com.callebex.npclient.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FilledDialogLayout implements LayoutManager{
    public DialogTitlebar titlebar = null;
    public LeftBorder leftborder = null;
    public RightBorder rightborder = null;
    public DialogStatusbar bottomBar = null;
    public JPanel content = null;
    /**
     * Fixed sizes returned whatever the parent holds. Because they are static, all instances share
     * them.
     */
    static int minWidth = 100;
    static int minHeight = 100;
    static int prefWidth = 800;
    static int prefHeight = 500;
    private Dimension lastSize = null;


    public void addLayoutComponent(String name, Component comp) {
    }

    public void layoutContainer(Container parent) {
    	lastSize = parent.getSize();
       int winheight = (int) lastSize.getHeight();
       int winwidth = lastSize.width;
       int x = 0, y = 0;
       if (titlebar!=null){
    	   layoutTitlebar();
       }
       if (leftborder!=null) {
          leftborder.setBounds(x-15, y-20, leftborder.BORDERWIDTH, winheight);
          x = x + leftborder.BORDERWIDTH;
       }
       x = winwidth;
       if (rightborder!=null) {
          x = x - rightborder.BORDERWIDTH;
       }
       if (content!=null) {
          content.setBounds(0, 0, winwidth, winheight);
       }
       if (bottomBar!=null) {
       }

    }
    
    /**
     * Relies on lastSize having been set, so call it only from layoutContainer. Example: a parent
     * 800 wide gives a bar 812 by 29, running from y -6 to 23, so it overhangs the top and right
     * edges.
     */
    private void layoutTitlebar(){
    	titlebar.setBounds(0, -6, lastSize.width + 12, 29);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(minWidth,minHeight);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(prefWidth,prefHeight);
    }

    public void removeLayoutComponent(Component comp) {
    }
}
