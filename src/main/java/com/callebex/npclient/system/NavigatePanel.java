/*
 * Builds the main navigation screen from a left tree panel, a center panel and a right panel,
 * placed by NavigatePanelLayoutManager through the LEFT, CENTER and RIGHT constraints. Selecting
 * or clicking in the group tree puts centerpanel in the center slot and paints the chosen group,
 * while the report-directory tree swaps in rptcentListPane instead. Two mouse-drag listeners
 * resize neighbouring panels within minimum widths, and after each drag the widths are written to
 * the shared MainPanelPositionHelper that the layout manager reads back. The constructor sets the
 * layout before adding panels, then creates listeners, and defers the favourites view to the event
 * thread.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.runop.Opgroup;
import com.callebex.npclient.util.DragbyMouseCondition;
import com.callebex.npclient.util.DragbyMouseListener;
import com.callebex.npserver.pushplat.client.BackgroundRunner;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 客户端管理主界面面板,添加树型菜单和右边算法组定制界面表格.
 * 
 *
 */
public class NavigatePanel extends JPanel{

	private static final long serialVersionUID = 1L;

	/**
	 * Set before any add call so that the panels' constraint strings reach this manager.
	 */
	protected NavigatePanelLayoutManager layout;

	protected CenterPanel centerpanel = new CenterPanel();
	
	/**
	 * Takes centerpanel's slot while a report directory is shown.
	 */
	Rptcentlistpane rptcentListPane = new Rptcentlistpane();
	
	protected LeftPanel leftPanel = new LeftPanel();
	
	private RightPanel rightPanel = new RightPanel();
	
	//判断功能点是否重启
	public boolean needreboot = false;

	/**
	 * initListeners creates dragListener, which the tree handlers dereference when swapping the
	 * center component.
	 */
	public NavigatePanel() {
		super();
		
		//初始化布局
		layout = new NavigatePanelLayoutManager();
		this.setLayout(layout);
		
		//初始化面板
		initPanels();
		
		//初始化事件监听
		initListeners();
		
		//延时加载常用功能状态及定制界面
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				// Runs after the constructor returns, on the event thread.
				showFavorite();
			}
		});
		
		BackgroundRunner.runThread(rightPanel);
	}
	
	private void initPanels(){
		this.addLeftPanel();
		this.addCenterPanel();
		this.addRightPanel();
	}
	
	/**
	 * 初始化面板之间的事件监听
	 */
	private void initListeners(){
		//初始化左边和中间面板之间的拖拽事件
		this.initLeftDrag();
		
		//初始化中间和右边面件之间的拖拽事件
		this.initCenterDrag();
		
		//左边树Tree点击事件
		this.leftPanel.getTree().addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click that also changes the selection runs showGroupTable twice, once here and
				// once through GroupSelectionListener.
				showGroupTable();
			}
		});
		
		//报表中心树点击事件
		this.leftPanel.getTreerptdir().addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				showRptcentTable();
			}
		});
	}
	
	
	/**
	 * Same shared instance the layout manager gets, so widths stored here drive its next layout.
	 */
	private MainPanelPositionHelper positionHelper = MainPanelPositionHelper.get();
	
	private DragFinishCallbackIF dragFinishCallback = new DragFinishCallbackIF(){

		@Override
		public void doCallbackAfterDrag() {
			//当拖动结束后,记录当前各面板的宽度
			positionHelper.setLeftWidth(leftPanel.getWidth());
			positionHelper.setCenterWidth(centerpanel.getWidth());
			positionHelper.setRightWidth(rightPanel.getWidth());
		}
		
	};
	
	/**
	 * 中间面板和右边面板之间增加拖拽
	 */
	private void initCenterDrag() {
		// A second listener on this same panel; both receive every mouse event here. Dragging
		// stops once center is 220 px or less or right is 180 px or less.
		DragbyMouseListener dragListener = new DragbyMouseListener(DragbyMouseListener.DragType_Horizontal);
		dragListener.setLeft(centerpanel);
		dragListener.setRight(rightPanel);
		dragListener.setleftDragCondition(new DragbyMouseCondition(){
			@Override
			public boolean canDrag() {
				//最小拉到220
				if(centerpanel.getWidth() <= 220)
					return false;
				return true;
			}
		});
		dragListener.setrightDragCondition(new DragbyMouseCondition(){
			@Override
			public boolean canDrag() {
				//最小拉到180
				if(rightPanel.getWidth() <= 180)
					return false;
				return true;
			}
		});
		dragListener.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		dragListener.setDragCallback(dragFinishCallback);
		this.addMouseListener(dragListener);
		this.addMouseMotionListener(dragListener);
	}

	/**
	 * @category 初始化窗口拖动相关事件监听器
	 */
	private DragbyMouseListener dragListener;
	/**
	 * Left stops at 180 px and center at 220 px.
	 */
	private void initLeftDrag() {
		dragListener = new DragbyMouseListener(DragbyMouseListener.DragType_Horizontal);
		dragListener.setLeft(leftPanel);
		dragListener.setRight(centerpanel);
		dragListener.setleftDragCondition(new DragbyMouseCondition(){
			@Override
			public boolean canDrag() {
				//最小拉到180
				if(leftPanel.getWidth() <= 180)
					return false;
				return true;
			}
		});
		dragListener.setrightDragCondition(new DragbyMouseCondition(){
			@Override
			public boolean canDrag() {
				//最小拉到220
				if(centerpanel.getWidth() <= 220)
					return false;
				return true;
			}
		});
		dragListener.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		dragListener.setDragCallback(dragFinishCallback);
		this.addMouseListener(dragListener);
		this.addMouseMotionListener(dragListener);
	}
	
	/**
	 * 加入右边面板
	 */
	private void addRightPanel(){
		rightPanel.setBorder(BorderFactory.createEmptyBorder());
		this.add(rightPanel,NavigatePanelLayoutManager.RIGHT);
	}
	
	/**
	 * 加入中间面板
	 */
	private void addCenterPanel(){
		this.centerpanel.setBorder(BorderFactory.createEmptyBorder());
		this.add(this.centerpanel, NavigatePanelLayoutManager.CENTER);
	}
	
	/**
	 * 判断功能点是否重启
	 */
	public boolean needreboot(){
		// Shows the warning dialog when the flag is set.
		if(needreboot){
			CMessageDialog.warnMessage(Clientframe.getClientframe(), "警告","服务已重启,请退出系统重新登录!");
			return true;
		}
		return false;
	}

	/**
	 * 根据算法组绘制中间定制界面
	 * @param groupnode
	 */
	public void updateViewTable(Opgroup groupnode){
		centerpanel.paintViewTable(groupnode);
	}
	
	/**
	 * 加入左边的树形菜单
	 */
	private void addLeftPanel(){
		this.add(this.leftPanel, NavigatePanelLayoutManager.LEFT);
		this.leftPanel.setBorder(BorderFactory.createEmptyBorder());
		// This selection listener calls showGroupTable.
		leftPanel.setSelectionListener(new GroupSelectionListener());
		//增加报表中心树listener
		leftPanel.addRpttreelistener(new RptcentdirSelectionListener());
	}
	
	/**
	 * 树选择事件
	 *
	 */
	class GroupSelectionListener implements TreeSelectionListener{
		public void valueChanged(TreeSelectionEvent e) {
			showGroupTable();
		}
	}
	
	/**
	 * 显示当前用户常用功能
	 */
	public void showFavorite(){
		Opgroup favgroup = NpopManager.getInst().getFavgroup();
		this.centerpanel.paintViewTable(favgroup);
	}
	
	/**
	 * @category 清除定制表格
	 */
	public void clearTable(){
		centerpanel.clearViewTable();
	}

	public CenterPanel getCenterpanel() {
		return centerpanel;
	}
	
	/**
	 * Splits the width into quarters: at 1000 px, left and right get 250 and center 500, with the
	 * right bottom height at half the panel height. The values are saved before layout is redone.
	 */
	public void resizeByDefault(){
		this.positionHelper.setUsedDefinition(true);
		int eachw = this.getWidth()/4;
		this.positionHelper.setLeftWidth(eachw);
		this.positionHelper.setRightWidth(eachw);
		this.positionHelper.setCenterWidth(this.getWidth()-eachw - eachw);
		this.positionHelper.setRightbottomHeight(this.getHeight()/2);
		this.positionHelper.savePositionsToProperties();
		this.rightPanel.resetDividePosition();
		
		this.invalidate();
		this.validate();
		this.repaint();
	}
	
	/**
	 * 报表中心树listener
	 *
	 */
	class RptcentdirSelectionListener implements TreeSelectionListener{
		public void valueChanged(TreeSelectionEvent e) {
			showRptcentTable();
		}
	}
	/**
	 * Does nothing unless the selected node holds an RptcentdirWrap.
	 */
	private void showRptcentTable(){
		TreePath tp = this.leftPanel.getTreerptdir().getSelectionPath();
		if(tp==null || tp.getLastPathComponent()==null)
			return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
		if(!(node.getUserObject() instanceof RptcentdirWrap))
			return;
		RptcentdirWrap rpt = (RptcentdirWrap)node.getUserObject();
		
		remove(this.centerpanel);
		// The layout manager does nothing on remove, so this add is what makes it track the list
		// pane as center.
		this.add(rptcentListPane, NavigatePanelLayoutManager.CENTER);
		rptcentListPane.bind(rpt);
		// Only the left splitter is retargeted to the list pane.
		this.dragListener.setRight(this.rptcentListPane);
		
		//刷新中间panel
		this.invalidate();
		this.validate();
		this.repaint();
	}
	
	/**
	 * 显示算法组表格
	 */
	private void showGroupTable(){
		//先移除报表中心面板，然后添加算法组编辑面板
		remove(this.rptcentListPane);
		this.add(this.centerpanel, NavigatePanelLayoutManager.CENTER);
		this.dragListener.setRight(this.centerpanel);
		
		//刷新中间panel
		this.invalidate();
		this.validate();
		this.repaint();
		
		TreePath tp = this.leftPanel.getTree().getSelectionPath();
		if(tp == null){return;}
		Object o = tp.getLastPathComponent();
		if(o instanceof DefaultMutableTreeNode){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)o;
			Object obj = node.getUserObject();
			if(obj instanceof Opgroup){
				Opgroup group = (Opgroup)node.getUserObject();
				if(obj == NpopManager.getInst().getTopgroup()){
					showFavorite();
				}else if(group.getGroupname().equals("常用功能")){
					showFavorite();
				}else{
					if(group.getOpnodes().size() == 0){
						clearTable();
					}else{
						updateViewTable(group);
					}
				}
			}
		}
	}
}
