/*
 * Shared skin base holding a colour map, which subclasses fill in initColorMap, and a resource
 * path prefix. getIcon joins the prefix and name and loads the result through IconsFactory against
 * the subclass, while getColor returns null for unknown keys.
 */
package com.callebex.nfn.gui.skin;

import com.jidesoft.icons.IconsFactory;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.Icon;

public abstract class Skinbase {
	protected HashMap<String, Color> colormap = new HashMap<String, Color>();
	protected String prefx = "";

	public Skinbase(String prefx) {
		this.prefx = prefx;
	}

	public Icon getIcon(String name) {
		return IconsFactory.getImageIcon(getClass(), prefx + name);
	}

	public Color getColor(String colorname) {
		return this.colormap.get(colorname);
	}

	protected abstract void initColorMap();
}
