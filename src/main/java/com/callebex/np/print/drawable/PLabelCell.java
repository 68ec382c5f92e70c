/*
 * A report cell with a position, a size and a font. draw evaluates the cell's expression on the
 * report's table for one row and paints the resulting text in black.
 */
package com.callebex.np.print.drawable;

import com.callebex.np.rule.define.ExprCalcer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * A text cell of a report. Its text is an expression (ExprCalcer) on the report's data, so a
 * constant text is written in double quotes, e.g. "\"销售单\"".
 */
public class PLabelCell {
	protected PReport report;
	protected String expr;
	protected int x, y, width, height;
	protected Font font = new Font("宋体", Font.PLAIN, 12);

	public PLabelCell(PReport report, String expr) {
		this.report = report;
		this.expr = expr;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Draws the value of the expression for data row row, clipped to the cell.
	 */
	public void draw(Graphics2D g2, int row) throws Exception {
		// A null report gives ExprCalcer no table, so column names cannot be resolved and only
		// constant expressions give text.
		String text = new ExprCalcer(report == null ? null : report.getDbmodel()).calc(row, expr);
		// create with bounds both moves the origin to the cell and clips to it, so long text is
		// cut off at the cell edge.
		Graphics2D g = (Graphics2D) g2.create(x, y, width, height);
		try {
			g.setFont(font);
			g.setColor(Color.BLACK);
			// Putting the baseline at the font ascent places the top of the text at the top of the
			// cell.
			g.drawString(text, 0, g.getFontMetrics().getAscent());
		} finally {
			// Disposing in finally releases the copied graphics even when the expression or
			// drawing throws.
			g.dispose();
		}
	}
}
