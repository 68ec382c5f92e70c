/*
 * Modal OK/cancel dialog for choosing one operation from NpopManager's shared op model, with a
 * filter field above a read-only table. The table shows filteredModel, a copy of opModel's rows
 * that is fully rebuilt on every edit of the filter text, keeping rows whose opid, opcode or
 * opname contains the upper-cased text. Keys pressed in the filter field drive the table: Enter
 * confirms, Escape cancels, and Up/Down move the selected row; a double-click in the table also
 * confirms. After the dialog hides, the caller reads ok and getOpid(). The constructor must call
 * layoutComponents, which creates filteredModel and table, before loadAllRows fills them.
 */
package com.callebex.npclient.system;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CUpperTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;

public class SelectMyOPDlg extends CDialogOkcancel {

	private CUpperTextField filterField = null;

	@Override
	protected void onOk() {
		// Closes with ok set only when the current row lies inside the filtered rows; with an
		// empty filter result the dialog simply stays open.
		int row = table.getRow();
		if (row < 0 || row > filteredModel.getRowCount() - 1)
			return;
		ok = true;
		this.setVisible(false);
	}

	@Override
	protected void onCancel() {
		ok = false;
		this.setVisible(false);
	}

	/**
	 * Source rows, read but never changed here; filtering always starts again from this model.
	 */
	DBTableModel opModel = null;

	/**
	 * Model shown by the table; cleared and refilled by loadAllRows and filterRows.
	 */
	DBTableModel filteredModel = null;

	CTable table = null;

	public SelectMyOPDlg(CFrame frm) {
		super(frm, "选择我的应用", true);
		opModel = NpopManager.getInst().getOpmodel();
		layoutComponents();
		loadAllRows();
		this.localCenter();
		// Hiding instead of disposing keeps the table, so getOpid still works after the window
		// closes.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Each time the window is activated, focus returns to the filter field so typing filters
		// at once.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				filterField.requestFocusInWindow();
			}
		});
	}

	void layoutComponents() {
		Container cp = this.getContentPane();
		cp.add(createContentPanel(), BorderLayout.CENTER);
		cp.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	void loadAllRows() {
		// Copies all six columns of every source row; the target index is taken before appendRow,
		// so it names the row just appended.
		filteredModel.clearAll();
		for (int x = 0; x < opModel.getRowCount(); x++) {
			String opid = opModel.getItemValue(x, "opid");
			String opcode = opModel.getItemValue(x, "opcode");
			String opname = opModel.getItemValue(x, "opname");
			String prodname = opModel.getItemValue(x, "prodname");
			String modulename = opModel.getItemValue(x, "modulename");
			String classname = opModel.getItemValue(x, "classname");
			int row = filteredModel.getRowCount();
			filteredModel.appendRow();
			filteredModel.setItemValue(row, "opid", opid);
			filteredModel.setItemValue(row, "opcode", opcode);
			filteredModel.setItemValue(row, "opname", opname);
			filteredModel.setItemValue(row, "prodname", prodname);
			filteredModel.setItemValue(row, "modulename", modulename);
			filteredModel.setItemValue(row, "classname", classname);
		}
		// A whole-model event makes the table reload, then columns are resized; the first row is
		// selected when one exists so Enter can confirm at once.
		table.tableChanged(new TableModelEvent(filteredModel));
		table.autoSize();

		if (filteredModel.getRowCount() > 0)
			table.addRowSelectionInterval(0, 0);
	}

	JPanel createContentPanel() {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		{
			// 第一栏，是过滤字段
			JPanel filterPane = new JPanel();
			filterPane.setPreferredSize(new Dimension(600, 30));
			filterPane.add(new JLabel("过滤"));
			filterField = new CUpperTextField();
			filterField.addKeyListener(new FilterKeyListener());
			filterField.getDocument().addDocumentListener(
					new FilterDocumentListener());
			Dimension size = new Dimension(150, 25);
			filterField.setPreferredSize(size);
			filterPane.add(filterField);
			pane.add(filterPane, BorderLayout.NORTH);
		}

		{
			// 第二栏，是功能列表
			filteredModel = createTableModel();
			table = new CTable(filteredModel);
			// 把表格的回车事件绑定到一个不存在的动作上
			table.getInputMap(JComponent.WHEN_FOCUSED).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "not need");
			// The same Enter mapping is repeated in the ancestor and window input maps, so Enter
			// reaches none of the table's own actions under any focus condition.
			table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
							"not need");
			table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "not need");
			// Read-only table; selection is confirmed only through the double-click listener or
			// the filter field's keys.
			table.setReadonly(true);
			table.addMouseListener(new TableMouseListener());
			JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(600, 400));
			pane.add(scrollPane, BorderLayout.CENTER);
		}
		return pane;
	}

	class FilterDocumentListener implements DocumentListener {
		public void changedUpdate(DocumentEvent e) {
			filterRows();
		}

		public void insertUpdate(DocumentEvent e) {
			filterRows();
		}

		public void removeUpdate(DocumentEvent e) {
			filterRows();
		}
	}

	/**
	 * 过滤只含有字符串的行
	 */
	void filterRows() {
		// The filter text is upper-cased but the row values are not: "ab" becomes "AB", which
		// matches opcode "XABY" but not "xaby". An empty filter matches every row, because
		// indexOf("") is 0.
		String filterText = filterField.getText().toUpperCase();
		filteredModel.clearAll();
		for (int x = 0; x < opModel.getRowCount(); x++) {
			String opid = opModel.getItemValue(x, "opid");
			String opcode = opModel.getItemValue(x, "opcode");
			String opname = opModel.getItemValue(x, "opname");
			// A row is skipped only when none of opid, opcode and opname contains the text;
			// prodname, modulename and classname are copied but never searched.
			if (opid.indexOf(filterText) < 0 && opcode.indexOf(filterText) < 0
					&& opname.indexOf(filterText) < 0)
				continue;
			String prodname = opModel.getItemValue(x, "prodname");
			String modulename = opModel.getItemValue(x, "modulename");
			String classname = opModel.getItemValue(x, "classname");
			int row = filteredModel.getRowCount();
			filteredModel.appendRow();
			filteredModel.setItemValue(row, "opid", opid);
			filteredModel.setItemValue(row, "opcode", opcode);
			filteredModel.setItemValue(row, "opname", opname);
			filteredModel.setItemValue(row, "prodname", prodname);
			filteredModel.setItemValue(row, "modulename", modulename);
			filteredModel.setItemValue(row, "classname", classname);
		}
		table.tableChanged(new TableModelEvent(filteredModel));
		table.autoSize();

		if (filteredModel.getRowCount() > 0)
			table.addRowSelectionInterval(0, 0);
	}

	/**
	 * The column names here must match the keys used by loadAllRows, filterRows and getOpid.
	 */
	DBTableModel createTableModel() {
		Vector columns = new Vector();
		columns.add(new DBColumnDisplayInfo("opid", "number", "功能ID"));
		columns.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		columns.add(new DBColumnDisplayInfo("opname", "varchar", "功能"));
		columns.add(new DBColumnDisplayInfo("prodname", "varchar", "产品"));
		columns.add(new DBColumnDisplayInfo("modulename", "varchar", "模块"));
		columns.add(new DBColumnDisplayInfo("classname", "varchar", "类"));
		return new DBTableModel(columns);
	}

	public String getOpid() {
		// Returns null when no row is current or the row lies outside the filtered rows.
		int row = table.getRow();
		if (row < 0 || row > filteredModel.getRowCount() - 1)
			return null;
		return filteredModel.getItemValue(row, "opid");
	}

	class FilterKeyListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				onOk();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				onCancel();
			} else if (e.getKeyCode() == KeyEvent.VK_UP) {
				int row = table.getRow();
				// Moves up only when a row above exists; scrollToCell keeps the new row in view.
				if (row > 0) {
					row--;
					table.addRowSelectionInterval(row, row);
					table.scrollToCell(row, 1);
				}
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				int row = table.getRow();
				// Down needs a current row, so nothing moves when no row is selected, and it stops
				// at the last filtered row.
				if (row >= 0 && row < filteredModel.getRowCount() - 1) {
					row++;
					table.addRowSelectionInterval(row, row);
					table.scrollToCell(row, 1);
				}
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}
	}

	class TableMouseListener implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			// Only clicks with a count above one on a current row confirm; single clicks fall
			// through.
			if (e.getClickCount() > 1) {
				int row = table.getRow();
				if (row >= 0) {
					onOk();
					return;
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}
	}

	public static void main(String[] args) {
		// Standalone run with no owner frame.
		SelectMyOPDlg dlg = new SelectMyOPDlg(null);
		dlg.pack();
		dlg.setVisible(true);
	}

}
