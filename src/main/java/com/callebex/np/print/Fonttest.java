/*
 * Compares how 12-point 宋体 text renders. It first shows the text in a Swing dialog, then draws it
 * twice into a 500×500 image, once with text antialiasing on and once off. The image is written to
 * rpt.png in the working directory.
 */
package com.callebex.np.print;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class Fonttest {

	/**
	 * 打印字体对比
	 */
	public static void main(String[] args) {
		String str = "宋体ABCD1234";
		Font f = new Font("宋体", Font.PLAIN, 12);		
		
		//JDialog呈现对话框(注意看抗锯齿)
		JDialog d = new JDialog((Frame)null,false);
		Container c = d.getContentPane();
		JLabel lb = new JLabel(str);
		lb.setFont(f);
		c.add(lb);
		d.pack();
		d.setVisible(true);	
		
		//生成bufferedImage，抗锯齿
		BufferedImage bi = new BufferedImage(500,500,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = (Graphics2D)bi.getGraphics();		
		g2d.setFont(f);		
		g2d.setColor(Color.WHITE);
		// A TYPE_INT_RGB image starts black, so it is filled white before the black text is drawn.
		g2d.fillRect(0, 0, 500, 500);
		g2d.setColor(Color.BLACK);
		//渲染hint抗锯齿
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The baselines are 20 pixels apart, so the antialiased line sits directly above the plain
		// one.
		g2d.drawString(str, 40, 240);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2d.drawString(str, 40, 260);
		
		//输出png
		try {
			ImageIO.write(bi, "png", new File("rpt.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
