/*
 * Swaps the standard root-pane layout for one that puts a custom-painted tab strip between the
 * menu bar and the content pane. The tab titles live in a shared Vector that addTab and closeTab
 * change, and every change, including setActiveindex, repaints the strip from that Vector and the
 * active index. Tab geometry comes only from tabRect and closeRect, so painting and mouse
 * hit-testing always agree. A click becomes a tabSelected or tabClosing callback, but the pane
 * itself never removes or activates a tab on a click, so the listener must call closeTab or
 * setActiveindex.
 */
package com.callebex.npclient.system.tabheadw;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;

/**
 * 主窗口的RootPane: 在菜单和内容之间画一行IE式的页签, 每个运行中的功能一个页签,
 * 第0个是首页(不能关闭). 点页签或页签上的关闭钮时通知TabListener.
 */
public class TRootpane extends JRootPane {
	private static final long serialVersionUID = 1L;

	public interface TabListener {
		void tabSelected(int index);

		void tabClosing(int index);
	}

	/**
	 * Height of the tab strip. The layout reserves exactly this much below the menu bar, and each
	 * tab is drawn 3 pixels shorter.
	 */
	static final int HEADHEIGHT = 26;
	/**
	 * Every tab has this fixed width whatever its title length; painting cuts long titles short to
	 * fit.
	 */
	static final int TABWIDTH = 150;

	/**
	 * Titles in display order. Index 0 is the home tab, which is drawn without a close box.
	 */
	Vector<String> titles = new Vector<String>();
	/**
	 * setActiveindex does not range-check this, so an out-of-range value simply highlights no tab.
	 */
	int activeindex = 0;
	TabListener listener;
	Tabheader header;
	/**
	 * Null when the resource is missing; painting then falls back to a white fill for the active
	 * tab.
	 */
	Image centreImage = loadImage("IE-centre.png");

	public TRootpane(TabListener listener) {
		super();
		this.listener = listener;
		header = new Tabheader();
		// The strip is a child of the layered pane, and TRootLayout sets its bounds next to the
		// menu bar and the content pane.
		getLayeredPane().add(header, JLayeredPane.FRAME_CONTENT_LAYER);
	}

	/**
	 * Resolves the name relative to this class's package and returns null instead of throwing when
	 * nothing is found.
	 */
	static Image loadImage(String name) {
		URL url = TRootpane.class.getResource(name);
		return url == null ? null : new ImageIcon(url).getImage();
	}

	/**
	 * JRootPane's constructor calls this before this class's fields and constructor body are set
	 * up, so header can still be null when layout first runs; TRootLayout checks for that.
	 */
	protected LayoutManager2 createRootLayout() {
		return new TRootLayout();
	}

	public void addTab(String title) {
		titles.add(title);
		header.repaint();
	}

	/**
	 * Out-of-range indices are ignored. Closing a tab before the active one moves activeindex down
	 * so the same tab stays highlighted: with tabs 0..3 and 3 active, closing 1 leaves 2 active.
	 * If the closed tab was the last one and also the active one, the new last tab becomes active.
	 */
	public void closeTab(int index) {
		if (index < 0 || index >= titles.size()) return;
		titles.remove(index);
		if (index < activeindex) activeindex--;
		if (activeindex >= titles.size()) activeindex = titles.size() - 1;
		header.repaint();
	}

	public void setActiveindex(int index) {
		activeindex = index;
		header.repaint();
	}

	public int getActiveindex() {
		return activeindex;
	}

	/**
	 * Tab i starts at x = 2 + i*152, which gives 150-pixel tabs with 2-pixel gaps. For example,
	 * tab 2 spans x 306..455 at y 3 with height 23. Tabs past the strip's width are still placed,
	 * only clipped.
	 */
	Rectangle tabRect(int i) {
		return new Rectangle(2 + i * (TABWIDTH + 2), 3, TABWIDTH, HEADHEIGHT - 3);
	}

	/**
	 * A 16x16 box that ends 4 pixels inside the tab's right edge and is centred vertically. For
	 * tab 1 (x 154) it sits at x 284, y 6.
	 */
	Rectangle closeRect(int i) {
		Rectangle r = tabRect(i);
		return new Rectangle(r.x + r.width - 20, r.y + (r.height - 16) / 2, 16, 16);
	}

	class Tabheader extends JComponent {
		private static final long serialVersionUID = 1L;
		Font font = new Font("宋体", Font.PLAIN, 12);

		Tabheader() {
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// The first tab that contains the point wins. The close box is checked only
					// for i > 0, so the home tab can only be selected.
					for (int i = 0; i < titles.size(); i++) {
						if (!tabRect(i).contains(e.getPoint())) continue;
						if (i > 0 && closeRect(i).contains(e.getPoint())) {
							listener.tabClosing(i);
						} else {
							listener.tabSelected(i);
						}
						return;
					}
				}
			});
		}

		/**
		 * Every tab is drawn afresh from titles and activeindex on each paint; no drawing state is
		 * cached.
		 */
		protected void paintComponent(Graphics g) {
			g.setColor(new Color(214, 226, 240));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			for (int i = 0; i < titles.size(); i++) {
				Rectangle r = tabRect(i);
				if (i == activeindex) {
					if (centreImage != null) {
						g.drawImage(centreImage, r.x, r.y, r.width, r.height, this);
					} else {
						g.setColor(Color.white);
						g.fillRect(r.x, r.y, r.width, r.height);
					}
				} else {
					g.setColor(new Color(236, 241, 248));
					g.fillRect(r.x, r.y, r.width, r.height);
				}
				g.setColor(Color.gray);
				g.drawRect(r.x, r.y, r.width - 1, r.height);
				g.setColor(Color.black);
				// Room for text is 150 minus 8 pixels of padding, or minus 28 on closable tabs so
				// the title stays clear of the close box.
				int textw = r.width - (i > 0 ? 28 : 8);
				String title = titles.get(i);
				// Drops one trailing character at a time until the title fits, keeping at least
				// one character; no ellipsis is added.
				while (title.length() > 1 && fm.stringWidth(title) > textw) {
					title = title.substring(0, title.length() - 1);
				}
				// The baseline centres the font ascent within the tab height, then moves up 2
				// pixels.
				g.drawString(title, r.x + 6, r.y + (r.height + fm.getAscent()) / 2 - 2);
				if (i > 0) {
					Rectangle c = closeRect(i);
					// Two diagonals across the inner part of the close box draw the X mark.
					g.drawLine(c.x + 4, c.y + 4, c.x + 11, c.y + 11);
					g.drawLine(c.x + 11, c.y + 4, c.x + 4, c.y + 11);
				}
			}
		}
	}

	/**
	 * 同JRootPane的布局, 只是菜单下面留出页签的高度
	 */
	class TRootLayout implements LayoutManager2 {
		/**
		 * The layered and glass panes fill the area inside the insets. Within it the menu bar goes
		 * on top, the tab strip sits below it at HEADHEIGHT, and the content pane gets the
		 * remaining height, never less than 0.
		 */
		public void layoutContainer(Container parent) {
			Insets i = getInsets();
			int w = parent.getWidth() - i.left - i.right;
			int h = parent.getHeight() - i.top - i.bottom;
			if (layeredPane != null) layeredPane.setBounds(i.left, i.top, w, h);
			if (glassPane != null) glassPane.setBounds(i.left, i.top, w, h);
			int y = 0;
			if (menuBar != null && menuBar.isVisible()) {
				int mh = menuBar.getPreferredSize().height;
				menuBar.setBounds(0, 0, w, mh);
				y = mh;
			}
			if (header != null) {
				header.setBounds(0, y, w, HEADHEIGHT);
				y += HEADHEIGHT;
			}
			if (contentPane != null) contentPane.setBounds(0, y, w, Math.max(0, h - y));
		}

		/**
		 * Adds the menu height and HEADHEIGHT to the content height and takes the wider of content
		 * and menu. For example, content 800x600 with a 20-high menu and no insets gives 800x646.
		 */
		Dimension size(Dimension content) {
			Insets i = getInsets();
			int mh = 0, mw = 0;
			if (menuBar != null && menuBar.isVisible()) {
				mh = menuBar.getPreferredSize().height;
				mw = menuBar.getPreferredSize().width;
			}
			return new Dimension(Math.max(content.width, mw) + i.left + i.right,
					content.height + mh + HEADHEIGHT + i.top + i.bottom);
		}

		public Dimension preferredLayoutSize(Container parent) {
			// Uses the container's current size when there is no content pane.
			return size(contentPane == null ? parent.getSize() : contentPane.getPreferredSize());
		}

		public Dimension minimumLayoutSize(Container parent) {
			return size(contentPane == null ? parent.getSize() : contentPane.getMinimumSize());
		}

		public Dimension maximumLayoutSize(Container target) {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public void addLayoutComponent(String name, Component comp) {
		}

		public void addLayoutComponent(Component comp, Object constraints) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public float getLayoutAlignmentX(Container target) {
			return 0.0f;
		}

		public float getLayoutAlignmentY(Container target) {
			return 0.0f;
		}

		public void invalidateLayout(Container target) {
		}
	}
}
