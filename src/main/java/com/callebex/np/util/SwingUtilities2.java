/*
 * Supplies font metrics and text widths to painting code through public AWT and Swing calls only,
 * with fallbacks when no Graphics or component is given.
 */
package com.callebex.np.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.JComponent;

/**
 * The members of sun.swing.SwingUtilities2 that the project uses, on public JDK calls.
 */
public class SwingUtilities2 {

	/** Metrics of font from g, else from c, else from the default toolkit. */
	@SuppressWarnings("deprecation")
	public static FontMetrics getFontMetrics(JComponent c, Graphics g, Font font) {
		if (g != null)
			return g.getFontMetrics(font);
		if (c != null)
			return c.getFontMetrics(font);
		// This is reached only when g and c are both null, and this deprecated Toolkit call is
		// what the suppression covers.
		return Toolkit.getDefaultToolkit().getFontMetrics(font);
	}

	/** Width of string in fm; 0 for null or "". */
	public static int stringWidth(JComponent c, FontMetrics fm, String string) {
		// fm is not read for empty text, so it may then be null, and c is never used.
		if (string == null || string.length() == 0)
			return 0;
		return fm.stringWidth(string);
	}
}
