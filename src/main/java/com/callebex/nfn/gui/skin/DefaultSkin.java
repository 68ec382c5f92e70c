/*
 * A skin created once on first request that looks icons up under "defaultskin/icons/" through
 * Skinbase, images under "defaultskin/images/" through ImageUtil, and colours in the inherited
 * map. The constructor passes its prefix to Skinbase and then fills that map with fixed RGB
 * values, so the map is complete before getInstance returns. SkinFactory's static block makes the
 * first getInstance call and registers the result under the key "default". Colour keys are looked
 * up by exact string, so a key spelled differently by a caller gets null from getColor.
 */
package com.callebex.nfn.gui.skin;

import com.callebex.nfn.utils.ImageUtil;

import java.awt.Color;
import java.awt.Image;

public class DefaultSkin extends Skinbase implements SkinIF {
	/**
	 * Holds the single instance and stays null until the first getInstance call.
	 */
	private static DefaultSkin instance = null;

	private DefaultSkin() {
		// The super call must come first; it sets the icon prefix, and the colormap field it
		// initializes has to exist before initColorMap writes into it.
		super("defaultskin/icons/");
		this.initColorMap();
	}

	/**
	 * Later calls return the same object, so every caller shares one colour map.
	 */
	public static DefaultSkin getInstance() {
		if (instance == null) {
			instance = new DefaultSkin();
		}
		return instance;
	}

	@Override
	public String getName() {
		// This returns "demo" even though SkinFactory stores this skin under "default"; the
		// factory picks skins by its map key, never by getName.
		return "demo";
	}

	@Override
	protected void initColorMap() {
		// Each put overwrites any earlier entry with the same key, so a repeated key would keep
		// only its last colour.
		this.colormap.put("mainframe.titlebar.background.hightlight", new Color(255, 255, 255));
		this.colormap.put("mainframe.titlebar.background.graylight", new Color(235, 237, 240));
		this.colormap.put("mainframe.titlebar.border.graylight", new Color(209, 212, 218));
		this.colormap.put("mainframe.titlebar.border.lightlight", new Color(246, 247, 248));
		this.colormap.put("mainframe.titlebar.forecolor", new Color(121, 137, 150));
		this.colormap.put("mainframe.titlebar.button.border.gray", new Color(209, 212, 218));
		this.colormap.put("mainframe.titlebar.button.border.light", new Color(255, 255, 255));
		this.colormap.put("mainframe.titlebar.button.background.gray", new Color(204, 209, 216));
		this.colormap.put("mainframe.titlebar.button.background.light", new Color(227, 230, 234));
		this.colormap.put("mainframe.titlebar.button.background.red", new Color(222, 84, 84));
		this.colormap.put("mainframe.titlebar.button.background.lightred", new Color(222, 113, 113));
		this.colormap.put("mainframe.border", new Color(174, 197, 203));
		this.colormap.put("mainframe.toolbar.background", new Color(235, 237, 240));
		this.colormap.put("mainframe.toolbar.button.border", new Color(206, 206, 195));
		// The two toolbar button background entries here are 249,249,249 and 218,219,223, whereas
		// DemoSkin uses 255,255,255 and 230,228,218 for the same keys.
		this.colormap.put("mainframe.toolbar.button.background.light", new Color(249, 249, 249));
		this.colormap.put("mainframe.toolbar.button.background.gray", new Color(218, 219, 223));
		this.colormap.put("mainframe.toolbar.button.background1.gray", new Color(210, 210, 210));
		this.colormap.put("mainframe.toolbar.button.background1.light", new Color(240, 240, 240));
		this.colormap.put("mainframe.tabbedpane.border.color", new Color(121, 137, 150));

		this.colormap.put("mainframe.tabbedpane.border.color1", new Color(153, 174, 190));
		this.colormap.put("mainframe.tabbedpane.background.color1", new Color(179, 191, 199));
		this.colormap.put("mainframe.tabbedpane.background.color2", new Color(172, 186, 197));
		// The four tabbackground colours and tabborder.color1 differ from DemoSkin's values for
		// the same keys.
		this.colormap.put("mainframe.tabbedpane.tabbackground.color1", new Color(255, 255, 255));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color2", new Color(226, 229, 234));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color3", new Color(223, 224, 229));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color4", new Color(195, 196, 200));
		this.colormap.put("mainframe.tabbedpane.unactive.textcolor", new Color(64, 64, 64));
		this.colormap.put("mainframe.tabbedpane.tabborder.color1", new Color(172, 168, 153));
		this.colormap.put("mainframe.tabbedpane.tabborder.color2", new Color(230, 230, 230));

		this.colormap.put("navigatepane.tab.background.color1", new Color(255, 255, 255));
		this.colormap.put("navigatepane.tab.background.color2", new Color(241, 239, 227));
		this.colormap.put("navigatepane.tab.background.color3", new Color(236, 233, 216));
		this.colormap.put("navigatepane.tab.background.color4", new Color(236, 233, 216));
		this.colormap.put("navigatepane.tab.tabborder.color1", new Color(172, 168, 153));
		this.colormap.put("navigatepane.tab.tabborder.color2", new Color(230, 230, 230));
		this.colormap.put("navigatepane.disappear.rect.color", new Color(110, 109, 100));

		this.colormap.put("formattextfield.helper.tipcolor", new Color(255, 255, 225));

		// The grid colour here is 168 on each channel, against 128 in DemoSkin.
		this.colormap.put("table.grid.color", new Color(168, 168, 168));
		this.colormap.put("table.rowindicate.background", new Color(214, 214, 214));
		this.colormap.put("table.head.background.gray", new Color(214, 214, 214));
		this.colormap.put("table.head.background.light", new Color(255, 255, 255));
		this.colormap.put("table.cell.selected.background", new Color(49, 106, 197));
		this.colormap.put("table.cell.selected.foreground", new Color(255, 255, 255));
		this.colormap.put("table.cell.readonly.table.cell.selected.background", new Color(240, 240, 240));

		// This key and every key after it exist only in this skin; DemoSkin.getColor returns null
		// for them.
		this.colormap.put("perspectivecontent.background", new Color(207, 208, 212));

		this.colormap.put("mainframe.tabbedpane.background1", new Color(255, 255, 255));
		this.colormap.put("mainframe.tabbedpane.background2", new Color(225, 228, 233));
		
		this.colormap.put("content.border.color", new Color(130, 130, 130));
		this.colormap.put("designablepanel.background", new Color(236, 239, 244));
		//主界面图标栏的字体颜色
		this.colormap.put("mian.icon.bot.font.color", new Color(91, 91, 91));
		//登录界面字体颜色
		this.colormap.put("login.bot.font.color", new Color(51, 51, 51));
		//搜索框字体颜色
		this.colormap.put("seearch.label.foreground", new Color(95, 96, 98));
		//搜索框和导航树外边框颜色
		this.colormap.put("seearch.border.color", new Color(153, 153, 153));
		//导航树内边框颜色
		this.colormap.put("seearch.wborder.color", new Color(168, 168, 168));
		//导航树选中项颜色
		this.colormap.put("tree.selected.color", new Color(255, 135, 0));
	}

	@Override
	public Image getImage(String name) {
		// Images use a separate "defaultskin/images/" folder rather than the icon prefix, and this
		// class is passed to ImageUtil along with the path.
		return ImageUtil.getImage(getClass(), "defaultskin/images/" + name);
	}
}
