/*
 * Lays out components by absolute position: the layout manager is null, and add() looks up the
 * component's Compinfo by name to set its bounds and visibility. When no Compinfo is stored, add()
 * creates one below the existing layout. The preferred size is the bottom-right corner of the
 * visible rectangles, which both add() and DpanestoreHelper.savePanel rely on.
 */
package com.callebex.np.gui.panedesign;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Designed form panel: components placed at the rectangles of their Compinfos (by component
 * name), plus the tab order of the fields ("a,b,c"). name is the prefix of its .form file.
 */
public class DPanel extends JPanel {
	protected Vector<Compinfo> compinfos = new Vector<Compinfo>();
	protected String taborder = "";

	public DPanel(String name) {
		super(null);
		setName(name);
	}

	public Compinfo getCompinfo(String name) {
		// The first Compinfo with the name wins; a component without a name never matches, so it
		// always gets a new entry.
		for (Compinfo ci : compinfos)
			if (ci.compname != null && ci.compname.equals(name))
				return ci;
		return null;
	}

	public Vector<Compinfo> getCompinfos() {
		return compinfos;
	}

	/**
	 * Places comp at the rectangle of its Compinfo, or appends one at its preferred size.
	 */
	public Component add(Component comp) {
		Compinfo ci = getCompinfo(comp.getName());
		if (ci == null) {
			Dimension d = comp.getPreferredSize();
			// Example: visible components reaching down to y=52 put the new one at y=54, at the
			// left edge.
			ci = new Compinfo(comp.getName(), comp, new Rectangle(0, getPreferredSize().height + 2, d.width, d.height));
			compinfos.add(ci);
		}
		ci.realcomp = comp;
		comp.setBounds(ci.rect);
		comp.setVisible(!ci.hidden);
		return super.add(comp);
	}

	public String getTaborder() {
		return taborder == null ? "" : taborder;
	}

	public Dimension getPreferredSize() {
		int w = 0, h = 0;
		for (Compinfo ci : compinfos) {
			// Hidden components do not enlarge the panel, so a hidden one at the bottom leaves no
			// empty space.
			if (ci.hidden)
				continue;
			w = Math.max(w, ci.rect.x + ci.rect.width);
			h = Math.max(h, ci.rect.y + ci.rect.height);
		}
		return new Dimension(w, h);
	}
}
