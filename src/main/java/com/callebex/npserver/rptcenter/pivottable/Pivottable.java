/*
 * Shows a pivot table as a Swing panel split into four regions: a corner with the line-number and
 * row-group headers, a column-header band, a row-head strip and a data area, plus two scrollbars.
 * PivotLayout recomputes the four rectangles from the model and the scroll values, then places the
 * header components. PivotUI paints each region through its own clipped Graphics and leaves the
 * cell and head drawing to the creator's root row and root column. MouseHandler and
 * HeadDragHandler share dragState for column-width dragging. HeadDragHandler also moves group
 * columns between the row and column areas by drag and drop. Layout must run before painting or
 * hit-testing, because both read the same rect fields.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.rptcenter.pivottable.model.Callopwrap;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolVector;
import com.callebex.npserver.rptcenter.pivottable.model.PivottableEvent;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.pivottable.model.RowcolclickInfo;
import com.callebex.npserver.rptcenter.setup.CalloplinkAction;
import com.callebex.npserver.rptcenter.setup.CallrptlinkAction;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PanelUI;

import sun.swing.SwingUtilities2;

/**
 * The constructor registers this panel as a listener on the creator, so model changes reach
 * propertyChange, which rebuilds the group headers and redraws.
 */
public class Pivottable extends JPanel implements PropertyChangeListener {

	/**
	 * Thickness in pixels of both scrollbars. It is also added to the content sizes in RowSizes
	 * and ColSizes, so scrolling can reach that many pixels past the last row or column.
	 */
	protected int scrollbarwidth = 15;

	int spacing = 1;

	JScrollBar hScrollbar = new JScrollBar();
	JScrollBar vScrollbar = new JScrollBar();

	/**
	 * Grid line thickness. The constructor replaces it with pivotModel.gridwidth, and layoutHeads
	 * uses it to inset group headers so the grid lines drawn around them stay visible.
	 */
	protected int gridwidth = 1;

	/**
	 * The four regions are recomputed on every layout by updateLayoutBounds. rect00 is the
	 * top-left corner, rect01 the column-header band, rect10 the row heads and rect11 the data
	 * cells. Painting and mouse hit-tests read whatever the last layout stored here.
	 */
	protected Rectangle rect00 = new Rectangle();
	protected Rectangle rect01 = new Rectangle();
	protected Rectangle rect10 = new Rectangle();
	protected Rectangle rect11 = new Rectangle();

	PivottableCreator creator = null;

	DBTableModel orgModel;
	Pivottablemodel pivotModel; // 展示模型

	PivotUI ui = null;

	Font plainFont = new Font("宋体", Font.PLAIN, 12);
	Font titleFont = new Font("宋体", Font.BOLD, 13);
	Font boldFont = new Font("宋体", Font.BOLD, 13);

	RowSizes rowSizes = null;
	ColSizes colSizes = null;

	/**
	 * The constructor overwrites this with pivotModel.linenowidth. It is the width of the
	 * line-number column and the x where row-group cells and headers begin.
	 */
	int lineNoWidth = 65; // 行号列
	int crossColWidth = 65; // 交叉列
	/**
	 * Height of the band at the top of rect01 above the stacked column-group header rows. Because
	 * rect01.height is this plus tableheadheight times (areacols.size()+1), the value ly computed
	 * in the mouse handlers equals colHeaderHeight.
	 */
	int colHeaderHeight = 33;

	/**
	 * Group headers keyed by column name, one per row-group or column-group column. The
	 * line-number and cross heads are held in their own fields and never enter this map. A second
	 * put under the same name replaces the map entry.
	 */
	HashMap<String, DropdownColumnhead> columnheads = new HashMap<String, DropdownColumnhead>();

	/**
	 * A single component reused as the cell renderer by drawAreacol and drawArearow. paintColHeads
	 * adds it to the panel only for the time it draws.
	 */
	ExpandColumncell expandCell = new ExpandColumncell("", "");

	/**
	 * Column-width drag state shared by MouseHandler and HeadDragHandler. A press near a column
	 * edge fills it, drags update the width, and a release clears active.
	 */
	DragState dragState = new DragState();

	/**
	 * Flavor that marks a PivotcolVector. HeadDragHandler offers data in it and drop asks for it,
	 * so any header can receive a column dragged from another header.
	 */
	DataFlavor colFlavor = new DataFlavor(PivotcolVector.class, "PivotcolVector");

	private DropdownColumnhead lineNoHead;
	private DropdownColumnhead crossHead;

	private MouseHandler mouseHandler;

	/**
	 * When true, PivotUI.update also paints the header components straight into the panel's
	 * Graphics through paintHeads.
	 */
	boolean thumbMode = false;

	/**
	 * The model references and widths must be set before initColumnheads runs, because headers are
	 * built from pivotModel.arearows and areacols. The layout must be set before components are
	 * added so that PivotLayout positions them.
	 */
	public Pivottable(PivottableCreator pivotcalcer) {
		this.creator = pivotcalcer;
		this.orgModel = pivotcalcer.getPivotmodel().getOrgdm();
		this.pivotModel = pivotcalcer.getPivotmodel();
		pivotcalcer.addProplistener(this);

		lineNoWidth = pivotModel.linenowidth;
		gridwidth = pivotModel.gridwidth;

		setBorder(BorderFactory.createLineBorder(Color.lightGray, 10));

		rowSizes = new RowSizes();
		colSizes = new ColSizes();

		setLayout(new PivotLayout());

		expandCell.updateUI();
		add(expandCell);

		// These replace the scrollbars from the field initializers with correctly oriented ones.
		// Their listeners only repaint, and the layout and painters read getValue as the scroll
		// offset.
		hScrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
		add(hScrollbar);
		hScrollbar.addAdjustmentListener(new HScrollListener());

		vScrollbar = new JScrollBar(JScrollBar.VERTICAL);
		add(vScrollbar);
		vScrollbar.addAdjustmentListener(new VScrollListener());

		initColumnheads();

		mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch moves the vertical bar by ten times the platform scroll amount.
				// For example, an amount of 3 with a positive rotation scrolls 30 px down, and a
				// zero or negative rotation scrolls up. JScrollBar.setValue clamps the result to
				// the bar's range.
				int v = vScrollbar.getValue();
				if (e.getWheelRotation() >= 1) {
					v = v + e.getScrollAmount() * 10;
				} else {
					v = v - e.getScrollAmount() * 10;
				}
				vScrollbar.setValue(v);
			}
		});

	}

	/**
	 * Row-group columns get area type 0 and column-group columns get type 1. The line-number and
	 * cross heads get drag handlers so they can accept drops, but they have no settings action,
	 * and dragGestureRecognized never lets a drag start from them.
	 */
	private void initColumnheads() {
		int i = 0;
		for (PivotcolumnWrap wrap : pivotModel.arearows) {
			addColumnhead(0, wrap);
			i++;
		}
		int j = 0;
		for (PivotcolumnWrap wrap : pivotModel.areacols) {
			addColumnhead(1, wrap);
			j++;
		}
		PivotcolumnWrap linenowrap = new PivotcolumnWrap();
		linenowrap.columnname = "行号";
		linenowrap.coltype = "行号";
		linenowrap.title = "行号";
		lineNoHead = new DropdownColumnhead(linenowrap.columnname, linenowrap.title);
		add(lineNoHead);
		new HeadDragHandler(linenowrap, lineNoHead);

		PivotcolumnWrap crosscolwrap = new PivotcolumnWrap();
		crosscolwrap.columnname = "交叉列";
		crosscolwrap.coltype = "交叉列";
		crosscolwrap.title = "交叉列";
		crossHead = new DropdownColumnhead(crosscolwrap.columnname, crosscolwrap.coltype);
		add(crossHead);
		new HeadDragHandler(crosscolwrap, crossHead);
	}

	/**
	 * Button action on each group header. It opens PivotcolpropDlg just below the header, then
	 * recalculates the pivot and lays the panel out again.
	 */
	class ColumnSettingAction extends AbstractAction {
		int areaType = 0;
		PivotcolumnWrap wrap;

		public ColumnSettingAction(int areatype, PivotcolumnWrap wrap) {
			this.areaType = areatype;
			this.wrap = wrap;
		}

		public void actionPerformed(ActionEvent e) {
			Component comp = (Component) e.getSource();
			Point pt = new Point(0, 0);
			// The point starts at the button's top-left and is summed up to screen coordinates.
			// The dialog is then shifted left so its right edge stays on screen. For example, with
			// a 1920 px screen, pt.x 1800 and a 300 px dialog, pt.x becomes 1620. The dialog is
			// placed 27 px below that point.
			convertPointToScreen(pt, comp);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			// With no source data there are no distinct values to offer, so the user only gets an
			// error message.
			if (pivotModel.getOrgdm() == null) {
				CMessageDialog.errorMessage((Frame) null, "先查询", "先查询");
				return;
			}

			// The dialog receives the column's distinct values from the creator and a flag telling
			// whether the column is a row group (area type 0).
			Vector distinctvals = creator.getItemdistinctvalues(wrap.columnname);
			boolean bRowcolumn = (areaType == 0);
			PivotcolpropDlg dlg = new PivotcolpropDlg("设置列" + wrap.title, wrap, distinctvals, bRowcolumn);
			dlg.pack();
			if (pt.x + dlg.getSize().width > screenSize.width) {
				pt.x = screenSize.width - dlg.getSize().width;
			}
			dlg.setLocation(pt.x, pt.y + 27);
			dlg.setVisible(true);

			// The dialog's result is read as soon as setVisible returns. A changed filter fires
			// "filterchanged" and resets both scrollbars to zero, because the recalculated table
			// can be smaller than the current scroll position. A calc failure is printed, and the
			// panel is still laid out and repainted.
			if (dlg.isOk()) {
				if (dlg.isFilterchanged()) {
					pivotModel.firePropchanged(PivottableEvent.createEvent("filterchanged"));
					hScrollbar.setValue(0);
					vScrollbar.setValue(0);
				}
				try {
					creator.calc();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				invalidate();
				validate();
				repaint();
			}

		}

	}

	// -------------------------------------------------------------------------------------------

	class PivotLayout implements LayoutManager {
		public void addLayoutComponent(String arg0, Component arg1) {
		}

		public void removeLayoutComponent(Component arg0) {
		}

		/**
		 * The preferred size is the panel's current size, and the minimum is a fixed 300 by 300.
		 */
		public Dimension preferredLayoutSize(Container parent) {
			return parent.getSize();
		}

		public Dimension minimumLayoutSize(Container arg0) {
			return new Dimension(300, 300);
		}

		/**
		 * Computes the region rectangles first, because both the scrollbar ranges and the header
		 * placement read them. The horizontal bar spans the bottom inside the border, minus the
		 * vertical bar's width, and the vertical bar spans the right edge, minus the horizontal
		 * bar's height.
		 */
		public void layoutContainer(Container parent) {
			updateLayoutBounds();

			Dimension sz = getSize();
			int w = sz.width;
			int h = sz.height;

			Insets insets = getBorder().getBorderInsets(Pivottable.this);
			int hw = w - (insets.left + insets.right);
			int vh = h - (insets.top + insets.bottom);

			// set bounds for the scroll bars
			int x = insets.left;
			int y = sz.height - insets.bottom - scrollbarwidth;
			hScrollbar.setBounds(x, y, hw - scrollbarwidth, scrollbarwidth);

			x = sz.width - insets.right - scrollbarwidth;
			y = insets.top;
			vScrollbar.setBounds(x, y, scrollbarwidth, vh - scrollbarwidth);

			updateScrollbars();

			layoutHeads();

		}

		/**
		 * The line-number head and row-group heads sit in the bottom tableheadheight strip of
		 * rect00. For example, rect00.y 10, height 93 and head height 20 give y = 82. Row-group
		 * heads follow from lineNoWidth onward, each inset by gridwidth. Heads in rect01 start at
		 * its origin: the cross head first, then column-group heads spaced by each column's
		 * colwidth. Because rect00.x already includes the horizontal scroll, headers move with it.
		 */
		private void layoutHeads() {
			int x = rect00.x;
			int y = rect00.y + rect00.height - 1 - pivotModel.tableheadheight;
			// 设置 行号列
			lineNoHead.setBounds(x, y, lineNoWidth, pivotModel.tableheadheight);

			x += lineNoWidth;
			// 设置 行分组列
			for (PivotcolumnWrap wrap : pivotModel.arearows) {
				// A column with no entry in columnheads gets no header. The next header then takes
				// its x position, because x only advances for columns that have a header.
				DropdownColumnhead head = columnheads.get(wrap.columnname);
				if (head == null)
					continue;
				head.setSizeheight(pivotModel.tableheadheight - gridwidth);
				head.setBounds(x + gridwidth, y + gridwidth * 2, wrap.colwidth - gridwidth, pivotModel.tableheadheight - gridwidth * 2);
				x += wrap.colwidth;
			}

			// 设置 交叉列
			x = rect01.x;
			y = rect01.y;
			crossHead.setBounds(x, y, crossColWidth, pivotModel.tableheadheight);

			// 定位 列分组 列
			x += crossColWidth;
			for (PivotcolumnWrap wrap : pivotModel.areacols) {
				DropdownColumnhead head = columnheads.get(wrap.columnname);
				if (head == null)
					continue;
				head.setBounds(x, y, 100, pivotModel.tableheadheight);
				x += wrap.colwidth;
			}

		}

		/**
		 * 计算 pivotdata 展示区的四个区域的大小和位置
		 */
		void updateLayoutBounds() {
			// The corner width is gridwidth + lineNoWidth + the sum of the row-group widths, or a
			// flat 100 with no row groups. For example, 1 + 65 + 80 + 120 = 266. The data width
			// comes from the root column's rectwidth plus scrollbarwidth. Both left regions shift
			// left by the horizontal scroll value. Vertical scrolling is not applied here; the
			// painters apply it by translating.
			Dimension sz = getSize();
			int w = sz.width;
			int h = sz.height;

			Insets insets = getBorder().getBorderInsets(Pivottable.this);
			int hw = w - (insets.left + insets.right);
			int vh = h - (insets.top + insets.bottom);

			// compute the row, column and cells sizes
			rect01.height = colHeaderHeight;
			rect01.height += (pivotModel.tableheadheight * (pivotModel.areacols.size() + 1));

			// rect00 是左上方的第一个区域，主要就是 行分组列头和它下面的列内容
			rect00.width = gridwidth + lineNoWidth; // 行号
			if (pivotModel.arearows.size() > 0) {
				for (PivotcolumnWrap wrap : pivotModel.arearows) {
					rect00.width += wrap.colwidth;
				}
			} else {
				rect00.width = 100; // 如果没有行分组列，显示100宽度
			}

			rect00.height = rect01.height;

			// 更新colsize
			// 这个是计算内容宽度
			colSizes.updateColSizes();
			rect01.width = colSizes.totalWidth;

			// The lower regions fill the height inside the border that the header band and
			// horizontal scrollbar leave over. This can go negative when the panel is shorter than
			// the header band.
			rect10.height = vh - getScrollbarWidth() - rect01.height;
			rect10.width = rect00.width;

			rect11.width = rect01.width;
			rect11.height = rect10.height;

			// 位置起始位置
			rect00.x = insets.left - hScrollbar.getValue();
			rect00.y = insets.top;
			rect01.x = rect00.x + rect00.width;
			rect01.y = insets.top;
			rect10.x = insets.left - hScrollbar.getValue();
			rect10.y = rect00.y + rect01.height;
			rect11.x = rect10.x + rect10.width;
			rect11.y = rect01.y + rect01.height;
		}
	}

	private int getScrollbarWidth() {
		return this.scrollbarwidth;
	}

	/**
	 * Builds PivotUI only while ui is null, wrapping the look-and-feel panel UI as its delegate,
	 * so later calls reuse the same wrapper.
	 */
	public void updateUI() {
		if (ui == null) {
			super.updateUI();
			ui = new PivotUI(super.getUI());
		}
		setUI(ui);
	}

	/**
	 * Printing path. viewporty is passed through as the vertical offset into the rows, and the
	 * other two values replace rect11's size as the drawn area.
	 */
	public void print(Graphics g, int viewporty, int dataviewportwidth, int dataviewportheight) {
		if (ui == null) {
			ui = new PivotUI(super.getUI());
		}
		ui.printPivot(g, viewporty, dataviewportwidth, dataviewportheight);
	}

	class PivotUI extends PanelUI {
		ComponentUI delegate;

		public PivotUI(ComponentUI c) {
			delegate = c;
		}

		public void paint(Graphics g, JComponent c) {
			update(g, c);
		}

		/**
		 * The delegate paints first, then the whole panel is filled white. Each region is then
		 * drawn through g.create, which clips it to that rectangle and moves the origin to the
		 * rectangle's corner. Each created Graphics is disposed after use.
		 */
		public void update(Graphics g, JComponent c) {
			delegate.update(g, c);

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());

			Graphics clipg = null;
			clipg = g.create(rect00.x, rect00.y, rect00.width, rect00.height);
			paintCorner(clipg);
			clipg.dispose();
			clipg = g.create(rect01.x, rect01.y, rect01.width, rect01.height);
			paintColHeads(clipg);
			clipg.dispose();
			clipg = g.create(rect10.x, rect10.y, rect10.width, rect10.height);
			paintRowHeads(clipg);
			clipg.dispose();
			clipg = g.create(rect11.x, rect11.y, rect11.width, rect11.height);
			paintDataCells(clipg);
			clipg.dispose();

			if (thumbMode)
				paintHeads((Graphics2D) g);
		}

		/**
		 * Corner and column heads are drawn as on screen. Rows and data use the given viewport
		 * size and offset in place of rect sizes and the scrollbar. Titles are drawn as plain text
		 * through paintTitles, in black.
		 */
		public void printPivot(Graphics g, int offx, int viewportwidth, int viewportheight) {

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());

			Graphics clipg = null;
			clipg = g.create(rect00.x, rect00.y, rect00.width, rect00.height);
			paintCorner(clipg);
			clipg.dispose();
			clipg = g.create(rect01.x, rect01.y, rect01.width, rect01.height);
			paintColHeads(clipg);
			clipg.dispose();
			clipg = g.create(rect10.x, rect10.y, viewportwidth, viewportheight);
			printRowHeads(clipg, offx, viewportwidth, viewportheight);
			clipg.dispose();
			clipg = g.create(rect11.x, rect11.y, viewportwidth, viewportheight);
			printDataCells(clipg, offx, viewportwidth, viewportheight);
			clipg.dispose();

			g.setColor(Color.black);
			paintTitles((Graphics2D) g);
		}

		/**
		 * Translating by the negative scroll lets the creator draw in content coordinates. It only
		 * receives the visible y range, for example 200 to 500 for a scroll of 200 and a height of
		 * 300, and the x range 0 to the region width.
		 */
		private void paintDataCells(Graphics g) {
			int x = 0;
			int y = vScrollbar.getValue();

			Graphics2D g2 = (Graphics2D) g;
			g2.translate(-x, -y);
			creator.drawRowcell(g2, 0, 0, y, y + rect11.height, x, x + rect11.width);
		}

		private void printDataCells(Graphics g, int offx, int viewportwidth, int viewportheight) {
			int x = 0;
			int y = offx;

			Graphics2D g2 = (Graphics2D) g;
			g2.translate(-x, -y);
			creator.drawRowcell(g2, 0, 0, y, y + viewportheight, x, x + viewportwidth);
		}

		/**
		 * Line numbers are drawn from x 0, and group cells start at lineNoWidth. Both calls
		 * receive the visible y range in content coordinates. expandCell is removed from the panel
		 * afterwards, even if drawing throws.
		 */
		private void paintRowHeads(Graphics g) {
			int y = vScrollbar.getValue();

			Graphics2D g2 = (Graphics2D) g;

			g2.setColor(Color.black);
			g2.translate(0, -y);
			int x = lineNoWidth;
			int row = 0;
			try {
				creator.getRootrow().drawLineno(g2, pivotModel, 0, 0, -1, y, y + rect11.height);
				creator.getRootrow().drawArearow(g2, expandCell, x, row, pivotModel, -1, y, y + rect11.height);
			} finally {
				remove(expandCell);
			}
		}

		private void printRowHeads(Graphics g, int offx, int viewportwidth, int viewportheight) {
			int y = offx;

			Graphics2D g2 = (Graphics2D) g;

			g2.setColor(Color.black);
			g2.translate(0, -y);
			int x = lineNoWidth;
			int row = 0;
			try {
				creator.getRootrow().drawLineno(g2, pivotModel, 0, 0, -1, y, y + viewportheight);
				creator.getRootrow().drawArearow(g2, expandCell, x, row, pivotModel, -1, y, y + viewportheight);
			} finally {
				remove(expandCell);
			}
		}

		/**
		 * expandCell is added and shown only while the column heads are drawn, then removed and
		 * hidden even if drawing throws. The y range passed covers only the colHeaderHeight band.
		 */
		private void paintColHeads(Graphics g) {
			g.translate(0, 0);
			int y1 = 0;
			int y2 = colHeaderHeight - 1;

			add(expandCell);
			expandCell.setVisible(true);
			try {
				creator.getRootcol().drawAreacol((Graphics2D) g, expandCell, y1, y2, pivotModel, -1);
			} finally {
				remove(expandCell);
				expandCell.setVisible(false);
			}
		}

		/**
		 * Outlines the bottom tableheadheight strip of the corner: one box for the line-number
		 * column, then one box per row group. A final line runs along the bottom edge from 0 to
		 * the end of the last box. With no row groups, endx stays 0.
		 */
		private void paintCorner(Graphics g) {
			g.setFont(titleFont);
			g.setColor(Color.black);

			int x = 0;
			int y = rect00.height - pivotModel.tableheadheight;

			// draw line separators
			g.setColor(pivotModel.gridcolor);
			g.drawRect(x + gridwidth, y + gridwidth, lineNoWidth - gridwidth, pivotModel.tableheadheight);
			int endx = 0;
			x += lineNoWidth;
			y = rect00.height - pivotModel.tableheadheight;
			for (PivotcolumnWrap model : pivotModel.arearows) {
				g.drawRect(x, y, model.colwidth, pivotModel.tableheadheight);
				endx = x + model.colwidth;
				x += model.colwidth;
			}
			y = rect00.height - 1;
			g.drawLine(0, y, endx, y);
		}
	}

	// ----------------------------------------------------------------------------

	class RowSizes {
		int totalWidth;
		int totalHeight;

		/**
		 * Besides summing the row-group widths, this writes the model's row height and group-sum
		 * row height into every row-group wrap. totalHeight is the root row's rectheight plus
		 * scrollbarwidth.
		 */
		public void updateRowSizes() {
			totalWidth = 0;
			for (PivotcolumnWrap wrap : pivotModel.arearows) {
				wrap.rowheight = pivotModel.tablerowheight;
				wrap.tablegroupsumrowheight = pivotModel.tablegroupsumrowheight;
				totalWidth += wrap.colwidth;
			}
			totalHeight = scrollbarwidth + creator.getRootrow().rectheight;
		}
	}

	class ColSizes {
		int totalWidth;
		int totalHeight;

		public void updateColSizes() {
			// totalWidth is the root column's rectwidth plus scrollbarwidth, and it becomes
			// rect01.width during layout.
			totalWidth = creator.getRootcol().rectwidth + scrollbarwidth;
			totalHeight = creator.getRootrow().rectheight;
		}

	}

	class HScrollListener implements AdjustmentListener {

		/**
		 * Only repaints. The horizontal offset is applied to the region rectangles in
		 * updateLayoutBounds.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) {
			repaint();
		}

	}

	class VScrollListener implements AdjustmentListener {
		/**
		 * Only repaints. The painters read the vertical value themselves and translate by it.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) {
			repaint();
		}

	}

	/**
	 * The vertical maximum is content height minus the visible row area. For example, 1000 - 400
	 * gives 600. It is set only when the result is not negative, so a short table keeps the
	 * previous maximum. Block increments are one region size, and the horizontal maximum is the
	 * full left plus right width.
	 */
	void updateScrollbars() {
		rowSizes.updateRowSizes();
		vScrollbar.setBlockIncrement(rect11.height);
		if ((rowSizes.totalHeight - rect10.height) >= 0) {
			vScrollbar.setMaximum(rowSizes.totalHeight - rect10.height);
		}
		vScrollbar.setVisible(true);

		colSizes.updateColSizes();
		hScrollbar.setBlockIncrement(rect10.width);
		hScrollbar.setMaximum(rect10.width + rect11.width);
		hScrollbar.setVisible(true);
	}

	// ------------------------------------------------------------------------------------------

	class MouseHandler extends MouseAdapter {
		/**
		 * Starts a column-width drag. In the corner, x-4 widens the hit area so an edge sitting
		 * just right of rect00 still counts. Row-group boundaries are cumulative widths from
		 * lineNoWidth, and a press within 4 px grabs the column to the left. For example, with
		 * widths 65 and 80 the boundary is at 145, so x 141 to 149 picks the first group. In
		 * rect01, only presses below the colHeaderHeight band are checked, and the root column
		 * reports the edge under the point.
		 */
		public void mousePressed(MouseEvent e1) {
			int x = e1.getPoint().x;
			int y = e1.getPoint().y;
			if (rect00.contains(x, y) || rect00.contains(x - 4, y)) {
				x = x - rect00.x;
				y = y - rect00.y;

				if (y >= (rect00.height - pivotModel.tableheadheight) && y < rect00.height) {
					int wid = 0;
					wid += lineNoWidth; // 行号
					for (int i = 0; i < pivotModel.arearows.size(); i++) {
						PivotcolumnWrap wrap = pivotModel.arearows.get(i);
						wid += wrap.colwidth;
						if (x >= wid - 4 && x <= wid + 4) {
							dragState.start();

							dragState.wrap = wrap;
							dragState.startWidth = wrap.colwidth;
							dragState.startX = e1.getPoint().x;
							dragState.startY = e1.getPoint().y;
							break;
						}
					}
				}
			} else if (rect01.contains(x, y)) {

				y = y - rect01.y;
				x = x - rect01.x;

				int cols = (pivotModel.areacols.size() + 1);
				int ly = rect01.height - (pivotModel.tableheadheight * cols);
				if (y - ly >= 0) {
					PivotcolumnWrap wrap = creator.getRootcol().catchColumnmodifycol(pivotModel, 0, 0, x, y, -1);
					if (wrap != null) {
						dragState.start();

						dragState.wrap = wrap;
						dragState.startWidth = wrap.colwidth;
						dragState.startX = e1.getPoint().x;
						dragState.startY = e1.getPoint().y;
					}
				}
			}
		}

		/**
		 * Chooses the cursor with the same edge tests as mousePressed: east-resize on a column
		 * edge, and a hand over expandable column-group cells. Every other position falls through
		 * to the default cursor.
		 */
		public void mouseMoved(MouseEvent e) {

			int x = e.getPoint().x;
			int y = e.getPoint().y;
			int row = 0;

			if (rect00.contains(x, y) || rect00.contains(x - 4, y)) {
				x = x - rect00.x;
				y = y - rect00.y;
				if (y >= (rect00.height - pivotModel.tableheadheight) && y < rect00.height) {
					int wid = 0;
					wid += lineNoWidth; // 行号
					for (int i = 0; i < pivotModel.arearows.size(); i++) {
						PivotcolumnWrap wrap = pivotModel.arearows.get(i);
						wid += wrap.colwidth;
						if (x >= wid - 4 && x <= wid + 4) {
							setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
							return;
						}
					}
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			} else if (rect10.contains(x, y)) { // 鼠标在行标题区域
				if (creator == null)
					return;
				// Converts the point into content y by adding the scroll value and removing the
				// region top. rect11.y equals rect10.y, so either one gives the offset inside the
				// row area.
				y = vScrollbar.getValue() + y - rect11.y;
				x = x - rect10.x;
				RowcolclickInfo rowcolststus = creator.getRootrow().getRowpathatPoint(pivotModel, row, y, -1);
				if (rowcolststus == null)
					return;
				String rowvals = rowcolststus.rowcolstring;
				int wid = lineNoWidth;
				for (int i = 0; i < pivotModel.arearows.size() - 1; i++) {
				}

			} else if (rect01.contains(x, y)) { // 鼠标在列标题区域
				y = y - rect01.y;
				x = x - rect01.x;

				int cols = (pivotModel.areacols.size() + 1);
				int ly = rect01.height - (pivotModel.tableheadheight * cols);
				if (y - ly >= 0) {
					if (creator == null)
						return;
					PivotcolumnWrap modifiedcol = creator.getRootcol().catchColumnmodifycol(pivotModel, 0, 0, x, ly, -1);
					if (modifiedcol != null) {
						// 列宽调节
						setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						return;
					}
					// Only the top areacols.size()-1 header rows below the band can expand. For
					// example, with ly 33, head height 20 and 3 column groups, y from 33 to 72
					// qualifies. With a single column group no row qualifies.
					if (y < ly + pivotModel.tableheadheight * (pivotModel.areacols.size() - 1)) {
						// 可以下拉
						String cps = creator.getRootcol().getColpathatPoint(pivotModel, 0, 0, x, y - ly, -1);
						if (cps != null) {
							setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							return;
						}
					}
				}
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		/**
		 * A click in the row heads goes to handleRowClick. A click in an expandable column-group
		 * row toggles the group whose path lies under the point, once a trailing aggregate name
		 * has been removed from the path.
		 */
		public void mouseClicked(MouseEvent e) {
			int x = e.getPoint().x;
			int y = e.getPoint().y;
			int row = 0;

			if (rect10.contains(e.getPoint())) { // 鼠标在行标题区域
				handleRowClick(e, row);
			} else if (rect01.contains(x, y)) { // 鼠标在列标题区域
				y = y - rect01.y;
				x = x - rect01.x;

				int cols = (pivotModel.areacols.size() + 1);
				int ly = rect01.height - (pivotModel.tableheadheight * cols);
				if (y - ly >= 0) {
					int cl = ly + pivotModel.tableheadheight * (pivotModel.areacols.size() - 1);
					if (y < cl) {
						// 可以下拉
						String cps = creator.getRootcol().getColpathatPoint(pivotModel, 0, 0, x, y - ly, -1);
						if (cps != null) {
							swapColumnExpand(stripAggregate(cps));
						}
					}
				}
			}
		}

		/**
		 * 切换列分组的展开状态，并在需要时把水平滚动条移到该列
		 */
		private void swapColumnExpand(String cps) {
			// Toggles the group, lets the creator recompute sizes and redraws. If the column's new
			// x is left of the current scroll, the bar moves to it. When px plus rect10.width
			// passes the root width, it uses rootwidth - rect01.width instead, and a negative
			// result becomes 0. For example, px 500 with offx 800 scrolls to 500.
			creator.getRootcol().swapColexpand(pivotModel, cps, -1);

			int offx = hScrollbar.getValue();

			creator.validate();
			redraw();

			int px = creator.getRootcol().getColx(pivotModel, cps, -1, 0);
			if (px < offx) {
				int pw = rect10.width;
				int sw = creator.getRootcol().rectwidth;
				if (px + pw > sw) {
					px = sw - rect01.width;
				}
				if (px < 0)
					px = 0;
				hScrollbar.setValue(px);
			}

		}

		// ----------------------------------------------------------------------------------------
		public void mouseReleased(MouseEvent e1) {
			// New width = starting width + horizontal mouse travel, never below 10. For example,
			// 80 moved by -90 gives 10. The release applies the final width and ends the drag.
			if (dragState.active) {
				dragState.active = false;

				int dx = e1.getPoint().x - dragState.startX;
				int wid = dragState.startWidth + dx;
				if (wid < 10)
					wid = 10;
				dragState.wrap.colwidth = wid;

				creator.validate();
				redraw();
			}
		}

		/**
		 * Each drag event applies the width right away and relays out, so the table follows the
		 * mouse during the drag.
		 */
		public void mouseDragged(MouseEvent e1) {
			if (dragState.active) {
				int dx = e1.getPoint().x - dragState.startX;
				int wid = dragState.startWidth + dx;
				if (wid < 10)
					wid = 10;
				dragState.wrap.colwidth = wid;

				creator.validate();
				redraw();
			}
		}

	}

	/**
	 * Removes a trailing ":sum", ":avg", ":max", ":min" or ":percent". For example, "A:B:avg"
	 * becomes "A:B", while "A:count" and strings without a colon come back unchanged, and null
	 * returns null.
	 */
	String stripAggregate(String s) {
		if (s == null)
			return null;
		int p = s.lastIndexOf(":");
		if (p < 0)
			return s;
		String ag = s.substring(p + 1);
		if (ag.equals("sum") || ag.equals("avg") || ag.equals("max") || ag.equals("min") || ag.equals("percent")) {
			return s.substring(0, p);
		} else
			return s;
	}

	/**
	 * invalidate and validate make PivotLayout recompute the regions, scrollbars and header bounds
	 * before the repaint.
	 */
	public void redraw() {
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Walks up the parent chain, adding each component's x and y to pt. It stops at the first
	 * Window or Applet, whose screen location is added instead, or whose x and y are used if it is
	 * not showing. If no window is reached, the loop ends when the parent is null.
	 */
	public static void convertPointToScreen(Point pt, Component c) {
		int x, y;
		for (;;) {
			if (c instanceof JComponent) {
				x = ((JComponent) c).getX();
				y = ((JComponent) c).getY();
			} else if ((c instanceof Applet) || (c instanceof Window)) {
				try {
					Point location = c.getLocationOnScreen();
					x = location.x;
					y = location.y;
				} catch (IllegalComponentStateException icse) {
					x = c.getX();
					y = c.getY();
				}
			} else {
				x = c.getX();
				y = c.getY();
			}
			pt.x += x;
			pt.y += y;
			if (c instanceof Window || c instanceof Applet)
				break;
			c = c.getParent();

			if (c == null) {
				break;
			}
		}
	}

	// end mouseHandler
	// ------------------------------------------------------------------------------------

	class DragState {
		/**
		 * startX and startWidth are recorded at the press. Every later drag event computes the
		 * width from them rather than from the previous event.
		 */
		PivotcolumnWrap wrap = null; // 拖动的列
		int startX; // 开始拖动的x
		int startY; // 开始拖动的Y
		int startWidth; // 拖动列原来的宽度
		boolean active = false; // 是否正在拖动中

		public void start() {
			active = true;
		}
	}

	/**
	 * True from the start of a header drag-and-drop until dragDropEnd. While it is set,
	 * HeadDragHandler stops forwarding mouse drags as width changes.
	 */
	boolean dragging = false; // 是否正在拖动列头

	/**
	 * Makes one header both a drag source and a drop target for column moves. It also forwards
	 * presses and drags in the header's 4 px left edge to MouseHandler, so a width drag can start
	 * over a header component.
	 */
	class HeadDragHandler implements Transferable, DragGestureListener, DragSourceListener, DropTargetListener, MouseListener,
			MouseMotionListener {
		PivotcolumnWrap wrap;
		DropdownColumnhead head;

		public HeadDragHandler(PivotcolumnWrap wrap, DropdownColumnhead head) {
			this.wrap = wrap;
			this.head = head;

			DragSource ds = DragSource.getDefaultDragSource();
			ds.createDefaultDragGestureRecognizer(head, DnDConstants.ACTION_MOVE, this);

			new DropTarget(head, this);

			head.addMouseListener(this);
			head.addMouseMotionListener(this);
		}

		public void mouseClicked(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {
			// The point is converted into panel coordinates before forwarding, because
			// MouseHandler hit-tests against the region rectangles. The header's left edge lies on
			// a column boundary, which falls inside MouseHandler's 4 px tolerance.
			if (e.getPoint().x < 4) { // 左边这一部分区域备调节列宽使用
				Point pt = new Point(e.getPoint());
				pt = SwingUtilities.convertPoint(head, pt, Pivottable.this);

				MouseEvent e2 = new MouseEvent(this.head, 0, e.getWhen(), e.getModifiers(), pt.x, pt.y, 1, false);
				mouseHandler.mousePressed(e2);
				return;
			}
		}

		/**
		 * Only ends the width drag. The width set by the last forwarded drag event stays as it is.
		 */
		public void mouseReleased(MouseEvent e1) {
			if (dragState.active) {
				dragState.active = false;
			}
		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { colFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (flavor.equals(colFlavor))
				return true;
			else
				return false;
		}

		/**
		 * Returns a one-element PivotcolVector holding this header's column, whatever flavor is
		 * requested.
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			PivotcolVector cols = new PivotcolVector();
			cols.cols.add(this.wrap);
			return cols;
		}

		/**
		 * No drag starts from the line-number or cross heads, or from the 4 px left edge, which is
		 * reserved for width dragging.
		 */
		public void dragGestureRecognized(DragGestureEvent dge) {
			// 行号不能移走或加入位置
			if (wrap.coltype.equals("行号"))
				return;
			// 交叉列不能移走或加入位置
			if (wrap.coltype.equals("交叉列"))
				return;
			// 宽度区域
			if (dge.getDragOrigin().x < 4)
				return;

			dge.startDrag(DragSource.DefaultCopyDrop, this, this);
			dragging = true;
		}

		public void dragEnter(DragSourceDragEvent dsde) {
		}

		public void dragOver(DragSourceDragEvent dsde) {
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

		public void dragExit(DragSourceEvent dse) {
		}

		public void dragDropEnd(DragSourceDropEvent dsde) {
			dragging = false;
		}

		public void dragEnter(DropTargetDragEvent dtde) {
		}

		public void dragOver(DropTargetDragEvent dtde) {
		}

		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		public void dragExit(DropTargetEvent dte) {
		}

		// 把列放到 行分组或 列分组区域
		public void drop(DropTargetDropEvent dtde) {
			// The drop counts as "before" the target when it lands on the header's left half. For
			// example, x 30 on a 100 px header is before. offset counts insertions made so far, so
			// several dropped columns keep their order.
			Point pt = dtde.getLocation();
			int wid = head.getSize().width;

			boolean before = pt.x < (wid >> 1);

			Vector cols = null;
			try {
				Transferable t = dtde.getTransferable();
				Object o = t.getTransferData(colFlavor);
				if (!(o instanceof PivotcolVector))
					return;
				cols = ((PivotcolVector) o).cols;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cols == null)
				return;

			// 重新建立索引
			int offset = 0;
			for (int i = 0; i < cols.size(); i++) {
				PivotcolumnWrap transfedwrap = (PivotcolumnWrap) cols.get(i);

				// Each index is -1 when the wrap is not in that area. The target's indices tell
				// which area the drop went to, and the dropped column's indices tell where it came
				// from.
				int hindex = pivotModel.getArearowindex(wrap);
				int vindex = pivotModel.getAreacolindex(wrap);
				int htransfindex = pivotModel.getArearowindex(transfedwrap);
				int vtransfindex = pivotModel.getAreacolindex(transfedwrap);

				// 注意 wrap,即当前列头所在的列
				// transfedwrap，即被拖动的列,可能时多个
				boolean horiz;
				// 这里要区分两个地方拖动，一个是在 rect00的 head 行分组列区域，另一个是列分组 列区域
				if (hindex >= 0) {// 在rect00的 行分组列头
					horiz = true;
				} else if (vindex >= 0) { // 在rect01 的列分组列头
					horiz = false;
				} else {
					// wrap 不在行分组和列分组中，是行号列或交叉列
					if (wrap.coltype.equals("行号")) {
						// 放到行号列头上，只能加入行分组列
						if (htransfindex >= 0) {
							// transfwrap被移动了位置
							PivotcolumnWrap xx = pivotModel.arearows.remove(htransfindex);
							pivotModel.insertArearow(xx, offset++);
						} else {
							if (htransfindex < 0 && vtransfindex < 0) {// 不是现有的行分组列，或
																		// 列分组列的新加入
								addColumnhead(0, transfedwrap);
							}
							pivotModel.insertArearow(transfedwrap, offset++);
						}
						continue;
					} else if (wrap.coltype.equals("交叉列")) {
						if (vtransfindex >= 0) {
							PivotcolumnWrap xx = pivotModel.areacols.remove(vtransfindex);
							pivotModel.insertAreacol(xx, offset++);
						} else {
							if (htransfindex < 0 && vtransfindex < 0) {// 不是现有的行分组列，或
																		// 列分组列的新加入
								addColumnhead(0, transfedwrap);
							}
							pivotModel.insertAreacol(transfedwrap, 0);
						}
						continue;
					}
					continue;
				}

				// A column that is in neither area is new. It is inserted before or after the
				// target, shifted by offset, and gets a header whose area type matches the
				// target's area.
				PivotcolumnWrap transfwrap;
				if (htransfindex >= 0) {
					transfwrap = pivotModel.arearows.get(htransfindex);
				} else if (vtransfindex >= 0) {
					transfwrap = pivotModel.areacols.get(vtransfindex);
				} else {
					// 拖入了新列到 行分组或列分组 位置
					if (horiz) {
						if (before) {
							pivotModel.insertArearow(transfedwrap, hindex + offset);
						} else {
							pivotModel.insertArearow(transfedwrap, hindex + 1 + offset);
						}
						offset++;
						addColumnhead(0, transfedwrap);
					} else {
						if (before) {
							pivotModel.insertAreacol(transfedwrap, vindex + offset);
						} else {
							pivotModel.insertAreacol(transfedwrap, vindex + 1 + offset);
						}
						offset++;
						addColumnhead(1, transfedwrap);
					}
					continue;
				}

				// Move just the dragged column relative to this column,
				// depending on which side we're hovering over.
				if (horiz) {
					if (htransfindex >= 0 && htransfindex != hindex) { // 是原列拖动
						if (before) {
							pivotModel.insertArearow(transfwrap, hindex);
						} else {
							pivotModel.insertArearow(transfwrap, hindex + 1);
						}
						redraw();
						return;
					} else if (vtransfindex >= 0) {
						pivotModel.areacols.remove(vtransfindex);

						if (before) {
							pivotModel.insertArearow(transfwrap, hindex);
						} else {
							pivotModel.insertArearow(transfwrap, hindex + 1);
						}
						redraw();
						return;
					}
				} else {
					if (htransfindex >= 0 && htransfindex != hindex) {
						pivotModel.arearows.remove(htransfindex);
						if (before) {
							pivotModel.insertAreacol(transfwrap, vindex);
						} else {
							pivotModel.insertAreacol(transfwrap, vindex + 1);
						}
						redraw();
						return;
					} else if (vtransfindex >= 0) {
						if (before) {
							pivotModel.insertAreacol(transfwrap, vindex);
						} else {
							pivotModel.insertAreacol(transfwrap, vindex + 1);
						}
						redraw();
						return;
					}

				}

			}

		}

		/**
		 * Forwards drags only during a width drag that started at the header edge, and never while
		 * a drag-and-drop move is running.
		 */
		public void mouseDragged(MouseEvent e1) {
			if (dragging)
				return;
			if (dragState.active) {
				Point pt = new Point(e1.getPoint());
				pt = SwingUtilities.convertPoint(head, pt, Pivottable.this);

				MouseEvent e2 = new MouseEvent(this.head, 0, e1.getWhen(), e1.getModifiers(), pt.x, pt.y, 1, false);
				mouseHandler.mouseDragged(e2);
				return;
			}
		}

		/**
		 * The left 4 px of a header shows the resize cursor, matching the width-drag zone. The
		 * rest shows a hand to signal that the header can be dragged.
		 */
		public void mouseMoved(MouseEvent e) {
			if (e.getPoint().x < 4) {
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}

	}

	// 新建，增加
	private void addColumnhead(int areaType, PivotcolumnWrap wrap) {
		// Every group header gets the settings action, a place in columnheads under its column
		// name, and its own drag-and-drop handler.
		DropdownColumnhead head = new DropdownColumnhead(wrap.columnname, wrap.title);
		head.setButtonaction(new ColumnSettingAction(areaType, wrap));
		add(head);

		// 放到列字典和 头字典中
		columnheads.put(wrap.columnname, head);

		new HeadDragHandler(wrap, head);
	}

	// 删除
	public void removeColumnhead(String colname) {
		// An unknown name changes nothing. A known one leaves both the map and the panel.
		DropdownColumnhead head = columnheads.remove(colname);
		if (head != null)
			remove(head);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// On either event, every group header is removed through the iterator, so the map is not
		// changed while it is being iterated. Headers are then rebuilt from the model's row and
		// column lists. The line-number and cross heads stay. Every event, matching or not, ends
		// in a redraw.
		if (evt.getPropertyName().equals("pivottablechanged") || evt.getPropertyName().equals("setorgdm")) {

			Iterator<Map.Entry<String, DropdownColumnhead>> it = columnheads.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DropdownColumnhead> entry = it.next();
				it.remove(); // 通过迭代器的 remove 方法删除
				remove(entry.getValue());
			}
			for (PivotcolumnWrap wrap : pivotModel.arearows) {
				addColumnhead(0, wrap);
			}
			for (PivotcolumnWrap wrap : pivotModel.areacols) {
				addColumnhead(1, wrap);
			}
		}

		redraw();
	}

	public void freeMemory() {
		// Unregisters from pivotModel and empties the header map. The header components stay added
		// to the panel.
		pivotModel.removeProplistener(this);

		columnheads.clear();
	}

	public boolean isThumbmode() {
		return thumbMode;
	}

	public void setThumbmode(boolean thumbmode) {
		this.thumbMode = thumbmode;
	}

	/**
	 * Group heads are painted first and the line-number and cross heads last, each through a
	 * Graphics clipped to the header's bounds.
	 */
	void paintHeads(Graphics2D clipg) {
		for (DropdownColumnhead head : columnheads.values()) {
			paintHead(clipg, head);
		}
		paintHead(clipg, lineNoHead);
		paintHead(clipg, crossHead);
	}

	void paintTitles(Graphics2D clipg) {
		clipg.setFont(pivotModel.tableheadfont);

		for (DropdownColumnhead head : columnheads.values()) {
			paintTitle(clipg, head);
		}
		paintTitle(clipg, lineNoHead);
		paintTitle(clipg, crossHead);

	}

	private void paintHead(Graphics2D clipg, DropdownColumnhead head) {
		Rectangle r = head.getBounds();
		int edge = (r.x == 0 || r.y == 0) ? 3 : 0;
		clipg = (Graphics2D) clipg.create(r.x, r.y, r.width, r.height);
		head.paintComponents(clipg);
		clipg.dispose();
	}

	private void paintTitle(Graphics2D clipg, DropdownColumnhead head) {
		int edge = 3 - 2;
		// The title is centered in the width minus an edge of 1 on each side. For example, width
		// 100 and text 40 give (100-2-40)>>1 = 29. Text too wide to center starts at x 1. The
		// baseline centers the font's height, so height 20, font height 14 and ascent 11 give 3 +
		// 11 = 14.
		Rectangle r = head.getBounds();
		clipg = (Graphics2D) clipg.create(r.x, r.y, r.width, r.height);

		String text = head.getTitle();
		FontMetrics fm = SwingUtilities2.getFontMetrics(null, clipg.getFont());
		int textWidth = SwingUtilities2.stringWidth(null, fm, text);

		// 标题水平居中
		int textX = (r.width - edge * 2 - textWidth) >> 1;
		if (textX < 0) {
			textX = 3 - 2;
		}
		clipg.drawString(text, textX, (r.height - fm.getHeight()) / 2 + fm.getAscent());

		clipg.dispose();
	}

	/**
	 * Builds drill-through parameters from every run parameter, prefixed with "查询条件.", plus the
	 * clicked row's value at each group level that its path reaches. The loop covers all row-group
	 * columns except the last. A click 30 px or more past a column's left edge, inside that
	 * column, opens a popup of its operation and report links. For example, with lineNoWidth 65
	 * and a first width of 80, x from 95 to 144 qualifies. No popup appears when the column has no
	 * links.
	 */
	private void handleRowClick(MouseEvent e, int row) {
		if (creator == null)
			return;
		// Same conversion as in mouseMoved: scroll value plus the offset below the top of the row
		// area gives the content y used to find the clicked row path.
		int y = vScrollbar.getValue() + e.getPoint().y - rect11.y;
		int x = e.getPoint().x;
		RowcolclickInfo rowcolststus = creator.getRootrow().getRowpathatPoint(pivotModel, row, y, -1);
		if (rowcolststus == null)
			return;
		String rowvals = rowcolststus.rowcolstring;
		int wid = lineNoWidth;

		HashMap params = new HashMap();

		Iterator<String> it_params = pivotModel.getRunparams().keySet().iterator();
		while (it_params.hasNext()) {
			String key = it_params.next();
			String value = pivotModel.getRunparams().get(key);
			params.put("查询条件." + key, value);
		}

		for (int i = 0; i < pivotModel.arearows.size() - 1; i++) {
			PivotcolumnWrap wrap = pivotModel.arearows.get(i);
			// 能做钻取的范围是有限制的
			if (i < rowcolststus.yoffsets.size()) {
				params.put(wrap.columnname, rowcolststus.values.get(i));
				if (x >= wid + 30 && x < wid + wrap.colwidth) {
					JPopupMenu popupmenu = new JPopupMenu();

					Vector calloplinks = pivotModel.getCalloplinks(wrap.columnname);
					for (Iterator<Callopwrap> item = calloplinks.iterator(); item.hasNext();) {
						Callopwrap wrapitem = item.next();
						CalloplinkAction action = new CalloplinkAction(wrapitem.title, wrapitem, params);
						popupmenu.add(new JMenuItem(action));

					}

					Vector callrptlinks = pivotModel.getCallrptlinks(wrap.columnname);
					for (Iterator<CallrptWrap> item = callrptlinks.iterator(); item.hasNext();) {
						CallrptWrap wrapitem = item.next();
						CallrptlinkAction action = new CallrptlinkAction(wrapitem.title, wrapitem, params);
						popupmenu.add(new JMenuItem(action));
					}

					if (calloplinks.size() + callrptlinks.size() > 0) {
						popupmenu.show(Pivottable.this, e.getPoint().x, e.getPoint().y);
						return;
					}
				}
			}
			wid += wrap.colwidth;
		}
	}

	public int getTablerowheight() {
		return pivotModel.tablerowheight;
	}

}
