/*
 * Builds a modal dialog that edits a DesignablePanel's layout. A spinner pair holds the panel
 * size, and a table holds one row per component with its name, bounds, hidden flags and grid cell.
 * The inner Designpane reads the panel when it is built, and it writes back only when OK is
 * pressed. At that point apply() commits any open cell edit, stores the size in panelinfo.rect and
 * passes a fresh Compinfo for each row to dpanel.updateCompinfo. A refused edit keeps the dialog
 * open.
 */
package com.callebex.ide.designpanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.panedesign.Compinfo;

/**
 * Layout editor of a DesignablePanel: the panel size and, for every component, its rectangle,
 * hidden flags and grid row/column. OK writes the values back (DesignablePanel.updateCompinfo);
 * designpane.panelinfo.rect holds the new panel size.
 */
public class DPanedesignDlg extends CDialogOkcancel {
	DesignablePanel dpanel;
	public Designpane designpane;

	public DPanedesignDlg(Frame owner, DesignablePanel dpanel) {
		super(owner, "设计界面", true);
		// dpanel must be set before the Designpane is built, because its constructor reads
		// dpanel's preferred size and component list.
		this.dpanel = dpanel;
		designpane = new Designpane();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(designpane, BorderLayout.CENTER);
		getContentPane().add(createOkcancelPane(), BorderLayout.SOUTH);
		localCenter();
	}

	protected void onOk() {
		// When apply() fails, the dialog stays open with the edited values so that the user can
		// correct the refused cell.
		if (!designpane.apply())
			return;
		super.onOk();
	}

	public class Designpane extends JPanel {
		/**
		 * The panel's own entry: its name is "panel" and its rect starts at the preferred size.
		 * apply() overwrites the width and height, and the caller reads them after OK.
		 */
		public Compinfo panelinfo;
		JSpinner spWidth;
		JSpinner spHeight;
		DefaultTableModel model;
		JTable table;
		String[] titles = { "名称", "x", "y", "宽", "高", "隐藏", "行", "列", "隐藏标题" };

		Designpane() {
			super(new BorderLayout());
			Dimension size = dpanel.getPreferredSize();
			panelinfo = new Compinfo("panel", dpanel, new Rectangle(0, 0, size.width, size.height));
			JPanel top = new JPanel();
			// The panel size is limited to 10..5000 in steps of 10, and both spinners start at the
			// current preferred size.
			spWidth = new JSpinner(new SpinnerNumberModel(size.width, 10, 5000, 10));
			spHeight = new JSpinner(new SpinnerNumberModel(size.height, 10, 5000, 10));
			top.add(new JLabel("面板宽"));
			top.add(spWidth);
			top.add(new JLabel("高"));
			top.add(spHeight);
			add(top, BorderLayout.NORTH);
			model = new DefaultTableModel(titles, 0) {
				public boolean isCellEditable(int row, int column) {
					// Column 0 holds the component name and is read-only, so every row keeps the
					// name of the component it was loaded from.
					return column > 0;
				}

				public Class getColumnClass(int c) {
					// Columns 5 and 8 are Boolean, so JTable shows them as check boxes. Column 0
					// is String and the rest are Integer, which also makes the editors parse
					// numbers.
					return (c == 5 || c == 8) ? Boolean.class : (c == 0 ? String.class : Integer.class);
				}
			};
			// One row per Compinfo, in the panel's enumeration order. The column order here must
			// match the indices that apply() reads.
			for (Enumeration<Compinfo> e = dpanel.getCompinfos(); e.hasMoreElements();) {
				Compinfo ci = e.nextElement();
				model.addRow(new Object[] { ci.compname, ci.rect.x, ci.rect.y, ci.rect.width, ci.rect.height,
						ci.hidden, ci.row, ci.col, ci.hiddenTitle });
			}
			table = new JTable(model);
			JScrollPane sp = new JScrollPane(table);
			sp.setPreferredSize(new Dimension(640, 400));
			add(sp, BorderLayout.CENTER);
		}

		/**
		 * Writes the edited values into the panel; false while a cell edit is refused.
		 */
		boolean apply() {
			// An edit still in progress is stopped first so that its value reaches the model
			// before the rows are read. If the editor rejects the value, nothing is written.
			if (table.isEditing() && !table.getCellEditor().stopCellEditing())
				return false;
			panelinfo.rect.width = ((Number) spWidth.getValue()).intValue();
			panelinfo.rect.height = ((Number) spHeight.getValue()).intValue();
			// A new Compinfo is built for every row, with a null component. The name, rect, flags
			// and grid cell come from the table, and only then are the entries handed to the panel
			// one by one.
			Vector<Compinfo> infos = new Vector<Compinfo>();
			for (int r = 0; r < model.getRowCount(); r++) {
				Compinfo ci = new Compinfo((String) model.getValueAt(r, 0), null, new Rectangle(num(r, 1), num(r, 2),
						num(r, 3), num(r, 4)));
				// Comparing with Boolean.TRUE turns a null or non-Boolean cell into false.
				ci.hidden = Boolean.TRUE.equals(model.getValueAt(r, 5));
				ci.row = num(r, 6);
				ci.col = num(r, 7);
				ci.hiddenTitle = Boolean.TRUE.equals(model.getValueAt(r, 8));
				infos.add(ci);
			}
			for (Compinfo ci : infos)
				dpanel.updateCompinfo(ci);
			return true;
		}

		int num(int row, int col) {
			Object v = model.getValueAt(row, col);
			// A cell that is empty or holds no Number gives 0. For example, a cleared width cell
			// becomes a rect width of 0.
			return v instanceof Number ? ((Number) v).intValue() : 0;
		}
	}
}
