/*
 * A LayoutManager2 that places components left to right at their preferred sizes in lines. The
 * same layout routine either measures (preferred and minimum size) or places (layoutContainer). A
 * line ends after a component registered with a CFormlineBreak constraint, or when the next
 * component would pass the width. Lines are vgap apart and as tall as their tallest component.
 */
package com.callebex.np.gui.control;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashSet;

/**
 * Form layout: components flow left to right at their preferred sizes, with hgap between them;
 * a component added with a CFormlineBreak constraint ends its line, and a line also wraps when the
 * container is too narrow. Lines are vgap apart and as high as their highest component.
 */
public class CFormlayout implements LayoutManager2 {
	int hgap;
	int vgap;
	/**
	 * Components added with a CFormlineBreak constraint; removeLayoutComponent drops them again.
	 */
	HashSet<Component> breaks = new HashSet<Component>();

	public CFormlayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof CFormlineBreak)
			breaks.add(comp);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		breaks.remove(comp);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	public void invalidateLayout(Container target) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		// Measured with unlimited width, so only break constraints end lines.
		return layout(parent, Integer.MAX_VALUE, false);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		// Before the container has a size the width is zero or negative, and it is treated as
		// unlimited.
		int width = parent.getWidth() - in.left - in.right;
		layout(parent, width > 0 ? width : Integer.MAX_VALUE, true);
	}

	/**
	 * Places (or only measures) the components within the width; returns the size used.
	 */
	private Dimension layout(Container parent, int width, boolean place) {
		// Holding the tree lock keeps the component list stable while it is walked.
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int x = 0, y = 0, lineh = 0, maxw = 0;
			int n = parent.getComponentCount();
			for (int i = 0; i < n; i++) {
				Component c = parent.getComponent(i);
				// Hidden components take no space and are never moved.
				if (!c.isVisible()) {
					// a hidden component still ends its line
					if (breaks.contains(c) && x > 0) {
						y += lineh + vgap;
						x = 0;
						lineh = 0;
					}
					continue;
				}
				Dimension d = c.getPreferredSize();
				// A wrap happens only when the line already holds something. A component wider
				// than the width sits alone on its line instead of leaving an empty line. Example:
				// width 300, hgap 2, components 200 wide: the first is at x 0, x becomes 202, and
				// 202+200>300 moves the second to the next line.
				if (x > 0 && x + d.width > width) {
					y += lineh + vgap;
					x = 0;
					lineh = 0;
				}
				if (place)
					c.setBounds(in.left + x, in.top + y, d.width, d.height);
				x += d.width;
				// The width is recorded before hgap is added, so the trailing gap of a line does
				// not count.
				maxw = Math.max(maxw, x);
				x += hgap;
				lineh = Math.max(lineh, d.height);
				if (breaks.contains(c)) {
					y += lineh + vgap;
					x = 0;
					lineh = 0;
				}
			}
			return new Dimension(maxw + in.left + in.right, y + lineh + in.top + in.bottom);
		}
	}
}
