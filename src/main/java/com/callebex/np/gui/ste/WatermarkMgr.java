/*
 * Tiles a watermark over a rectangle, delegating each tile to a WatermarkIF implementation that a
 * lazily created singleton loads by reflection. The constructor first tries a class through
 * DefaultNPParam.classloader and falls back to a second class on the default loader. If both loads
 * fail, the implementation stays null and paintRect draws nothing. Tile width and height are
 * static, so setting them affects every later paintRect call.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.util.DefaultNPParam;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.apache.log4j.Category;

public class WatermarkMgr {
	private static WatermarkMgr instance;

	private WatermarkIF watermarkImpl; 

	private static int waterwidth=200;

	private static int waterheight=200;

	Category logger=Category.getInstance(this.getClass());
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static WatermarkMgr getInstance() {
		if (instance == null) {
			instance = new WatermarkMgr();
		}
		return instance;
	}

	private WatermarkMgr() {
		try {
			watermarkImpl = (WatermarkIF)Class
					.forName("com.callebex.pubsrv.watermark.Zx_WatermarkImpl", true, DefaultNPParam.classloader)
					.newInstance();
			logger.info("加载com.inca.pubsrv.watermark.Zx_WatermarkImpl成功");
		} catch (Exception e) {
			logger.error("Error", e);
			watermarkImpl = null;
		}
		
		// The fallback class is tried only when the first load left watermarkImpl null.
		if(watermarkImpl != null) return;
        
		try {
			watermarkImpl = (WatermarkIF)Class
					.forName("com.callebex.np.gui.ste.NpserverWatermarkImpl")
					.newInstance();
			logger.info("加载com.inca.np.gui.ste.NpserverWatermarkImpl成功");
		} catch (Exception e) {
			logger.error("Error", e);
			watermarkImpl = null;
		}
	}


	public static int getWaterwidth() {
		return waterwidth;
	}


	public static void setWaterwidth(int waterwidth) {
		WatermarkMgr.waterwidth = waterwidth;
	}


	public static int getWaterheight() {
		return waterheight;
	}


	public static void setWaterheight(int waterheight) {
		WatermarkMgr.waterheight = waterheight;
	}


	public synchronized void paintRect(Rectangle dirth, Color bgcolor, Graphics realg,
			String opid,int sterow,int stecol) {
		Rectangle drawrect = dirth;
		
		// Both branches start at -(y % waterheight). With height 200 and y=450, tiles start at
		// -50, then 150, 350 and so on, until y reaches drawrect.height. For negative y the
		// remainder is negative, so y=-50 starts at 50.
		for (int y = (drawrect.y % waterheight != 0) ? (drawrect.y >= 0 ? -(drawrect.y % waterheight)
				: -(drawrect.y % waterheight))
				: 0; y < drawrect.height; y += waterheight) {
			for (int x = (drawrect.x % waterwidth != 0) ? (drawrect.x >= 0 ? -(drawrect.x % waterwidth)
					: -(drawrect.x % waterwidth))
					: 0; x < drawrect.width; x += waterwidth) {
				// The child Graphics is translated and clipped to one tile. It is disposed after
				// each tile, so every tile uses a fresh one.
				Graphics bg = realg.create(x, y, waterwidth, waterheight);
				drawWatermark(bg, bgcolor, opid,sterow,stecol);
				bg.dispose();
			}
		}
	}

	//保证colorvalue 是合法的
	public static int regularColor(int colorvalue) {
		// Clamps to 0..255: -5 gives 0 and 300 gives 255.
		if (colorvalue < 0)
			return 0;
		if (colorvalue > 255)
			return 255;
		return colorvalue;
	}


	/*
	 * 将水印画到Graphics上　不做重复
	 */
	private void drawWatermark(Graphics g, Color bgcolor, String opid,int sterow,int stecol) {
		// When neither implementation loaded, the tile is left untouched.
		if (watermarkImpl != null) {
			this.watermarkImpl.paintWatermark(g, bgcolor, opid);
			return;
		}
	}

}
