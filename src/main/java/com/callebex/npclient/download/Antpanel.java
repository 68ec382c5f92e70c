/*
 * Draws download blocks as a grid of circles on a light gray background, colored by thread index;
 * setBlocks supplies the list and each repaint lays it out row by row, filling finished blocks and
 * outlining the rest.
 */
package com.callebex.npclient.download;

import com.callebex.npserver.clientinstall.Blockinfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class Antpanel extends JPanel {
	int cellSize = 10;
	ArrayList<Blockinfo> blocks = null;
	/**
	 * Palette indexed by thread index minus one, wrapping after ten, so thread 1 and thread 11
	 * both use colors[0].
	 */
	Color[] colors = new Color[10];

	Antpanel() {
		colors[0] = new Color(153, 153, 255);
		colors[1] = new Color(153, 51, 102);
		colors[2] = new Color(255, 0, 255);
		colors[3] = new Color(204, 255, 255);
		colors[4] = new Color(88, 0, 88);
		colors[5] = new Color(255, 128, 128);
		colors[6] = new Color(0, 102, 204);
		colors[7] = new Color(204, 204, 255);
		colors[8] = new Color(0, 0, 128);
		colors[9] = new Color(255, 255, 204);

	}

	public void setBlocks(ArrayList<Blockinfo> blocks) {
		this.blocks = blocks;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (blocks == null)
			return;
		Dimension panelsize = this.getSize();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, (int) panelsize.getWidth(), (int) panelsize
				.getHeight());
		int blockcur = 0;
		// python holds the y offset of the current row, and blockcur the x offset within it.
		int python = 0;
		int rowcount = 0;
		int countinline = 0;
		// number of blocks drawn per row before wrapping
		int linecount = (int) panelsize.getWidth() / cellSize - 1;
		Iterator<Blockinfo> it = blocks.iterator();
		while (it.hasNext()) {
			Object obj = (Object) it.next();
			Blockinfo block = (Blockinfo) obj;
			g.setColor(colors[(block.getThreadindex() - 1) % colors.length]);

			if (block.isFinished()) {
				g.fillArc(blockcur, python, cellSize, cellSize, 0, 360);
			} else {
				g.drawArc(blockcur, python, cellSize, cellSize, 0, 360);
			}
			blockcur += cellSize;
			// After linecount circles, move down one cell and restart at the left edge.
			if (++countinline == linecount) {
				rowcount++;
				python += cellSize;
				blockcur = 0;
				countinline = 0;
			}
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(400, 40);
	}
}
