/*
 * Holds the name, bounds, flags and grid position of one component of a designed panel. write
 * turns them into one colon-separated line that DpanestoreHelper.readPanel parses back.
 */
package com.callebex.np.gui.panedesign;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.PrintWriter;

/**
 * Place of one component of a designed form: name, rectangle, hidden flags and grid row/column.
 * One line of a .form file:
 * &lt;comp&gt;name:x:y:width:height[:title]:hidden:row:col:hiddenTitle&lt;/comp&gt;, the title only
 * for a "titleborder..." pane, flags T/F.
 */
public class Compinfo {
	public String compname;
	/**
	 * The live component; write needs it only to fetch a title border's title, and freeMemory
	 * drops it.
	 */
	public Component realcomp;
	public Rectangle rect;
	public boolean hidden = false;
	public boolean hiddenTitle = false;
	public int row = 0;
	public int col = 0;
	/**
	 * Grid layout: columns spanned (computed), and the column to use instead of col (-1: col).
	 */
	public int colspan = 1;
	public int realcol = -1;

	public Compinfo(String compname, Component realcomp, Rectangle rect) {
		this.compname = compname;
		this.realcomp = realcomp;
		this.rect = rect;
	}

	public int getx() {
		return rect.x;
	}

	public void write(PrintWriter pw) {
		StringBuffer sb = new StringBuffer("<comp>");
		sb.append(compname).append(":").append(rect.x).append(":").append(rect.y).append(":")
				.append(rect.width).append(":").append(rect.height);
		// The title goes between the height and the flags only for a Titleborderpane named
		// titleborder..., which is why the reader counts the flags from the end of the line.
		if (compname.startsWith("titleborder") && realcomp instanceof Titleborderpane)
			sb.append(":").append(((Titleborderpane) realcomp).getTitle());
		// colspan and realcol are not written, so a read gives them their defaults again.
		sb.append(":").append(hidden ? "T" : "F").append(":").append(row).append(":").append(col).append(":")
				.append(hiddenTitle ? "T" : "F").append("</comp>");
		pw.println(sb.toString());
	}

	public void freeMemory() {
		realcomp = null;
	}
}
