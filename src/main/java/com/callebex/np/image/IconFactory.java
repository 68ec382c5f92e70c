/*
 * Loads the shared icons once, when the class initialises, as public constants. load resolves each
 * name against this class's package and falls back to a blank image, so the constants are never
 * null even when an image is missing.
 */
package com.callebex.np.image;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * 系统共用的图标. Each icon is read from the image of the same name in this package
 * (e.g. iccalendar16.png); when that image is absent, a transparent 16x16 icon takes its place.
 */
public class IconFactory {
	public static final ImageIcon iccalendar16 = load("iccalendar16.png");
	public static final ImageIcon ictransp = load("ictransp.png");
	public static final ImageIcon icdetail = load("icdetail.png");
	public static final ImageIcon icok16 = load("icok16.png");
	public static final ImageIcon icerror16 = load("icerror16.png");

	static ImageIcon load(String name) {
		URL url = IconFactory.class.getResource(name);
		if (url != null) return new ImageIcon(url);
		// A new TYPE_INT_ARGB image starts with every pixel fully transparent, which keeps the
		// fallback icon invisible.
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
