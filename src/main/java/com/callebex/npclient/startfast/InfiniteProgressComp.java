/*
 * Animated busy overlay. A Swing timer advances step modulo barsCount and repaints. paintComponent
 * draws the shield, then the bars, each shaded by how far it lies behind step, then the centred
 * text. start and stop switch visibility together with the timer.
 */
package com.callebex.npclient.startfast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * 启动窗口的忙碌指示: drawn as the glass pane, it dims the window with a white shield and
 * turns a ring of bars around its centre, with the text below the ring.
 */
public class InfiniteProgressComp extends JComponent {
	String text;
	int barsCount;
	float shield;
	int step = 0;
	Timer timer;

	/**
	 * @param shield opacity of the white shield, 0..1
	 * @param fps frames per second; each frame moves the dark bar one place
	 */
	public InfiniteProgressComp(String text, int barsCount, float shield, float fps) {
		this.text = text;
		this.barsCount = barsCount;
		this.shield = shield;
		// The delay is 1000/fps rounded, e.g. fps 15 gives 67 ms.
		timer = new Timer(Math.round(1000 / fps), e -> {
			step = (step + 1) % this.barsCount;
			repaint();
		});
	}

	public void start() {
		setVisible(true);
		timer.start();
	}

	public void stop() {
		timer.stop();
		setVisible(false);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(1f, 1f, 1f, shield));
		g2.fillRect(0, 0, getWidth(), getHeight());
		// The ring radius is a tenth of the smaller side but at least 8 px; e.g. a 400x300 pane
		// gives r=30, so each bar is 15 px long and starts 15 px from the centre.
		int r = Math.max(8, Math.min(getWidth(), getHeight()) / 10);
		int cx = getWidth() / 2, cy = getHeight() / 2;
		for (int i = 0; i < barsCount; i++) {
			// the bar at the current step is darkest, the ones behind it fade out
			int age = (step - i + barsCount) % barsCount;
			// Alpha falls from 220 by 180*age/barsCount, e.g. with 12 bars the bar 6 places behind
			// gets 220-90=130.
			g2.setColor(new Color(0, 0, 0, 220 - 180 * age / barsCount));
			Graphics2D b = (Graphics2D) g2.create();
			b.translate(cx, cy);
			b.rotate(2 * Math.PI * i / barsCount);
			b.fillRoundRect(r / 2, -r / 8, r / 2, r / 4, r / 4, r / 4);
			b.dispose();
		}
		if (text != null) {
			g2.setColor(Color.BLACK);
			int w = g2.getFontMetrics().stringWidth(text);
			g2.drawString(text, cx - w / 2, cy + r + g2.getFontMetrics().getHeight());
		}
		g2.dispose();
	}
}
