/*
 * Adds centered multi-line text drawing to JIDE's JideSwingUtilities. Lines are split at newlines
 * and wrapped greedily by pixel width, and each line is drawn through the inherited drawString.
 */
package com.callebex.ide.swing;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The JIDE JideSwingUtilities (com.jidesoft.swing) with the project's drawMultilineString.
 */
public class JideSwingUtilities extends com.jidesoft.swing.JideSwingUtilities {

	/**
	 * Draws text in lines that fit the width of rect, breaking at '\n' and wherever the next
	 * character would not fit. Each line is centered horizontally and the block vertically. Only
	 * the width and height of rect are used: the box starts at the origin of g, which callers
	 * translate to the cell with g.create(rect.x, rect.y, rect.width, rect.height). shift moves
	 * the text right and down by that many pixels (0 for none).
	 */
	public static void drawMultilineString(JComponent c, Graphics g, FontMetrics fm, Rectangle rect,
			String text, int shift) {
		if (text == null || text.length() == 0) {
			return;
		}
		List<String> lines = new ArrayList<String>();
		// A limit of -1 keeps trailing empty parts, so "a\n" gives two lines and the second one is
		// blank.
		for (String part : text.split("\n", -1)) {
			int start = 0;
			// Starting at i = 1 puts at least one character on every line, even when a single
			// character is wider than rect. Example: with 8 px characters and a width of 20,
			// "abcd" breaks at i = 2 because "abc" is 24 px, which gives the lines "ab" and "cd".
			for (int i = 1; i < part.length(); i++) {
				if (fm.stringWidth(part.substring(start, i + 1)) > rect.width) {
					lines.add(part.substring(start, i));
					start = i;
				}
			}
			lines.add(part.substring(start));
		}
		int lineheight = fm.getHeight();
		// Centers the block and places the first baseline one ascent below its top. Example: a
		// height of 50 with two 15 px lines gives (50 - 30) / 2 = 10, plus the ascent and shift.
		int y = (rect.height - lineheight * lines.size()) / 2 + fm.getAscent() + shift;
		for (String line : lines) {
			// A line wider than rect, such as a single wide character, gets a negative x and is
			// drawn past the left edge.
			int x = (rect.width - fm.stringWidth(line)) / 2 + shift;
			drawString(c, g, line, x, y);
			y += lineheight;
		}
	}
}
