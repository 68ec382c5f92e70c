/*
 * Holds a print plan's layout together with its fetched rows and draws any page of it on a
 * Graphics2D, for both preview and printing. prepareData must run before the page count or any
 * drawing, since both read dbmodel. Horizontal page starts are computed on first use and cached in
 * hstarts. A job page splits into a vertical page, which is a block of rowsperpage rows, and a
 * horizontal page, which is a run of columns that fits the paper width. Transient fields are
 * run-time state that Gson neither reads from nor writes to the plan file.
 */
package com.callebex.np.anyprint.impl;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.rule.define.ExprCalcer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * The parts of a print plan (Printplan), read from the plan file by Gson field name: a title, head
 * cells (expressions on the first data row) and a body table of columns, rowsperpage rows a page.
 * Columns wider than the paper go on more pages side by side (horizontal pages). Coordinates and
 * widths are points (1/72 inch); paper sizes are mm.
 */
public class Printparts {
	/**
	 * The most rows prepareData fetches, so a larger result is cut at this count.
	 */
	static final int MAXROWS = 100000;

	/** head cell: expr is an ExprCalcer expression, constant text in double quotes */
	public static class Cell {
		/**
		 * Position and size in points relative to the page, with the cell's own font size. The
		 * text is clipped to width x height.
		 */
		public int x, y, width = 100, height = 20, fontsize = 10;
		public String expr = "";
	}

	/** body column: a column of the data */
	public static class Column {
		public String colname = "", title = "";
		/**
		 * Width in points; each column is a fixed-width ruled cell in every body row.
		 */
		public int width = 80;
	}

	protected String title = "";
	/** select of the data */
	protected String sql = "";
	/** the input parameter selects the data rows whose value of this column equals it */
	protected String paramcol = "";
	protected Vector<Cell> headcells = new Vector<Cell>();
	protected Vector<Column> columns = new Vector<Column>();
	/**
	 * bodytop is the y of the column title row in points. Data rows follow it every rowheight
	 * points, and rowsperpage rows fill one vertical page.
	 */
	protected int bodytop = 80, rowheight = 20, rowsperpage = 20, fontsize = 10;
	/**
	 * Paper size and side margin are in millimetres and are converted to points wherever they are
	 * drawn.
	 */
	protected float paperwidth = 210, paperheight = 297, hmargin = 10;

	protected transient String inputparam = "";
	protected transient DBTableModel dbmodel = null;
	/** first column of each horizontal page */
	protected transient Vector<Integer> hstarts = null;
	/** last job page (1 based, counting horizontal pages) to print, 0 all; copies and current copy */
	protected transient int endpage = 0, printcopys = 1, printcopy = 1;
	/** true while the print system only peeks at a page (sun.print.PeekGraphics) */
	protected transient boolean isprinting = false;

	public void setInputparam(String inputparam) {
		// Null is stored as "", so prepareData can always quote the value.
		this.inputparam = inputparam == null ? "" : inputparam;
	}

	/**
	 * Fetches the data: the rows of sql, only the ones of the input parameter when paramcol is set
	 * (the value goes into the condition as a quoted literal).
	 */
	public void prepareData() throws Exception {
		String select = sql;
		if (paramcol != null && paramcol.length() > 0)
			select = "select * from (" + sql + ") printdata where " + paramcol + " = '" + inputparam.replace("'", "''") + "'";
		dbmodel = new RemotesqlHelper().doSelect(select, 0, MAXROWS);
	}

	/**
	 * Pages from top to bottom: 0 without data, 1 without body columns.
	 */
	public int getPagecount() {
		int rows = dbmodel == null ? 0 : dbmodel.getRowCount();
		if (rows == 0)
			return 0;
		if (columns.size() == 0 || rowsperpage <= 0)
			return 1;
		// Ceiling division: for example, 45 rows at 20 per page gives 3 pages.
		return (rows + rowsperpage - 1) / rowsperpage;
	}

	/**
	 * Splits the columns into horizontal pages that fit the paper width less the side margins.
	 */
	public void calcHorizontalpage() {
		// The usable width is in points. A4 with 10 mm margins gives 190 / 25.4 * 72 = 538.
		int usable = (int) ((paperwidth - 2 * hmargin) / 25.4f * 72);
		hstarts = new Vector<Integer>();
		// The first horizontal page always starts at column 0, so the count is at least 1 even
		// without columns, and dividing by it never divides by zero.
		hstarts.add(0);
		int w = 0;
		for (int i = 0; i < columns.size(); i++) {
			int cw = columns.get(i).width;
			// The w > 0 test keeps a column that is wider than the paper on its own page instead
			// of opening an empty page before it. Example: with 80-point columns and 538 usable,
			// the seventh column (index 6) starts page 2.
			if (w > 0 && w + cw > usable) {
				hstarts.add(i);
				w = 0;
			}
			w += cw;
		}
	}

	public int getHorizontalPagecount() {
		if (hstarts == null)
			calcHorizontalpage();
		return hstarts.size();
	}

	public int getEndpage() {
		return endpage;
	}

	public void setEndpage(int endpage) {
		this.endpage = endpage;
	}

	public void setPrintcopys(int printcopys) {
		this.printcopys = printcopys;
	}

	public void setPrintcopy(int printcopy) {
		this.printcopy = printcopy;
	}

	public void setIsprinting(boolean isprinting) {
		this.isprinting = isprinting;
	}

	public float getPaperwidth() {
		return paperwidth;
	}

	public float getPaperheight() {
		return paperheight;
	}

	/**
	 * Draws page pageno (top to bottom) and its horizontal page hpageno on a paper of width x height
	 * points: title, head cells, the rows of the page under the column titles, page number foot.
	 */
	public void printPage(Graphics2D g2, int width, int height, int pageno, int hpageno) {
		// Drawing goes to a copy that is disposed in finally, so the font and color changes never
		// reach the caller's Graphics.
		Graphics2D g = (Graphics2D) g2.create();
		try {
			g.setColor(Color.BLACK);
			int left = (int) (hmargin / 25.4f * 72);
			Font font = new Font("宋体", Font.PLAIN, fontsize);
			if (title != null && title.length() > 0) {
				g.setFont(new Font("宋体", Font.BOLD, fontsize + 8));
				FontMetrics fm = g.getFontMetrics();
				// The title is centered across the full page width, with its baseline one ascent
				// below y = 10.
				g.drawString(title, (width - fm.stringWidth(title)) / 2, 10 + fm.getAscent());
			}
			ExprCalcer calcer = new ExprCalcer(dbmodel);
			for (Cell c : headcells) {
				String text;
				try {
					// Head cells are evaluated against row 0, the first data row.
					text = calcer.calc(0, c.expr);
				} catch (Exception e) {
					// A failing expression prints "#" plus its message in the cell instead of
					// stopping the page.
					text = "#" + e.getMessage();
				}
				// Each cell draws in a clipped Graphics at its own origin, so long text is cut at
				// the cell edge.
				Graphics2D cg = (Graphics2D) g.create(c.x, c.y, c.width, c.height);
				cg.setFont(new Font("宋体", Font.PLAIN, c.fontsize));
				cg.drawString(text, 0, cg.getFontMetrics().getAscent());
				cg.dispose();
			}
			g.setFont(font);
			int ascent = g.getFontMetrics().getAscent();
			if (columns.size() > 0 && dbmodel != null) {
				int hcount = getHorizontalPagecount();
				// The min keeps an out-of-range horizontal page on the last column group instead
				// of failing.
				int c0 = hstarts.get(Math.min(hpageno, hcount - 1));
				// The columns of this horizontal page run up to the next page's start, or to the
				// last column.
				int c1 = hpageno + 1 < hcount ? hstarts.get(hpageno + 1) : columns.size();
				int r0 = pageno * rowsperpage, r1 = Math.min(dbmodel.getRowCount(), r0 + rowsperpage);
				// The loop starts one row early so that row r0 - 1 draws the column titles at
				// bodytop. Example: page 1 with 20 rows per page draws the titles, then rows 20 to
				// 39 below them.
				for (int r = r0 - 1; r < r1; r++) {
					int y = bodytop + (r - r0 + 1) * rowheight;
					int x = left;
					for (int i = c0; i < c1; i++) {
						Column col = columns.get(i);
						// Column names are lowercased to look up the data model's values, so a
						// plan may name columns in any case.
						String text = r < r0 ? col.title : dbmodel.getItemValueWithformat(r, col.colname.toLowerCase());
						g.drawRect(x, y, col.width, rowheight);
						// The text is inset 2 points on each side and clipped to the cell, while
						// the frame uses the full width.
						Graphics2D cg = (Graphics2D) g.create(x + 2, y, col.width - 4, rowheight);
						cg.drawString(text == null ? "" : text, 0, (rowheight + ascent) / 2 - 1);
						cg.dispose();
						x += col.width;
					}
				}
			}
			// The footer counts vertical pages only, so every horizontal page of a row block
			// carries the same page number.
			String foot = "第" + (pageno + 1) + "页 共" + getPagecount() + "页";
			if (printcopys > 1)
				foot += "  第" + printcopy + "联";
			// The footer baseline sits one row height above the bottom edge.
			g.drawString(foot, (width - g.getFontMetrics().stringWidth(foot)) / 2, height - rowheight);
		} finally {
			g.dispose();
		}
	}
}
