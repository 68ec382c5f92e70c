/*
 * Provides a Swing design surface that shows the elements of an EImagePrintPlan as panes on a
 * dotted grid, where they can be selected, moved and resized with the mouse or the arrow keys.
 * setPrintplan builds one EImageDragablepane and one Posinfo per image or text item and keeps them
 * in two parallel vectors, plus an optional sign pane with its own Posinfo. Edits change only the
 * Posinfo rectangles: revbind copies them back into the plan items, and CanvasLayout places each
 * pane from its Posinfo on the next layout. selectedIndex ties the pieces together: -1 means
 * nothing is selected, 1000 means the sign area, and any other value is an index into both vectors
 * and into the plan's item list. addTextBox and revbind read printPlan, so a plan must be set
 * before editing.
 */
package com.callebex.efiles.opefiles;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.rule.define.ExprCalcer;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.rptcenter.setup.Posinfo;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Category;

/**
 * 设计面板:在打印方案上放置、移动和调整文本框与图片
 */
public class EfileDesignPanel extends JPanel {
	/**
	 * mousePressed picks one of these three strings by where the press lands, and mouseDragged
	 * compares dragMode against them with equals.
	 */
	static String modeMove = "move";
	static String modeRight = "right";
	static String modeBottom = "bottom";
	

	/**
	 * Entry i of dragablepanes and entry i of posinfos belong to the same item, so every add or
	 * remove must touch both vectors at the same index.
	 */
	Vector<EImageDragablepane> dragablepanes = new Vector<EImageDragablepane>();
	Vector<Posinfo> posinfos = new Vector<Posinfo>();
	/**
	 * signPane and signPosinfo are set and cleared together; the sign area is never stored in the
	 * vectors and is addressed by selectedIndex 1000.
	 */
	EImageDragablepane signPane = null;
	Posinfo signPosinfo = null;
	
	/**
	 * The spinner value (2 to 20, default 5) serves three roles: the step for arrow-key moves, the
	 * grid for snapToGrid, and the spacing of the painted dots.
	 */
	private JSpinner gridSpinner; //网格大小
    Color gridColor = new Color(120, 120, 130); 
    
    //画布
    private DesignCanvas canvas; 
    
    /**
     * -1 means no selection, 1000 means the sign area, and any other value is an index into
     * dragablepanes, posinfos and the plan's item list.
     */
    private int selectedIndex = -1; //所选择的序号
    //拖动参数
    Point dragStart ; //拖动起始点
    /**
     * dragOrigin is read only in move mode and dragSize only in the two resize modes; both are
     * captured at the press, so each drag event applies the full offset to the start value instead
     * of adding to the previous step.
     */
    Point dragOrigin ; //拖动时原位置
    Dimension dragSize ; //拖动时大小
	String dragMode = ""; //拖动模式,modeMove,或 modeRight ,或 modeBottom
	
	/**
	 * When false, the press, drag and move mouse handlers and every arrow-key action return at
	 * once, and setDesignmodel removes the toolbar.
	 */
	boolean designMode = true; //是否为设计模式,否则为查询模式
    private Component toolbar;
    
    EImagePrintPlan printPlan = null;
    
    /**
     * When this model holds at least one row, text expressions are evaluated against row 0 after a
     * text box is added or edited.
     */
    DBTableModel dbModel = null;
    /**
     * buildToolbar runs before the canvas is created because it creates gridSpinner, which the
     * canvas reads every time it paints.
     */
    public EfileDesignPanel() {
		setLayout(new BorderLayout());
		toolbar = buildToolbar();
		add(toolbar, BorderLayout.NORTH);
		canvas = new DesignCanvas();
		add(canvas, BorderLayout.CENTER);
		
	}
	private Component buildToolbar() {
		JPanel toolpanel = new JPanel();
        toolpanel.setLayout(new FlowLayout(FlowLayout.LEADING)); 
        
        //增加文本框
        AbstractAction addAction = new AbstractAction("\u589e\u52a0\u6587\u672c\u6846"){
            public void actionPerformed(ActionEvent e) {
            	addTextBox();
            }
        };
        toolpanel.add(new JButton(addAction));
        
        //修改文本框
        AbstractAction editAction = new AbstractAction("\u4fee\u6539\u6587\u672c\u6846"){
            public void actionPerformed(ActionEvent e) {
            	editTextBox();
            }
        };
        toolpanel.add(new JButton(editAction));
        
        //删除文本框
        AbstractAction deleteAction = new AbstractAction("\u5220\u9664\u6587\u672c\u6846"){
            public void actionPerformed(ActionEvent e) {
            	deleteTextBox();
            }
        };
        toolpanel.add(new JButton(deleteAction));
        
        //网格大小
        toolpanel.add(new JLabel("\u7f51\u683c\u5927\u5c0f"));
        // Initial 5, minimum 2, maximum 20, step 1; the minimum keeps the divisor in snapToGrid
        // and the loop step in paint above zero.
        SpinnerNumberModel gridSpinnerModel = new SpinnerNumberModel(5,2,20,1);
        // A grid change only redraws the dots; existing rectangles are not re-snapped until they
        // are next moved or resized.
        gridSpinnerModel.addChangeListener(new GridSpinnerListener());
        gridSpinner = new JSpinner(gridSpinnerModel);
        toolpanel.add(gridSpinner);
        toolpanel.setPreferredSize(new Dimension(300,30));
        toolpanel.add(new JLabel("\u4e0a\u4e0b\u5de6\u53f3\u952e\u53ef\u79fb\u52a8,shift\u52a0\u4e0a\u4e0b\u5de6\u53f3\u952e\u53ef\u8c03\u5927\u5c0f"));
        
        return toolpanel;
	}
	class GridSpinnerListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            canvas.validate();
            canvas.repaint();
        }
    }
	//用于设计
	class DesignCanvas extends JPanel{
		/**
		 * CanvasLayout takes each child's bounds from its Posinfo. The canvas is focusable so the
		 * key bindings below can fire after the mouse handlers call requestFocus.
		 */
		DesignCanvas(){
	        setOpaque( true );
	        setLayout(new CanvasLayout());
	        setFocusable( true );
	        CanvasMouseHandler handler = new CanvasMouseHandler();
	        addMouseListener(handler);
	        addMouseMotionListener(handler);
	        bindKeys();
		}
		void bindKeys(){
			//按键事件
			InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	        // The input map comes from WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so these bindings fire
	        // when the canvas or any pane inside it holds focus.
	        KeyStroke key = null;
	        
	        //向上移动
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_UP,0, false);
	        // A stroke with modifier 0 and one with SHIFT_MASK are separate entries, so a plain
	        // arrow moves and shift plus an arrow resizes; false binds the key press, so holding a
	        // key repeats the action.
	        inputMap.put(key, "up");
	        getActionMap().put("up", 
	            new AbstractAction("up") {
	                public void actionPerformed(ActionEvent e) {
	                    moveUp();
	                }
	            });
	        
	        //向上减小高度
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_UP,KeyEvent.SHIFT_MASK, false);
	        inputMap.put(key, "vkupshit");
	        getActionMap().put("vkupshit", 
	            new AbstractAction("vkupshit") {
	                public void actionPerformed(ActionEvent e) {
	                	decreaseHeight();
	                }
	            });
	        
	        //向下
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0, false);
	        inputMap.put(key, "vkdown");
	        getActionMap().put("vkdown", 
		            new AbstractAction("vkdown") {
		                public void actionPerformed(ActionEvent e) {
		                	moveDown();
		                }
		            });
	        
	        //向下加大高度
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,KeyEvent.SHIFT_MASK, false);
	        inputMap.put(key, "vkdownshit");
	        getActionMap().put("vkdownshit", 
		            new AbstractAction("vkdownshit") {
		                public void actionPerformed(ActionEvent e) {
		                	increaseHeight();
		                }
		            });
	        
	        //向左
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0, false);
	        inputMap.put(key, "vkleft");
	        getActionMap().put("vkleft", 
		            new AbstractAction("vkleft") {
		                public void actionPerformed(ActionEvent e) {
		                	moveLeft();
		                }
		            });
	        
	        //向左缩小
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,KeyEvent.SHIFT_MASK, false);
	        inputMap.put(key, "vkleftshift");
	        getActionMap().put("vkleftshift", 
		            new AbstractAction("vkleftshift") {
		                public void actionPerformed(ActionEvent e) {
		                	narrow();
		                }
		            });
	        
	        //向右
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0, false);
	        inputMap.put(key, "vkright");
	        getActionMap().put("vkright", 
		            new AbstractAction("vkright") {
		                public void actionPerformed(ActionEvent e) {
		                	moveRight();
		                }
		            });
	        
	        //向右放大
	        key = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,KeyEvent.SHIFT_MASK, false);
	        inputMap.put(key, "vkrightshift");
	        getActionMap().put("vkrightshift", 
		            new AbstractAction("vkrightshift") {
		                public void actionPerformed(ActionEvent e) {
		                	widen();
		                }
		            });
		}
		/**
		 * Grows the width by one grid step and then snaps it. Example with grid 5: width 42
		 * becomes 47, and snapToGrid(47) gives 45, a net gain of 3.
		 */
		private void widen() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.width += size; //左右拉动
            if( info.rect.x < 0 ){
            	info.rect.x = 0;
            }
            info.rect.width = snapToGrid( info.rect.width );
            
            refreshSelection();
		}
		/**
		 * Example with grid 5: x 12 becomes 17 and snaps to 15. refreshSelection then writes the
		 * new position back to the plan item.
		 */
		protected void moveRight() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.x += size; //左右拉动
            if( info.rect.x < 0 ){
            	info.rect.x = 0;
            }
            info.rect.x = snapToGrid( info.rect.x );
            
            refreshSelection();
		}
		/**
		 * The width is held at 10 before snapping, so the true minimum depends on the grid. With
		 * grid 15, 10 snaps up to 15; with grid 20, 10 lies exactly halfway and rounds up to 20.
		 */
		protected void narrow() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.width -= size; //左右拉动
            if( info.rect.width < 10 ){
            	info.rect.width = 10;
            }
            info.rect.width = snapToGrid( info.rect.width );
            
            refreshSelection();
		}
		/**
		 * x is clamped to 0 before snapping, and snapToGrid(0) returns 0, so a box at the left
		 * edge stays there.
		 */
		protected void moveLeft() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.x -= size; //左右拉动
            if( info.rect.x < 0 ){
            	info.rect.x = 0;
            }
            info.rect.x = snapToGrid( info.rect.x );
            
            refreshSelection();
		}
		/**
		 * Same pattern as widen, applied to height, with a floor of 10 before snapping.
		 */
		protected void increaseHeight() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.height += size; //上下拉动
            if( info.rect.height < 10 ){
            	info.rect.height = 10;
            }
            info.rect.height = snapToGrid( info.rect.height );
            
            refreshSelection();
		}
		/**
		 * y is clamped and then snapped, for example 7 + 5 = 12, which becomes 10 with grid 5.
		 */
		protected void moveDown() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.y += size; //上下拉动
            if( info.rect.y < 0 ){
            	info.rect.y = 0;
            }
            info.rect.y = snapToGrid( info.rect.y );
            
            refreshSelection();
		}
		/**
		 * Mirrors narrow, applied to height.
		 */
		private void decreaseHeight() {
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.height -= size; //上下拉动
            if( info.rect.height < 10 ){
            	info.rect.height = 10;
            }
            info.rect.height = snapToGrid( info.rect.height );
            
            refreshSelection();
		}
		/**
		 * At y 3 with grid 5, 3 - 5 = -2 is clamped to 0 and stays 0 after snapping.
		 */
		void moveUp(){
			if( !designMode) return;
			if( selectedIndex < 0 ) return ;
	        int size = (Integer)gridSpinner.getValue();
            Posinfo info = selectedPosinfo();
            info.rect.y -= size; //上下拉动
            if( info.rect.y < 0 ){
            	info.rect.y = 0;
            }
            info.rect.y = snapToGrid( info.rect.y );
            
            refreshSelection();
		}
		/**
		 * super.paint draws the panes first, so the paper edges, grid dots and selection frame
		 * below are painted on top of them.
		 */
		public void paint(Graphics g) {
	        super.paint(g);
	        if( signPane != null ) {
	        	signPane.repaint();
	        }

	        Graphics2D g2d = (Graphics2D)g;
	        Dimension dim = getSize();
	        if( printPlan != null ){
	        	// Only the right and bottom edges of the paper are drawn, as two lines that end at
	        	// the origin's axes, and they use whatever color the graphics holds at that point.
	        	int width = printPlan.getPaperwidthPixel(); //宽度
	        	// In landscape the paper height is used as the width and the paper width as the
	        	// height.
	        	if(printPlan.isLandscape() ){ //横向
	        		width = printPlan.getPaperheightPixel(); //宽度
	        	}
	        	// For paper W wide and H high, portrait gives lines at x=W and y=H, while
	        	// landscape swaps them to x=H and y=W.
	        	int height = printPlan.isLandscape() ? printPlan.getPaperwidthPixel() : printPlan.getPaperheightPixel();
		        g2d.drawLine(width, 0, width, height); //纸张宽度
		        g2d.drawLine(0, height, width, height); //纸张高度
	        }

	        //画格子点
	        g.setColor( gridColor );
	        int gridSize = (Integer)gridSpinner.getValue();
	        // One 1x1 dot every gridSize pixels in both directions from 0; with grid 5 on a
	        // 1280-wide canvas that gives 256 columns.
	        for (int i=0; i<dim.width; i+=gridSize) {
	            for (int j=0; j<dim.height; j+=gridSize) {
	                g.fillRect( i, j, 1, 1 );
	            }
	        }
	        
	        //选中签字区域时,画热点
	        if( selectedIndex == 1000 ) { //选择了签字区域
	        	// The frame sits 2 pixels outside the rectangle on every side and is drawn with a
	        	// 2-pixel stroke; the old stroke is restored afterwards.
	        	Posinfo g2info = signPosinfo;
	            Stroke g2old = g2d.getStroke();
	            BasicStroke g2new = new BasicStroke(2.0f);
	            g2d.setColor( Color.black );
	            g2d.setStroke( g2new );
	            g2d.drawRect( g2info.rect.x-2, g2info.rect.y-2, g2info.rect.width+4, g2info.rect.height+4 );
	            g2d.setStroke( g2old );
	        }else if( selectedIndex >= 0 ) { //选中了区域
	            EImageDragablepane g2pane = dragablepanes.get(selectedIndex);
	            // The frame geometry comes from the Posinfo at the selected index, not from the
	            // pane's bounds, so it follows an edit before the next layout runs.
	            Posinfo g2info = posinfos.get(selectedIndex);
	            Stroke g2old = g2d.getStroke();
	            BasicStroke g2new = new BasicStroke(2.0f);
	            g2d.setColor( Color.black );
	            g2d.setStroke( g2new );
	            g2d.drawRect( g2info.rect.x-2, g2info.rect.y-2, g2info.rect.width+4, g2info.rect.height+4 );
	            g2d.setStroke( g2old );
	        }
	    }
		
	}
	/**
	 * The preferred size is fixed at 1280x1024 whatever the items are. The add and remove hooks do
	 * nothing because positions come from the vectors, not from layout constraints.
	 */
	class CanvasLayout implements LayoutManager{
		public void addLayoutComponent(String name, Component comp) {
		}
		public void removeLayoutComponent(Component comp) {
		}

		 public Dimension preferredLayoutSize(Container c) {
		        return new Dimension(1280, 1024);
		    }

		    public Dimension minimumLayoutSize(Container c) {
		        return new Dimension(100, 30);
		    }

			public void layoutContainer(Container parent) {
				// This loop relies on posinfos having an entry at every index of dragablepanes.
				for( int i = 0 ; i < dragablepanes.size() ; i ++ ){
					EImageDragablepane pane = dragablepanes.get(i);
					Posinfo info = posinfos.get(i);
					pane.setBounds( info.rect.x, info.rect.y, info.rect.width, info.rect.height );
				}

				// The sign pane is placed after the item panes and only when a plan with a sign
				// item has been set.
				if( signPane != null ){
					signPane.setBounds( signPosinfo.rect.x, signPosinfo.rect.y, signPosinfo.rect.width, signPosinfo.rect.height );
				}
			}

	}
	class CanvasMouseHandler extends MouseAdapter{
		/**
		 * Focus is requested so the arrow-key bindings work after a click. A double-click relies
		 * on the selection made by the preceding mousePressed and opens the editor only for a
		 * vector item, not for the sign area.
		 */
		public void mouseClicked(MouseEvent e) { 
			canvas.requestFocus();
			if( e.getClickCount() >1 && selectedIndex >=0 && selectedIndex != 1000 ){ //双击表示修改文本
				EImageItem item = printPlan.getImageitems().elementAt(selectedIndex);
				editTextBox();
			}
		}
		/**
		 * The handler hit-tests the sign area first and then each item in vector order, and the
		 * first match wins. For each rectangle it checks three zones in turn: an 8-pixel band
		 * around the right edge (x from right-4 to right+3) within its height, then a band around
		 * the bottom edge within its width, then the interior. Because the right edge is checked
		 * first, the bottom-right corner resizes width. Example: for x=10, width=100 the right
		 * band covers x 106 to 113. A press that hits nothing leaves dragStart null and keeps the
		 * old selection.
		 */
		public void mousePressed(MouseEvent e) {
			if( !designMode ) return; //非编辑模式时，不开放这个功能
			dragStart = null;
			dragMode = "";
			int mx = e.getPoint().x;  
			int my = e.getPoint().y;
			//进行搜索,查看是否有位于边界上的组件,如果有则进行拉伸处理
			if( signPosinfo != null ){ 
				Posinfo info = signPosinfo;
				if( my >= info.rect.y && my < info.rect.y+info.rect.height && 
						mx >= info.rect.x + info.rect.width-4 && mx < info.rect.x + info.rect.width + 4 ){
					dragMode = modeRight;
					selectedIndex = 1000; //序号用数字1000代替
					dragStart = e.getPoint();
					// This snapshot of the size is the base that mouseDragged adds the offsets to.
					dragSize = new Dimension(info.rect.width, info.rect.height );
					repaint();
					return;
				}
				//位于底部区域,拉动高度
				if( my >= info.rect.y + info.rect.height-4 && my < info.rect.y + info.rect.height+4 && 
						mx >= info.rect.x &&  mx < info.rect.x + info.rect.width ){
					dragMode = modeBottom;
					selectedIndex = 1000;
					dragStart = e.getPoint();
					dragSize = new Dimension(info.rect.width, info.rect.height );
					repaint();
					return;
				}
				//选择组件,进行移动
				if( info.rect.contains(mx, my) ){ //选中中间,进行移动
					dragMode = modeMove;
					selectedIndex = 1000;
					dragStart = e.getPoint();
					dragOrigin = new Point(info.rect.x,info.rect.y);
					repaint();
					return;
				}
			}
			// Items are tested in index order, so where rectangles overlap, the lower index takes
			// the press.
			for( int i = 0 ; i < dragablepanes.size() ; i ++ ){
				EImageDragablepane pane = dragablepanes.get(i);
				Posinfo info = posinfos.get(i);
				//位于右边区域,拉动宽度
				if( my >= info.rect.y && my < info.rect.y+info.rect.height && 
						mx >= info.rect.x + info.rect.width-4 && mx < info.rect.x + info.rect.width + 4 ){
					dragMode = modeRight;
					selectedIndex = i;
					dragStart = e.getPoint();
					dragSize = new Dimension(info.rect.width, info.rect.height );
					repaint();
					return;
				}
				//位于底部区域,拉动高度
				if( my >= info.rect.y + info.rect.height-4 && my < info.rect.y + info.rect.height+4 && 
						mx >= info.rect.x &&  mx < info.rect.x + info.rect.width ){
					dragMode = modeBottom;
					selectedIndex = i;
					dragStart = e.getPoint();
					dragSize = new Dimension(info.rect.width, info.rect.height );
					repaint();
					return;
				}
				//选择组件,进行移动
				if( info.rect.contains(mx, my) ){ //选中中间,进行移动
					dragMode = modeMove;
					selectedIndex = i;
					dragStart = e.getPoint();
					dragOrigin = new Point(info.rect.x,info.rect.y);
					repaint();
					return;
				}
			}
		}
		/**
		 * The offsets are measured from the press point and applied to the snapshot taken then;
		 * the result is clamped and snapped. Example with grid 5: origin x 40 dragged by 13 gives
		 * 53, which snaps to 55.
		 */
		public void mouseDragged(MouseEvent e) {
			if( !designMode ) return; //非编辑模式时，不开放这个功能
			if( dragStart == null ) return;
			canvas.requestFocus();
			int mx = e.getPoint().x; 
			int my = e.getPoint().y;
			int xoff = mx - dragStart.x;
			int yoff = my - dragStart.y;
			
			// Only the sign branch returns early, with a canvas relayout; the item branch below
			// also revalidates the pane itself.
			if( selectedIndex == 1000 ){ //对签字区域做处理
				Posinfo info = signPosinfo;
				if( dragMode.equals(  modeMove ) ){
					info.rect.x = dragOrigin.x + xoff;
					info.rect.y = dragOrigin.y + yoff;
					if( info.rect.x < 0 ){
						info.rect.x = 0;
					}
					if( info.rect.y < 0 ){
						info.rect.y = 0;
					}
					info.rect.x = snapToGrid( info.rect.x );
					info.rect.y = snapToGrid( info.rect.y );
				}else if( dragMode.equals(modeRight ) ){
					// Any width at or below 10 is raised to 10 before snapping, so dragging past
					// the left edge does not make the width negative.
					info.rect.width = dragSize.width + xoff;
					if( info.rect.width <= 10 )info.rect.width = 10; //最小10个像素
					info.rect.width = snapToGrid( info.rect.width );
				}else if( dragMode.equals( modeBottom ) ){
					info.rect.height = dragSize.height + yoff;
					if( info.rect.height <= 10 ) info.rect.height = 10;
					info.rect.height = snapToGrid( info.rect.height );
				}else{
					return; //未选取对象,退出
				}
				
				//出现修改时重新绑定位置数据
				revbind();
				//重新布局
				canvas.doLayout();
				canvas.repaint();
				return;
			}
			
			// Reached only when mousePressed selected an item, because dragStart is non-null only
			// after a hit.
			Posinfo info = posinfos.get(selectedIndex);
			EImageDragablepane pane = dragablepanes.get(selectedIndex);
			if( dragMode.equals(  modeMove ) ){
				info.rect.x = dragOrigin.x + xoff;
				info.rect.y = dragOrigin.y + yoff;
				if( info.rect.x < 0 ){
					info.rect.x = 0;
				}
				if( info.rect.y < 0 ){
					info.rect.y = 0;
				}
				info.rect.x = snapToGrid( info.rect.x );
				info.rect.y = snapToGrid( info.rect.y );
			}else if( dragMode.equals(modeRight ) ){
				info.rect.width = dragSize.width + xoff;
				if( info.rect.width <= 10 )info.rect.width = 10; //最小10个像素
				info.rect.width = snapToGrid( info.rect.width );
			}else if( dragMode.equals( modeBottom ) ){
				info.rect.height = dragSize.height + yoff;
				if( info.rect.height <= 10 ) info.rect.height = 10;
				info.rect.height = snapToGrid( info.rect.height );
			}else{
				return; //未选取对象,退出
			}
			//出现修改时重新绑定位置数据
			revbind();
			//重新布局
			pane.doLayout();
			pane.invalidate();
			pane.validate();
			pane.repaint();
			canvas.doLayout();
			canvas.repaint();
		}
		/**
		 * Uses the same zones and the same order as mousePressed, so the cursor shape shows what a
		 * press at that point would do; outside every zone the default cursor is restored.
		 */
		public void mouseMoved(MouseEvent e) {
			if( !designMode ) return; //非编辑模式时，不开放这个功能
			int mx = e.getPoint().x;  
			int my = e.getPoint().y;
			//进行搜索,查看是否有位于边界上的组件,如果有则修改鼠标
			if( signPosinfo != null ){ 
				Posinfo info = signPosinfo;
				//位于右边区域,修改鼠标
				if( my >= info.rect.y && my < info.rect.y+info.rect.height && 
						mx >= info.rect.x + info.rect.width-4 && mx < info.rect.x + info.rect.width + 4 ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					return;
				}
				//位于底部区域,修改鼠标
				if( my >= info.rect.y + info.rect.height-4 && my < info.rect.y + info.rect.height+4 && 
						mx >= info.rect.x &&  mx < info.rect.x + info.rect.width ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					return;
				}
				//位于方块内部,使用移动鼠标
				if( info.rect.contains(mx, my) ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					return;
				}
			}
			for( int i = 0 ; i < dragablepanes.size() ; i ++ ){
				Posinfo info = posinfos.get(i);
				//位于右边区域,修改鼠标
				if( my >= info.rect.y && my < info.rect.y+info.rect.height && 
						mx >= info.rect.x + info.rect.width-4 && mx < info.rect.x + info.rect.width + 4 ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					return;
				}
				//位于底部区域,修改鼠标
				if( my >= info.rect.y + info.rect.height-4 && my < info.rect.y + info.rect.height+4 && 
						mx >= info.rect.x &&  mx < info.rect.x + info.rect.width ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					return;
				}
				//位于方块内部,使用移动鼠标
				if( info.rect.contains(mx, my) ){
					canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					return;
				}
			}
			//位于其它,使用默认鼠标
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
		}
		
	}
	/**
	 * 根据格子点对齐坐标,取最近的格子点
	 */
	int snapToGrid( int value ){
		// Rounds to the nearest multiple of the grid, with ties rounding up. With grid 5, 12 gives
		// 10 and 13 gives 15; with grid 4, 6 lies halfway and gives 8. Callers clamp negative
		// values to 0 first, and 0 maps to 0.
		int gridSize = (Integer)gridSpinner.getValue();
		int newvalue = value / gridSize  * gridSize ;
		int newvalue2 = newvalue + gridSize;
		if( value - newvalue < newvalue2 - value ){
			return newvalue;
		}
		return newvalue2;
	}

	/**
	 * Callers must first check that selectedIndex is not negative, since -1 would fail in
	 * Vector.get; every key action does this check.
	 */
	private Posinfo selectedPosinfo(){
		return selectedIndex == 1000 ? signPosinfo : posinfos.get(selectedIndex);
	}


	/**
	 * Removes panes and Posinfos in pairs from the front. The sign pane and the plan's items are
	 * left untouched, and no relayout or repaint is triggered here.
	 */
	public void clear(){
		while( dragablepanes.size() > 0 ){
			EImageDragablepane pane = dragablepanes.remove(0);
			canvas.remove( pane );
			posinfos.remove(0);
		}
		selectedIndex = -1;
	}
	
	/**
	 * revbind runs between the pane and canvas relayouts, so the plan item already holds the new
	 * rectangle when the canvas is redrawn.
	 */
	void refreshSelection() {
        if (selectedIndex < 0) return;
        EImageDragablepane pane = selectedIndex == 1000 ? signPane : dragablepanes.get(selectedIndex);
        pane.doLayout(); 
        pane.repaint();
		revbind();
        canvas.doLayout(); 
        canvas.repaint();
    }
	
	public void onSaved() {
	}
	
	JButton queryButton = null;
	public void addQuerybutton(JButton querybtn, Posinfo posinfo) {
    }
	public boolean isDesignmodel() {
		return designMode;
	}
	/**
	 * The toolbar is removed when design mode is switched off; switching it back on does not add
	 * it again.
	 */
	public void setDesignmodel(boolean designmodel) {
		this.designMode = designmodel;
		if( !designmodel && toolbar != null ){
			this.remove(toolbar);
		}
	}
	/**
	 * Does nothing while queryButton is null.
	 */
	public void setQuerybtnaction(AbstractAction queryaction) {
		if( queryButton !=null ) queryButton.setAction(queryaction);
	}

	
	public int onconfirm() {
		return 0;
	}

	public void buildParamsvalues(HashMap<String, String> valuemap) {
		for( EImageDragablepane pane: dragablepanes ){
		}
	}
	public void bindParamvalue2view(HashMap<String, String> valuemap) {
		for( EImageDragablepane pane: dragablepanes ){
		}
	}
	/**
	 * The width is the largest x+width over the items plus 50, and the height is the largest
	 * y+height plus 30; the sign area is not counted. Example: items ending at (200,120) and
	 * (150,300) give 250x330, and no items give 50x30.
	 */
	public Dimension getMaxsize() {
		int bottom=0,top=0;
		
		for( Posinfo info : posinfos ){
			if( info.rect.x + info.rect.width > bottom ) bottom = info.rect.x + info.rect.width;
			if( info.rect.y + info.rect.height > top ) top = info.rect.y + info.rect.height;
		}
		
		Dimension dim = new Dimension( bottom + 50, top + 30 );
		return dim;
	}
	/**
	 * Returns the live vector, so changes made by the caller affect layout and hit-testing.
	 */
	public Vector<EImageDragablepane> getDragablelabels() {
		return dragablepanes;
	}
	
	/**
	 * isOk is read after setVisible returns, and only a confirmed dialog adds the item. It is
	 * appended to the plan's items, dragablepanes and posinfos in that order, so all three stay
	 * aligned at the same index. If evaluating the expression throws, the error is logged and
	 * shown, but the box stays added.
	 */
	void addTextBox() {
		EImageItem item = new EImageItem();
		EImageExprDlg dlg = new EImageExprDlg(Clientframe.getClientframe(), "输入文本表达式", item, dbModel);
		dlg.pack();
		dlg.setVisible(true);
		//确定才设置
		if( !dlg.isOk() ) return ;
        printPlan.getImageitems().add(item);
        
		EImageDragablepane pane = new EImageDragablepane(item);
        dragablepanes.add(pane);
        canvas.add(pane);
        Posinfo pos = new Posinfo(item.getX(), item.getY(), item.getWidth(), item.getHeight());
        posinfos.add(pos);
        
        canvas.invalidate();
        canvas.validate();
        canvas.repaint();
        
        //表达式: 计算表达式值
        if( dbModel != null && dbModel.getRowCount() > 0 ){
	        ExprCalcer calc = new ExprCalcer(dbModel);
	        try {
				String value = calc.calc(0, item.getText());
				item.setValue(value);
			} catch (Exception e) {
				Category.getInstance(getClass()).error("Error", e);
				CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", e.getMessage() );
			}
        }
        
        pane.invalidate();
        pane.validate();
        pane.repaint();
        
	}
	/**
	 * The sign area and non-text items are rejected with a message. The plan item is looked up by
	 * selectedIndex, which works because the vectors are parallel to the item list. A cancelled
	 * dialog returns before the expression is evaluated again.
	 */
	void editTextBox() {
		if( selectedIndex < 0 ) return ;
		if( selectedIndex == 1000 ){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "提示", "只能修改文本");
			return ;
		}
		EImageItem item = printPlan.getImageitems().elementAt(selectedIndex);
		if( !"text".equals(item.getType()) ){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "提示", "只能修改文本");
			return ;
		}
        String oldtext = item.getText();
		
        EImageExprDlg dlg = new EImageExprDlg(Clientframe.getClientframe(), "修改文本表达式", item, dbModel);
		dlg.pack();
		dlg.setVisible(true);
		//确定才设置
		if( !dlg.isOk() ) return ;
        
		//有修改时，计算表达式后重新显示
		if( dbModel != null && dbModel.getRowCount() > 0 ){
	        ExprCalcer calc = new ExprCalcer(dbModel);
	        try {
				String value = calc.calc(0, item.getText());
				item.setValue(value);
			} catch (Exception e) {
				Category.getInstance(getClass()).error("Error", e);
				CMessageDialog.errorMessage(Clientframe.getClientframe(), "错误", e.getMessage() );
			}
		}
		
        EImageDragablepane pane = dragablepanes.elementAt(selectedIndex);
        pane.invalidate();
        pane.validate();
        pane.repaint();
	}
	/**
	 * After the user confirms, with the item's text shown in the prompt, the same index is removed
	 * from the plan's items, the pane vector and posinfos, and the selection is cleared so no
	 * stale index remains.
	 */
	void deleteTextBox() {
		if( selectedIndex < 0 ) return ;
		if( selectedIndex == 1000 ){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "提示", "只能删除文本");
			return ;
		}
		EImageItem item = printPlan.getImageitems().elementAt(selectedIndex);
		if( !"text".equals(item.getType()) ){
			CMessageDialog.errorMessage(Clientframe.getClientframe(), "提示", "只能删除文本");
			return ;
		}
		
		if( !YesnoDialog.yesno("删除警告", "确定要删除文本框吗?" + item.getText() ) ){
			return ;
		}
		printPlan.getImageitems().remove(selectedIndex);
		canvas.remove(dragablepanes.remove(selectedIndex));
		posinfos.remove(selectedIndex);
        
        selectedIndex = -1;
        
        canvas.invalidate();
        canvas.validate();
        canvas.repaint();
	}
	/**
	 * Resets the selection and discards every pane, including the sign pane, before rebuilding
	 * from the new plan. Only items whose type is "image" or "text" get a pane and a Posinfo;
	 * other items get neither.
	 */
	public void setPrintplan(EImagePrintPlan printplan) {
		printPlan = printplan;
		selectedIndex = -1;
		posinfos.clear();
		if( signPane != null ){
			canvas.remove(signPane);
			signPane = null;
			signPosinfo = null;
		}
		while( dragablepanes.size() > 0 )
			canvas.remove( dragablepanes.remove(0) );
		
		for( EImageItem item : printplan.getImageitems() ){
			if( "image".equals(item.getType()) ){ //图片
				EImageDragablepane pane = new EImageDragablepane(item);
				dragablepanes.add( pane );
				canvas.add( pane );
				
				Posinfo pos = new Posinfo(item.getX(), item.getY(), item.getWidth(), item.getHeight());
				posinfos.add(pos);
			}else if( "text".equals(item.getType()) ){ //文本
				EImageDragablepane pane = new EImageDragablepane(item);
				dragablepanes.add( pane );
				canvas.add( pane );
				
				Posinfo pos = new Posinfo(item.getX(), item.getY(), item.getWidth(), item.getHeight());
				posinfos.add(pos);
			}
		}
		EImageItem signimageitem = printplan.getSignimageitem();
		// Without a sign item signPane and signPosinfo stay null, and the layout, paint and the
		// mouse handlers skip the sign area.
		if( signimageitem != null ){
			signPane = new EImageDragablepane(signimageitem);
			signPane.setBorder( BorderFactory.createLineBorder(Color.BLUE) );
			// The sign Posinfo is built from the item's x, y, width and height fields, and the
			// sign pane gets a blue border.
			signPosinfo = new Posinfo(signimageitem.x, signimageitem.y, signimageitem.width, signimageitem.height);
			canvas.add(signPane);
		}
		
		//重新布局
		invalidate();
		validate();
		repaint();
	}
	/**
	 * Copies each Posinfo back into the plan item at the same index. This works only while
	 * posinfos and printPlan.getImageitems() stay parallel, one entry per item in the same order.
	 * The sign item, when the plan has one, is written from signPosinfo.
	 */
	public void revbind() {
		// Every item is rewritten, not only the one being edited, by walking the plan's list and
		// posinfos with the same counter.
		int i = 0;
		for( EImageItem item : printPlan.getImageitems() ){
			Posinfo pos = posinfos.get(i);
			item.setX(pos.rect.x);
			item.setY(pos.rect.y);
			item.setWidth(pos.rect.width);
			item.setHeight(pos.rect.height);
			i++;
		}
		EImageItem signimageitem = printPlan.getSignimageitem();
		Posinfo pos = signPosinfo;
		// Without a sign area the method returns here, after the items have been written back.
		if( pos == null ) return;
		signimageitem.setX(pos.rect.x);
		signimageitem.setY(pos.rect.y);
		signimageitem.setWidth(pos.rect.width);
		signimageitem.setHeight(pos.rect.height);
	}
	public DBTableModel getOpdbmodel() {
		return dbModel;
	}
	/**
	 * The model is read each time a text box is added or edited, so a later call here affects the
	 * next evaluation.
	 */
	public void setOpdbmodel(DBTableModel opdbmodel) {
		this.dbModel = opdbmodel;
	}
	
}
