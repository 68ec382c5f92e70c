/*
 * Acts as an invisible placeholder that paints nothing and reports one shared 16×16 size as its
 * minimum, preferred and maximum size.
 */
package com.callebex.npclient.splitpage.comp;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * 空元件
 *
 */
public class Emptycomp extends JComponent{
    private static Dimension size = new Dimension(16,16);

    public void paint(Graphics g){
        // 空元件不用画任何东西
    }
    
    public Dimension getMaximumSize() {
        return size;
    }

    public Dimension getMinimumSize() {
        return size;
    }

    public Dimension getPreferredSize() {
        return size;
    }
}
