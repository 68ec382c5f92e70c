/*
 * Runs a modal dialog for editing an expression over a logic table's columns. The left half is a
 * text area seeded with the given expression. The right half is a searchable, read-only list of
 * "table.column" names, and clicking a row inserts that name at the caret. After the dialog
 * closes, the caller reads the edited text through getExpr.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class EditlogictablewheresDlg extends CDialogOkcancel {

	Logictablewrap logicTable;
	String dbCalcExpr;

	/**
	 * dbcalcexpr is stored before layoutUi, because layoutUi puts it into the text area.
	 */
	public EditlogictablewheresDlg(String title,Logictablewrap logictable, String dbcalcexpr) throws HeadlessException {
		super((Frame) null, title , true);
		this.dbCalcExpr = dbcalcexpr;
		this.logicTable = logictable;
		layoutUi();
		localCenter();
	}

	/*
	 * -----------------------------------------------------------------------
	 * UI
	 * ------------------------------------------------------------------------
	 */
	void layoutUi() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

	        JSplitPane splitpane = new JSplitPane();
	        contentPane.add(splitpane, BorderLayout.CENTER);

		textExpr = new JTextArea();
		textExpr.setText(dbCalcExpr);
		textExpr.setAutoscrolls(true);
		textExpr.setWrapStyleWord(true);
		JScrollPane scrollPane = new JScrollPane(textExpr);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		splitpane.setLeftComponent(scrollPane);
		splitpane.setRightComponent(createColumnPane());
		// The divider at 500 matches the scroll pane's preferred width of 500.
		splitpane.setDividerLocation(500);
		contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	

	JPanel createColumnPane() {

		/*
		 * ----------------------------------------------- 初始化列信息表格
		 * ----------------------------------------------------
		 */
		Vector columninfos = new Vector();
		DBColumnDisplayInfo columnInfo;

		// The keys "colname" and "cnname" are shared with setItemValue, getItemValue, the click
		// listener and both filter maps. They must change together.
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
		columnTable.addMouseListener(new ColumnClickListener());

		// Each column of each table becomes one row in dbtables order, for example "ORD.ID" for
		// table ORD and column ID.
		for (Dbtablewrap tab : logicTable.dbtables) {
			String tableName = tab.tablename;
			for (DBColumnInfo dbcol : tab.cols) {
				// The index is the row count taken before appendRow, so with 2 rows the new row is
				// index 2.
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
		// The first map names both display columns and the second names only cnname. Both go to
		// SearchablecolumnPane together with the table and model.
		filterName2ColumnMap.put("colname", "colname");
		filterName2ColumnMap.put("cnname", "cnname");

		HashMap filterName2SearchColumnMap = new HashMap();
		filterName2SearchColumnMap.put("cnname", "cnname");

		SearchablecolumnPane searchpane = new SearchablecolumnPane("trancodecol", columnTable, tableModel, filterName2ColumnMap,
				filterName2SearchColumnMap, null);
		return searchpane;

	}

	class ColumnClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// There is no click-count check, so every click inserts. A double click fires
			// mouseClicked twice and inserts the name twice, for example "ORD.IDORD.ID".
			int row = columnTable.getRow();
			if (row >= 0) {
				String colname = tableModel.getItemValue(row, "colname");
				// replaceSelection inserts at the caret and overwrites any selected text. Focus
				// then returns to the editor.
				textExpr.replaceSelection(colname);
				textExpr.requestFocus();
			}
		}
	}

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

}
