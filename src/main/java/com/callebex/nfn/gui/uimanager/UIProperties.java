/*
 * A deprecated, lazily created singleton. Its getColor call forwards each color name to the
 * default skin from SkinFactory, and the colors map is not consulted.
 */
package com.callebex.nfn.gui.uimanager;

import com.callebex.nfn.gui.skin.SkinFactory;

import java.awt.Color;
import java.util.HashMap;

@Deprecated
public class UIProperties {
	
	private static UIProperties instance = null;	
	
	HashMap<String,Color> colors = new HashMap<String,Color>();
	
	private UIProperties(){
	}
	
	public static UIProperties getInstance(){
		if(instance == null){
			instance = new UIProperties();
		}
		return instance;
	}
	
	public Color getColor(String colorname){
		return SkinFactory.getDefault().getColor(colorname);
	}
}
