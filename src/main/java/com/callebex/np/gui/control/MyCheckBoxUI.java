/*
 * Paints a check box through the skin look-and-feel's radio-button delegate, drawing the icon,
 * text and focus itself. The icon comes from the button's selected, rollover or plain icon,
 * falling back to the skin's radio icon, and a disabled button swaps an ImageIcon choice for one
 * of two images read from resources beside the class. Those images and the layout rectangles are
 * static, so every instance shares them, and each paint resets the rectangles before laying out.
 */
package com.callebex.np.gui.control;

import com.l2fprod.gui.plaf.skin.SkinRadioButtonUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.View;

public final class MyCheckBoxUI extends SkinRadioButtonUI {
    
    /**
     * Loaded lazily by paint, at most once each because of the null checks; if reading throws
     * IOException it is swallowed and the field keeps an ImageIcon with no image.
     */
    private static ImageIcon disabledSelectedIcon=null,disabledUnselectedIcon=null;
    
    /**
     * Scratch objects reused by each paint instead of allocating new ones; paint overwrites their
     * values before using them.
     */
    private static Dimension size = new Dimension();
    private static Rectangle viewRect = new Rectangle();
    private static Rectangle iconRect = new Rectangle();
    private static Rectangle textRect = new Rectangle();
    
    public static ComponentUI createUI(JComponent b)
    {
    	return new MyCheckBoxUI();
    }
    
    @Override
    public String getPropertyPrefix() {
        // Makes installDefaults look up the CheckBox.* keys in UIManager, even though the parent
        // is a radio-button delegate.
        return "CheckBox.";
    }
    @Override
    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        icon = UIManager.getIcon(getPropertyPrefix() + "icon");
    }   
    @Override
    public synchronized void paint(Graphics g, JComponent c) {
    	AbstractButton b =(AbstractButton)c;
    	// Only the image for the current state is read, so a button never disabled while
    	// unselected never loads the second file.
    	if(!b.isEnabled()&&b.isSelected() && disabledSelectedIcon==null)
    	{
    		disabledSelectedIcon = new ImageIcon();
    		InputStream is=getClass().getResourceAsStream("disselected.png");
    		try {
    			BufferedImage bufferedImage=ImageIO.read(is);
    			disabledSelectedIcon.setImage(bufferedImage);
    		} catch (IOException e) {
    		}finally{
    			try {
    				is.close();
    			} catch (IOException e) {	}
    		}
    	}else if(!b.isEnabled()&&!b.isSelected() && disabledUnselectedIcon==null)
    	{
    		disabledUnselectedIcon = new ImageIcon();
    		InputStream is=getClass().getResourceAsStream("disnotselect.png");
    		try {
    			BufferedImage bufferedImage=ImageIO.read(is);
    			disabledUnselectedIcon.setImage(bufferedImage);
    		} catch (IOException e) {
    		}finally{
    			try {
    				is.close();
    			} catch (IOException e) {	}
    		}
    	}
        ButtonModel model = b.getModel();
        Font f = c.getFont();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        size = b.getSize(size);
        viewRect.x = viewRect.y = 0;
        viewRect.width = size.width;
        viewRect.height = size.height;
        // layoutCompoundLabel writes into iconRect and textRect, so sizes left over from the
        // previous paint are zeroed first.
        iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;
        textRect.x = textRect.y = textRect.width = textRect.height = 0;
        Icon altIcon = null;
        if (b.isSelected()) {
            altIcon = b.getSelectedIcon();
        } else {
            altIcon = b.getIcon();
        }
        if (b.isRolloverEnabled() && model.isRollover()) {
            if (b.isSelected()) {
                altIcon = b.getRolloverSelectedIcon();
            } else {
                altIcon = b.getRolloverIcon();
            }
        }
        if(!b.isEnabled()&& b.isSelected())
        {
        }
        if (altIcon == null) {
            altIcon = skin.getButton().getRadioIcon(b);
        }
        // The disabled look comes from painting the loaded icon in place of the chosen icon, so
        // only ImageIcon choices are replaced.
        if(!b.isEnabled()&&altIcon instanceof ImageIcon)
        {
        	if(b.isSelected())
        		altIcon = disabledSelectedIcon;
        	else
        		altIcon = disabledUnselectedIcon;
        }
        // Fills iconRect and textRect inside viewRect and returns the text to draw, which may be
        // clipped to fit; that returned string is what gets painted.
        String text = SwingUtilities.layoutCompoundLabel(
            c, fm, b.getText(), altIcon, b.getVerticalAlignment(),
            b.getHorizontalAlignment(), b.getVerticalTextPosition(), 
            b.getHorizontalTextPosition(), viewRect, iconRect, textRect, 
            getDefaultTextIconGap(b));
        if (c.isOpaque()) {
            g.setColor(b.getBackground());
            g.fillRect(0, 0, size.width, size.height);
        }
        if (altIcon != null) {
            altIcon.paintIcon(c, g, iconRect.x, iconRect.y);
        }
        if (text != null) {
            View v = (View) c.getClientProperty("html");
            if (v != null) {
                v.paint(g, textRect);
            } else if (model.isEnabled()) {
                g.setColor(b.getForeground());
                BasicGraphicsUtils.drawString(g, text, model.getMnemonic(), 
                    textRect.x, textRect.y + fm.getAscent());
            } else {
                // Disabled text is drawn twice, first a lighter copy shifted one pixel right and
                // down, then a darker copy on top, for an etched look.
                g.setColor(b.getBackground().brighter());
                BasicGraphicsUtils.drawString(g, text, model.getMnemonic(), 
                    textRect.x + 1, textRect.y + fm.getAscent() + 1);
                g.setColor(b.getBackground().darker());
                BasicGraphicsUtils.drawString(g, text, model.getMnemonic(), 
                    textRect.x, textRect.y + fm.getAscent());
            }
        }    
        // Focus is drawn only when layout gave the text a non-empty area, so a check box with no
        // text shows no focus mark.
        if (b.hasFocus() && b.isFocusPainted()
        		&& textRect.width > 0 && textRect.height > 0) {
        	paintFocus(g, textRect, size);
        }
    }
}
