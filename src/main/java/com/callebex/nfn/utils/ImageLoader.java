/*
 * Loads images from class-loader resources through the shared AWT toolkit and wraps them as Swing
 * icons; getIcon(String) chains getImage and then getIcon(Image).
 */
package com.callebex.nfn.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * 加载图片
 *
 */
public class ImageLoader {

    private static ClassLoader classLoader = ImageLoader.class.getClassLoader();

    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * 加载Image资源
     *
     */
    public static Image getImage(String filePath) {
        // The path is resolved by the class loader, so filePath is relative to the classpath root
        // with no leading slash, for example images/a.png.
        URL resURL = classLoader.getResource(filePath);
        return toolkit.getImage(resURL);
    }

    /**
     * 获取Icon资源
     */
    public static Icon getIcon(String filePath) {
        return getIcon(getImage(filePath));
    }

    /**
     * 由Image获取ImageIcon资源
     */
    public static Icon getIcon(Image image) {
        return new ImageIcon(image);
    }
}
