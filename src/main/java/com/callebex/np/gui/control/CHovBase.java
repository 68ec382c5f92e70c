/*
 * A lookup dialog framework. A subclass supplies the select, the table model, the condition lines
 * and a description. showDialog builds a modal HovDialog with the condition panel on top, the
 * result table in the middle and the buttons at the bottom. doQuery adds the condition, search and
 * caller wheres to the select and fetches at most MAXROWS rows through RemotesqlHelper into
 * tablemodel. onOk and onCancel set the dialog's ok flag and dispose it, which returns control to
 * doShow. doShow then copies the selected rows out with getResult.
 */
package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DBHelper;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * Base of the hovs (lookup dialogs). A hov shows its query conditions, runs getDefaultsql() plus
 * the typed conditions and the caller's other wheres through the server, lists the rows and
 * returns the chosen row(s) as a DBTableModel, or null on cancel.
 */
public abstract class CHovBase {
	Category logger = Category.getInstance(CHovBase.class);
	public static final String ACTION_OK = "ok";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_QUERY = "query";
	public static final String ACTION_DESIGN = "design";
	/**
	 * Rows are fetched from 0 up to this count. A result that reaches it makes the status line ask
	 * for narrower conditions.
	 */
	static final int MAXROWS = 1000;
	/** last focused condition column, by hov class */
	static HashMap<String, String> lastfocuscols = new HashMap<String, String>();

	protected DBTableModel tablemodel;
	protected Querycond querycond;
	protected HovDialog hovdialog;
	protected CTable dlgtable;
	protected JLabel lbstatus;
	protected boolean showdesignbtn = false;
	/**
	 * Set by the focus listeners of the condition edit components and copied into lastfocuscols on
	 * closing.
	 */
	protected String lastFocusCol = "";
	protected String otherwheres = "";
	protected boolean multiselect = false;
	protected boolean usesearchmode = false;
	protected String searchtitle = "搜索";
	protected JTextField searchfield;

	public CHovBase() throws HeadlessException {
	}

	protected abstract TableModel createTablemodel();

	/**
	 * The select the hov runs; conditions are added to it.
	 */
	public abstract String getDefaultsql();

	public abstract Querycond getQuerycond();

	public abstract String getDesc();

	/**
	 * Columns the hov returns; all columns of its table by default.
	 */
	public String[] getColumns() {
		DBTableModel dm = getTablemodel();
		// Reads the model through getTablemodel, so the model is created on first use.
		String[] cols = new String[dm.getDisplaycolumninfos().size()];
		for (int i = 0; i < cols.length; i++)
			cols[i] = dm.getDisplaycolumninfos().elementAt(i).getColname();
		return cols;
	}

	/**
	 * true: query as soon as the dialog opens.
	 */
	protected boolean autoSelect() {
		return false;
	}

	/**
	 * true: a query giving exactly one row returns it at once.
	 */
	protected boolean autoReturn() {
		return true;
	}

	public void setUsesearchmode(boolean usesearchmode) {
		this.usesearchmode = usesearchmode;
	}

	public void setSearchtitle(String searchtitle) {
		this.searchtitle = searchtitle;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	protected String getOtherwheres() {
		return otherwheres;
	}

	public DBTableModel getTablemodel() {
		// Created once per instance. doQuery refills this same model, and the dialog table wraps
		// it.
		if (tablemodel == null)
			tablemodel = (DBTableModel) createTablemodel();
		return tablemodel;
	}

	public CTable getDlgtable() {
		return dlgtable;
	}

	public boolean isHovdlgok() {
		return hovdialog != null && hovdialog.ok;
	}

	public boolean isVisible() {
		return hovdialog != null && hovdialog.isVisible();
	}

	public void hide() {
		if (hovdialog != null)
			hovdialog.setVisible(false);
	}

	public String getClassname() {
		return getClass().getName();
	}

	public DBTableModel showDialog(Frame parent, String title) {
		return showDialog(parent, title, "", "", "");
	}

	/**
	 * @param colname the column the hov is called for; its condition line gets value
	 * @param value the text typed so far; when given the hov queries at once
	 * @param otherwheres conditions the caller adds
	 * @return the chosen rows, null on cancel
	 */
	public DBTableModel showDialog(Frame parent, String title, String colname, String value, String otherwheres) {
		return doShow(parent, title, colname, value, otherwheres);
	}

	public DBTableModel showDialog(Dialog parent, String title, String colname, String value, String otherwheres) {
		return doShow(parent, title, colname, value, otherwheres);
	}

	/**
	 * The order matters. tablemodel must exist before createDlgtablepane wraps it. querycond is
	 * built once and reused by later calls on this instance. An empty title falls back to getDesc.
	 */
	DBTableModel doShow(Window parent, String title, String colname, String value, String otherwheres) {
		this.otherwheres = otherwheres == null ? "" : otherwheres;
		getTablemodel();
		if (querycond == null) {
			querycond = getQuerycond();
			if (querycond == null)
				querycond = new Querycond();
		}
		if (title == null || title.length() == 0)
			title = getDesc();
		// A parent that is not a Dialog is cast to Frame.
		hovdialog = parent instanceof Dialog ? createHovdialog((Dialog) parent, title) : createHovdialog((Frame) parent, title);
		hovdialog.setTitle(title);
		Container cp = hovdialog.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(buildQuerypanel(querycond), BorderLayout.NORTH);
		createDlgDatapanel(cp);
		cp.add(hovdialog.createBottompanelDlg(), BorderLayout.SOUTH);
		hovdialog.setHotkeys();

		boolean query = autoSelect();
		// The value typed in the calling column fills its condition line and turns that line on.
		// Example: colname "goodsid" and value "A1" set that line to "A1", tick its checkbox and
		// force a query.
		Querycondline ql = colname == null || colname.length() == 0 ? null : querycond.getQuerycondline(getCondcolname(colname));
		if (ql != null && value != null && value.length() > 0) {
			ql.setValue(value);
			ql.getCbUse().setSelected(true);
			query = true;
		}
		// The dialog is packed before it is placed, so centring on the parent uses its real size.
		hovdialog.pack();
		hovdialog.setLocationRelativeTo(parent);
		focusLastcol();
		if (query)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doQuery();
				}
			});
		hovdialog.setVisible(true);
		// Reached after dispose. The table still holds the selection that getResult copies; a
		// cancelled or window-closed dialog gives null.
		return hovdialog.ok ? getResult() : null;
	}

	/**
	 * Condition line that receives the value typed in the calling column.
	 */
	protected String getCondcolname(String invokecolname) {
		return invokecolname;
	}

	protected HovDialog createHovdialog(Frame frame, String pmenuid) {
		return new HovDialog(frame, pmenuid);
	}

	protected HovDialog createHovdialog(Dialog dialog, String pmenuid) {
		return new HovDialog(dialog, pmenuid);
	}

	/**
	 * Search field (search mode) and the shown condition lines.
	 */
	protected JPanel buildQuerypanel(Querycond qc) {
		JPanel panel = new JPanel();
		CFormlayout layout = new CFormlayout(2, 2);
		panel.setLayout(layout);
		// In search mode a single search field comes first, alone on its line.
		if (usesearchmode) {
			panel.add(new JLabel(searchtitle));
			searchfield = new JTextField();
			searchfield.setPreferredSize(new Dimension(200, 27));
			panel.add(searchfield, new CFormlineBreak());
			addEnterkeyTraver(searchfield);
		}
		for (Querycondline ql : qc) {
			// Hidden lines get no components. Enter in either edit component of a shown line runs
			// the query. Only the first component records the focused column.
			if (!ql.isShow())
				continue;
			ql.placeComponent(panel, layout, false);
			addEnterkeyTraver(ql.getCondEditcomp());
			addEnterkeyTraver(ql.getCondEditcomp1());
			final String col = ql.getColname();
			ql.getCondEditcomp().addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					lastFocusCol = col;
				}
			});
		}
		return panel;
	}

	void focusLastcol() {
		String col = lastfocuscols.get(getClassname());
		Querycondline ql = col == null ? null : querycond.getQuerycondline(col);
		// Restores the remembered line only while it is still shown; otherwise the search field
		// gets the focus, if there is one.
		if (ql != null && ql.isShow())
			ql.getCondEditcomp().requestFocusInWindow();
		else if (searchfield != null)
			searchfield.requestFocusInWindow();
	}

	protected void savelastFocusCol(String classname, String colname) {
		// An empty name is not stored, so closing without focusing any condition keeps the earlier
		// entry.
		if (colname != null && colname.length() > 0)
			lastfocuscols.put(classname, colname);
	}

	/**
	 * Enter in a condition field runs the query and moves to the table.
	 */
	protected void addEnterkeyTraver(JComponent comp) {
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		Set<java.awt.AWTKeyStroke> keys = new HashSet<java.awt.AWTKeyStroke>(comp.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		// Enter is removed from the forward traversal keys, so it reaches the input map and runs
		// the query instead of moving the focus.
		keys.remove(enter);
		comp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);
		comp.getInputMap(JComponent.WHEN_FOCUSED).put(enter, ACTION_QUERY);
		comp.getActionMap().put(ACTION_QUERY, new HovAction(ACTION_QUERY));
	}

	/**
	 * The result table in the middle of the dialog.
	 */
	protected void createDlgDatapanel(Container parent) {
		parent.add(createDlgtablepane(), BorderLayout.CENTER);
	}

	protected JScrollPane createDlgtablepane() {
		// The view shows a Sumdbmodel around tablemodel and cannot be edited. Its selection mode
		// follows multiselect.
		CEditableTable table = new CEditableTable(new Sumdbmodel(tablemodel));
		table.setReadonly(true);
		table.getSelectionModel().setSelectionMode(multiselect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1)
					onOk();
			}
		});
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		// The WHEN_FOCUSED binding takes Enter before JTable's own ancestor binding, so Enter
		// confirms the row instead of moving down.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, ACTION_OK);
		table.getInputMap(JComponent.WHEN_FOCUSED).put(enter, ACTION_OK);
		table.getActionMap().put(ACTION_OK, new HovAction(ACTION_OK));
		dlgtable = table;
		// Saved column widths are applied before the table is shown.
		modifyTableUI(table);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(700, 350));
		return sp;
	}

	/**
	 * Where of the search field: the text is looked for in every varchar condition column, and
	 * compared with the number columns when it is a number.
	 */
	protected String getSearchwheres() {
		if (searchfield == null)
			return "";
		// Returns "" when there is no field or no text. Example: text ab'c on an uppercase varchar
		// column name gives upper(name) like '%AB''C%'. A number column qty with text 12 gives
		// qty=12. Non-numeric text skips number columns, and other column types are skipped
		// always. The parts are joined with or inside one pair of parentheses, so they stay one
		// group when added to the sql.
		String text = searchfield.getText().trim();
		if (text.length() == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (Querycondline ql : querycond) {
			DBColumnDisplayInfo info = ql.getDbcolumndisplayinfo();
			String w = null;
			if ("varchar".equalsIgnoreCase(info.getColtype())) {
				String t = info.isUppercase() ? text.toUpperCase() : text;
				String c = info.isUppercase() ? "upper(" + ql.getColname() + ")" : ql.getColname();
				// Single quotes are doubled so the text stays inside the literal.
				w = c + " like '%" + t.replace("'", "''") + "%'";
			} else if ("number".equalsIgnoreCase(info.getColtype())) {
				try {
					// toPlainString writes 1e2 as 100. Text that is not a number throws and leaves
					// w null.
					w = ql.getColname() + "=" + new BigDecimal(text).toPlainString();
				} catch (NumberFormatException e) {
				}
			}
			if (w == null)
				continue;
			if (sb.length() > 0)
				sb.append(" or ");
			sb.append(w);
		}
		return sb.length() == 0 ? "" : "(" + sb + ")";
	}

	/**
	 * Runs the default sql with the conditions and shows the rows.
	 */
	protected void doQuery() {
		String sql = getDefaultsql();
		if (sql == null || sql.length() == 0)
			return;
		// Applied in this order: condition lines, search field, caller wheres. Blank ones are
		// skipped.
		String[] wheres = new String[] { querycond.getHovWheres(), getSearchwheres(), getOtherwheres() };
		for (int i = 0; i < wheres.length; i++) {
			if (wheres[i] != null && wheres[i].trim().length() > 0)
				sql = DBHelper.addWheres(sql, wheres[i]);
		}
		logger.debug("hov sql:" + sql);
		hovdialog.setWaitcursor();
		try {
			DBTableModel memds = new RemotesqlHelper().doSelect(sql, 0, MAXROWS);
			// The old rows are cleared and the fetched ones bound into the same model the table
			// wraps.
			tablemodel.clearAll();
			tablemodel.bindMemds(memds);
			if (dlgtable != null) {
				// The table's model is the Sumdbmodel wrapper, so the table is told of the change
				// directly and then resized to the new content.
				dlgtable.tableChanged(new TableModelEvent(tablemodel));
				dlgtable.autoSize();
			}
			int rows = tablemodel.getRowCount();
			if (lbstatus != null)
				lbstatus.setText(rows >= MAXROWS ? "只显示前" + MAXROWS + "条,请输入条件缩小范围" : "共" + rows + "条");
			on_retrieved();
			if (rows > 0 && dlgtable != null) {
				// The first row is selected and focused, so Enter or F10 can confirm at once.
				dlgtable.changeSelection(0, 0, false, false);
				dlgtable.requestFocusInWindow();
			}
			if (rows == 1 && autoReturn()) {
				// Queued so onOk runs after this query, with row 0 already selected.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onOk();
					}
				});
			}
		} catch (Exception e) {
			// Errors are logged and shown. The cursor is reset in finally either way.
			logger.error("hov query", e);
			CMessageDialog.errorMessage(hovdialog, "错误", e.getMessage());
		} finally {
			hovdialog.setDefaultcursor();
		}
	}

	/**
	 * Called after the rows of a query are in the table.
	 */
	protected void on_retrieved() {
	}

	/**
	 * The selected rows (one in single-select mode), null when none is selected.
	 */
	public DBTableModel getResult() {
		if (dlgtable == null || tablemodel == null)
			return null;
		// Each selected index within the model's range gets a new row in a structural copy, bound
		// to the source row. No valid selection gives null, which onOk turns into a warning.
		int[] rows = dlgtable.getSelectedRows();
		DBTableModel result = tablemodel.copyStruct();
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i] < 0 || rows[i] >= tablemodel.getRowCount())
				continue;
			int newrow = result.getRowCount();
			result.appendRow();
			result.bindDbmodel(newrow, tablemodel, rows[i]);
		}
		return result.getRowCount() == 0 ? null : result;
	}

	public DBTableModel getMultiResult() {
		return getResult();
	}

	protected void onOk() {
		// Without a selected row the dialog stays open. Otherwise ok is set before dispose, so
		// doShow reads it after setVisible returns.
		if (getResult() == null) {
			CMessageDialog.warnMessage(hovdialog, "提示", "请先选择记录");
			return;
		}
		savelastFocusCol(getClassname(), lastFocusCol);
		hovdialog.ok = true;
		hovdialog.dispose();
	}

	protected void onCancel() {
		savelastFocusCol(getClassname(), lastFocusCol);
		hovdialog.ok = false;
		hovdialog.dispose();
	}

	/**
	 * Hook for more buttons in the bottom panel.
	 */
	protected void addOtherbutton(JPanel buttonpanel) {
	}

	File getTableUIfile() {
		// Relative to the working directory, one file per hov class.
		return new File("conf/hovui/" + getClassname() + ".properties");
	}

	/**
	 * Saves the column widths of the table ("保存界面").
	 */
	protected void saveTableUI(CEditableTable table) {
		Properties p = new Properties();
		for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements();) {
			TableColumn tc = e.nextElement();
			// Keys are the model column names and values the current widths. Errors are only
			// logged.
			p.setProperty(table.getModel().getColumnName(tc.getModelIndex()), String.valueOf(tc.getWidth()));
		}
		File f = getTableUIfile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, getDesc());
		} catch (Exception e) {
			logger.error("save hov ui", e);
		}
	}

	/**
	 * Applies the column widths saved by saveTableUI.
	 */
	protected void modifyTableUI(CEditableTable table) {
		File f = getTableUIfile();
		// No file means the default widths.
		if (!f.exists())
			return;
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
			// A file that cannot be read is logged and the defaults are kept.
			logger.error("load hov ui", e);
			return;
		}
		for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements();) {
			TableColumn tc = e.nextElement();
			String w = p.getProperty(table.getModel().getColumnName(tc.getModelIndex()));
			if (w != null)
				tc.setPreferredWidth(Integer.parseInt(w));
		}
	}

	/**
	 * Writes the definition of the hov: description, sql, returned columns, table columns and
	 * condition lines (colname,coltype,title).
	 */
	public void writeHov(PrintWriter pw) throws Exception {
		// One key=value line per item. Example: column=goodsid,varchar,title. getQuerycond is
		// called afresh here instead of using the cached querycond; a null one writes no cond
		// lines.
		pw.println("desc=" + getDesc());
		pw.println("sql=" + getDefaultsql());
		pw.println("columns=" + String.join(",", getColumns()));
		for (Object o : getTablemodel().getDisplaycolumninfos()) {
			DBColumnDisplayInfo info = (DBColumnDisplayInfo) o;
			pw.println("column=" + info.getColname() + "," + info.getColtype() + "," + info.getTitle());
		}
		Querycond qc = getQuerycond();
		for (int i = 0; qc != null && i < qc.size(); i++) {
			DBColumnDisplayInfo info = qc.get(i).getDbcolumndisplayinfo();
			pw.println("cond=" + info.getColname() + "," + info.getColtype() + "," + info.getTitle());
		}
		pw.flush();
	}

	/**
	 * Modal, and disposed on the window close button. That path skips onCancel, so ok stays false
	 * and the focused column is not saved.
	 */
	public class HovDialog extends JDialog {
		public boolean ok = false;

		public HovDialog(Frame frame, String title) throws HeadlessException {
			super(frame, title, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}

		public HovDialog(Dialog dialog, String title) throws HeadlessException {
			super(dialog, title, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}

		protected JPanel createBottompanelDlg() {
			JPanel buttons = new JPanel();
			addButton(buttons, "查询(F5)", ACTION_QUERY);
			addButton(buttons, "确定(F10)", ACTION_OK);
			buttons.add(new JButton(new AbstractAction("保存界面") {
				public void actionPerformed(ActionEvent e) {
					if (dlgtable instanceof CEditableTable)
						saveTableUI((CEditableTable) dlgtable);
				}
			}));
			addOtherbutton(buttons);
			addButton(buttons, "取消(ESC)", ACTION_CANCEL);
			// The design button appears in develop mode or when showdesignbtn is set.
			if (DefaultNPParam.develop == 1 || showdesignbtn)
				addButton(buttons, "调整", ACTION_DESIGN);
			// doQuery writes the row count into this label.
			lbstatus = new JLabel("请输入条件按回车,按F12重新输入条件");
			JPanel bottom = new JPanel(new BorderLayout());
			bottom.add(buttons, BorderLayout.NORTH);
			bottom.add(lbstatus, BorderLayout.SOUTH);
			return bottom;
		}

		void addButton(JPanel p, String text, String command) {
			JButton b = new JButton(text);
			b.setActionCommand(command);
			// Each button gets its own HovAction for its command.
			b.addActionListener(new HovAction(command));
			p.add(b);
		}

		void setHotkeys() {
			JComponent root = getRootPane();
			// Bound on the root pane for the whole focused window, so the keys work from any
			// component. F12 moves the focus back to the remembered condition line.
			String[][] keys = { { "ESCAPE", ACTION_CANCEL }, { "F10", ACTION_OK }, { "F5", ACTION_QUERY }, { "F12", "F12" } };
			for (int i = 0; i < keys.length; i++) {
				root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keys[i][0]), keys[i][1]);
				root.getActionMap().put(keys[i][1], new HovAction(keys[i][1]));
			}
		}

		public void setWaitcursor() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		public void setDefaultcursor() {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public class HovAction extends AbstractAction {
		String command;

		public HovAction(String command) {
			this.command = command;
		}

		/**
		 * Every button, key and table binding ends here. The dialog's behaviour therefore changes
		 * through onOk, onCancel and doQuery.
		 */
		public void actionPerformed(ActionEvent e) {
			if (ACTION_OK.equals(command)) {
				onOk();
			} else if (ACTION_CANCEL.equals(command)) {
				onCancel();
			} else if (ACTION_QUERY.equals(command)) {
				doQuery();
			} else if (ACTION_DESIGN.equals(command)) {
				// back to the default column widths
				getTableUIfile().delete();
				CMessageDialog.infoMessage(hovdialog, "提示", "已恢复缺省界面,下次打开生效");
			} else if ("F12".equals(command)) {
				focusLastcol();
			}
		}
	}
}
