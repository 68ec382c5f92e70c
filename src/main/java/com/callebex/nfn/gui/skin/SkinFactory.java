/*
 * Keeps one instance of each skin in a map filled when this class initializes, and getDefault
 * returns the skin under the current defaultskin key, or null if no skin has that key.
 */
package com.callebex.nfn.gui.skin;

import java.util.HashMap;
import java.util.Map;

public class SkinFactory {
	public static final String DEMO_SKIN = "demo";
	public static final String DEFALUT_SKIN = "default";
	public static String defaultskin = DEFALUT_SKIN;
	private static Map<String, SkinIF> skins = new HashMap<String, SkinIF>();

	static {
		skins.put(DEMO_SKIN, DemoSkin.getInstance());
		skins.put(DEFALUT_SKIN, DefaultSkin.getInstance());
	}

	public static SkinIF getDefault() {
		return skins.get(defaultskin);
	}
}
