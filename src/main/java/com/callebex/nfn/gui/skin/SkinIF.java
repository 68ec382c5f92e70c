/*
 * Contract each skin meets for giving its name and for looking up icons, images and colours by
 * string.
 */
package com.callebex.nfn.gui.skin;

import java.awt.Color;
import java.awt.Image;

import javax.swing.Icon;

public interface SkinIF {
	public String getName();

	Icon getIcon(String name);

	Image getImage(String name);

	Color getColor(String colorname);
}
