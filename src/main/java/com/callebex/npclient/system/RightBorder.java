/*
 * Draws a decorative right-hand strip. The top image is drawn once at the top-left corner, and the
 * height below it is filled by repeating the tile image as a texture. A bottom image, when set, is
 * subtracted from the filled height and drawn after the fill.
 */
package com.callebex.npclient.system;

import com.callebex.nfn.utils.ImageUtil;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.Toolkit;

import javax.swing.JPanel;

/**
 * 右侧边框。
 * 顶部图片固定，其余高度由平铺图片填充。
 */
public class RightBorder extends JPanel {
	private static final long serialVersionUID = -3963085920859428443L;
	public int BORDERWIDTH = 2;
	
	Image topImage = null;
	Image tileImage = null;
	Image bottomImage = null;

	
	 private String imageBasePath="com/callebex/npclient/system/img/";

	    private Toolkit toolkit = Toolkit.getDefaultToolkit();

	    private ClassLoader classLoader = this.getClass().getClassLoader();
	    
	    
	public RightBorder() {
		// Leaves the background unpainted, so the parent shows through any transparent pixels in
		// the images.
		setOpaque(false);
		topImage = toolkit.getImage(classLoader.getResource(imageBasePath + "dialog_IE-right-01" + ".png"));
		tileImage = toolkit.getImage(classLoader.getResource(imageBasePath + "dialog_IE-right-02" + ".png"));
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Composite oldComposite = g2.getComposite();
		Dimension compsize = this.getSize();

		int x=0,y=0;
		g2.drawImage(topImage, x, y, this);
		y += topImage.getHeight(this);
		// For example, a component 300 px high with a 40 px top image and no bottom image fills
		// 260 px, from y = 40 down to the bottom edge.
		int height= compsize.height - y - (bottomImage==null?0:bottomImage.getHeight(this));
		// 由tileImage填充屏幕空间
		TexturePaint textPaint = ImageUtil.createTexturePaint(tileImage);
		// The texture is set only for this fill, and the previous paint is put back afterwards so
		// later drawing on the same Graphics is not tiled.
		Paint  originalPaint = g2.getPaint();
		g2.setPaint(textPaint);
		g2.fillRect(x, y, compsize.width, height);
		g2.setPaint(originalPaint);
		
		// 画下
		if(bottomImage!=null)
			g2.drawImage(bottomImage, 0, height,this); 
		
		g2.setComposite(oldComposite);
	}
}
