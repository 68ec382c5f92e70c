/*
 * Manages a page divided into nested SplitableRect areas. As a LayoutManager2 it fits the root
 * area to the container and lays out the tree, and an inner mouse handler lets the user select
 * areas and drag split bars, keeping each side at least a minimum distance wide. As a
 * DropTargetListener it takes dragged component names, creates the component or reuses a cached
 * one, and places it in the area under the pointer, folding it into a multi-tab page where the
 * rules allow. Component events pass through a CompEventForwarder into fireCompEvent, which runs
 * the registered methods for the "前" event, then the event, then the "后" event, then manager
 * listeners, and stops at the first nonzero result. The container field is set only by
 * layoutContainer, so methods that use it without a null check rely on a layout having already
 * run.
 */
package com.callebex.npclient.splitpage.comp;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.splitpage.event.AfterpageinitEvent;
import com.callebex.npclient.splitpage.event.Checkevent;
import com.callebex.npclient.splitpage.event.CompEventDefine;
import com.callebex.npclient.splitpage.method.CompmethodDefine;
import com.callebex.npclient.splitpage.pane.DesignableToolbar;
import com.callebex.npclient.splitpage.pane.SplitableRect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.apache.log4j.Category;

/**
 * 用于分页的界面块管理器
 * 
 */
public class SpcompManager implements ISpCompmanager, LayoutManager2,
		DropTargetListener {
	Category logger = Category.getInstance(SpcompManager.class);

	/**
	 * Root of the split tree. Every hit test, area lookup and selection goes through it, and the
	 * splitWholepage methods replace it with a new parent.
	 */
	SplitableRect rootrect = null;
	// 当前拖拽操作的目标
	SelectedObject dragSelected = null;
	/**
	 * Split bar bounds captured in mousePressed. mouseDragged measures the pointer offset from
	 * this press state, not from the previous drag event.
	 */
	Rectangle dragStartRect = null;
	/**
	 * Pointer position at press time, the origin for every drag offset until mouseReleased clears
	 * dragSelected.
	 */
	Point dragStartPoint = null;
	// 监听每个元件的事件
	Vector<CompEventForwarder> complisteners = new Vector<CompEventForwarder>();
	// 在该页面上定义的所有方法
	Vector<CompmethodDefine> methods = new Vector<CompmethodDefine>();
	// 该页面上出现的元件
	HashMap<String, ISppaneComponent> compCache = new HashMap<String, ISppaneComponent>();
	// 界面块被选中事件
	ISplitbarselected splitbarlistener;
	// 元件被选中时事件
	ICompselectListener compselectListener;
	// 根级工具栏命令
	ToolbarcmdItem rootcmditem = new ToolbarcmdItem();
	// 可设计的工具栏容器
	DesignableToolbar designabletoolbar = null;

	/**
	 * Consulted last in fireCompEvent. The first listener to return nonzero ends the chain.
	 */
	Vector<ICompmanagerListener> managerListeners = new Vector<ICompmanagerListener>();

	// 运行模式
	boolean runMode = false;

	/**
	 * The container is not known yet. It is captured on the first layoutContainer call.
	 */
	public SpcompManager(SplitableRect rootrect) {
		this.rootrect = rootrect;
	}

	/**
	 * Called when a component is added with an area as constraint, for example from createAddcomp.
	 * Only the click-to-select listener is attached here. Positions come from rootrect during
	 * layoutContainer.
	 */
	public void addLayoutComponent(Component comp, Object desc) {
		SplitableRect rect = (SplitableRect) desc;
		addEditcomplistener((JComponent) comp);
	}

	public float getLayoutAlignmentX(Container target) {
		return rootrect.getLeft();
	}

	public float getLayoutAlignmentY(Container target) {
		return rootrect.getTop();
	}

	public void invalidateLayout(Container target) {
	}

	/**
	 * Container size minus twice the root's left offset in width and twice its top offset in
	 * height. For example, an 800x600 container with the root at (10,5) gives 780x590.
	 * preferredLayoutSize returns the same value.
	 */
	public Dimension maximumLayoutSize(Container target) {
		int width = target.getSize().width;
		int height = target.getSize().height;
		int w = width - rootrect.getLeft() - rootrect.getLeft();
		int h = height - rootrect.getTop() - rootrect.getTop();
		return new Dimension(w, h);

	}

	public void addLayoutComponent(String name, Component comp) {

	}

	/**
	 * Set by layoutContainer. It is used by refresh, applyCursor, drag feedback, component
	 * insertion and removal, and the whole-page splits.
	 */
	Container container = null;
	/**
	 * 用来分隔块时，处理拖拽效果
	 */
	ContainerMouseHandler containerHandler = null;
	/**
	 * Non-null while one component fills the page. compMax toggles it, and layoutContainer and
	 * paintSelectrect read it.
	 */
	ISppaneComponent maximizedComp = null;

	public void layoutContainer(Container parent) {
		// 把container的mouseevent, mousemotionevent转为拖拽
		this.container = parent;
		// The mouse handler is attached only on the first layout, so repeated layouts do not stack
		// duplicate listeners on the container.
		if (containerHandler == null) {
			containerHandler = new ContainerMouseHandler();
			parent.addMouseListener(containerHandler);
			parent.addMouseMotionListener(containerHandler);
		}
		// While a component is maximized, only its area is stretched over the whole parent and
		// laid out. The rest of the tree is not re-bounded.
		if (maximizedComp != null) {
			// 如果有元件最大化，此时只显示最大化的元件
			Rectangle r = new Rectangle();
			parent.getBounds(r);
			SplitableRect area = this.rootrect
					.searchSplitablerectByname(maximizedComp.getCompname());
			area.setBounds(0, 0, r.width, r.height);
			area.layoutContainer(parent);
		} else {
			// Normal case: the root covers the parent from its origin and then lays out its
			// subtree.
			Dimension size = parent.getSize();
			this.rootrect.setBounds(0, 0, size.width, size.height);
			this.rootrect.layoutContainer(parent);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return rootrect.getMinimumsize();
	}

	public Dimension preferredLayoutSize(Container parent) {
		return maximumLayoutSize(parent);
	}

	public SplitableRect getRootrect() {
		return rootrect;
	}

	/**
	 * 重新刷新页面
	 */
	void refresh() {
		// Needs container to be set, so refresh only works after the first layout.
		layoutContainer(this.container);
		this.container.repaint();
	}

	void applyCursor(Cursor cursor) {
		this.container.setCursor(cursor);
	}

	/**
	 * Turns mouse events on the page container into area selection, cursor feedback over split
	 * bars, and split bar dragging. dragSelected carries the drag state from press, through drag,
	 * to release.
	 */
	class ContainerMouseHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			SelectedObject selection = rootrect.onMouseover(e.getPoint());
			if (selection.selecttype == SelectedObject.TYPE_NOTHIT) {
				return;
			}
			// In run mode, areas whose split is not movable cannot be selected by clicking. In
			// design mode, any area that is hit can be.
			if (selection.selectedrect.isSplitmoveable() == false && runMode) {
				return;
			}
			rootrect.clearSelected();
			selection.selectedrect.setSelected(true);
			refresh();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			SelectedObject selection = rootrect.onMouseover(e.getPoint());
			// Any hit is selected before the split bar check, so a press on an area body still
			// selects it. The split bar listener is notified even on a miss, with whatever rect
			// onMouseover returned.
			if (selection.selecttype != SelectedObject.TYPE_NOTHIT) {
				rootrect.clearSelected();
				selection.selectedrect.setSelected(true);
			}
			if (splitbarlistener != null) {
				splitbarlistener.onSelected(selection.selectedrect);
			}
			// Only a press on a split bar starts a drag. Other presses leave dragSelected as it
			// was.
			if (selection.selecttype != SelectedObject.TYPE_SPLITBAR) {
				return;
			}
			if (selection.selectedrect.isSplitmoveable() == false && runMode) {
				dragSelected = null;
				return;
			}
			// mouseDragged reads these three values. mouseReleased ends the drag by clearing
			// dragSelected.
			dragSelected = selection;
			dragStartRect = new Rectangle(selection.selectedrect
					.getSplitbarrect());
			dragStartPoint = new Point(e.getPoint());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dragSelected = null;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// Cursor feedback applies only while not dragging. A vertical bar gets N_RESIZE, a
			// horizontal bar gets W_RESIZE, and anything else, including a locked bar in run mode,
			// gets the default cursor.
			if (dragSelected == null) {
				SelectedObject selection = rootrect.onMouseover(e.getPoint());
				if (selection.selecttype == SelectedObject.TYPE_SPLITBAR) {
					if (selection.selectedrect.isSplitmoveable() == false
							&& runMode) {
						applyCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						return;
					}
					if (selection.selectedrect.getSplitdirection() == SplitableRect.VERTICAL_BAR) {
						applyCursor(Cursor
								.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					} else {
						applyCursor(Cursor
								.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					}
				} else {
					applyCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragSelected == null) {
				return;
			}
			// The new bar centre is the start centre plus the pointer offset, clamped so both
			// sides keep getMinsplitdistance. Example: area top 0, height 400, minimum 50, bar at
			// y 195 with height 10, drag +250. The centre becomes 200+250=450, which is clamped to
			// 400-50=350.
			if (dragSelected.selectedrect.getSplitdirection() == SplitableRect.VERTICAL_BAR) {
				int offset = e.getPoint().y - dragStartPoint.y;
				int separatePos = dragStartRect.y + dragStartRect.height / 2
						+ offset;
				// 检测是否小于可分隔的最小距离
				if (separatePos - dragSelected.selectedrect.getTop() < dragSelected.selectedrect
						.getMinsplitdistance()) {
					separatePos = dragSelected.selectedrect.getTop()
							+ dragSelected.selectedrect.getMinsplitdistance();
				}
				if (dragSelected.selectedrect.getTop()
						+ dragSelected.selectedrect.getHeight() - separatePos < dragSelected.selectedrect
						.getMinsplitdistance()) {
					separatePos = dragSelected.selectedrect.getTop()
							+ dragSelected.selectedrect.getHeight()
							- dragSelected.selectedrect.getMinsplitdistance();
				}
				// resetSplitpos takes a position relative to the area's top, not an absolute
				// container coordinate.
				separatePos -= dragSelected.selectedrect.getTop();
				dragSelected.selectedrect.resetSplitpos(separatePos);
				// Layout and repaint come first, so the children already have their new bounds
				// when their editors are revalidated.
				refresh();
				validateChildren();

				if (splitbarlistener != null) {
					splitbarlistener.onSelected(dragSelected.selectedrect);
				}
			} else {
				// Same clamping along x for horizontal bars, relative to the area's left edge.
				int offset = e.getPoint().x - dragStartPoint.x;
				int separatePos = dragStartRect.x + dragStartRect.width / 2
						+ offset;
				// 检测是否小于可分隔的最小距离
				if (separatePos - dragSelected.selectedrect.getLeft() < dragSelected.selectedrect
						.getMinsplitdistance()) {
					separatePos = dragSelected.selectedrect.getLeft()
							+ dragSelected.selectedrect.getMinsplitdistance();
				}
				if (dragSelected.selectedrect.getLeft()
						+ dragSelected.selectedrect.getWidth() - separatePos < dragSelected.selectedrect
						.getMinsplitdistance()) {
					separatePos = dragSelected.selectedrect.getLeft()
							+ dragSelected.selectedrect.getWidth()
							- dragSelected.selectedrect.getMinsplitdistance();
				}
				separatePos -= dragSelected.selectedrect.getLeft();
				dragSelected.selectedrect.resetSplitpos(separatePos);
				refresh();
				validateChildren();

				if (splitbarlistener != null) {
					splitbarlistener.onSelected(dragSelected.selectedrect);
				}
			}
		}

		/**
		 * Only the two direct children of the dragged split are validated. A child area without a
		 * component is skipped.
		 */
		private void validateChildren() {
			SplitableRect child = dragSelected.selectedrect.getChild(0);
			if (child != null && child.getComp() != null) {
				JComponent editcomp = child.getComp().getEditcomp();
				editcomp.validate();
			}
			child = dragSelected.selectedrect.getChild(1);
			if (child != null && child.getComp() != null) {
				JComponent editcomp = child.getComp().getEditcomp();
				editcomp.validate();
			}
		}
	}

	/**
	 * Detaches the shared selectListener that addEditcomplistener attached.
	 */
	public void removeLayoutComponent(Component comp) {
		((JComponent) comp).removeMouseListener(selectListener);
	}

	/**
	 * 绘制分隔栏
	 */
	public void paintBar(Graphics2D g) {
		this.rootrect.paintSplitbar(g);
	}

	/**
	 * 绘制出被选中的矩形
	 */
	public void paintSelectrect(Graphics2D g) {
		// While maximized, the maximized area is marked selected and outlined in place of the
		// normal selection.
		if (maximizedComp != null) {
			SplitableRect area = this.rootrect
					.searchSplitablerectByname(maximizedComp.getCompname());
			area.setSelected(true);
			g.setColor(Color.blue);
		
			g.drawRect(area.getLeft(), area.getTop(), area.getWidth(),
					area.getHeight());
		} else {
			SplitableRect selected = getSelectedrect();
			if (selected == null) {
				return;
			}
			g.setColor(Color.blue);
			g.drawRect(selected.getLeft(), selected.getTop(),
					selected.getWidth(), selected.getHeight());
		}
	}

	public SplitableRect getSelectedrect() {
		return this.rootrect.getSelectedrect();
	}

	public void clearSelected() {
		this.rootrect.clearSelected();
	}

	/**
	 * Selects the area holding comp. The area's parent split goes to the split bar listener, and
	 * the component goes to the select listener.
	 */
	public void onCompselected(JComponent comp) {
		this.rootrect.clearSelected();
		SplitableRect selbar = this.rootrect.selectComp(comp);
		if (selbar == null) {
			return;
		}
		SplitableRect partselbar = selbar.getParent();
		if (partselbar != null && splitbarlistener != null) {
			// 选择方块时，给接收者反馈的是其父分隔线，方便对分隔线进行操作
			splitbarlistener.onSelected(partselbar);
		}
		ISppaneComponent comp1 = selbar.getComp();
		if (comp1 != null) {
			// For a multi-tab page, the listener gets the component of the visible tab. If the tab
			// index is outside the area's tab list, for example -1 with no tabs, it gets the tab
			// pane itself.
			if (comp1.getComptype().equals("多标签页")) {
				int selindex = ((JTabbedPane) comp1.getEditcomp())
						.getSelectedIndex();
				if (selindex >= 0 && selindex < selbar.getTabcomps().size()) {
					// 进入多标签页
					comp1 = selbar.getTabcomps().elementAt(
							selindex);
					if (compselectListener != null) {
						compselectListener.selectComp(comp1);
						return;
					}
				}
			}

			if (compselectListener != null) {
				compselectListener.selectComp(comp1);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent
	 * )
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		checkDragAccept(dtde);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent
	 * )
	 */
	public void dragExit(DropTargetEvent dte) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent
	 * )
	 */
	public void dragOver(DropTargetDragEvent dtde) {
		checkDragAccept(dtde);

	}

	/**
	 * Shared by dragEnter and dragOver. A copy is accepted only when the first flavor is named
	 * "元件", the named component is not yet placed on the page, and the area under the pointer can
	 * hold it.
	 */
	void checkDragAccept(DropTargetDragEvent dtde) {
		DataFlavor flavor = dtde.getTransferable().getTransferDataFlavors()[0];
		if (!flavor.getHumanPresentableName().equals("元件")) {
			dtde.rejectDrag();
			return;
		}
		String compname = "";
		try {
			compname = (String) dtde.getTransferable().getTransferData(flavor);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (this.rootrect.searchCompbyname(compname) != null) {
			// 不许重复加入
			dtde.rejectDrag();
			return;
		}
		// The component is created and cached during the drag so that its type can be checked.
		// createAddcomp later finds it in compCache on drop.
		ISppaneComponent comp = compCache.get(compname);
		if (comp == null) {
			comp = CompFactory.createComp(compname);
			compCache.put(compname, comp);
		}
		SelectedObject obj = this.rootrect.onMouseover(dtde.getLocation());
		if (obj.selecttype != SelectedObject.TYPE_RECT) {
			dtde.rejectDrag();
			return;
		}
		// Rules for an occupied area: a multi-tab page takes any component except another
		// multi-tab page, and any other component can only be wrapped by a multi-tab page. An area
		// whose component has an empty type string counts as free.
		if (obj.selectedrect.getComp() != null
				&& !obj.selectedrect.getComp().getComptype().equals("")) {
			if (obj.selectedrect.getComp().getComptype().equals("多标签页")) {
				if (comp.getComptype().equals("多标签页")) {
					dtde.rejectDrag();
					return;
				}
			} else {
				if (!comp.getComptype().equals("多标签页")) {
					dtde.rejectDrag();
					return;
				}
			}
		}

		// Acceptance highlights the target area as feedback, which needs container to be set.
		dtde.acceptDrag(DnDConstants.ACTION_COPY);
		// 激活反映
		clearSelected();
		obj.selectedrect.setSelected(true);
		this.container.repaint();
	}

	/**
	 * 设置界面元件的监听
	 */
	protected void addEditcomplistener(JComponent editcomp) {
		// Every editor shares the single selectListener, so removeLayoutComponent can detach it
		// with one reference.
		editcomp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		editcomp.addMouseListener(selectListener);
	}

	/**
	 * 创建元件并加入到指定区域
	 */
	public ISppaneComponent createAddcomp(String key, SplitableRect dest) {
		try {
			editModified = true;
			ISppaneComponent comp = compCache.get(key);
			// A multi-tab key already in the cache gets a fresh instance under a numbered key, one
			// above the highest suffix among cached multi-tab keys. For example, with "多标签页" and
			// "多标签页.2" cached, the new key is "多标签页.3". Other keys reuse the cached instance.
			if (key.startsWith("多标签页") && comp != null) {
				// 要新建一个新的标签页，因为只有多标签页才允许重复存在。
				int maxtabindex = 0;
				for (String tabpage : compCache.keySet()) {
					if (tabpage.startsWith("多标签页")) {
						int colnindex = Math.max(maxtabindex,
								parseTabIndex(tabpage));
						maxtabindex = colnindex;
					}
				}
				maxtabindex++;
				key += "." + String.valueOf(maxtabindex);
				comp = CompFactory.createComp("多标签页");
				((TabpaneComp) comp).setCompname(key);
				compCache.put(key, comp);
			}

			// An unknown key is created on demand. A null result from CompFactory is logged and
			// returns null.
			if (comp == null) {
				comp = CompFactory.createComp(key);
				if (comp == null) {
					logger.error("无法创建\"" + key + "\"");
					return null;
				}
				compCache.put(key, comp);
			}

			JComponent editcomp = comp.getEditcomp();
			if (editcomp == null) {
				logger.error("元件" + comp + "的编辑控件没有创建");
				return null;
			}
			// Case 1: the destination holds a multi-tab page, so the new editor becomes another
			// tab and no title bar is created.
			if (dest.getComp() != null
					&& dest.getComp().getComptype().equals("多标签页")) {
				// 表明它处于多标签页中
				JTabbedPane jtabbedPane = (JTabbedPane) dest.getComp()
						.getEditcomp();
				jtabbedPane.addTab(comp.getTitle(), editcomp);
				dest.addTabcomp(comp);
				addEditcomplistener(editcomp);
				addComplistener(comp);
				return comp;
			}
			// Case 2: a multi-tab page dropped on an occupied area takes over the area, and the
			// old component moves in as a tab. The old editor and title bar leave the container
			// before the tab pane is added with the area as constraint.
			if (dest.getComp() != null
					&& comp.getComptype().equals("多标签页")) {
				// 表明它本身是一个多标签页，原有元件要放入该多标签页内。
				ISppaneComponent orgcomp = dest.getComp();
				JComponent orgeditcomp = orgcomp.getEditcomp();
				dest.setComp(comp);
				JTabbedPane jtabbedPane = (JTabbedPane) comp.getEditcomp();
				jtabbedPane.addTab(orgcomp.getTitle(), orgeditcomp);
				dest.addTabcomp(orgcomp);
				this.container.remove(orgeditcomp);
				this.container.remove(orgcomp.getTitlebar());

				this.container.add(jtabbedPane, dest);
				this.container.invalidate();
				this.container.validate();
				this.container.repaint();
				return comp;
			}

			// Case 3: any other component dropped on an occupied area is refused.
			if (dest.getComp() != null) {
				logger.error("已有元件，不能重复加入");
				return null;
			}
			// Case 4: an empty area gets the component, a title bar with its own click listener
			// (not added for a multi-tab page), and a second click listener on the editor.
			dest.setComp(comp);
			addComplistener(comp);
			ComptitleBar titlebar = new ComptitleBar(comp);
			comp.setTitlebar(titlebar);
			titlebar.addMouseListener(new TitleClickListener(comp));
			if (!comp.getComptype().equals("多标签页") && this.container != null) {
				this.container.add(titlebar);
			}
			editcomp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// 点击元件后，取得焦点
			editcomp.addMouseListener(new CompClickListener());

			// dest now holds comp, so this removes the editor if it is already present in the
			// container. The add that follows then registers it once, with the area as constraint.
			if (dest.getComp() != null && this.container != null) {
				this.container.remove(dest.getComp().getEditcomp());
			}
			if (this.container != null) {
				this.container.add(editcomp, dest);
			}
			// In run mode, no area stays highlighted after an insertion.
			if (runMode) {
				rootrect.clearSelected();
			}
			if (this.container != null) {
				this.container.invalidate();
				this.container.validate();
				this.container.repaint();
			}
			return comp;
		} catch (Exception e) {
			logger.error("error", e);
			return null;
		}
	}

	/**
	 * Returns the integer after the last dot, or 0 when there is no dot or the suffix does not
	 * parse. For example, "x.12" gives 12 and "x.a" gives 0.
	 */
	private int parseTabIndex(String s) {
			int pos = s.lastIndexOf(".");
			if (pos >= 0) {
				s = s.substring(pos + 1);
				int ret = 0;
				try {
					ret = Integer.parseInt(s);
				} catch (Exception ex) {
					ret = 0;
				}
				return ret;
			}
			return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent
	 * )
	 */
	public void drop(DropTargetDropEvent dtde) {
		// Hit-tests the drop point again and hands the transferred string to createAddcomp. Drops
		// outside an area body are ignored.
		SelectedObject obj = this.rootrect.onMouseover(dtde.getLocation());
		if (obj.selecttype != SelectedObject.TYPE_RECT) {
			return;
		}
		String key = "";
		DataFlavor dataFlavors[] = dtde.getTransferable()
				.getTransferDataFlavors();
		try {
			key = (String) dtde.getTransferable().getTransferData(
					dataFlavors[0]);
			createAddcomp(key, obj.selectedrect);
		} catch (Exception e) {
			logger.error("Error", e);
			return;
		}

	}

	/**
	 * Shared instance attached by addEditcomplistener and detached in removeLayoutComponent.
	 * createAddcomp adds a separate, unshared instance to each new editor.
	 */
	CompClickListener selectListener = new CompClickListener();

	/**
	 * In design mode, pressing on an editor selects its area and refreshes. In run mode, presses
	 * reach only the editor itself.
	 */
	class CompClickListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (runMode) {
				return;
			}
			JComponent comp = (JComponent) e.getSource();
			onCompselected(comp);
			refresh();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent
	 * )
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {

	}

	/**
	 * 删除选择的元件
	 */
	public void removeComponent() {
		// For a multi-tab page with tabs, only the currently selected tab is removed and the pane
		// stays. Otherwise the editor and title bar leave the container and the area is emptied.
		editModified = true;
		SplitableRect selected = getSelectedrect();
		if (selected == null || selected.getComp() == null) {
			return;
		}
		if (selected.getComp().getComptype().equals("多标签页")) {
			JTabbedPane jtabbedpane = (JTabbedPane) selected.getComp()
					.getEditcomp();
			if (jtabbedpane.getTabCount() > 0) {
				int itemindex = jtabbedpane.getSelectedIndex();
				jtabbedpane.removeTabAt(itemindex);
				selected.removeTabcomp(itemindex);
				return;
			}
		}
		container.remove(selected.getComp().getEditcomp());
		container.remove(selected.getComp().getTitlebar());
		selected.removeComponent();
	}

	public void addComplistener(ISppaneComponent comp) {
		// The forwarder registers itself on comp in its constructor, so this call alone routes
		// comp's events into the manager.
		CompEventForwarder listener = new CompEventForwarder(comp);
		complisteners.add(listener);
	}
	
	public void removeComplistener(ISppaneComponent comp){
		// Changes only the manager's list. Nothing is called on the component itself.
		CompEventForwarder listener = this.findComplistener(comp);
		if(listener != null){
			complisteners.remove(listener);
		}
	}

	/**
	 * Matches by identity, not equals.
	 */
	CompEventForwarder findComplistener(ISppaneComponent comp) {
		for (CompEventForwarder one : complisteners) {
			if (one.comp == comp) {
				return one;
			}
		}
		return null;
	}

	class CompEventForwarder implements IComplistener {
		ISppaneComponent comp;

		CompEventForwarder(ISppaneComponent comp) {
			this.comp = comp;
			comp.addComplistener(this);
		}

		/**
		 * Maximize and minimize requests are handled by the manager and return 0 without reaching
		 * registered methods. Every other event goes to fireCompEvent with the source component.
		 */
		public int compEvent(CompEventDefine event) {
			// 过滤元件最大化与元件最小化事件，这是分页管理所要控制的逻辑，优先级设为最高。
			if (event.getEventname().equals("元件最大化")) {
				String compname = event.getParamvalue("元件名");
				compMax(compname);
				return 0;
			}
			if (event.getEventname().equals("元件最小化")) {
				String compname = event.getParamvalue("元件名");
				compMin(compname);
				return 0;
			}
			return fireCompEvent(comp, event);
		}
		
	}

	/**
	 * The cursor events return at once. For any other event "X", methods registered under "X前",
	 * then "X", then "X后" run, and then manager listeners get the original event. The before and
	 * after events are Checkevent copies sharing the original params, and the first nonzero return
	 * skips all later stages.
	 */
	public int fireCompEvent(ISppaneComponent comp, CompEventDefine event) {
		if (event.getEventname().equals("设置等待光标")) {
			setWaitcursor();
			return 0;
		}
		if (event.getEventname().equals("设置普通光标")) {
			setDefaultcursor();
			return 0;
		}
		// 依次预处理前事件，事件，后事件
		CompEventDefine evbefore = new Checkevent(event.getEventname() + "前");
		evbefore.setParams(event.getParams());
		int ret = this.dispatchCompEvent(comp, evbefore);
		if (ret != 0) {
			return ret;
		}
		ret = this.dispatchCompEvent(comp, event);
		if (ret != 0) {
			return ret;
		}

		evbefore = new Checkevent(event.getEventname() + "后");
		evbefore.setParams(event.getParams());
		ret = this.dispatchCompEvent(comp, evbefore);
		if (ret != 0) {
			return ret;
		}
		// 触发管理器监听
		ret = this.fireCompmanagerEvent(comp, event);
		if (ret != 0) {
			return ret;
		}
		return 0;
	}

	public int fireStopeditevent() {
		return 0;
	}

	/**
	 * Looks up the methods registered for this event name and this component's name. If there are
	 * none, the result is 0. Otherwise the methods run in registration order until one returns
	 * nonzero.
	 */
	int dispatchCompEvent(ISppaneComponent comp, CompEventDefine event) {
		EventMethodRegistry otherregistry = eventRegistry.get(event
				.getEventname());
		if (otherregistry != null) {
			Vector<CompmethodDefine> othermethods = otherregistry
					.getCompMethods(comp.getCompname());
			if (othermethods != null) {
				// 触发当前视图元件监听
				for (CompmethodDefine one : othermethods) {
					int ret = one.onCompevent(comp, event);
					if (ret != 0) {
						return ret;
					}
				}
			}
		}

		return 0;
	}

	public ISppaneComponent getComp(String key) {
		// Searches the live area tree, not compCache, so components that are cached but not placed
		// are not found.
		return rootrect.searchCompbyname(key);
	}

	public Vector<CompmethodDefine> getMethods() {
		return methods;
	}

	public CompmethodDefine getMethod(String methodname) {
		// Linear scan. If several methods share a name, the first one added wins.
		for (CompmethodDefine one : methods) {
			if (one.getMethodname().equals(methodname)) {
				return one;
			}
		}
		return null;
	}

	public void addMethod(CompmethodDefine m) {
		editModified = true;
		methods.add(m);
		m.installMethod(this);
	}

	public Vector<ISppaneComponent> getComps() {
		// Built fresh from the area tree on each call, so later changes to the returned Vector do
		// not affect the page.
		Vector<ISppaneComponent> comps = new Vector<ISppaneComponent>();
		rootrect.allComps(comps);
		return comps;
	}

	/**
	 * 设置可拖拽边线侦听器
	 */
	public void setSplitbarlistener(ISplitbarselected l) {
		this.splitbarlistener = l;
	}

	public void propsChanged() {
		editModified = true;
		this.container.invalidate();
		this.container.validate();
		this.container.repaint();
	}

	/**
	 * Inserts the item by its dotted code under the root item, then rebuilds the buttons.
	 * designabletoolbar must be set first.
	 */
	public void addToolbarcmdItem(ToolbarcmdItem item) {
		editModified = true;
		insertToolbarItem(item, this.rootcmditem.getChildren(), 0);
		this.designabletoolbar.placeButton(this);
	}

	/**
	 * Walks the dotted code one segment per level. While the prefix at this level differs from the
	 * full code, it descends into the sibling with that prefix. An item with no matching parent
	 * lands at the current level. For example, code "1.2" at level 0 has prefix "1"; if a sibling
	 * "1" exists, the walk recurses into its children at level 1, where the prefix equals the
	 * code.
	 */
	private void insertToolbarItem(ToolbarcmdItem item,
			Vector<ToolbarcmdItem> siblings, int level) {
		editModified = true;
		String parentcode = getParentcode(item.getCode(), level);
		if (!parentcode.equals(item.getCode())) {
			// 不是本级的项，查找上级
			for (ToolbarcmdItem one : siblings) {
				if (one.getCode().equals(parentcode)) {
					// 找到上级了，到下级去
					insertToolbarItem(item, one.getChildren(), level + 1);
					return;
				}
			}
			// 没有上级，自己成为当前级别的一部分
			siblings.add(item);
			return;
		}
		// 找到跟自己同标题的
		for (ToolbarcmdItem one : siblings) {
			if (one.getTitle().equals(item.getTitle())) {
				// 同标题储为其它命令
				one.addOthercommand(item.getCommand(),
						item.getTargetmethodname());
				return;
			}
		}
		siblings.add(item);
	}

	public ToolbarcmdItem getRootcmditem() {
		return rootcmditem;
	}

	public void clearToolbar() {
		editModified = true;
		this.rootcmditem.removeAllchild();
	}

	public void setDesignabletoolbar(DesignableToolbar designabletoolbar) {
		editModified = true;
		this.designabletoolbar = designabletoolbar;
	}

	public void setRootrect(SplitableRect rootrect) {
		this.rootrect = rootrect;
	}

	public void setRootcmditem(ToolbarcmdItem rootcmditem) {
		this.rootcmditem = rootcmditem;
	}

	/**
	 * Replaces the list and installs each method. The event and command registries are left as
	 * they are.
	 */
	public void setMethods(Vector<CompmethodDefine> methods) {
		editModified = true;
		this.methods = methods;
		for (CompmethodDefine me : methods) {
			me.installMethod(this);
		}
	}

	public void recreateToolbar() {
		editModified = true;
		this.designabletoolbar.placeButton(this);
	}

	public int onToolbarcommand(String title, String eventname, String methodname) {
		return fireCommandEvent(new Checkevent(eventname), methodname);
	}

	/**
	 * A null or empty target skips the lookup. A named target that does not exist returns -1.
	 */
	public int fireCommandEvent(CompEventDefine event, String targetmethod) {
		int ret;
		event.getEventname();
		CompmethodDefine method = null;
		if (targetmethod != null && targetmethod.length() > 0) {
			// targetmethod为指定处理该命令的方法
			method = getMethod(targetmethod);
			if (method == null) {
				logger.error("找不到方法" + targetmethod);
				return -1;
			}
		}

		// Saving first asks editors to stop editing. A nonzero result cancels the save.
		if (event.getEventname().equals("命令:保存")) {// 保存先要停止所有编辑
			ret = this.fireStopeditevent();
			if (ret != 0) {
				return ret;
			}
		}
		// 依次预处理前事件，后事件
		CompEventDefine evbefore = new Checkevent(event.getEventname() + "前");
		evbefore.setParams(event.getParams());
		CompEventDefine evafter = new Checkevent(event.getEventname() + "后");
		evafter.setParams(event.getParams());
		// With no target method, the command ends here with 0.
		if (method == null) {
			// 未定义的按钮或事件
			return 0;
		}
		// 对方法里定义的影响元件执行
		for (ISppaneComponent compe : method.getRelatecomps()) {
			ret = this.dispatchCompEvent(compe, evbefore);
			if (ret != 0) {
				return ret;
			}
		}
		for (ISppaneComponent compe : method.getRelatecomps()) {
			ret = dispatchCompEvent(compe, evafter);
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	public void afterInit() {
		CompEventDefine event = new AfterpageinitEvent();
	}

	public void deleteMethod(String methodname) {
		editModified = true;
		// Removes only the first match. Breaking right after the removal avoids continuing to
		// iterate over the modified Vector. Registrations in eventRegistry and commandRegistry
		// remain.
		for (CompmethodDefine one : methods) {
			if (methodname.equals(one.getMethodname())) {
				methods.remove(one);
				break;
			}
		}
	}

	public void setDefaultcursor() {

	}

	public void setWaitcursor() {

	}

	public ICompselectListener getCompselectlistener() {
		return compselectListener;
	}

	public void setCompselectlistener(ICompselectListener l) {
		this.compselectListener = l;
	}

	/**
	 * Splits code on dots and rejoins the first level+1 segments. For example, ("1.2.3", 0) gives
	 * "1" and ("1.2.3", 1) gives "1.2". A code with no more than level+1 segments and no leading
	 * dot comes back unchanged.
	 */
	public static String getParentcode(String code, int level) {
		Vector<String> parts = new Vector<String>();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '.') {
				parts.add(sb.toString());
				sb.delete(0, sb.length());
			} else {
				sb.append(c);
			}
		}
		if (sb.length() > 0) {
			parts.add(sb.toString());
		}
		// A trailing dot leaves the buffer empty, so an empty last segment is added to keep the
		// dot when rejoining. For example, "1." at level 1 stays "1.".
		if (code.endsWith(".")) {
			parts.add("");
		}
		int index = 0;
		sb = new StringBuffer();
		for (String one : parts) {
			if (sb.length() > 0) {
				sb.append(".");
			}
			sb.append(one);
			index++;
			if (index > level) {
				break;
			}
		}
		return sb.toString();
	}

	public int closeWindow() {
		int ret = 0;
		// With an empty target, fireCommandEvent returns 0 here without dispatching to any method.
		ret = fireCommandEvent(new CompEventDefine("命令:关闭"), "");
		return ret;
	}

	public boolean isRunmode() {
		return runMode;
	}

	public void setRunmode(boolean runmode) {
		this.runMode = runmode;
	}

	public void addListener(ICompmanagerListener l) {
		this.managerListeners.add(l);
	}

	/**
	 * Listeners run in the order they were added. The first nonzero result is returned.
	 */
	protected int fireCompmanagerEvent(ISppaneComponent comp,
			CompEventDefine evbefore) {
		int ret = 0;
		for (ICompmanagerListener l : this.managerListeners) {
			ret = l.onEvent(comp, evbefore);
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	/**
	 * For one event name, groups methods by component name. addCompMethod skips a method already
	 * listed for that component, so installing it again adds nothing.
	 */
	class EventMethodRegistry {
		HashMap<String, Vector<CompmethodDefine>> methodsByComp = new HashMap<String, Vector<CompmethodDefine>>();

		public void addCompMethod(String compname, CompmethodDefine method) {
			Vector<CompmethodDefine> methods = methodsByComp.get(compname);
			if (methods == null) {
				methods = new Vector<CompmethodDefine>();
				methodsByComp.put(compname, methods);
			}
			if (methods.contains(method)) {
				return;
			}
			methods.add(method);
		}

		public Vector<CompmethodDefine> getCompMethods(String compname) {
			return methodsByComp.get(compname);
		}
	}

	/**
	 * Maps event name to registry, so lookups key on the event first and then the component name.
	 * It is filled by installCompeventListener and read by dispatchCompEvent and
	 * getMethodeventlist.
	 */
	HashMap<String, EventMethodRegistry> eventRegistry = new HashMap<String, EventMethodRegistry>();

	public void installCompeventListener(String event, String compname,
			CompmethodDefine method) {
		EventMethodRegistry run = eventRegistry.get(event);
		if (run == null) {
			run = new EventMethodRegistry();
			eventRegistry.put(event, run);
		}
		run.addCompMethod(compname, method);
	}

	/**
	 * Builds a two-column table with one row for each (component, event) pair under which the
	 * given method is registered, comparing methods by identity.
	 */
	public DBTableModel getMethodeventlist(CompmethodDefine method) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("compname", "varchar",
				"元件");
		col.setTablecolumnwidth(200);
		cols.add(col);
		col = new DBColumnDisplayInfo("event", "varchar", "事件");
		col.setTablecolumnwidth(100);
		cols.add(col);
		DBTableModel model = new DBTableModel(cols);
		for (String one : eventRegistry.keySet()) {
			EventMethodRegistry run = this.eventRegistry.get(one);
			for (String hosttable : run.methodsByComp.keySet()) {
				for (CompmethodDefine m : run.methodsByComp.get(hosttable)) {
					if (m == method) {
						int row = model.getRowCount();
						model.appendRow();
						model.setItemValue(row, "compname", hosttable);
						model.setItemValue(row, "event", one);
					}
				}
			}
		}
		return model;
	}

	/**
	 * Empties the root area, the listener list, the methods, the toolbar items, the event registry
	 * and the cache. The container's children, maximizedComp, commandRegistry, managerListeners
	 * and editModified are left as they are.
	 */
	public void clearAll() {
		this.rootrect.setComp(null);
		this.rootrect.child[0] = null;
		this.rootrect.child[1] = null;
		this.rootrect.setSplited(false);
		this.complisteners.clear();
		this.methods.clear();
		this.rootcmditem.getChildren().clear();
		this.eventRegistry.clear();
		this.compCache.clear();
	}

	public boolean isEditmodified() {
		return editModified;
	}

	public void setEditmodified(boolean editModified) {
		this.editModified = editModified;
	}

	/**
	 * 用于记录元件是否被更改过
	 */
	boolean editModified = false;

	/**
	 * Clicking a title bar selects its component's area even in run mode, unlike
	 * CompClickListener.
	 */
	class TitleClickListener extends MouseAdapter {
		ISppaneComponent comp;

		public TitleClickListener(ISppaneComponent comp) {
			this.comp = comp;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			onCompselected(comp.getEditcomp());
			container.repaint();
		}

	}

	public String getPagename() {
		return pageName;
	}

	public void setPagename(String pageName) {
		this.pageName = pageName;
	}

	String pageName;

	/**
	 * Wraps the whole page in a new root with a horizontal split (SPLITPOS_ABSOLUTE_LEFTOP,
	 * 100.0). Child 0 is left empty and the old root becomes child 1. Needs container to be set.
	 */
	public void splitWholepageLeftempty() {
		SplitableRect top = new SplitableRect();
		top.doSplit(SplitableRect.HORIZONTAL_BAR, SplitableRect.SPLITPOS_ABSOLUTE_LEFTOP, 100.0);
		top.child[1] = rootrect;
		// Linking the old root back to the new top keeps getParent, used by onCompselected,
		// working for areas under it.
		top.child[1].setParent(top);
		rootrect = top;
		container.invalidate();
		container.validate();
		container.repaint();
		setEditmodified(true);
	}

	/**
	 * Mirror of splitWholepageLeftempty: SPLITPOS_ABSOLUTE_RIGHTBOTTOM, with the old root as child
	 * 0 and child 1 left empty.
	 */
	public void splitWholepageRightempty() {
		SplitableRect top = new SplitableRect();
		top.doSplit(SplitableRect.HORIZONTAL_BAR, SplitableRect.SPLITPOS_ABSOLUTE_RIGHTBOTTOM, 100.0);
		top.child[0] = rootrect;
		top.child[0].setParent(top);
		rootrect = top;
		container.invalidate();
		container.validate();
		container.repaint();
		setEditmodified(true);
	}

	/**
	 * Same wrapping with a vertical split. Child 0 is left empty and the old root becomes child 1.
	 */
	public void splitWholepageTopempty() {
		SplitableRect top = new SplitableRect();
		top.doSplit(SplitableRect.VERTICAL_BAR, SplitableRect.SPLITPOS_ABSOLUTE_LEFTOP, 100.0);
		top.child[1] = rootrect;
		top.child[1].setParent(top);
		rootrect = top;
		container.invalidate();
		container.validate();
		container.repaint();
		setEditmodified(true);
	}

	/**
	 * Vertical split with SPLITPOS_ABSOLUTE_RIGHTBOTTOM. The old root is child 0 and child 1 is
	 * left empty.
	 */
	public void splitWholepageBottomempty() {
		SplitableRect top = new SplitableRect();
		top.doSplit(SplitableRect.VERTICAL_BAR, SplitableRect.SPLITPOS_ABSOLUTE_RIGHTBOTTOM, 100.0);
		top.child[0] = rootrect;
		top.child[0].setParent(top);
		rootrect = top;

		container.invalidate();
		container.validate();
		container.repaint();
		setEditmodified(true);

	}

	/**
	 * Maps command name to methods. registryCommandmethod fills it without duplicates, and
	 * fireSaveevent and getMethodcommands read it.
	 */
	HashMap<String, Vector<CompmethodDefine>> commandRegistry = new HashMap<String, Vector<CompmethodDefine>>();

	public void registryCommandmethod(String command, CompmethodDefine method) {
		Vector<CompmethodDefine> methods = commandRegistry.get(command);
		if (methods == null) {
			methods = new Vector<CompmethodDefine>();
			commandRegistry.put(command, methods);
		}
		if (!methods.contains(method)) {
			methods.add(method);
		}
	}

	public DBTableModel getMethodcommands(CompmethodDefine method) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("command", "varchar",
				"命令");
		cols.add(col);
		DBTableModel model = new DBTableModel(cols);
		for (String one : commandRegistry.keySet()) {
			for (CompmethodDefine m : commandRegistry.get(one)) {
				if (m == method) {
					int row = model.getRowCount();
					model.appendRow();
					model.setItemValue(row, "command", one);
				}
			}
		}
		return model;
	}

	/**
	 * Runs the save command once for each method registered under "命令:保存", targeting it by name.
	 * Each run passes through fireCommandEvent, so the stop-edit step precedes every method. The
	 * first nonzero result stops the loop.
	 */
	public int fireSaveevent() {
		Vector<CompmethodDefine> methods = commandRegistry.get("命令:保存");
		if (methods == null) {
			return 0;
		}
		int ret = 0;

		CompEventDefine event = new CompEventDefine("命令:保存");
		for (CompmethodDefine method : methods) {
			ret = fireCommandEvent(event, method.getMethodname());
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	/**
	 * Acts as a toggle. With nothing maximized, the editor moves to the front of its parent's
	 * z-order, the tree is hidden, and only this component is shown and selected. Any call while
	 * something is maximized restores the page and moves the named editor to z-order index min(3,
	 * count-1), for example 1 with two children.
	 */
	public void compMax(String compname) {
		ISppaneComponent area = this.rootrect.searchCompbyname(compname);
		if (area == null) {
			return;
		}
		JComponent comp = area.getEditcomp();
		if (maximizedComp == null) {
			// 最大化
			comp.getParent().setComponentZOrder(comp, 0);
			maximizedComp = area;
			this.rootrect.setVisible(false);
			maximizedComp.setVisible(true);
			this.rootrect.selectComp(comp);
		} else {
			// 恢复
			comp.getParent().setComponentZOrder(comp,
					Math.min(3, comp.getParent().getComponentCount() - 1));
			maximizedComp = null;
			this.rootrect.setVisible(true);
		}
		if (this.container != null) {
			this.container.invalidate();
			this.container.validate();
			this.container.repaint();
		}
	}

	public void compMin(String compname) {
		ISppaneComponent area = this.rootrect.searchCompbyname(compname);
		if (area == null) {
			return;
		}
		
		
	}
}
