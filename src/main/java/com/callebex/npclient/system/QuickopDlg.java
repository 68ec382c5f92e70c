/*
 * Modal picker that lists the user's functions from NpopManager plus every report in the report
 * center tree, narrowed as the user types. allrows holds everything, loaded once; filter copies
 * the matching rows into rows, which the table model reads directly. The selection can be moved
 * from the filter field with the arrow keys and confirmed with Enter or a double click, and
 * callers read the result through getOpid and getSelectedvalue.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.rptcenter.RptcentMgr;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Category;

/**
 * 快速调用功能: 输入功能号、助记码或名称过滤, 选一个功能或报表中心的报表.
 * 选中报表时getOpid()为空串, getSelectedvalue("reportid")是报表ID.
 */
public class QuickopDlg extends CDialogOkcancel {
	private static final long serialVersionUID = 1L;
	/**
	 * Column order of every row array. getSelectedvalue maps a column name to its position here,
	 * and TITLES must stay parallel to it.
	 */
	static final String[] COLS = { "opid", "opcode", "opname", "modulename", "reportid" };
	static final String[] TITLES = { "功能号", "助记码", "名称", "模块", "报表ID" };

	Vector<String[]> allrows = new Vector<String[]>();
	Vector<String[]> rows = new Vector<String[]>();
	JTextField tfFilter = new JTextField(20);
	JTable table;
	RowsModel tablemodel = new RowsModel();

	public QuickopDlg(CFrame owner) {
		super(owner, "快速功能", true);
		loadRows();
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		JPanel top = new JPanel();
		top.add(new JLabel("过滤"));
		top.add(tfFilter);
		cp.add(top, BorderLayout.NORTH);
		table = new JTable(tablemodel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(600, 360));
		cp.add(sp, BorderLayout.CENTER);
		cp.add(createOkcancelPane(), BorderLayout.SOUTH);
		tfFilter.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The arrow keys move the table selection while focus stays in the field; with
				// nothing selected, row is -1, so Down selects row 0.
				int row = table.getSelectedRow();
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					onOk();
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN && row + 1 < rows.size()) {
					table.setRowSelectionInterval(row + 1, row + 1);
				} else if (e.getKeyCode() == KeyEvent.VK_UP && row > 0) {
					table.setRowSelectionInterval(row - 1, row - 1);
				}
			}

			public void keyReleased(KeyEvent e) {
				// Arrow keys do not refilter, because filtering would reset the selection to the
				// first row.
				if (e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP) {
					filter();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) onOk();
			}
		});
		filter();
		localCenter();
	}

	/**
	 * 当前用户的功能, 及报表中心的报表(取不到时只有功能)
	 */
	void loadRows() {
		DBTableModel opmodel = NpopManager.getInst().getOpmodel();
		// A null function model adds no function rows.
		for (int r = 0; opmodel != null && r < opmodel.getRowCount(); r++) {
			allrows.add(new String[] { opmodel.getItemValue(r, "opid"), opmodel.getItemValue(r, "opcode"),
					opmodel.getItemValue(r, "opname"), opmodel.getItemValue(r, "modulename"), "" });
		}
		try {
			// A report center failure is logged, and the dialog still opens with functions only.
			addReports(RptcentMgr.getInstance().getRootdir());
		} catch (Exception e) {
			Category.getInstance(QuickopDlg.class).error("取报表清单失败", e);
		}
	}

	/**
	 * Depth first: a directory's own reports come before those of its subdirectories. Report rows
	 * have an empty opid and opcode.
	 */
	void addReports(RptcentdirWrap dir) {
		for (RptcentWrap r : dir.reports) {
			allrows.add(new String[] { "", "", r.rptname, "报表分析中心", r.id });
		}
		for (RptcentdirWrap sub : dir.subdirs) {
			addReports(sub);
		}
	}

	void filter() {
		String text = tfFilter.getText().trim().toLowerCase();
		rows.clear();
		for (String[] row : allrows) {
			// Matches opid, opcode or name regardless of case; module and report id are not
			// searched, and empty text keeps every row. The first match is then selected, so Enter
			// works at once.
			if (text.length() == 0 || contains(row[0], text) || contains(row[1], text) || contains(row[2], text)) {
				rows.add(row);
			}
		}
		tablemodel.fireTableDataChanged();
		if (rows.size() > 0) table.setRowSelectionInterval(0, 0);
	}

	static boolean contains(String s, String text) {
		return s != null && s.toLowerCase().contains(text);
	}

	public void setVisible(boolean b) {
		if (b) {
			// Reset each time the dialog is shown, so a reused dialog starts with no result and
			// the full list.
			ok = false;
			tfFilter.setText("");
			filter();
		}
		super.setVisible(b);
	}

	protected void onOk() {
		// With no row selected, OK is ignored and the dialog stays open.
		if (table.getSelectedRow() < 0) return;
		super.onOk();
	}

	/**
	 * @return 选中的功能号; 选中报表时为""; 没选时为null
	 */
	public String getOpid() {
		return getSelectedvalue("opid");
	}

	/**
	 * @param colname opid, opcode, opname, modulename, reportid
	 */
	public String getSelectedvalue(String colname) {
		int row = table.getSelectedRow();
		// Returns null when nothing is selected or the column name is unknown; a null cell comes
		// back as an empty string.
		if (row < 0 || row >= rows.size()) return null;
		for (int c = 0; c < COLS.length; c++) {
			if (COLS[c].equals(colname)) {
				String v = rows.get(row)[c];
				return v == null ? "" : v;
			}
		}
		return null;
	}

	class RowsModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLS.length;
		}

		public String getColumnName(int col) {
			return TITLES[col];
		}

		public Object getValueAt(int row, int col) {
			return rows.get(row)[col];
		}
	}
}
