/*
 * Previews an image scaled so that its longer side equals the panel's height, centred in the
 * panel, or draws a text message when there is no scaled image. setFile loads the source image,
 * setBounds rescales it on every resize, and paint draws the result. Scaling depends on the
 * current height, so an image set before layout is scaled at the next setBounds.
 */
package com.callebex.efiles.browser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.apache.log4j.Category;

/**
 * 这是对图像文件的预览界面
 */
public class ImageviewPane extends JPanel {
	Category logger =Category.getInstance( ImageviewPane.class );
	
	BufferedImage sourceImage, scaledImage;
	
	public ImageviewPane() {
	}
	
	public void setFile( File imgf) {
		try {
			sourceImage =ImageIO.read( imgf);
			scaleImage();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void scaleImage() {
		if ( sourceImage == null) return;
		logger.debug( "begin transfer preview image");
		
		int panewidth =this.getWidth();
		int paneheight =this.getHeight();
		// Before layout the height is 0; clearing scaledImage makes paint show the message
		// instead.
		if ( paneheight <= 0) {
			scaledImage =null;
			return;
		}
		// For a 300-pixel-high pane and a 1200x800 image, the ratio is 300/1200 = 0.25, giving a
		// 300x200 image.
		float wratio =(float)paneheight/(float)Math.max(sourceImage.getWidth(), sourceImage.getHeight());
		
		AffineTransform at =new AffineTransform( wratio,0,0,wratio,0,0);
		// Nearest-neighbour sampling is used.
		AffineTransformOp op=new AffineTransformOp( at ,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		scaledImage =op.createCompatibleDestImage( sourceImage, ColorModel.getRGBdefault());
		op.filter( sourceImage,scaledImage);
		
		logger.debug( "finished transfer preview image");
	}
	
	@Override
	public void setBounds( int x, int y, int w, int h) {
		super.setBounds( x, y, w ,h);
		scaleImage();
	}
	
	@Override
	public void paint( Graphics g) {
		super.paint( g);
		Graphics2D g2 =(Graphics2D) g;
		if ( this.scaledImage == null) 
			drawPlaceholder( g2);
		else {
			// Halving the leftover space centres the image; if the image is wider than the pane,
			// the offset is negative and both sides are cut off.
			int ix =(getWidth()-scaledImage.getWidth())>>1;
			int iy =(getHeight()-scaledImage.getHeight())>>1;
			g2.drawImage( scaledImage,ix,iy, scaledImage.getWidth(), scaledImage.getHeight(), null);
		}
	}
	
	/**
	 * Does not repaint; the message appears at the next paint.
	 */
	public void clearImage() {
		sourceImage =null;
		scaledImage =null;
	}
	
	protected String paintmessage="预览";
	/**
	 * 供指定没有图片文件预览时在预览窗口的提示字符串
	 */
	public void setPaintmessage(String paintmessage) {
		this.paintmessage = paintmessage;
	}
	
	Font font =new Font( "宋体", Font.PLAIN, 14);
	private void drawPlaceholder( Graphics2D g2) {
		g2.setFont( font);
		g2.setColor( Color.black);
		g2.drawString( this.paintmessage, 10, 20);
	}
}
