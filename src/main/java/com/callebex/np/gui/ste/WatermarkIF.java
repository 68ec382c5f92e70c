package com.callebex.np.gui.ste;

import java.awt.Color;
import java.awt.Graphics;

/*
 * 水印绘制接口
 */
public interface WatermarkIF {
	/*
	 * 在指定的Graphics中绘制水印　Graphics的大小、位置与水印大小一致
	 */
	public void paintWatermark(Graphics g, Color bgcolor, String opid);
}
