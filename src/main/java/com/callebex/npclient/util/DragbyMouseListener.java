/*
 * Resizes two neighbouring components as the mouse drags the boundary between them, either side by
 * side (left and right) or stacked (top and bottom). mousePressed records the press point. Each
 * mouseDragged measures the screen delta from that point and asks the optional
 * DragbyMouseCondition for that direction. It then grows one component and shrinks the other by
 * the same delta, and moves the stored press point forward so the next event measures only new
 * movement. Horizontal drags are also ignored when the press lies more than tolerance pixels from
 * the reference component's edge. Callbacks run after each resize step and on each release.
 */
package com.callebex.npclient.util;

import com.callebex.npclient.system.DragFinishCallbackIF;
import com.callebex.npclient.system.MouseReleasedCallbackIF;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * 鼠标拖动调整界面长度监听器
 * 功能分两种：水平拖动拉伸，垂直拖动拉伸
 */
public class DragbyMouseListener extends MouseAdapter implements  MouseMotionListener{
	private Component left,right,top,bottom;   //界面各部分组成界面
	private DragbyMouseCondition leftDragCondition,rightDragCondition,topDragCondition,bottomDragCondition; //拖动监听条件
	/**
	 * Each resize moves these forward by the delta it applied, so they hold the point the next
	 * delta is measured from. The X pair changes only on horizontal resizes and the Y pair only on
	 * vertical ones.
	 */
	private int pressScreenX,pressScreenY,pressLocalX,pressLocalY; //鼠标按下时的屏幕坐标/本地坐标
	/**
	 * Set by checkHorizontalDrag or checkVerticalDrag just before the resize that uses it; a press
	 * at screen x 200 dragged to 215 gives 15.
	 */
	private int dragDeltaX,dragDeltaY; // 每次拖动时的偏移量
	private int dragType = DragType_Horizontal;  //默认为水平方向拖动
	private Cursor cursor = null; //当拖动时，鼠标的形状
	/**
	 * Compared with computeHorizontalOffset: a press at local x 112 against a left component at x
	 * 0 with width 100 gives offset 12, which exceeds 10, so the event is dropped.
	 */
	private int tolerance = 10; //水平拖动时允许的最大偏移值
	private int defaultLimit = 10; //默认的上下边界值
	
	public static final int DragType_Horizontal = 0; //水平方向拖动
	public static final int DragType_Vertical = 1;  // 垂直方向拖动
	public static final int HorizontalRefrence_LEFT = 0; //以左边为基准
	public static final int HorizontalRefrence_RIGHT = 1; //以右边为基准
	public static final int VerticalRefrence_TOP = 2;  //以上为基准
	public static final int VerticalRefrence_BOTTOM = 3; //以下为基准

	private int horizontalRefrenceMode = HorizontalRefrence_LEFT;//水平拖动起始位置，默认以左边为起始位置
	private int verticalRefrenceMode = VerticalRefrence_TOP; //垂直拖动起始位置，默认以上边为起始位置
	/**
	 * When unset, the first horizontal drag in LEFT mode fills this with left; a value set earlier
	 * through sethRefrenceComp is kept.
	 */
	private Component hRefrenceComp; //起始位置坐标定位元件
	private Component vRefrenceComp; //结束位置坐标定位元件
	private DragFinishCallbackIF dragCallback;  //拖动完成后回调对象
	private MouseReleasedCallbackIF releaseCallback; //鼠标松开后回调对象
	
	/**
	 * 鼠标拖动构造器
	 * @param dragType 拖动类型
	 */
	public DragbyMouseListener(int dragType){
		// Should be DragType_Horizontal or DragType_Vertical; any other value makes mouseDragged
		// do nothing.
		this.dragType = dragType;
	}
	
	/**
	 * 拖动程序处理逻辑：
	 * 1：选择左边或者上边做为拖的起始参考对象
	 * 2：检查鼠标移动时的位置是否符合
	 */
	public void mouseDragged(MouseEvent da){
		// Runs on every drag event but assigns only while no reference is set, so a component set
		// earlier stays in use.
		selectRefrenceComp();
		if(this.dragType == DragType_Horizontal){
			// 如果水平拖动，检查水平方向的偏移
			int offset = computeHorizontalOffset();
			
			// 如果不在误差范围内，退出，以免当鼠标移动时，鼠标下面的元件已经发生变化后再拖动组件出现误动作
			if(offset + tolerance <0 || offset - tolerance >0) return;
			
			// The window is inclusive: with the default tolerance, offsets from -10 to 10 pass,
			// while -11 gives -1 < 0 and returns early. A zero screen delta then fails the check,
			// so nothing is resized.
			if(this.checkHorizontalDrag(da.getXOnScreen())){ // 检查水平位置是否可以移动
				resizeHorizontally();
			}
		}else if(this.dragType == DragType_Vertical){
			// 检查垂直方向的偏移量是否可以移动
			if(this.checkVerticalDrag(da.getYOnScreen())){
				// Vertical drags skip the offset window that horizontal ones use; only the
				// direction of the delta and its condition gate the resize.
				resizeVertically();
			}
		}
	}
	
	/**
	 * 当水平拖动，并且基准为左边时，选择左边为坐标位置定位元件
	 * 当垂直拖动，并且基准为上边时，选择上边为坐标位置定位元件
	 */
	private void selectRefrenceComp() {
		// Only LEFT mode gets a default here; in RIGHT mode the reference stays whatever was set,
		// and while it is null computeHorizontalOffset returns 0.
		if(this.dragType == DragType_Horizontal){
			if(this.horizontalRefrenceMode == HorizontalRefrence_LEFT){
				if(hRefrenceComp == null){
					this.hRefrenceComp = left;
				}
			}
		}
		if(this.dragType == DragType_Vertical){
			if(this.verticalRefrenceMode == VerticalRefrence_TOP){
				if(hRefrenceComp == null){
					this.hRefrenceComp = top;
				}
			}
		}
	}

	/**
	 * 计算水平偏移量
	 * @return
	 */
	private int computeHorizontalOffset(){
		// Stays 0 when no reference component is set, which always falls inside the tolerance
		// window.
		int offset = 0;
		if(this.horizontalRefrenceMode == HorizontalRefrence_LEFT){
			if(hRefrenceComp!=null){
				// Distance of the press point past the reference's right edge; a press at 105
				// against a component at x 0 with width 100 gives 5.
				offset = this.pressLocalX - (hRefrenceComp.getX() + hRefrenceComp.getWidth());
			}
		}else{
			if(hRefrenceComp!=null){
				// Positive when the press lies left of the reference's left edge; a press at 95
				// against x 100 gives 5.
				offset = hRefrenceComp.getX()  - this.pressLocalX;
			}
		}
	return offset;
	}
	
	/**
	 * 垂直方向拖动
	 */
	private void resizeVertically(){
		// top grows by the delta, and bottom moves and shrinks by the same amount, so their
		// combined height stays constant. A delta of -20 makes top 20 shorter and moves bottom up
		// 20 while making it 20 taller.
		int h = top.getHeight() + dragDeltaY;
		top.setBounds(top.getX(), top.getY(),top.getWidth(),h);
		
		int y =  bottom.getY() + dragDeltaY;
		int h2 = bottom.getHeight() - dragDeltaY;
		bottom.setBounds(bottom.getX(), y, bottom.getWidth(),h2);
		// Re-lays out and redraws both components at once so the new bounds show while the drag is
		// still going on.
		top.invalidate(); top.validate(); top.repaint();
		bottom.invalidate(); bottom.validate();  bottom.repaint();
		
		// Moving the press point by the applied delta makes the next event yield only the further
		// movement; without it, each delta would be counted from the original press and the sizes
		// would overshoot.
		this.pressScreenY = this.pressScreenY +  this.dragDeltaY;	
		// 偏移到位置到下一次比较
		this.pressLocalY = this.pressLocalY + this.dragDeltaY;
		
		// Runs once per applied resize step, so it fires many times during one drag gesture.
		if(this.dragCallback!=null){
			this.dragCallback.doCallbackAfterDrag();
		}
	}
	
	public void mousePressed(MouseEvent e){
		// Only the primary button records a press point; after a press with another button, drags
		// are still measured from the previous point.
		if(e.getButton() == MouseEvent.BUTTON1){
			this.pressScreenX = e.getXOnScreen();
			this.pressScreenY = e.getYOnScreen();
			this.pressLocalX = e.getX();
			this.pressLocalY = e.getY();
		}
	}
	
	public void mouseEntered(MouseEvent me) {
		// With no cursor configured, the source keeps its current cursor on entry.
		if(getCursor()!=null){
			Component comp = (Component)me.getSource();
			comp.setCursor(getCursor());
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Runs on every release, whether or not any resize happened.
		if(this.releaseCallback!=null){
			this.releaseCallback.doReleasedCallback();
		}
	}

	public void mouseExited(MouseEvent me) {
		// Restores the default cursor on exit even if no custom cursor was set on entry.
		Component comp = (Component)me.getSource();
		comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	
	/**
	 * 水平拖动改变组件的大小
	 *
	 */
	private void resizeHorizontally(){
			// Same as resizeVertically but for widths: a delta of 30 widens left by 30, moves
			// right 30 pixels rightward and narrows it by 30.
			int w = left.getWidth() + dragDeltaX;
			left.setBounds(left.getX(), left.getY(),w,left.getHeight());
				
			int x = right.getX() + dragDeltaX;
			int w2 = right.getWidth() - dragDeltaX;
			right.setBounds(x,right.getY(),w2,right.getHeight());
			left.invalidate(); left.validate();  left.repaint();
			right.invalidate(); right.validate();  right.repaint();
			
			// Same move of the press point as in the vertical case, so later deltas stay
			// incremental.
			this.pressScreenX = this.pressScreenX +  this.dragDeltaX;	
			// 偏移到位置到下一次比较
			this.pressLocalX = this.pressLocalX + this.dragDeltaX;
			
			if(this.dragCallback!=null){
				this.dragCallback.doCallbackAfterDrag();
			}
	}
	
	/**
	 * 检查条件是否可以进行拖动
	 * @param condition
	 * @return
	 */
	private boolean canDragWith(DragbyMouseCondition condition){
		// A missing condition leaves that direction unrestricted.
		if(condition == null) return true;
		else return condition.canDrag();
	}
	
	private boolean checkHorizontalDrag(int onScreenX){
		// Stores the delta as a side effect; resizeHorizontally reads it, so this call has to come
		// before the resize.
		this.dragDeltaX =  this.horizontalDelta(onScreenX);
		// Only the condition for the direction of travel is asked: a negative delta asks
		// leftDragCondition, a positive one asks rightDragCondition, and zero fails both.
		return this.canDragLeft()||this.canDragRight();
	}
	
	private boolean canDragLeft(){
		return this.dragDeltaX<0 && this.canDragWith(leftDragCondition);
	}
	
	private boolean canDragRight(){
		return this.dragDeltaX>0 && this.canDragWith(rightDragCondition);
	}
	
	private boolean checkVerticalDrag(int onScreenY){
		this.dragDeltaY =  this.verticalDelta(onScreenY);
		// An upward move (negative delta) asks topDragCondition and a downward one asks
		// bottomDragCondition; zero fails both.
		return this.canDragTop()||this.canDragBottom();
	}
	
	private boolean canDragTop(){
		return this.dragDeltaY < 0 && this.canDragWith(this.topDragCondition);
	}
	
	private boolean canDragBottom(){
		return this.dragDeltaY > 0 && this.canDragWith(this.bottomDragCondition);
	}
	
	private int horizontalDelta(int onScreenX){
		// Measured from the press point as last moved by a resize, not from the original press.
		return onScreenX - this.pressScreenX;
	}
	
	private int verticalDelta(int onScreenY){
		return onScreenY - this.pressScreenY;
	}
	
	public Component getLeft() {
		return left;
	}

	public void setLeft(Component left) {
		this.left = left;
	}

	public Component getRight() {
		return right;
	}

	public void setRight(Component right) {
		this.right = right;
	}

	public Component getTop() {
		return top;
	}

	public void setTop(Component top) {
		this.top = top;
	}

	public Component getBottom() {
		return bottom;
	}

	public void setBottom(Component bottom) {
		this.bottom = bottom;
	}

	public DragbyMouseCondition getleftDragCondition() {
		return leftDragCondition;
	}

	public void setleftDragCondition(DragbyMouseCondition leftDragCondition) {
		this.leftDragCondition = leftDragCondition;
	}

	public DragbyMouseCondition getrightDragCondition() {
		return rightDragCondition;
	}

	public void setrightDragCondition(DragbyMouseCondition rightDragCondition) {
		this.rightDragCondition = rightDragCondition;
	}

	public DragbyMouseCondition gettopDragCondition() {
		return topDragCondition;
	}

	public void settopDragCondition(DragbyMouseCondition topDragCondition) {
		this.topDragCondition = topDragCondition;
	}

	public DragbyMouseCondition getbottomDragCondition() {
		return bottomDragCondition;
	}

	public void setbottomDragCondition(DragbyMouseCondition bottomDragCondition) {
		this.bottomDragCondition = bottomDragCondition;
	}

	public static int getDragtypeHorizontal() {
		return DragType_Horizontal;
	}

	public static int getDragtypeVertical() {
		return DragType_Vertical;
	}

	public int getHorizontalRefrence() {
		return horizontalRefrenceMode;
	}

	public void setHorizontalRefrence(int horizontalRefrence) {
		this.horizontalRefrenceMode = horizontalRefrence;
	}

	public int getVerticalRefrence() {
		return this.verticalRefrenceMode;
	}

	public void setVerticalRefrence(int verticalRefrence) {
		this.verticalRefrenceMode = verticalRefrence;
	}

	public Component gethRefrenceComp() {
		return hRefrenceComp;
	}

	public void sethRefrenceComp(Component hRefrenceComp) {
		this.hRefrenceComp = hRefrenceComp;
	}

	public Component getvRefrenceComp() {
		return vRefrenceComp;
	}

	public void setvRefrenceComp(Component vRefrenceComp) {
		this.vRefrenceComp = vRefrenceComp;
	}

	/**
	 * Keeps the low 16 bits of the int; 65 gives 'A', and so does 65601.
	 */
	public char convert(int ch){
		return (char)ch;
	}

	public void setDragCallback(DragFinishCallbackIF dragCallback) {
		this.dragCallback = dragCallback;
	}

	public void setReleaseCallback(MouseReleasedCallbackIF releaseCallback) {
		this.releaseCallback = releaseCallback;
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Read only in mouseEntered, so a change made while the pointer is already inside takes effect
	 * on the next entry.
	 */
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
}
