/*
 * Paints a faint, rotated watermark onto a graphics context, showing a fixed label and the current
 * user's name in a colour taken from the given background.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.auth.ClientUserManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * 水印绘制实现
 */
public class NpserverWatermarkImpl  implements  WatermarkIF{
	
	private final boolean enabled = false;

	public NpserverWatermarkImpl() {
	}

	public void paintWatermark(Graphics g, Color bgColor, String opid) {
        Graphics2D g2d = (Graphics2D) g;
        Color oldColor = g2d.getColor();
        Font oldFont = g2d.getFont();
         g2d.translate(-30,0);
        // 逆时针旋转30度
        double radian = -30/180d*Math.PI;
        // A rotation of -30 degrees (about -0.524 radians) makes the text run upward to the right.
        g2d.rotate(radian);
        Font f = new Font("微软雅黑",Font.BOLD,32);
        g2d.setFont(f);
        g2d.setColor(Color.red);
        int red = bgColor.getRed();
        int gr = bgColor.getGreen();
        int blue = bgColor.getBlue();
        //从bgcolor减去20 作为绘图颜色，让水印不会很突兀。
        int colorShift = -20;
        // Each channel is shifted and then passed through WatermarkMgr.regularColor, so a
        // background of (240,240,240) goes in as (220,220,220).
        red = WatermarkMgr.regularColor(red+colorShift);
        gr = WatermarkMgr.regularColor(gr+colorShift);
        blue = WatermarkMgr.regularColor(blue+colorShift);
        
        g.setColor(new Color (red,gr,blue));        
        g2d.drawString("示例科技", 1, 100);
        g2d.drawString(ClientUserManager.getCurrentUser().getUsername(), 1, 150);
        // The font and colour are restored so the caller's later painting is unaffected.
        g2d.setFont(oldFont);
        g2d.setColor(oldColor);        
	}

}
