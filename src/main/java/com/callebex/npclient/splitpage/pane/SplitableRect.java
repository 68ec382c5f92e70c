/*
 * Models a pane layout as a binary tree of rectangles. Each node is either a leaf that holds one
 * component (or, for a multi-tab component, a list of tab components) or a split node whose two
 * children share its area with a bar between them. Bounds flow downward: setBounds stores a node's
 * area and, once both children exist, calcChildbounds turns the stored split position into a pixel
 * coordinate and calls setBounds on each child, which recurses. Painting, hit testing, selection,
 * layout, search and visibility recursively walk the same tree. doSplit creates the children and
 * moves the node's component into child[0], so it must run before a node is treated as split.
 */
package com.callebex.npclient.splitpage.pane;

import com.callebex.npclient.splitpage.comp.ComptitleBar;
import com.callebex.npclient.splitpage.comp.IComplistener;
import com.callebex.npclient.splitpage.comp.ISppaneComponent;
import com.callebex.npclient.splitpage.comp.SelectedObject;
import com.callebex.npclient.splitpage.event.CompEventDefine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

public class SplitableRect {
	int left,top,width,height;		//矩形左上角point及宽高
	int splitbarwidth=4;									//等分条宽度
	
	public static final int HORIZONTAL_BAR = 0;				//水平分割bar
	public static final int VERTICAL_BAR = 1;					//竖直分割bar
	/**
	 * With VERTICAL_BAR, calcChildbounds uses splitAtY, so child[0] sits above the bar and
	 * child[1] below it; any other value uses splitAtX and places them left and right.
	 */
	int splitdirection = VERTICAL_BAR;					//保存当前bar方向
	
	public static final int SPLITPOS_RELATIVE = 0;						//等分条分割算法:相对位置 0-1间的浮点数
	public static final int SPLITPOS_ABSOLUTE_LEFTOP = 1;				//等分条分割算法:绝对位置 左上角
	public static final int SPLITPOS_ABSOLUTE_RIGHTBOTTOM = 2;			//等分条分割算法:绝对位置 右下角
	int splitpostype = SPLITPOS_RELATIVE;						//等分条分割算法
	boolean splitmoveable = true;               //拖动时是否能移动
	/**
	 * Read according to splitpostype: a fraction of the height or width for SPLITPOS_RELATIVE, or
	 * a pixel distance from the top/left or from the bottom/right edge for the two absolute types.
	 */
	double splitpos = 0.5;							//等分条分割位置
	
	/**
	 * Here it only serves as the side of a leaf's square minimum size in getMinimumsize.
	 */
	int minsplitdistance = 30;						//分割线到两边距离最小值
	
	SplitableRect parent;								//parent rect of this rect
	/**
	 * Both slots are filled together by doSplit; while splited is true, the recursive walks index
	 * child[0] and child[1] directly.
	 */
	public SplitableRect[] child = new SplitableRect[2];	//child must be 2.可用left,right定义
	boolean splited = false;  						//是否被分割
	/**
	 * Updated in place by splitAtX/splitAtY, so the object returned by getSplitbarrect follows
	 * later recalculations.
	 */
	Rectangle splitbarrect = new Rectangle();		//分割条
	
	boolean selected = false;
	Color selectedColor = Color.BLUE;				//被选中的颜色
	Color borderColor = new Color(155, 155, 155);	//矩形边框颜色
	
	ISppaneComponent comp = null;			//当前所装的元件
	/**
	 * Used when comp is a multi-tab component; searches, allComps and title updates then use these
	 * entries instead of comp itself.
	 */
	Vector<ISppaneComponent> tabcomps = new Vector();    //当该矩形为多标签页时，此若干标签页
	
	boolean visible =true;							//该分割矩形是否可视
	/**
	 * Existing children are kept, so calling this again on a split node only changes direction,
	 * position type and position, then recomputes the bounds. The splitpostype and splitpos
	 * parameters shadow the fields of the same name.
	 */
	public void doSplit(int splitdir,int splitpostype,double splitpos) {		//将本矩形从splitpos处分割，splitpostype:
		this.splitdirection = splitdir;
		this.splitpostype = splitpostype;
		this.splitpos = splitpos;
		
		splited = true;
		//设置各child参数
		if (child[0] == null) {
			child[0] = new SplitableRect();
			child[0].setParent(this);
			if (comp!=null) {
				child[0].setComp(comp);
				comp = null;
				for (ISppaneComponent tabcomp:tabcomps)
					child[0].addTabcomp(tabcomp);
				tabcomps = new Vector();
			}
		}
		if (child[1] == null) {
			child[1] = new SplitableRect();
			child[1].setParent(this);
		}
		// Uses the current left/top/width/height, so bounds set before the split are divided at
		// once.
		calcChildbounds();
	}
	public boolean isSplited() {			//是否被分割
		return splited;
	}
	public void setBounds(int x, int y, int width, int height) {		//设置本矩形的范围
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		
		// Recomputing here is what makes a resize of the root cascade down the whole tree, since
		// each child's setBounds repeats this step.
		if (child[0] != null && child[1] != null)
			calcChildbounds();
	}

	/**
	 * Example for SPLITPOS_RELATIVE with VERTICAL_BAR, top 0, height 200, splitpos 0.5: the offset
	 * is 0 + (int)(100 + 0.5) = 100. For SPLITPOS_ABSOLUTE_RIGHTBOTTOM with splitpos 50, the
	 * offset is top + (int)(150 + 0.5) = top + 150. Adding 0.5 before the int cast rounds
	 * non-negative values to the nearest pixel. An unknown splitpostype matches no case and leaves
	 * the children and bar unchanged.
	 */
	protected void calcChildbounds() {	//设置两子矩形Bounds
		int splituoffset = 0;
		switch (splitpostype)
		{
		case SPLITPOS_RELATIVE:
			if (splitdirection == VERTICAL_BAR) {		//竖直分割bar
				//	child[0] rectangle
				splituoffset = top+(int)(height*splitpos+0.5);		//计算实际分割坐标	
				splitAtY(splituoffset);
			}
			else {//水平分割bar
				splituoffset = left+(int)(width*splitpos+0.5);		//计算实际分割坐标	
				splitAtX(splituoffset);
			}
			break;
		case SPLITPOS_ABSOLUTE_LEFTOP:
			if (splitdirection == VERTICAL_BAR) {		//竖直分割bar
				//	child[0] rectangle
				splituoffset = top+(int)(splitpos+0.5);		//计算实际分割坐标	
				splitAtY(splituoffset);
			}
			else {//水平分割bar
				splituoffset = left+(int)(splitpos+0.5);		//计算实际分割坐标	
				splitAtX(splituoffset);
			}
			break;
		case SPLITPOS_ABSOLUTE_RIGHTBOTTOM:
			if (splitdirection == VERTICAL_BAR) {		//竖直分割bar
				//	child[0] rectangle
				splituoffset = top+(int)(height-splitpos+0.5);		//计算实际分割坐标	
				splitAtY(splituoffset);
			}
			else {//水平分割bar
				splituoffset = left+(int)(width-splitpos+0.5);		//计算实际分割坐标	
				splitAtX(splituoffset);
			}
			break;
		}
	}
	public Rectangle getSplitbarrect() {				//获取分割bar矩形
		return splitbarrect;
	}
	/**
	 * With splitbarwidth 4 and offset 100 in a rect at top 0, height 200, child[0] gets y 0 and
	 * height 100 - 2 - 0 = 98. child[1] gets y 102 and height 0 + 200 - 100 - 2 = 98. The bar
	 * starts at y 98 and is 5 high, so it covers the 4-pixel gap and overlaps child[1] by one row.
	 * The gap is 2 * (splitbarwidth / 2), so with an odd width integer division drops a pixel.
	 */
	private void splitAtY(int splituoffset) {			//水平分割法
		//	child[0] rectangle
		child[0].setBounds(this.left, this.top, width, splituoffset-splitbarwidth/2-this.top);
		//	child[1] rectangle
		child[1].setBounds(this.left, splituoffset+splitbarwidth/2, width, this.top+height-splituoffset-splitbarwidth/2);
		
		splitbarrect.x = left;
		splitbarrect.y = splituoffset-splitbarwidth/2;
		splitbarrect.width = width;
		splitbarrect.height = splitbarwidth+1;
	}
	/**
	 * Same arithmetic as splitAtY, along the x axis: child[0] keeps the left part, child[1] starts
	 * splitbarwidth/2 past the offset, and the bar spans the full height.
	 */
	private void splitAtX(int splituoffset) {			//竖直分割法
		//	child[0] rectangle
		child[0].setBounds(left,top, splituoffset-splitbarwidth/2-left,height);
		//	child[1] rectangle
		child[1].setBounds(splituoffset+splitbarwidth/2, top, left+width-splituoffset-splitbarwidth/2,height);
		
		splitbarrect.x = splituoffset-splitbarwidth/2;
		splitbarrect.y = this.top;
		splitbarrect.width = splitbarwidth+1;
		splitbarrect.height = this.height;
	}
	/**
	 * Returns a fresh Rectangle on each call, so changing it does not move this node.
	 */
	public Rectangle getRectangle() {
		return new Rectangle(left,top,width,height);
	}
	Color fillColor = new Color(233,233,233);
	/**
	 * Leaves are filled, while split nodes only draw their border and let the children paint over
	 * their area; the bar itself is drawn by paintSplitbar. An invisible node returns before
	 * drawing anything, so its whole subtree is skipped.
	 */
	public void paint(Graphics2D g2) {
		if (!visible) return;
		
		g2.setStroke(new BasicStroke(0.1f));
		//画矩形边框，如果未被选中，使用灰色边框，否则使用蓝色边框
		if (isSelected())	{
			g2.setColor(selectedColor);
		}
		else {			
			g2.setColor(borderColor);
		}
		// width-1 and height-1 keep the outline inside the node's pixels; the fill below starts
		// one pixel in, so the border stays visible.
		g2.drawRect(left, top, width-1, height-1);
		
		//如果该区域被分割，分别对两个子区域递归继续绘制
		if (!isSplited()) {
			g2.setColor(fillColor);
			g2.fillRect(left+1, top+1, width-2, height-2);
		}
		else {
			for (int i = 0; i < 2; i++) {
				child[i].paint(g2);
			}
		}
	}
	
	/**
	 * childindex must be 0 or 1 and the node must already be split, otherwise the array slot is
	 * null or out of range.
	 */
	public void splitChild(int childindex,int splitdir,int splitpostype,double splitpos) {
		child[childindex].doSplit(splitdir,splitpostype,splitpos);
	}
	public boolean isMouseoverBar(Point p) {
		if (!isSplited())	return false;
		
		return splitbarrect.contains(p);
	}
	/**
	 * Children are tested before this node, so the deepest rectangle under the point wins. The bar
	 * is checked only after both children miss, which is how a point in the gap between them is
	 * reported as TYPE_SPLITBAR on the owning node. The result is never null: a miss is
	 * TYPE_NOTHIT.
	 */
	public SelectedObject onMouseover(Point p) {
		if (isSplited()) {
			for (int i = 0; i < 2; i++) {
				if (child[i] != null) {
					SelectedObject selectedobj = child[i].onMouseover(p);
					if (selectedobj.selecttype != SelectedObject.TYPE_NOTHIT)			return selectedobj;
				}
			}
		}
		if (isMouseoverBar(p)) {
			SelectedObject selectedobj = new SelectedObject();
			selectedobj.selecttype = SelectedObject.TYPE_SPLITBAR;
			selectedobj.selectedrect = this;
			return selectedobj;
		}
		else if (new Rectangle(left,top,width,height).contains(p)) {
			SelectedObject selectedobj = new SelectedObject();
			selectedobj.selecttype = SelectedObject.TYPE_RECT;
			selectedobj.selectedrect = this;
			return selectedobj;
		}
		SelectedObject selectedobj = new SelectedObject();
		selectedobj.selecttype = SelectedObject.TYPE_NOTHIT;
		return selectedobj;
	}
	public int getSplitdirection() {
		return splitdirection;
	}
	public void setSplitdirection(int d) {
		splitdirection = d;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	/**
	 * Clears this node and every descendant; recursion stops at leaves because the loop condition
	 * tests isSplited.
	 */
	public void clearSelected() {
		selected = false;
		for (int i = 0; isSplited() && i < 2; i++)
			child[i].clearSelected();
	}
	public int getMinsplitdistance() {
		return minsplitdistance;
	}
	public void setMinsplitdistance(int minsplitdistance) {
		this.minsplitdistance = minsplitdistance;
	}
	public int getLeft() {
		return left;
	}
	public int getTop() {
		return top;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	/**
	 * Preorder search: this node, then child[0]'s subtree, then child[1]'s, returning the first
	 * selected node or null.
	 */
	public SplitableRect getSelectedrect() {   //获取选中的矩形
		if (isSelected())		return this;
		
		for (int i = 0; isSplited() && i < 2; i++) {
			if (child[i] != null) {
				SplitableRect rect = child[i].getSelectedrect();
				if (rect != null)	return rect;
			}
		}
		return null;
	}
	public SplitableRect getParent() {
		return parent;
	}
	public void setParent(SplitableRect parent) {
		this.parent = parent;
	}
	
	/**
	 * 删除rect下的一个split
	 * @param removechild 要删除的子矩形，由另一个子矩形取代本矩形
	 */
	public void removeSplit(SplitableRect removechild) {
		// Example: removing child[0] copies child[1]'s fields into this node, so this node takes
		// child[1]'s place and its children become child[1]'s children. The node's bounds become
		// the survivor's smaller ones until setBounds runs again. If removechild is neither child,
		// nothing is copied.
		if (removechild != null && removechild == child[0])
			copyState(child[1],this);
		else if (removechild != null && removechild == child[1])
			copyState(child[0],this);
		
		// The adopted child array still names the survivor as parent, so each entry is pointed
		// back at this node.
		for (int i = 0; child != null && i < child.length; i++) {
			if (child[i] != null)
				child[i].setParent(this);
		}
	}
	/**
	 * The child array, bar rectangle and tab vector are shared by reference, not copied. Parent,
	 * selected, visible and the colors keep their values on the target. Title listeners already on
	 * the component stay bound to the source node.
	 */
	private void copyState(SplitableRect from,SplitableRect to) {
		to.child = from.child;
		to.height = from.height;
		to.left = from.left;
		to.minsplitdistance = from.minsplitdistance;
		to.splited = from.splited;
		to.splitbarrect = from.splitbarrect;
		to.splitbarwidth = from.splitbarwidth;
		to.splitdirection = from.splitdirection;
		to.splitmoveable = from.splitmoveable;
		to.comp = from.comp;
		to.splitpos = from.splitpos;
		to.splitpostype = from.splitpostype;
		to.tabcomps = from.tabcomps;
		to.top = from.top;
		to.width = from.width;
	}
	public int getSplitbarwidth() {
		return splitbarwidth;
	}

	/**
	 * @return 返回按分割算法保存的splitpos
	 */
	public double getSplitpos() {
		return splitpos;
	}
	public int getSplitpostype() {
		return splitpostype;
	}
	/**
	 * 设置splitpos的真实位置，自动转换为分割算法的相应splitpos
	 */
	public void resetSplitpos(double realpos) {
		// realpos is a distance from this node's top (VERTICAL_BAR) or left edge. Example with
		// height 200 and realpos 60: relative stores 0.3, right-bottom stores 140, and
		// calcChildbounds turns either back into top + 60. Requires a split node, because
		// calcChildbounds calls setBounds on both children.
		if (this.splitpostype == SPLITPOS_RELATIVE) {		//分割算法为相对比率，需自动计算出相对比率
			if (this.splitdirection == VERTICAL_BAR) {  //竖直分割bar
				splitpos = realpos/height;
			}
			else {//水平分割bar
				splitpos = realpos/width;
			}
		}
		else if (this.splitpostype == SPLITPOS_ABSOLUTE_LEFTOP) {
			if (this.splitdirection == VERTICAL_BAR) {
				splitpos = realpos;
			}
			else {//水平分割bar
				splitpos = realpos;
			}
		}
		else {	//右下为基准
			if (this.splitdirection == VERTICAL_BAR) {  //竖直分割bar
				splitpos = height-realpos;
			}
			else {//水平分割bar
				splitpos = width-realpos;
			}
		}
		calcChildbounds();
	}
	public ISppaneComponent getComp() {
		return comp;
	}
	public void setComp(ISppaneComponent comp) {
		this.comp = comp;
		// The listener is bound to this node, so its title updates look up tab positions in this
		// node's tabcomps.
		if (comp!=null)
			comp.addComplistener(new TitleListener(comp));
	}
	
	/**
	 * 监听元件事件，根据元件事件（标题变化），来调整元件属性
	 */
	class TitleListener implements IComplistener {
		/**
		 * The component whose title change this listener reacts to; its position in the enclosing
		 * node's tabcomps gives the tab index.
		 */
		ISppaneComponent component;
		
		public TitleListener(ISppaneComponent comp) {
			this.component = comp;
		}
		/**
		 * Compares against every entry of the enclosing node's tabcomps, with n counting each
		 * entry, so a match at position 2 renames tab 2. The tab pane is the node's comp's edit
		 * component, cast to JTabbedPane. A listener whose component is not in tabcomps changes
		 * nothing. The return value is always 0.
		 */
		public int compEvent(CompEventDefine evt) {
			if (evt.getEventname().equals("元件标题变化")) {		//标题变化事件为 元件标题变化
				int n = 0;
				for (ISppaneComponent whilecomp:tabcomps) {
					if (whilecomp == component) {
						JTabbedPane tabcomp = (JTabbedPane)getComp().getEditcomp();			//多标签页元件
						// Skips the rename when tabcomps holds more entries than the pane has
						// tabs.
						if (n<tabcomp.getTabCount())
							tabcomp.setTitleAt(n, component.getTitle());
					}
					n++;
				}
			}
			return 0;
		}
	}
	public String getCompname() {
		if (comp!=null)	return comp.getCompname();
		
		return "";
	}
	/**
	 * Positions the title bar and edit component of this node's component inside its bounds, then
	 * recurses into the children; the parent argument is only passed along.
	 */
	public void layoutContainer(Container parent) {
			if (comp!=null && comp.getEditcomp() != null) {
				int title_h = 0;
				ComptitleBar titlebar = getComp().getTitlebar();
				int comp_titlebar_height = 20;
				if (titlebar!=null)	{
					comp_titlebar_height = titlebar.getBarheight();
				}
				// A multi-tab component shows its own tabs, so its title bar is collapsed to zero
				// size and the edit component takes the full height. Otherwise the bar takes its
				// own height at the top and the edit component gets the rest. With no title bar,
				// the edit component fills the whole node.
				if (getComp().getComptype().equals("多标签页")) {			//多标签页元件
					title_h = 0;
					if (titlebar!=null) titlebar.setBounds(0, 0, 0, 0);		//多标签页时，需将标题栏隐藏
				}
				else if (titlebar != null) {
					titlebar.setBounds(left,top,width,comp_titlebar_height);
					titlebar.validate();
					title_h = comp_titlebar_height;
				}
				comp.getEditcomp().setBounds(left,top+title_h,width,height-title_h);
			}
		if (isSplited()) {		
			for (int i = 0; i < 2; i++)
				if (child[i]!=null)	child[i].layoutContainer(parent);
		}
	}
	
	/**
	 * 计算矩形的最小size,由叶子节点向根节点递归算
	 */
	public Dimension getMinimumsize() {
		// Example: a VERTICAL_BAR split of two leaves with minsplitdistance 30 and splitbarwidth 4
		// needs width max(30, 30) = 30 and height 30 + 4 + 30 = 64; the other direction swaps the
		// axes.
		Dimension size = new Dimension();
		if (!isSplited()) {
			size.width = minsplitdistance;
			size.height = minsplitdistance;
		}
		else {
			Dimension child_size_1 = child[0].getMinimumsize();
			Dimension child_size_2 = child[1].getMinimumsize();
			if (splitdirection == VERTICAL_BAR) {
				size.width = Math.max(child_size_1.width, child_size_2.width);
				size.height = child_size_1.height+splitbarwidth+child_size_2.height;
			}
			else {
				size.width = child_size_1.width+splitbarwidth+child_size_2.width;
				size.height = Math.max(child_size_1.height, child_size_2.height);
			}
		}
		return size;
	}
	public SplitableRect getChild(int index) {
		return child[index];
	}
	
	/**
	 * 绘制劈分条,先绘制父层，再绘制子层分割条
	 */
	public void paintSplitbar(Graphics2D g) {
		// Paints the bar as two halves across its thickness, white then light gray, each
		// thickness/2 pixels. The caller's color is restored, then the children's bars are drawn,
		// so nested bars appear over their parent's. A hidden node also skips its children's bars.
		if (!isSplited() || !isVisible())	return;
		
		Color bordercolor = g.getColor();
		if (splitdirection == VERTICAL_BAR) {
			g.setColor(Color.white);
			g.fillRect(splitbarrect.x, splitbarrect.y, splitbarrect.width, splitbarrect.height/2);
			g.setColor(Color.lightGray);
			g.fillRect(splitbarrect.x, splitbarrect.y+splitbarrect.height/2, splitbarrect.width, splitbarrect.height/2);
		}
		else {
			g.setColor(Color.white);
			g.fillRect(splitbarrect.x, splitbarrect.y, splitbarrect.width/2, splitbarrect.height);
			g.setColor(Color.lightGray);
			g.fillRect(splitbarrect.x+splitbarrect.width/2, splitbarrect.y, splitbarrect.width/2, splitbarrect.height);
		}
		g.setColor(bordercolor);
		
		for (int i = 0; i < 2; i++)
			if (child[i]!=null)		child[i].paintSplitbar(g);
	}
	public void setSplitbarwidth(int splitbarwidth) {
		this.splitbarwidth = splitbarwidth;
	}
	
	/**
	 * 从元件中选择一个组件，并将其选中，以便用户调整元件属性
	 */
	public SplitableRect selectComp(JComponent editcomp) {
		// Depth-first with child[0] first: the matching node is marked selected, but other nodes'
		// selection is not cleared here. Returns null when no node's component owns the given edit
		// component.
		if (comp != null && editcomp == comp.getEditcomp()) {
			setSelected(true);
			return this;
		}
		if (isSplited()) {			
			for (int i = 0; i < child.length; i++) {
				SplitableRect rect = child[i].selectComp(editcomp);
				if (rect!=null)		return rect;
			}
		}
		return null;
	}
	public void removeComponent() {
		comp = null;
	}
	/**
	 * For a multi-tab node only the tab components are compared, not the container itself;
	 * otherwise the node's own component name is compared. Then child[0]'s subtree and child[1]'s
	 * are searched, returning the first match or null.
	 */
	public ISppaneComponent searchCompbyname(String findname) {
		if (comp!=null) {				//多标签元件也递归的查找其中每个子元件，未发现特殊情况
			if (comp.getComptype().equals("多标签页")) {
				for (ISppaneComponent whilecomp:tabcomps) {
					if (whilecomp.getCompname().equals(findname)) return whilecomp;
				}
			}
			else if (comp.getCompname().equals(findname)) 	return comp;
		}
					
		if (isSplited()) {			
			for (int i = 0; i < 2; i++) {
				ISppaneComponent findcomp = child[i].searchCompbyname(findname);
				if (findcomp != null)	return findcomp;
			}
		}
			
		return null;
	}
	/**
	 * 按名字查找矩形
	 */
	public SplitableRect searchSplitablerectByname(String findname) {
		// Same search order as searchCompbyname, but returns the node holding the match, so a tab
		// name resolves to the node of its tab container.
		if (comp!=null) {
			if (comp.getComptype().equals("多标签页")) {
				for (ISppaneComponent whilecomp:tabcomps) {
					if (whilecomp.getCompname().equals(findname)) return this;
				}
			}
			else if (comp.getCompname().equals(findname)) 	return this;
		}
			
		if (isSplited()) {			
			for (int i = 0; i < 2; i++) {
				SplitableRect rect = child[i].searchSplitablerectByname(findname);
				if (rect != null)	return rect;
			}
		}
		
		return null;
	}
	/**
	 * Each added tab gets a listener bound to this node, so later title changes rename the
	 * matching tab of this node's tab pane.
	 */
	public void addTabcomp(ISppaneComponent comp) {
		tabcomps.add(comp);
		comp.addComplistener(new TitleListener(comp));
	}
	public void removeTabcomp(ISppaneComponent comp) {
		tabcomps.remove(comp);
	}
	public void removeTabcomp(int comp_index) {
		tabcomps.remove(comp_index);
	}
	/**
	 * Appends in preorder, with tab components standing in for their container; the caller
	 * supplies the vector.
	 */
	public void allComps(Vector<ISppaneComponent> comps) {
		if (getComp()!=null) {
			if (getComp().getComptype().equals("多标签页"))
				comps.addAll(tabcomps);
			else 
				comps.add(getComp());
		}
		if (!isSplited())		return;
		for (int i = 0; i < 2; i++) child[i].allComps(comps);
	}
	
	public boolean isSplitmoveable() {
		return splitmoveable;
	}
	public void setSplitmoveable(boolean splitmoveable) {
		this.splitmoveable = splitmoveable;
	}
	public void setSplitpostype(int splitpostype) {
		this.splitpostype = splitpostype;
	}
	public void setSplitpos(double splitpos) {
		this.splitpos = splitpos;
	}

	public void setLeft(int left) {
		this.left = left;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public void setChild(SplitableRect[] child) {
		this.child = child;
	}

	public void setSplited(boolean splited) {
		this.splited = splited;
	}
	public void setSplitbarrect(Rectangle splitbarrect) {
		this.splitbarrect = splitbarrect;
	}
	public Vector<ISppaneComponent> getTabcomps() {
		return tabcomps;
	}
	public void setTabcomps(Vector<ISppaneComponent> tabcomps) {
		this.tabcomps = tabcomps;
	}
	/**
	 * Propagates to the component and every descendant, so hiding a node hides its whole subtree
	 * and stops it from being painted.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (comp!=null) comp.setVisible(visible);
		if (isSplited()) {
			if (child[0]!=null)	child[0].setVisible(visible);
			if (child[1]!=null)	child[1].setVisible(visible);
		}
	}
	public boolean isVisible() {
		return visible;
	}
}
