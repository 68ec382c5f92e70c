/*
 * Layout manager that stacks two components, added under the names "top" and "bottom", to fill the
 * container, with the bottom height stored through MainPanelPositionHelper under the key
 * heightName. On first load, or when the helper reports isUsedDefinition, a height is computed
 * from the container and saved; otherwise the stored value is used, with 100 passed as the
 * fallback. Both components must be added before layoutContainer runs, because it sets bounds on
 * both.
 */
package com.callebex.npclient.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * 主面板布局管理控件，主要完成上、下区域位置的记忆
 */

public class SeparatePanelLayout implements LayoutManager {
    /**
     * Fixed sizes, returned whatever the children need.
     */
    static int minWidth = 320;
    static int minHeight = 240;
    static int prefWidth = 800;
    static int prefHeight = 600;
    private Component topComponent = null;
    private Component bottomComponent = null;
    public final static String TOP = "top";
    public final static String BOTTOM = "bottom";
    private Dimension size = null;
    private String heightName;
    
    private MainPanelPositionHelper positionHelper = MainPanelPositionHelper.get(); 
    
    public SeparatePanelLayout(String heightName) {
    	this.heightName = heightName;
	}
    
    
    public void addLayoutComponent(String name, Component comp) {
        // Null components and names other than TOP and BOTTOM are ignored.
        if(comp != null){
            if (TOP.equals(name)) {
                topComponent = comp;
            }
            if (BOTTOM.equals(name)) {
                bottomComponent = comp;
            }
        }
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(minWidth,minHeight);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(prefWidth,prefHeight);
	}

	public void removeLayoutComponent(Component comp) {
		
	}

	public void layoutContainer(Container parent) {
		this.size = parent.getSize();
		if(positionHelper.isFirstLoad() || positionHelper.isUsedDefinition() ){
			layoutWithDefaultRatio();
		}else{
			layoutWithBottomHeight(positionHelper.getIntValue(heightName, 100));
		}
	}


	/**
	 * 通过默认比例布局
	 */
	
	private void layoutWithDefaultRatio() {
		
		// Integer division comes first: height 500 gives 500/5*2 = 200, and 503 also gives 200;
		// the value is used as the bottom height and saved.
		int top = (size.height / 5)*2 ;
		layoutWithBottomHeight(top);
		
		positionHelper.setBottomHeight(heightName, top);
		positionHelper.savePositionsToProperties();
		
		int left = (size.width / 3);
		
	}

	/**
	 * 通过下部高度布局
	 * 
	 */
	private void layoutWithBottomHeight(int bottom) {
		// The top part takes the rest minus 2 pixels, inset by 1: for a 500-high container with
		// bottom 200, top is 298 high at y=1 and bottom starts at y=299.
		int top = size.height - bottom - 2;
		topComponent.setBounds(1, 1, size.width - 2, top);
		int bottomY = topComponent.getY() + topComponent.getHeight();
		bottomComponent.setBounds(topComponent.getX(), bottomY, size.width - 2, bottom);
		
	}

	public String getHeightName() {
		return heightName;
	}

	public void setHeightName(String heightName) {
		this.heightName = heightName;
	}


}
