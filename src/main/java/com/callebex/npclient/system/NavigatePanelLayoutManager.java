/*
 * Lays out three components side by side at y 0, each as tall as the parent minus a 15 px bottom
 * margin. On first load it uses quarter, half and quarter of the parent width and saves the
 * resulting widths through MainPanelPositionHelper; on later loads it uses the saved widths.
 * Center's x comes from left's bounds and right's from center's, so they are placed in the order
 * left, center, right with a 5 px gap between them.
 */
package com.callebex.npclient.system;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * 用于控制主界面导航面板各个组件的位置排列布局.
 *
 */
public class NavigatePanelLayoutManager implements LayoutManager{

	/**
	 * Fixed sizes returned whatever the parent holds.
	 */
	static int minWidth = 320, minHeight = 240;
	static int preferredWidth = 800, preferredHeight = 600;
	public static final String LEFT = "LEFT";
	public static final String CENTER = "CENTER";
	public static final String RIGHT = "RIGHT";
	public Component left;
	public Component center;
	public Component right;

	private Dimension parentSize = null;//父级的大小
	private MainPanelPositionHelper positionHelper = MainPanelPositionHelper.get();
	
	private int bottomMargin = 15;
	
	@Override
	public void addLayoutComponent(String name, Component comp) {
		// A later add under the same name replaces the earlier component; unknown names are
		// ignored.
		if(comp == null){
			return;
		}else{
			if(LEFT.equals(name)){
				this.left = comp;
			}
			if(CENTER.equals(name)){
				this.center = comp;
			}
			if(RIGHT.equals(name)){
				this.right = comp;
			}
		}
	}

	/**
	 * Reads the parent size first; both layout paths depend on it.
	 */
	@Override
	public void layoutContainer(Container parent) {
		this.parentSize = parent.getSize();
		//先判断是否第一次运行，通过第一次运行判断来进行初始化操作
		//如果不是第一次运行系统，直接读取配置文件的相关配置进行初始化
		if(!positionHelper.isFirstLoad()){
			restoreSavedLayout();
		//如果是第一次运行系统，直接进行计算默认值,并持久化
		}else if(positionHelper.isFirstLoad()){
			computeDefaultLayout();
		}
	}
	
	/**
	 * 计算左、右、中的默认大小
	 */
	private void computeDefaultLayout() {
		// At width 1000: left 0 to 250, center at x 255 with width 500, right at x 760 with width
		// 250.
		int eachw = this.parentSize.width/4;
		layoutLeft(eachw);
		layoutCenter(parentSize.width-eachw-eachw);
		layoutRight(eachw);
		
		//计算后并持久化
		positionHelper.setLeftWidth(this.left.getWidth());
		positionHelper.setCenterWidth(this.center.getWidth());
		positionHelper.setRightWidth(this.right.getWidth());
		positionHelper.savePositionsToProperties();
	}

	/**
	 * 如果有保存的配置，进行相关初始化
	 */
	private void restoreSavedLayout() {
		int leftw = positionHelper.getLeftWidth();
		int centerw = positionHelper.getCenterWidth();
		int rightw = positionHelper.getRightWidth();
		
		layoutLeft(leftw);
		layoutCenter(centerw);
		layoutRight(rightw);
	}
	
	/**
	 * 初始化右边
	 * @param rightw
	 */
	private void layoutRight(int rightw) {
		// Needs center already placed, since its x is derived from center's bounds.
		if(right !=null && center !=null){
			int x = center.getX()+center.getWidth() + gap;
			setComponentBounds(right,x, 0, rightw);
		}
	}
	
	/**
	 * 初始化中间
	 * @param centerw
	 */
	private void layoutCenter(int centerw) {
		if(center!=null && left !=null){
			int x = left.getX() + left.getWidth() + gap;
			setComponentBounds(center,x, 0, centerw);
		}
	}

	/**
	 * 初始化左边
	 * @param leftw
	 */
	private void layoutLeft(int leftw) {
		if(left !=null){
			setComponentBounds(left,0, 0, leftw);
		}
	}
	
	/**
	 * 控制各组件大小
	 * @param comp
	 * @param x
	 * @param y
	 * @param w
	 */
	private void setComponentBounds(Component comp,int x, int y, int w){
		if(comp!=null){
			// Height is the parent height less bottomMargin, so 600 gives 585.
			comp.setBounds(x, y, w, this.parentSize.height-bottomMargin);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(minWidth, minHeight);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return new Dimension(preferredWidth, preferredHeight);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Pixels between neighbouring panels, added when computing center's and right's x.
	 */
	int gap = 5;
	
}
