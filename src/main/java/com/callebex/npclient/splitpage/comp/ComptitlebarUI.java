/*
 * Paints the title bar's background. It fills the component area, less one pixel of width, with a
 * solid beige, draws a JIDE gradient over the same rectangle and then calls the base paint.
 */
package com.callebex.npclient.splitpage.comp;

import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * 部件标题的UI界面
 */
public class ComptitlebarUI extends ComponentUI {
    // 该界面对应的标题栏
    ComptitleBar titleBar = null;
    
    Color bgColor = new Color(236, 233, 216);

    public ComptitlebarUI() {
    }
    
    public void installUI(JComponent c) {
        super.installUI(c);
        // The cast means this UI can only be installed on a ComptitleBar; any other component
        // throws ClassCastException.
        titleBar = (ComptitleBar) c;
    }

    public void paint(Graphics g, JComponent c) {
        Rectangle bounds = new Rectangle(c.getWidth()-1, c.getHeight());
        
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(bgColor);
        g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        JideSwingUtilities.fillGradient(g, bounds, 0);
        
        super.paint(g, c);
    }

    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
    }
}
