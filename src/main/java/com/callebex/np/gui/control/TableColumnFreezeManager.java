/*
 * Draws a frozen-column overlay over a CTable inside a JScrollPane. After init() wires the
 * listeners, a Ctrl+left-click on the header picks a column index, which is stored on the table.
 * freeze() then computes the pixel division at that column's right edge and places a
 * FreezeColumnLabel on the root pane's layered pane. The label paints a cached image of the
 * table's leftmost division pixels, so those columns stay visible while the table scrolls beneath
 * them. Mouse releases and scroll pane resizes call freeze() again, and a Ctrl+right-click calls
 * removefreeze(), which hides and detaches the label and resets both division and the freeze
 * column to -1.
 */
package com.callebex.np.gui.control;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class TableColumnFreezeManager {
	Category logger = Category.getInstance(TableColumnFreezeManager.class);
	CTable table;
	JScrollPane scrollPane;
	FreezeColumnLabel freezeOverlay;
	boolean frozen;
	/**
	 * separator on the x axe -> the start border (origine) of the image
	 */
	int division = -1;

	public int getDivision() {
		return division;
	}

	public void setDivision(int division) {
		this.division = division;
	}

	public TableColumnFreezeManager(CTable table, JScrollPane jsp) {
		this.table = table;
		this.scrollPane = jsp;
	}

	/**
	 * 初始化 锁定列提示功能
	 */
	public void init() {
		FreezeRefreshListener frl = new FreezeRefreshListener();//表格冻结刷新监听器
		table.addMouseListener(frl);
		// Gives the table a back-reference to this manager through tcfm.
		table.tcfm = this;
		table.getTableHeader().addMouseListener(new FreezeToggleListener());

		scrollPane.addComponentListener(new ResizeFreezeListener());

		// 容器发生移减
		table.addAncestorListener(new AncestorListener() {
			// The overlay lives in the root layered pane rather than inside the scroll pane. It
			// must therefore be hidden by hand when the table leaves the hierarchy, and shown
			// again with a header repaint when the table returns.
			public void ancestorRemoved(AncestorEvent event) {
				if (freezeOverlay != null && freezeOverlay.isVisible()) {
					freezeOverlay.setVisible(false);
				}
			}

			public void ancestorMoved(AncestorEvent event) {
			}

			public void ancestorAdded(AncestorEvent event) {
				if (freezeOverlay != null && !freezeOverlay.isVisible()) {
					freezeOverlay.setVisible(true);
					table.getTableHeader().repaint();
				}

			}
		});
	}// init() end

	/**
	 * 表格冻结刷新监听器
	 */
	class FreezeRefreshListener extends MouseAdapter {
		public void mouseReleased(MouseEvent e) {
			// 刷新
			freeze();
		}

		public void mouseMoved(MouseEvent e) {
			// 刷新
			freeze();
		}
	}// FreezeRefreshListener end

	/**
	 * 表格冻结操作器
	 */
	class FreezeToggleListener extends MouseAdapter {
		public void mousePressed(MouseEvent me) {
			if (me.isControlDown() && MouseEvent.MOUSE_PRESSED == me.getID() && MouseEvent.BUTTON1 == me.getButton()) {
				/*
				 * Ctrl+鼠标左键,锁定列
				 */
				// 获取在表格头上点击的列
				int idx = -1;
				double x = 0.0d;
				TableColumnModel colmodel = table.getColumnModel();
				double xx = me.getPoint().getX();
				for (int i = 0; i < colmodel.getColumnCount(); i++) {
					TableColumn col = colmodel.getColumn(i);
					double width = col.getWidth();
					// A click counts only in the middle 60% of a column. For example, with widths
					// 100 and 80 and a click at x=150, column 0 spans 20..80 and misses, so x
					// becomes 100; column 1 spans 116..164, so idx is 1. Clicks in the outer 20%
					// on either side of a column select nothing.
					if (xx >= x + 0.2 * width && xx <= x + width - 0.2 * width) {
						idx = i;
						break;
					} else {
						x += width;
					}
				}// for
				if (idx >= 0) {
					logger.debug(" 锁定表格列 ");
					// 清除冻结
					removefreeze();
					table.setFreezecol(idx);// 锁定列索引
					freeze();
					table.getTableHeader().repaint();
				}
			} else if (me.isControlDown() && MouseEvent.BUTTON3 == me.getButton()) {
				/*
				 * Ctrl+鼠标右键,解锁列
				 */
				logger.debug(" 解锁表格列 ");
				removefreeze();// 清除冻结
				table.repaint();// 界面刷新
			}
		}
	}// FreezeToggleListener

	/**
	 * 被冻结的列在冻结标签里以图形显示
	 */
	class FreezeColumnLabel extends JLabel {
		private static final long serialVersionUID = 1L;
		int frozenWidth;
		BufferedImage snapshot = null;

		public FreezeColumnLabel(int frozenWidth) {
			super("FreezeColsLable");
			this.frozenWidth = frozenWidth;
		}

		public void resetOverlay() {
			snapshot = null;
			frozenWidth = 0;
		}

		protected void paintComponent(Graphics g) {
			// 获取表格逻辑边界
			final Rectangle ir = table.getBounds();
			// 是否存在冻结锁定列
			if (division > 0 && ir.height > 0) {

				Rectangle r = table.getVisibleRect();

				// The snapshot is rebuilt only when it is missing or the table height has changed.
				// Selected rows are deselected while painting so that no highlight is baked into
				// the image, and they are restored afterwards.
				if (snapshot == null || snapshot.getHeight() != ir.height) {
					// 暂时清除表格选择
					int[] sr = table.getSelectedRows();
					for (int s : sr) {
						table.getSelectionModel().removeSelectionInterval(s, s);
					}// for

					// 截取块透明表格图像
					snapshot = new BufferedImage(division, ir.height, BufferedImage.TYPE_INT_ARGB);

					Graphics gg = snapshot.getGraphics();

					gg.fillRect(0, 0, division, table.getBounds().height);

					table.paint(gg);
					gg.dispose();

					for (int s : sr) {
						// 表格恢复前选择的行
						table.getSelectionModel().addSelectionInterval(s, s);
					}// for
				}// end if
				 //将表格图像设置到冻结标签里
				g.drawImage(snapshot, 0, 0, division, table.getBounds().height, 0, r.y, division, r.y + table.getBounds().height,
						null);
			}// end if
		}// paintComponent

	}// FreezeColumnLabel

	class ResizeFreezeListener implements ComponentListener {

		// 表格刷新
		public void componentResized(ComponentEvent e) {
			logger.debug(" componentResized ");
			freeze();
		}

		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {

		}
	}// ResizeFreezeListener

	public void freeze() {
		 //判定是否需要锁定列
		if (table.getFreezecol() < 0) {
			return;
		}
		computeFreezeWidth();

		if (frozen && freezeOverlay != null) {
			// frozenWidth holds the division (a pixel width) the label was built with. A changed
			// division rebuilds the label.
			if (freezeOverlay.frozenWidth != division) {
				table.getRootPane().getLayeredPane().remove(freezeOverlay);
				showFreezeOverlay();
				freezeOverlay.resetOverlay();// 重置冻结标签
			} else {
				// The division is unchanged, so the existing label is only repositioned and shown.
				frozen = true;
				layoutFreezeOverlay();// 根据表格呈现区域定制冻结标签的显示区域
				freezeOverlay.setVisible(true);
			}
		} else {
			showFreezeOverlay();// 重绘冻结标签
		}
	}

	private void showFreezeOverlay() {
		freezeOverlay = new FreezeColumnLabel(division);
		// POPUP_LAYER keeps the label above the table's normal layer.
		table.getRootPane().getLayeredPane().add(freezeOverlay, JLayeredPane.POPUP_LAYER);
		frozen = true;
		layoutFreezeOverlay();// 根据表格呈现区域定制冻结标签的显示区域
		freezeOverlay.setVisible(true);
	}

	/**
	 * 根据表格呈现区域定制冻结标签的显示区域
	 */
	private void layoutFreezeOverlay() {
		// 获取分层面版
		JLayeredPane lp = table.getRootPane().getLayeredPane();
		// 获取当前控制实际位置
		Point p = scrollPane.getLocationOnScreen();
		// 转换至层面版
		SwingUtilities.convertPointFromScreen(p, lp);

		// The overlay's bounds are in layered pane coordinates, which is why the screen point is
		// converted above. Its height excludes the header, a visible horizontal scroll bar and one
		// pixel; for example, 300 - 20 - 17 - 1 = 262.
		Rectangle bounds = scrollPane.getBounds();
		// 表头高度
		int headerHeight = table.getTableHeader().getBounds().height;
		// 横向滚动条高度,如果不显示滚动条按0处理
		int hscrollOffset = scrollPane.getHorizontalScrollBar().isVisible() ? scrollPane.getHorizontalScrollBar().getBounds().height : 0;
		// 行头宽度
		int left = 0;
		if (scrollPane.getRowHeader() != null) {
			left = scrollPane.getRowHeader().getWidth();
			if (left <= 0) {
				left = 0;
			}
		}
		/**
		 * 设置冻结标签区域
		 * x:当前控件x坐标屏幕位置 + 行头宽度
		 * y:当前控件y坐标屏幕位置 + 表头高度
		 * Width:division
		 * Height: 当前控件高度 - 表头高度 - 横向滚动条高度 - 1
		 */
		freezeOverlay.setBounds(p.x + left, p.y + headerHeight, division, bounds.height - headerHeight - hscrollOffset - 1);
	}// layoutFreezeOverlay

	/**
	 * 计算锁定列宽度
	 */
	private void computeFreezeWidth() {
		// 锁定列单元格的右边界位置
		division = table.getCellRect(1, table.getFreezecol(), true).x + table.getCellRect(1, table.getFreezecol(), true).width;
		// 不超过滚动面板除去纵向滚动条后的宽度
		int maxDivision = scrollPane.getBounds().width - scrollPane.getVerticalScrollBar().getBounds().width - 2;
		// Row 1's cell rect gives the freeze column's right edge. For example, columns 100 and 80
		// wide with freeze column 1 give 100 + 80 = 180, and a scroll pane 400 wide with a
		// 17-pixel vertical bar caps this at 400 - 17 - 2 = 381.
		division = Math.min(division, maxDivision);
	}// computeFreezeWidth

	public void removefreeze() {
		// 是否存在锁定列
		if (frozen || freezeOverlay != null) {
			// 获得分层面板
			JLayeredPane lp = table.getRootPane().getLayeredPane();
			// 冻结标签影藏
			freezeOverlay.setVisible(false);
			freezeOverlay.resetOverlay();// 重置冻结标签
			 //在冻结标签从面板中移除
			lp.remove(freezeOverlay);
			freezeOverlay = null;// 标签对象置空
		}
		// The reset runs even when no overlay exists, so freeze() returns early until a column is
		// chosen again.
		this.frozen = false;
		this.division = -1;
		table.setFreezecol(-1);
	}
}
