/*
 * Collects PLabelCell objects in insertion order and draws them through one translated copy of the
 * graphics, so each cell's x and y are measured from the band's corner.
 */
package com.callebex.np.print.drawable;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Page head or page foot of a PReport: a band of the given height holding label cells placed
 * relative to its top left corner.
 */
public class PageHeadFoot {
	protected PReport report;
	protected int height = 0;
	protected Vector<PLabelCell> labelcells = new Vector<PLabelCell>();

	public PageHeadFoot(PReport report) {
		this.report = report;
	}

	public void addLabelcell(PLabelCell cell) {
		labelcells.add(cell);
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Draws the band with its top left corner at (x, y); expressions use data row row.
	 */
	public void draw(Graphics2D g2, int x, int y, int row) throws Exception {
		Graphics2D g = (Graphics2D) g2.create();
		try {
			// Translating the copy instead of g2 leaves the caller's origin untouched; an
			// exception from one cell skips the rest but the copy is still disposed.
			g.translate(x, y);
			for (PLabelCell cell : labelcells)
				cell.draw(g, row);
		} finally {
			g.dispose();
		}
	}
}
