/*
 * Extends JTable so that every constructor ends in init, which sets a fixed row height, one shared
 * cell renderer, a header renderer that marks the sort direction and a header mouse listener that
 * sorts. Column widths and renderers come from the DBColumnDisplayInfo list of a DBTableModel and
 * are applied again whenever columns are rebuilt from the model. Selection changes go through
 * changeSelection, which tells registered listeners only when the (row, model column) pair really
 * changes. tableChanged clears the remembered pair. Searching, column lookups and colouring return
 * early or fall back to defaults when the model is not a DBTableModel.
 */
package com.callebex.np.gui.control;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.callebex.np.client.RemoteConnector;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.ste.WatermarkMgr;

/**
 * Grid over a DBTableModel (or a Sumdbmodel wrapping one): titles and widths from the column
 * infos, the line-number column drawn by CTableLinenoRender, values shown as the column formats
 * them (combobox columns show their label), sort by a double click on a column header (again: the other
 * direction), Ctrl+click on a header freezes columns (TableColumnFreezeManager).
 */
public class CTable extends JTable {
	/**
	 * Set by TableColumnFreezeManager.init.
	 */
	TableColumnFreezeManager tcfm = null;
	/**
	 * View index of the last frozen column, -1 for none.
	 */
	int freezecol = -1;
	/**
	 * View index of the sorted column, -1 when unsorted; sortmethod "A" ascending, "D" descending.
	 */
	int sortcolumnindex = -1;
	String sortmethod = "A";
	/**
	 * Stays false until init runs, so createDefaultColumnsFromModel, which the JTable constructor
	 * may call, skips setupColumns until init does it.
	 */
	boolean inited = false;
	boolean readonly = false;
	/** Background of the cells that cannot be edited. */
	protected Color readonlybackcolor = new Color(240, 240, 240);
	/**
	 * Notified by changeSelection with the row and the model column.
	 */
	Vector<CTablerowcolselectionListener> selectionlisteners = new Vector<CTablerowcolselectionListener>();
	/**
	 * Last (row, model column) pair sent to the listeners; reset to -1 by tableChanged so the next
	 * selection is always reported.
	 */
	int lastselrow = -1;
	int lastselcol = -1;
	/**
	 * Text of the last search; while it is empty, searchNext asks for a text instead of repeating.
	 */
	String searchtext = "";
	/**
	 * Kept in a field so that freeMemory can remove the same instance from the header.
	 */
	HeaderSortListener headerlistener = new HeaderSortListener();

	public CTable() {
		super();
		init();
	}

	public CTable(TableModel dm) {
		super(dm);
		init();
	}

	public CTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		init();
	}

	private void init() {
		inited = true;
		// With auto-resize off, the preferred widths set by setupColumns and autoSize are used as
		// they are, and wide tables scroll horizontally.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setRowHeight(22);
		// One Cellrender instance serves every cell, so it keeps per-cell state only between a
		// getTableCellRendererComponent call and the paint that follows it.
		setDefaultRenderer(Object.class, new Cellrender());
		getTableHeader().addMouseListener(headerlistener);
		// Wraps the header renderer already installed, so only the title text changes and the look
		// of the header stays the same.
		getTableHeader().setDefaultRenderer(new HeaderRender(getTableHeader().getDefaultRenderer()));
		setupColumns();
	}

	/**
	 * The model holding the rows: the wrapped one of a Sumdbmodel. null when not a DBTableModel.
	 */
	protected DBTableModel getDbmodel() {
		TableModel m = getModel();
		// The Sumdbmodel test comes first, so a wrapper yields the model inside it rather than
		// itself.
		if (m instanceof Sumdbmodel)
			return ((Sumdbmodel) m).getDbmodel();
		if (m instanceof DBTableModel)
			return (DBTableModel) m;
		return null;
	}

	/**
	 * Starts editing the cell of row in the column named colname; false if there is no such column.
	 */
	public boolean editCellAt(int row, String colname) {
		// The name becomes a model index, then a view index; a missing name or a model that is not
		// a DBTableModel gives -1, and super.editCellAt is never called.
		int col = getModel() instanceof DBTableModel ? ((DBTableModel) getModel()).getColumnindex(colname) : -1;
		return col >= 0 && editCellAt(row, convertColumnIndexToView(col));
	}

	protected DBColumnDisplayInfo getColumninfo(int modelcol) {
		if (!(getModel() instanceof DBTableModel))
			return null;
		DBTableModel m = (DBTableModel) getModel();
		// Out-of-range indexes, such as -1, give null, so callers need only a null check.
		if (modelcol < 0 || modelcol >= m.getDisplaycolumninfos().size())
			return null;
		return m.getDisplaycolumninfos().elementAt(modelcol);
	}

	public void createDefaultColumnsFromModel() {
		// The rebuild replaces every TableColumn and drops the widths and renderers set before, so
		// setupColumns has to run again.
		super.createDefaultColumnsFromModel();
		if (inited)
			setupColumns();
	}

	/**
	 * Renderers and widths of the columns from the column infos. A fixed-width model
	 * (DBTableModel.isFixtablecolumnwidth) uses the widths set on the infos.
	 */
	protected void setupColumns() {
		if (!(getModel() instanceof DBTableModel))
			return;
		boolean fixed = ((DBTableModel) getModel()).isFixtablecolumnwidth();
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			TableColumn tc = getColumnModel().getColumn(i);
			DBColumnDisplayInfo info = getColumninfo(tc.getModelIndex());
			if (info == null)
				continue;
			// Example: a line-number info gets width 60; with fixed set and tablecolumnwidth 120
			// the width is 120; with tablecolumnwidth -1 it falls back to 75.
			if ("行号".equals(info.getColtype())) {
				tc.setCellRenderer(new CTableLinenoRender((DBTableModel) getModel()));
				tc.setPreferredWidth(60);
			} else if (fixed && info.getTablecolumnwidth() >= 0) {
				tc.setPreferredWidth(info.getTablecolumnwidth());
			} else {
				tc.setPreferredWidth(75);
			}
		}
	}

	/**
	 * Widens every column (but the fixed-width ones) to its title and the first 100 rows.
	 */
	public void autoSize() {
		boolean fixed = getModel() instanceof DBTableModel && ((DBTableModel) getModel()).isFixtablecolumnwidth();
		for (int v = 0; v < getColumnCount(); v++) {
			TableColumn tc = getColumnModel().getColumn(v);
			DBColumnDisplayInfo info = getColumninfo(tc.getModelIndex());
			// Line-number columns and fixed columns with a set width keep the width from
			// setupColumns.
			if (info != null && ("行号".equals(info.getColtype()) || (fixed && info.getTablecolumnwidth() >= 0)))
				continue;
			TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer()
					: getTableHeader().getDefaultRenderer();
			// Row -1 asks for the header component; its preferred width is the starting minimum
			// for the column.
			int w = hr.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, v)
					.getPreferredSize().width;
			// Only the first 100 rows are measured, which bounds the cost on large models.
			for (int r = 0; r < Math.min(100, getRowCount()); r++)
				w = Math.max(w, prepareRenderer(getCellRenderer(r, v), r, v).getPreferredSize().width);
			// Example: a header 52 wide and a widest cell 120 wide give 128; a header 10 wide with
			// no rows gives 18, raised to 30; anything above 392 is capped at 400.
			tc.setPreferredWidth(Math.min(400, Math.max(30, w + 8)));
		}
	}

	/**
	 * The current row, -1 for none.
	 */
	public int getRow() {
		// The lead index is preferred; if it is out of range or not selected, getSelectedRow gives
		// the lowest selected row, or -1.
		int r = getSelectionModel().getLeadSelectionIndex();
		if (r < 0 || r >= getRowCount() || !isRowSelected(r))
			r = getSelectedRow();
		return r;
	}

	public boolean isReadonly() {
		return readonly;
	}

	/**
	 * true: no cell can be edited.
	 */
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
		// Cancelling rather than stopping drops the value being typed, so nothing is written once
		// the table turns read-only.
		if (readonly && isEditing())
			getCellEditor().cancelCellEditing();
	}

	public boolean isCellEditable(int row, int column) {
		// Because this returns false for every cell while readonly, getCellbgcolor also paints
		// every uncoloured cell in readonlybackcolor.
		return !readonly && super.isCellEditable(row, column);
	}

	/**
	 * Makes row the current row (keeping the selected column) and shows it.
	 */
	public void setRow(int row) {
		if (row < 0 || row >= getRowCount())
			return;
		int col = getSelectedColumn();
		// With no selected column, column 0 is used, so the row can still be selected.
		changeSelection(row, col < 0 ? 0 : col, false, false);
	}

	public void nextRow() {
		// On the last row the target is past the end and setRow does nothing; with no current row
		// (-1) it goes to row 0.
		setRow(getRow() + 1);
	}

	public void priorRow() {
		// From row 0, or with no current row (-1 - 1 = -2), the max keeps the target at 0.
		setRow(Math.max(0, getRow() - 1));
	}

	public void scrollToCell(int row, int col) {
		scrollRectToVisible(getCellRect(row, col, true));
	}

	/**
	 * The listener hears every change of the selected cell (row, model column).
	 */
	public void addSelectionlistener(CTablerowcolselectionListener l) {
		selectionlisteners.add(l);
	}

	public void changeSelection(int row, int col, boolean toggle, boolean extend) {
		super.changeSelection(row, col, toggle, extend);
		// Fields of this class are initialized only after the JTable constructor returns, so a
		// call made from inside it finds the vector null.
		if (selectionlisteners == null)
			return;
		// The reported row is getRow, not the row argument, so with extend it is the lead row of
		// the selection.
		int r = getRow();
		// Listeners get the model column, so moving columns in the view does not change what they
		// receive.
		int c = col < 0 ? -1 : convertColumnIndexToModel(col);
		// Repeated calls for the same cell, such as a click on the selected cell, do not notify
		// again.
		if (r == lastselrow && c == lastselcol)
			return;
		lastselrow = r;
		lastselcol = c;
		for (int i = 0; i < selectionlisteners.size(); i++)
			selectionlisteners.get(i).select(r, c);
	}

	public void tableChanged(TableModelEvent e) {
		lastselrow = -1;
		lastselcol = -1;
		super.tableChanged(e);
	}

	/**
	 * Asks a text and searches it from startrow.
	 */
	public void search(int startrow) {
		// The previous text is offered as the initial value; Cancel gives null and blank input is
		// ignored.
		String s = JOptionPane.showInputDialog(this, "查找内容", searchtext);
		if (s == null || s.trim().length() == 0)
			return;
		search(startrow, s.trim());
	}

	/**
	 * Searches again the last text, from the row after the current one.
	 */
	public void searchNext() {
		if (searchtext.length() == 0)
			search(getRow() + 1);
		else
			search(getRow() + 1, searchtext);
	}

	/**
	 * Goes to the first cell, from startrow down and then from the top, whose value contains
	 * text (ignoring case); returns its row, -1 when none.
	 */
	public int search(int startrow, String text) {
		// The text is remembered even when the search finds nothing, so searchNext repeats it.
		searchtext = text;
		if (!(getModel() instanceof DBTableModel) || text.length() == 0)
			return -1;
		DBTableModel m = (DBTableModel) getModel();
		String t = text.toLowerCase();
		int n = m.getRowCount();
		// A start outside 0..n-1, such as getRow() + 1 past the last row, restarts at row 0; with
		// n = 0 the loop never runs, so there is no modulo by zero.
		startrow = startrow < 0 || startrow >= n ? 0 : startrow;
		for (int i = 0; i < n; i++) {
			// Example: with n = 10 and startrow 7, rows are checked in the order 7, 8, 9, 0, ...,
			// 6, and each row is scanned left to right in view order.
			int r = (startrow + i) % n;
			for (int v = 0; v < getColumnCount(); v++) {
				// The match is made against getItemValue, not against the text Cellrender shows
				// after combobox or number formatting.
				String val = m.getItemValue(r, convertColumnIndexToModel(v));
				if (val != null && val.toLowerCase().indexOf(t) >= 0) {
					// changeSelection also tells the selection listeners about the found cell.
					changeSelection(r, v, false, false);
					scrollToCell(r, v);
					return r;
				}
			}
		}
		return -1;
	}

	public int getFreezecol() {
		return freezecol;
	}

	public void setFreezecol(int freezecol) {
		this.freezecol = freezecol;
	}

	public boolean isSortable() {
		// Sorting needs a DBTableModel, either directly or inside a Sumdbmodel.
		return getDbmodel() != null;
	}

	public int getSortcolumnindex() {
		return sortcolumnindex;
	}

	public void setSortcolumnindex(int sortcolumnindex) {
		this.sortcolumnindex = sortcolumnindex;
	}

	public String getSortmethod() {
		return sortmethod;
	}

	public void setSortmethod(String sortmethod) {
		this.sortmethod = sortmethod;
	}

	/**
	 * Sorts the rows by a model column, method "A" ascending or "D" descending.
	 */
	public void sort(int modelcol, String method) {
		DBTableModel dm = getDbmodel();
		DBColumnDisplayInfo info = getColumninfo(modelcol);
		// Line-number columns are never sorted.
		if (dm == null || info == null || "行号".equals(info.getColtype()))
			return;
		sortmethod = method;
		// Stored as a view index because HeaderRender compares it with the view column it is
		// painting.
		sortcolumnindex = convertColumnIndexToView(modelcol);
		// The model gets a key of the form "colname:asc" or "colname:desc".
		dm.sort(info.getColname() + ":" + ("D".equals(method) ? "desc" : "asc"));
		// A full-table event makes the view read the rows again and, through tableChanged, resets
		// the remembered selection.
		tableChanged(new TableModelEvent(getModel()));
		afterSort();
	}

	/**
	 * Called after a sort.
	 */
	protected void afterSort() {
		getTableHeader().repaint();
	}

	/**
	 * Background of a cell: getCellColor, else readonlybackcolor for a cell that cannot be edited,
	 * else null for the default; col is a view index.
	 */
	protected Color getCellbgcolor(int row, int col) {
		Color c = getCellColor(row, col);
		// A colour from getCellColor wins; only uncoloured, non-editable cells get
		// readonlybackcolor.
		return c == null && !isCellEditable(row, col) ? readonlybackcolor : c;
	}

	/**
	 * Background of a cell, null for the default; col is a view index.
	 */
	protected Color getCellColor(int row, int col) {
		DBColumnDisplayInfo info = getColumninfo(convertColumnIndexToModel(col));
		return info == null ? null : getCellColor(row, info.getColname());
	}

	protected Color getCellColor(int row, String colname) {
		// Returns null for every cell here; a subclass overrides it to colour cells by column
		// name.
		return null;
	}

	public void addNotify() {
		super.addNotify();
		Container p = getParent();
		// The freeze manager is created once, only when the table sits in a JScrollPane's
		// viewport; freeMemory sets tcfm back to null, so a later addNotify builds a new one.
		if (tcfm == null && p instanceof JViewport && p.getParent() instanceof JScrollPane)
			new TableColumnFreezeManager(this, (JScrollPane) p.getParent()).init();
	}

	public void freeMemory() {
		// After this, header double clicks no longer sort and no selection listener is called.
		getTableHeader().removeMouseListener(headerlistener);
		selectionlisteners.clear();
		tcfm = null;
	}

	class HeaderSortListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Only a plain left double click sorts; Ctrl+click is left to the freeze manager.
			if (e.getClickCount() != 2 || e.isControlDown() || e.getButton() != MouseEvent.BUTTON1 || !isSortable())
				return;
			int v = columnAtPoint(e.getPoint());
			if (v < 0)
				return;
			// An edit that cannot be committed stops the sort, so an invalid value is not left in
			// an editor while rows move.
			if (isEditing() && !getCellEditor().stopCellEditing())
				return;
			// Example: the first double click on a column sorts "A", the next on the same column
			// "D", the next "A" again; a double click on a different column always starts with
			// "A".
			String method = (v == sortcolumnindex && "A".equals(sortmethod)) ? "D" : "A";
			sort(convertColumnIndexToModel(v), method);
		}
	}

	/**
	 * Marks the sorted column's title with its direction.
	 */
	class HeaderRender implements TableCellRenderer {
		TableCellRenderer base;

		HeaderRender(TableCellRenderer base) {
			this.base = base;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// Cells below the header are not decorated, and the column test keeps a -1
			// sortcolumnindex from marking any title.
			if (column >= 0 && column == sortcolumnindex)
				value = String.valueOf(value) + ("D".equals(sortmethod) ? " ▼" : " ▲");
			return base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Cells: the formatted value (a combobox column's label, a check box for a checkbox column),
	 * numbers on the right, the colour of getCellColor, sum rows bold, deleted rows grey.
	 */
	class Cellrender extends DefaultTableCellRenderer {
		/**
		 * One check box is reused for all checkbox cells and set up again on every call.
		 */
		JCheckBox checkbox = new JCheckBox();
		Rectangle cellrect = new Rectangle();
		/**
		 * Row, view column and rectangle of the cell last prepared; paintComponent uses them
		 * because the shared renderer is painted right after being prepared.
		 */
		int cellrow, cellcol;

		/**
		 * The cell's part of the watermark (tiled over the whole table) under the text.
		 */
		protected void paintComponent(Graphics g) {
			// The background is filled here first, and the watermark is drawn over it through
			// WatermarkMgr with the saved cell rectangle, row and column.
			boolean opaque = isOpaque();
			if (opaque) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			WatermarkMgr.getInstance().paintRect(cellrect, getBackground(), g, RemoteConnector.getActiveopid(), cellrow,
					cellcol);
			// While super paints, the label is not opaque, so the UI delegate does not fill over
			// the watermark; the old value is then restored for the next cell.
			setOpaque(false);
			super.paintComponent(g);
			setOpaque(opaque);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			cellrect = table.getCellRect(row, column, false);
			cellrow = row;
			cellcol = column;
			int mcol = convertColumnIndexToModel(column);
			DBColumnDisplayInfo info = getColumninfo(mcol);
			String s = value == null ? "" : value.toString();
			// A selected cell gets no custom colour, so the selection background shows.
			Color bg = isSelected ? null : getCellbgcolor(row, column);
			if (info != null && "checkbox".equals(info.getEditcomptype())) {
				// The box is ticked only for the value "1"; any other value, including empty,
				// shows unticked.
				checkbox.setSelected("1".equals(s));
				checkbox.setHorizontalAlignment(SwingConstants.CENTER);
				checkbox.setBackground(isSelected ? table.getSelectionBackground()
						: (bg != null ? bg : table.getBackground()));
				checkbox.setOpaque(true);
				return checkbox;
			}
			if (info != null) {
				if ("combobox".equals(info.getEditcomptype())) {
					String label = info.getComboboxValue(s);
					// A combobox key without a label, or with an empty one, is shown as it is.
					if (label != null && label.length() > 0)
						s = label;
				} else {
					s = info.getFormatvalue(s);
				}
			}
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, s, isSelected, hasFocus, row, column);
			// Only coltype "number" (any case) is right-aligned; everything else is reset to left
			// because the label is shared.
			c.setHorizontalAlignment(info != null && "number".equalsIgnoreCase(info.getColtype()) ? SwingConstants.RIGHT
					: SwingConstants.LEFT);
			if (!isSelected)
				c.setBackground(bg != null ? bg : table.getBackground());
			// The font and foreground are reset from the table on every call, so the bold or grey
			// of one row does not carry over to the next cell.
			Font f = table.getFont();
			c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			// The row check keeps rows beyond the model's row count from being looked up.
			if (getModel() instanceof DBTableModel && row < getModel().getRowCount()) {
				DBTableModel m = (DBTableModel) getModel();
				RecordTrunk rt = m.getRecordThunk(row);
				// A record with a non-zero sum flag is bold; otherwise a row whose getdbStatus is
				// 3 is grey unless selected.
				if (rt != null && rt.getSumflag() != 0)
					f = f.deriveFont(Font.BOLD);
				else if (m.getdbStatus(row) == 3 && !isSelected)
					c.setForeground(Color.GRAY);
			}
			c.setFont(f);
			return c;
		}
	}
}
