/*
 * Runs a modal dialog for editing a start-condition expression and choosing a timestamp column.
 * The left side holds the expression text area and the timestamp field. The right side holds a
 * searchable, read-only list of every "table.column" name in the logic table. A double click or a
 * drag copies a name into the expression, and a drag onto the timestamp field replaces that
 * field's text. A single transfer handler serves all three components and tells them apart by
 * identity. On OK, the timestamp entry is split at its first dot, checked against the logic table,
 * and its column type is looked up before the dialog closes.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

public class DatabridgestartcondDlg extends CDialogOkcancel {

	Logictablewrap logicTable;
	String startcond;

	/**
	 * The inputs are stored before layoutUi because the panes read startcond and monitorColname
	 * while they are built. setupDragDrop must run after layoutUi, since it uses textExpr,
	 * monitorColField and columnTable, which are created there.
	 */
	public DatabridgestartcondDlg(String title,Logictablewrap logictable, String startcond,String monitorcolname,String monitorcoltype) throws HeadlessException {
		super((Frame) null, title , true);
		this.startcond = startcond;
		this.monitorColname = monitorcolname;
		this.monitorColtype = monitorcoltype;
		this.logicTable = logictable;
		layoutUi();
		localCenter();
		
		setupDragDrop();
	}

	/*
	 * -----------------------------------------------------------------------
	 * UI
	 * ------------------------------------------------------------------------
	 */
	void layoutUi() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createHintPane(), BorderLayout.NORTH);
	        JSplitPane splitpane = new JSplitPane();
	        contentPane.add(splitpane, BorderLayout.CENTER);
		splitpane.setLeftComponent(createExprPane());
		splitpane.setRightComponent(createColumnPane());
		// A divider at 700 pixels leaves the left side wider than the expression scroll pane's
		// 600-pixel minimum, so the labels next to it still fit.
		splitpane.setDividerLocation(700);
		contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	JPanel createExprPane() {
		JPanel panel = new JPanel();
		panel.setLayout(new CFormlayout(2, 2));

		panel.add(new JLabel("启动条件"));
		textExpr = new JTextArea();
		textExpr.setText(startcond);
		textExpr.setAutoscrolls(true);
		textExpr.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(textExpr);
		scrollPane.setPreferredSize(new Dimension(600, 300));
		scrollPane.setMinimumSize(new Dimension(600, 300));
		panel.add(scrollPane, new CFormlineBreak());
		
		
		panel.add(new JLabel("时间戳列"));
		monitorColField = new CPlainTextField();
		monitorColField.setPreferredSize(new Dimension(300,30));
		panel.add(monitorColField , new CFormlineBreak());
		// The field starts with the name passed in, so pressing OK without changes still runs that
		// name through the checks in onOk.
		monitorColField.setText(monitorColname);
		
		return panel;
	}

	JPanel createColumnPane() {

		/*
		 * ----------------------------------------------- 初始化列信息表格
		 * ----------------------------------------------------
		 */
		Vector columninfos = new Vector();
		DBColumnDisplayInfo columnInfo;

		// The keys "colname" and "cnname" are the names used later by setItemValue, getItemValue
		// and the filter maps. Renaming one here means changing every lookup.
		columnInfo = new DBColumnDisplayInfo("colname", "varchar", "列名");
		columnInfo.setTablecolumnwidth(250);
		columnInfo.setUppercase(true);
		columninfos.add(columnInfo);

		columnInfo = new DBColumnDisplayInfo("cnname", "varchar", "中文名");
		columnInfo.setTablecolumnwidth(150);
		columninfos.add(columnInfo);

		tableModel = new DBTableModel(columninfos);
		columnTable = new CEditableTable(new Sumdbmodel(tableModel));
		columnTable.setReadonly(true);
		columnTable.addMouseListener(new ColumnDoubleClickListener());

		// Rows follow the order of dbtables and then cols, each written as tablename.columnname.
		// For example, table ORD with column TS gives "ORD.TS", the same form that onOk expects
		// for the timestamp column.
		for (Dbtablewrap tab : logicTable.dbtables) {
			String tableName = tab.tablename;
			for (DBColumnInfo dbcol : tab.cols) {
				// The new row's index is the row count taken before appendRow. With 3 rows already
				// present, the appended row is index 3.
				int i = tableModel.getRowCount();
				tableModel.appendRow();
				String s = tableName + "." + dbcol.getColumnname();
				tableModel.setItemValue(i, "colname", s);
				tableModel.setItemValue(i, "cnname", dbcol.getCnname());
			}
		}
		/*
		 * ---------------------------------------------------- 筛选字段 ----------
		 * ----------------------------------------------------------
		 */
		HashMap filterName2ColumnMap = new HashMap();
		// Both display columns go into the first map and only cnname into the second.
		// SearchablecolumnPane receives both maps together with the same table and model.
		filterName2ColumnMap.put("colname", "colname");
		filterName2ColumnMap.put("cnname", "cnname");

		HashMap filterName2SearchColumnMap = new HashMap();
		filterName2SearchColumnMap.put("cnname", "cnname");

		SearchablecolumnPane searchpane = new SearchablecolumnPane("trancodecol", columnTable, tableModel, filterName2ColumnMap,
				filterName2SearchColumnMap, null);
		return searchpane;

	}

	class ColumnDoubleClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Single clicks return early, so selecting a row does not insert anything. Only the
			// second click of a double click inserts.
			if (e.getClickCount() < 2){
				return;
			}
			// A negative row means there is no current row, so nothing is inserted.
			int row = columnTable.getRow();
			if (row >= 0) {
				String colname = tableModel.getItemValue(row, "colname");
				// replaceSelection inserts at the caret and overwrites any selected text.
				// requestFocus moves focus back to the editor so typing continues there.
				textExpr.replaceSelection(colname);
				textExpr.requestFocus();
			}
		}
	}

	/**
	 * These two fields are shared by createColumnPane, the click listener and the transfer
	 * handler's createTransferable.
	 */
	DBTableModel tableModel;
	private CEditableTable columnTable;

	/*
	 * -----------------------------------------------------------------------
	 * 工具方法
	 * ------------------------------------------------------------------------
	 */

	public String getExpr() {
		return textExpr.getText();
	}

	protected JTextArea textExpr;
	private CPlainTextField monitorColField;

	/**
	 * Before OK this returns the constructor value. After any OK attempt it returns the trimmed
	 * field text, even when validation rejected it.
	 */
	public String getMonitorcolname() {
		return monitorColname;
	}
	/**
	 * This changes only when onOk passes every check; otherwise it keeps the constructor value.
	 */
	public String getMonitorcoltype(){
		return monitorColtype;
	}
	private String monitorColname;
	private String monitorColtype;
	
	JPanel createHintPane(){
		JPanel pane = new JPanel();
		pane.setLayout(new FlowLayout(FlowLayout.LEADING));
		pane.add(new JLabel("双击右边或拖右边的列到表达式。将右边列拖到时间戳列"));
		return pane;
	}
	
	void setupDragDrop(){
		// DropMode.INSERT makes a drop point an insertion position in the text rather than a
		// selection.
		textExpr.setDropMode(DropMode.INSERT);
		monitorColField.setDropMode(DropMode.INSERT);
		columnTable.setDragEnabled(true);
		// One handler instance is attached to all three components. importData and
		// createTransferable branch on which component is involved.
		ExprTransferHandler tranhandler = new ExprTransferHandler();
		
		textExpr.setTransferHandler(tranhandler);
		monitorColField.setTransferHandler(tranhandler);
		columnTable.setTransferHandler(tranhandler);
	}
	
	class ExprTransferHandler extends TransferHandler{
		@Override
		public boolean importData(TransferSupport support) {
			Component comp = support.getComponent();
			// If reading the string fails, the stack trace is printed and the initial empty value
			// is used. The expression then gets an empty insert, and the timestamp field is set to
			// empty text.
			String data = "";
			try {
				data = (String) support.getTransferable().getTransferData(
						DataFlavor.stringFlavor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Drops on the expression insert at the selection. Drops on the timestamp field
			// replace its whole text, because the field holds a single column name.
			if (comp == textExpr) {
				textExpr.replaceSelection(data);
				return true;
			} else if (comp == monitorColField) {
				monitorColField.setText(data);
				return true;
			}
			return super.importData(support);
		}

		@Override
		public boolean canImport(TransferSupport support) {
			return true;
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Only COPY is offered, so a drag never removes text or rows from its source.
			return TransferHandler.COPY;
		}
		
		@Override
		protected Transferable createTransferable(JComponent c) {
			// The table exports the current row's "colname" value. If there is no current row it
			// returns null, and no data is transferred.
			if (c == columnTable){
				int row = columnTable.getRow();
				if (row>=0){
					String colname = tableModel.getItemValue(row, "colname");
					return new StringSelection(colname);
				}	
				return null;
			} else if (c==textExpr){
			    return new StringSelection(textExpr.getSelectedText());
			} else if (c==monitorColField){
			    return new StringSelection(monitorColField.getSelectedText());
			}
			return super.createTransferable(c);
		}
	}

	@Override
	protected void onOk() {
		// The text is trimmed first, so " ORD.TS " becomes "ORD.TS". It is assigned to the field
		// before any check runs.
		monitorColname = monitorColField.getText().trim();
		if (monitorColname.length()==0){
			errorMessage("错误", "必须输入时间戳列");
			return;
		}
		// The split uses the first dot. "ORD.TS" gives table ORD and column TS; "A.B.C" gives
		// table A and column "B.C".
		int dotpos = monitorColname.indexOf(".");
		if (dotpos<0){
			errorMessage("错误", "时间戳列不合法，必须是表名.列名");
			return;
		}
		String tabname = monitorColname.substring(0,dotpos);
		String colname = monitorColname.substring(dotpos+1);
		// A null result means the name before the dot matches no table of the logic table, and the
		// same format error is shown.
		Dbtablewrap table = logicTable.getTable(tabname);
		if (table==null){
			errorMessage("错误", "时间戳列不合法，必须是表名.列名");
			return;
		}
		// super.onOk runs only after every check has passed. On any error the method returns and
		// the dialog stays open for correction.
		monitorColtype = table.getColumninfo(colname).getColtype();	
		super.onOk();
	}
	
	
}
