/*
 * Reads classpath images with ImageIO and memoizes them per class and name. It also builds
 * tile-sized TexturePaints memoized per Image. Both caches are static maps that nothing here ever
 * clears. getIcon(Class, String) goes through getImage, and getIcon(Image) returns null for a null
 * image.
 */
package com.callebex.nfn.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Category;

public class ImageUtil {

	static private Category log = Category.getInstance(ImageUtil.class);

	static private HashMap<String, Image> imageCache = new HashMap<String, Image>();

	private static Image readImage(InputStream is) {
		try {
			// Any failure is logged and turned into a null result.
			return ImageIO.read(is);
		} catch (Throwable e) {
			log.error("error", e);
		}
		return null;
	}

	public static Image getImage(Class clazz, String name) {
		// The key joins the class name and the resource name, so the same relative name asked for
		// by two classes is cached twice, for example com.x.A|icon.png.
		String key = clazz.getName() + '|' + name;
		Image img = imageCache.get(key);
		if (img == null) {
			// A leading slash marks a classpath-root path, so "/img/a.png" becomes "img/a.png" for
			// the class loader; any other name is resolved relative to clazz's package.
			if (name.length() > 0 && name.charAt(0) == '/') {
				String name2 = name.substring(1, name.length());
				img = readImage(new BufferedInputStream(clazz.getClassLoader().getResourceAsStream(name2)));
			} else {
				img = readImage(clazz.getResourceAsStream(name));
			}
			// A failed read stores null, and the lookup above treats null as a miss, so that
			// resource is read again on the next call.
			imageCache.put(key, img);
		}
		return img;
	}

	public static ImageIcon getIcon(Class clazz, String name) {
		return ImageUtil.getIcon(getImage(clazz, name));
	}

	public static ImageIcon getIcon(Image i) {
		if (i == null)
			return null;
		return new ImageIcon(i);
	}

	static Map<Image, TexturePaint> texturePaintCache = new HashMap<Image, TexturePaint>();

	public static TexturePaint createTexturePaint(Image image) {
		TexturePaint texturePaint = texturePaintCache.get(image);
		if (texturePaint != null)
			return texturePaint;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// The image is copied into an ARGB BufferedImage because TexturePaint needs one, and the
		// anchor rectangle matches the image size so each tile is one copy.
		BufferedImage buffImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = buffImg.createGraphics();

		g2.drawImage(image, 0, 0, null);
		g2.dispose();

		texturePaint = new TexturePaint(buffImg, new Rectangle(0, 0, w, h));
		texturePaintCache.put(image, texturePaint);
		return texturePaint;
	}
}
