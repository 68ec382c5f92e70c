/*
 * Paints a flat button by reading the button model's pressed and rollover flags in paint, filling
 * the whole component, then letting BasicButtonUI draw text and icon over it.
 */
package com.callebex.np.gui.tbar;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Flat button look: no border, a light fill under the mouse and a darker one while pressed.
 */
public class TButtonUI extends BasicButtonUI {
	static final Color ROLLOVER = new Color(220, 232, 246);
	static final Color PRESSED = new Color(190, 210, 236);

	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setBorderPainted(false);
		b.setRolloverEnabled(true);
	}

	public void paint(Graphics g, JComponent c) {
		ButtonModel m = ((AbstractButton) c).getModel();
		if (m.isPressed() || m.isRollover()) {
			// Pressed takes precedence when pressed and rollover both hold.
			g.setColor(m.isPressed() ? PRESSED : ROLLOVER);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		// Called after the fill so that the text and icon are drawn on top of the coloured
		// background.
		super.paint(g, c);
	}
}
