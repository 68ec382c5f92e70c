/*
 * A second skin, also created once on first request, that SkinFactory registers under "demo". It
 * overrides getIcon to resolve the "icons/" prefix against IconsResource instead of its own class,
 * returns null for every image, and fills a colour map sharing DefaultSkin's first keys with some
 * different values. The main method forces IconsResource to load all of its icons through
 * whichever skin is the factory's default at that moment.
 */
package com.callebex.nfn.gui.skin;

import com.jidesoft.icons.IconsFactory;
import com.callebex.nfn.gui.resource.IconsResource;

import java.awt.Color;
import java.awt.Image;
import java.lang.reflect.Field;

import javax.swing.Icon;

public class DemoSkin extends Skinbase implements SkinIF {
	private static DemoSkin instance = null;

	private DemoSkin() {
		// The "icons/" prefix is joined to each icon name in getIcon below.
		super("icons/");
		this.initColorMap();
	}

	public static DemoSkin getInstance() {
		if (instance == null)
			instance = new DemoSkin();
		return instance;
	}

	public Icon getIcon(String name) {
		// The lookup is anchored on IconsResource.class rather than getClass(), unlike the
		// inherited Skinbase.getIcon.
		return IconsFactory.getImageIcon(IconsResource.class, prefx + name);
	}

	public Image getImage(String name) {
		// Every name yields null here, so callers using this skin must handle a missing image.
		return null;
	}

	public String getName() {
		return "demo";
	}

	@Override
	protected void initColorMap() {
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
		// These two toolbar button background keys differ from DefaultSkin's values.
		this.colormap.put("mainframe.toolbar.button.background.light", new Color(255, 255, 255));
		this.colormap.put("mainframe.toolbar.button.background.gray", new Color(230, 228, 218));
		this.colormap.put("mainframe.toolbar.button.background1.gray", new Color(210, 210, 210));
		this.colormap.put("mainframe.toolbar.button.background1.light", new Color(240, 240, 240));
		this.colormap.put("mainframe.tabbedpane.border.color", new Color(121, 137, 150));

		this.colormap.put("mainframe.tabbedpane.border.color1", new Color(153, 174, 190));
		this.colormap.put("mainframe.tabbedpane.background.color1", new Color(179, 191, 199));
		this.colormap.put("mainframe.tabbedpane.background.color2", new Color(172, 186, 197));
		// Tab backgrounds one to four and tabborder.color1 below are the other entries with values
		// different from DefaultSkin's.
		this.colormap.put("mainframe.tabbedpane.tabbackground.color1", new Color(248, 249, 251));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color2", new Color(238, 240, 244));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color3", new Color(220, 226, 229));
		this.colormap.put("mainframe.tabbedpane.tabbackground.color4", new Color(190, 200, 209));
		this.colormap.put("mainframe.tabbedpane.unactive.textcolor", new Color(64, 64, 64));
		this.colormap.put("mainframe.tabbedpane.tabborder.color1", new Color(130, 153, 171));
		this.colormap.put("mainframe.tabbedpane.tabborder.color2", new Color(230, 230, 230));

		this.colormap.put("navigatepane.tab.background.color1", new Color(255, 255, 255));
		this.colormap.put("navigatepane.tab.background.color2", new Color(241, 239, 227));
		this.colormap.put("navigatepane.tab.background.color3", new Color(236, 233, 216));
		this.colormap.put("navigatepane.tab.background.color4", new Color(236, 233, 216));
		this.colormap.put("navigatepane.tab.tabborder.color1", new Color(172, 168, 153));
		this.colormap.put("navigatepane.tab.tabborder.color2", new Color(230, 230, 230));
		this.colormap.put("navigatepane.disappear.rect.color", new Color(110, 109, 100));

		this.colormap.put("formattextfield.helper.tipcolor", new Color(255, 255, 225));

		// The grid colour is 128 on each channel here, against 168 in DefaultSkin.
		this.colormap.put("table.grid.color", new Color(128, 128, 128));
		this.colormap.put("table.rowindicate.background", new Color(214, 214, 214));
		this.colormap.put("table.head.background.gray", new Color(214, 214, 214));
		this.colormap.put("table.head.background.light", new Color(255, 255, 255));
		this.colormap.put("table.cell.selected.background", new Color(49, 106, 197));
		this.colormap.put("table.cell.selected.foreground", new Color(255, 255, 255));
		// This is the last key; keys DefaultSkin adds after it, such as
		// perspectivecontent.background, return null from this skin's getColor.
		this.colormap.put("table.cell.readonly.table.cell.selected.background", new Color(240, 240, 240));
	}

	/**
	 * Touching each field makes IconsResource initialize, which loads every icon through
	 * SkinFactory.getDefault; the values read are thrown away.
	 */
	public static void main(String[] args) {
		for (Field field : IconsResource.class.getFields()) {
			try {
				// The null receiver works because the fields are static; a failure inside the
				// static initializer surfaces as ExceptionInInitializerError, which neither catch
				// below handles.
				field.get(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
