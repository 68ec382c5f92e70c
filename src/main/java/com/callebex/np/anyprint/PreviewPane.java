/*
 * Previews one page of Printparts, drawn by the same printPage code used for printing and scaled
 * so that the whole sheet fits the component.
 */
package com.callebex.np.anyprint;

import com.callebex.np.anyprint.impl.Printparts;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Shows one job page of print parts on the plan's paper, scaled to fit the component.
 */
public class PreviewPane extends JComponent {
	protected Printparts parts;
	protected int page = 0;

	public PreviewPane(Printparts parts) {
		this.parts = parts;
	}

	/**
	 * @param page job page, 0 based (page * horizontal pages + horizontal page)
	 */
	public void showPage(int page) {
		this.page = page;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Millimetres are converted to points; a 210 mm width gives 210 / 25.4 * 72 = 595 points.
		int pw = (int) (parts.getPaperwidth() / 25.4f * 72), ph = (int) (parts.getPaperheight() / 25.4f * 72);
		// Leaves 10 px of margin on each side and uses the smaller scale, so the sheet fits both
		// ways.
		double scale = Math.min((getWidth() - 20) / (double) pw, (getHeight() - 20) / (double) ph);
		// A component smaller than 20 px, or not yet sized, gives a scale of zero or less, and
		// nothing is drawn.
		if (scale <= 0)
			return;
		// A copy of the Graphics carries the translate and scale, so the component's own Graphics
		// is left unchanged.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(10, 10);
			g2.scale(scale, scale);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, pw, ph);
			g2.setColor(Color.GRAY);
			g2.drawRect(0, 0, pw, ph);
			int hcount = parts.getHorizontalPagecount();
			// Splits the job page into its vertical and horizontal pages. Example: with two
			// horizontal pages, job page 3 is vertical page 1 and horizontal page 1.
			parts.printPage(g2, pw, ph, page / hcount, page % hcount);
		} finally {
			g2.dispose();
		}
	}
}
