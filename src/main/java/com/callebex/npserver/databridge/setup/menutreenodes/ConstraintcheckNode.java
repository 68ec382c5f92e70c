/*
 * Edits the per-table check where-conditions for both sides of a transfer, and keeps them in
 * ltran's srcchecks and targetchecks vectors. getSetuppane rebuilds the panel, lists the source
 * logic table's tables followed by the target logic table's tables, and loads the checks of the
 * first row. Clicking a table row finishes any pending edit, then reloads the right-hand grid from
 * the matching vector. Every cell change, and every where-dialog closed with OK, writes the whole
 * grid back through saveChecks. checkTable.selectedRow is the shared cursor that tells load and
 * save which table-list row the grid belongs to, and bind must run before getSetuppane because
 * getSetuppane reads srcLogicTable and ltran.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.ConstraintcheckWrapper;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * <p>Description:
 	对源、目标数据源的每个表设置检查用的where条件
 	检查时机分为转换前检查和转换后检查
 * </p>
 */

public class ConstraintcheckNode extends Menutreenode {

	/**
	 * Rebuilt on every getSetuppane call, so the list and grid models below are replaced each time
	 * the node is shown.
	 */
	JPanel setupPane;
	Logictablewrap srcLogicTable;
	Ltranwrap ltran;
	private DBTableModel tableListModel;
	/**
	 * 表列表
	 */
	private CEditableTable tableList;
	/**
	 * Holds only the selected table's checks plus ten blank rows for new entries.
	 */
	private DBTableModel checkModel;
	private CheckEditTable checkTable;
	
	/**
	 * No panel is built here; getSetuppane creates it when the node is displayed.
	 */
	public ConstraintcheckNode(NodeactionListener nodelistener){
		super(nodelistener);
		setupPane = null;
	}
	public void bind(Logictablewrap srclogictable,Ltranwrap ltran){
		this.srcLogicTable = srclogictable;
		this.ltran = ltran;
	}
	
	/**
	 * Source tables are appended before target tables, so a row's side is known only from its
	 * sourcetarget label, which saveChecks, loadChecks and openWhereEditor all compare against the
	 * source label.
	 */
	public JComponent getSetuppane() {
		setupPane = createMainPane();
		tableListModel.clearAll();
		Iterator tables = srcLogicTable.dbtables.iterator();
		while(tables.hasNext()){
			Dbtablewrap table = (Dbtablewrap)tables.next();
			int row = tableListModel.getRowCount();
			tableListModel.appendRow();
			tableListModel.setItemValue(row,"sourcetarget","源数据源");
			tableListModel.setItemValue(row,"tablename",table.tablename);
			tableListModel.setItemValue(row,"cnname",table.cnname);
		}
		Logictablewrap targetLogictable = ltran.targetlogictable;
		Iterator tables1 =targetLogictable.dbtables.iterator();
		while(tables1.hasNext()){
			Dbtablewrap table = (Dbtablewrap)tables1.next();
			int row = tableListModel.getRowCount();
			tableListModel.appendRow();
			tableListModel.setItemValue(row,"sourcetarget","目标数据源");
			tableListModel.setItemValue(row,"tablename",table.tablename);
			tableListModel.setItemValue(row,"cnname",table.cnname);
		}
		// changeSelection only highlights the row and fires no mouse click, so loadChecks must be
		// called directly; with no tables, the grid stays empty.
		if(tableListModel.getRowCount()>0) {
			loadChecks(0);
			tableList.changeSelection(0,0,false,false);
		}
		return setupPane;
	}

	/**
	 * 点击确认时，默认的对结果的处理
	 */
	public int onconfirm() {
		//当前页面重新取值
		checkTable.stopEdit();
		// Nothing is saved here, because the vectors are already updated on each cell change
		// through onitemchanged.
		return 0;		
	}
	/**
	 * 把检查条件表格中的内容保存到所选表对应的检查列表
	 */
	private void saveChecks(int selectedRow) {
		// A negative row means no table is selected and nothing is saved; any label other than the
		// source one goes to targetchecks.
		if(selectedRow>=0){
			String sourcetarget = tableListModel.getItemValue(selectedRow,"sourcetarget");
			Vector checks = null;
			if(sourcetarget.equals("源数据源"))
				checks = ltran.srcchecks;
			else checks = ltran.targetchecks;

			String tablename = tableListModel.getItemValue(selectedRow,"tablename");

			//先清除该表原有的检查条件
			for(int i=0;i<checks.size();i++){
				// After a removal the next element shifts into slot i, so i-- makes the loop test
				// that slot again; for example, with matches at 2 and 3, removing 2 moves the old
				// 3 into 2, which is then checked and removed as well.
				if(((ConstraintcheckWrapper)checks.get(i)).dbtablename.equals(tablename)) {
					checks.remove(i);
					i--;
				}
			}
			//new data
			int checkNum = checkModel.getRowCount();
			// Rows with an empty where are skipped, so the blank padding rows and any cleared rows
			// are dropped. The table's checks are re-added at the end of the vector, and a
			// checktime of "1" becomes 1 (after transfer) while any other value, including empty,
			// becomes 0 (before transfer).
			for(int i=0;i<checkNum;i++){
				String checkwhere = checkModel.getItemValue(i,"checkwheres");
				String warnmessage = checkModel.getItemValue(i,"warnmessage");
				String checktime = checkModel.getItemValue(i,"checktime");
				if(checkwhere.length()>0){
					ConstraintcheckWrapper constraintcheck = new ConstraintcheckWrapper();
					constraintcheck.dbtablename = tablename;
					checks.add(constraintcheck);
					constraintcheck.checkwheres = checkwhere;
					constraintcheck.warnmessage = warnmessage;
					constraintcheck.checktime = "1".equals(checktime)?1:0;
				}
			}
		}
	}

	/**
	 * Label shown for this node in the menu tree.
	 */
	public String toString() {return "约束检查";}

	/**
	 * Toolbar on top, with a split below it: the table list on the left and the check grid on the
	 * right, divider at 400 pixels.
	 */
	JPanel createMainPane(){
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new BorderLayout());
		mainpanel.add(createToolbar(), BorderLayout.NORTH);

		JSplitPane spane = new JSplitPane();
		mainpanel.add(spane,BorderLayout.CENTER);

		spane.setLeftComponent(createTablePane());
		spane.setRightComponent(createCheckPane());
		spane.setDividerLocation(400);
		return mainpanel;
	}
	/**
	 * @return JScrollPane
	 */
	JScrollPane createCheckPane() {
		// Replaces checkModel and checkTable. The checktime combobox stores the codes "0" and "1",
		// which loadChecks and saveChecks convert to and from the int field.
		Vector columnlist = new Vector();
		DBColumnDisplayInfo columnDisplayInfo ;

		columnDisplayInfo = new DBColumnDisplayInfo("checktime","number","检查时机");
		columnDisplayInfo.setEditcomptype("combobox");
		columnDisplayInfo.addComboxBoxItem("0","转换前检查");
		columnDisplayInfo.addComboxBoxItem("1","转换后检查");
		columnlist.add(columnDisplayInfo);

		columnDisplayInfo = new DBColumnDisplayInfo("checkwheres","varchar","校验wheres条件");
		columnDisplayInfo.setTablecolumnwidth(500);
		// Clicking inside the where cell's editor opens the where dialog for that grid row.
		columnDisplayInfo.getEditComponent().addMouseListener(new OpenWhereDialogListener());
		columnlist.add(columnDisplayInfo);

		columnDisplayInfo = new DBColumnDisplayInfo("warnmessage","varchar","提示信息(中文)");
		columnDisplayInfo.setTablecolumnwidth(200);
		columnlist.add(columnDisplayInfo);

		checkModel = new DBTableModel(columnlist);
		checkTable = new CheckEditTable(new Sumdbmodel(checkModel));
		JScrollPane scrollpane = new JScrollPane(checkTable);
		scrollpane.setPreferredSize(new Dimension(200,300));
		return scrollpane;
	}
	/**
	 * @return JScrollPane
	 */
	JScrollPane createTablePane() {
		// Read-only list of tables; a click, rather than a selection change, triggers loading that
		// table's checks.
		Vector columnlist = new Vector();
		DBColumnDisplayInfo columnDisplayInfo ;

		columnlist.add(new DBColumnDisplayInfo("sourcetarget","varchar","源目标"));

		columnDisplayInfo = new DBColumnDisplayInfo("tablename","varchar","表名");
		columnDisplayInfo.setTablecolumnwidth(200);
		columnlist.add(columnDisplayInfo);

		columnDisplayInfo = new DBColumnDisplayInfo("cnname","varchar","中文表名");
		columnDisplayInfo.setTablecolumnwidth(150);
		columnlist.add(columnDisplayInfo);

		tableListModel = new DBTableModel(columnlist);
		tableList = new CEditableTable(new Sumdbmodel(tableListModel));
		tableList.setReadonly(true);
		tableList.addMouseListener(new TableSelectListener());
		JScrollPane scrollpane = new JScrollPane(tableList);
		scrollpane.setPreferredSize(new Dimension(200,300));
		return scrollpane;
	}

	class TableSelectListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Finishing the pending edit while selectedRow still points at the previous table
			// keeps that edit from being saved under the newly clicked table.
			checkTable.stopEdit();
			loadChecks(tableList.getRow());
		}
	}
	/**
	 * selectedRow is set first so that later saves go to this table. Matching checks are copied
	 * with checktime turned into its combobox code, and ten blank rows follow; for example, a
	 * table with 2 checks shows 12 rows.
	 */
	void loadChecks(int row) {
		checkTable.selectedRow = row;//保存当前选择行

		String sourcetarget = tableListModel.getItemValue(row,"sourcetarget");
		String tablename = tableListModel.getItemValue(row,"tablename");

		Vector srcchecks = sourcetarget.equals("源数据源")?ltran.srcchecks:ltran.targetchecks;

		checkModel.clearAll();
		for(int i=0;i<srcchecks.size();i++){
			ConstraintcheckWrapper check = (ConstraintcheckWrapper)srcchecks.get(i);
			if(!check.dbtablename.equals(tablename)) continue;
			int newrow = checkModel.getRowCount();
			checkModel.appendRow();
			checkModel.setItemValue(newrow,"checktime",check.checktime+"");
			checkModel.setItemValue(newrow,"checkwheres",check.checkwheres);
			checkModel.setItemValue(newrow,"warnmessage",check.warnmessage);
		}
		// 追加空行供输入新的检查条件
		for(int i=0;i<10;i++){
			checkModel.appendRow();
		}

		// A whole-model event makes the table redraw all rows after the clear and refill.
		checkTable.tableChanged(new TableModelEvent(checkModel));
	}

	/**
	 * The button opens the where editor for the grid's current row; the label tells the user that
	 * any record found by a check causes a rollback and a message.
	 */
	JPanel createToolbar() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));

		panel.add(new JButton(new AbstractAction("设置表达式"){
			public void actionPerformed(ActionEvent e) {
				openWhereEditor();
			}
		}));
		panel.add(new JLabel("对每个表都可以设置检查错误where条件，一旦查询到记录数据将回滚(rollback)，并给出提示"));
		return panel;
	}

	/**
	 * selectedRow is the index in the table list whose checks the grid currently shows.
	 */
	class CheckEditTable extends CEditableTable {
		int selectedRow;
		/**
		 * @param model TableModel
		 */
		public CheckEditTable(TableModel model) {
			super(model);
		}
		/**
		 * onitemchanged
		 *
		 * @param row int
		 * @param colname String
		 */
		protected void onitemchanged(int row, String colname) {
			// A single cell change rewrites all of the selected table's checks from the grid.
			saveChecks(selectedRow);//每次修改后保存当前表的检查条件
		}
	}

	class OpenWhereDialogListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			openWhereEditor();
		}
	}

	/**
	 * 修改表达式条件
	 */
	private void openWhereEditor() {
		// Ending the edit first means the where text read below is the current value of the cell.
		checkTable.stopEdit();
		int row = checkTable.getRow();

		// With no grid row selected, or no table selected, nothing opens.
		if(row>=0){
			String whereClause = checkModel.getItemValue(row,"checkwheres");
			int tcindex = checkTable.selectedRow;
			if(tcindex<0) return;

			String sourcetarget = tableListModel.getItemValue(tcindex,"sourcetarget");
			String tablename = tableListModel.getItemValue(tcindex,"tablename");

			// Looks up the table by name in the logic table of the matching side, so the dialog
			// can list its columns.
			Dbtablewrap table = sourcetarget.equals("源数据源")? srcLogicTable.getTable(tablename): ltran.targetlogictable.getTable(tablename);

			// The dialog is modal, so setVisible blocks until the user closes it.
			WhereEditDialog dialog = new WhereEditDialog(table,whereClause);
			dialog.pack();
			dialog.setVisible(true);
			// On OK, the new text is put into the cell, the table's checks are saved, and only
			// that grid row is redrawn.
			if(dialog.isOk()) {
				checkModel.setItemValue(row,"checkwheres",dialog.whereEditor.getText());
				saveChecks(checkTable.selectedRow);
				checkTable.tableChanged(new TableModelEvent(checkModel,row));
			}
		}
	}

	/**
	 * Modal dialog with no owner frame: a where text area on the left and a searchable list of the
	 * table's columns on the right, where clicking a column inserts its qualified name.
	 */
	class WhereEditDialog extends CDialogOkcancel {
		Dbtablewrap table;
		String checkwhereClause;
		private JTextArea whereEditor;
		private DBTableModel columnModel;
		private CEditableTable columnTable;

		public WhereEditDialog(Dbtablewrap table,String whereClause) throws HeadlessException {
			super( (Frame)null, "设置检查表达式", true);
			this.checkwhereClause = whereClause;
			this.table = table;
			buildLayout();
			localCenter();
		}

		void buildLayout(){
			Container ctaner = getContentPane();
			ctaner.setLayout(new BorderLayout());

			//分栏显示
			JSplitPane sp = new JSplitPane();
			ctaner.add(sp,BorderLayout.CENTER);

			whereEditor = new JTextArea();
			whereEditor.setText(checkwhereClause);
			whereEditor.setAutoscrolls(true);
			whereEditor.setWrapStyleWord(true);
			JScrollPane scrollpane = new JScrollPane(whereEditor);
			scrollpane.setPreferredSize(new Dimension(500,300));
			sp.setLeftComponent(scrollpane);

			sp.setRightComponent(createColumnPane());
			sp.setDividerLocation(500);

			// OK and cancel buttons along the bottom; isOk reports which one closed the dialog.
			ctaner.add(createOkcancelPane(), java.awt.BorderLayout.SOUTH);

		}

		/**
		 * Fills a read-only list with one row per column of the bound table and wraps it in a
		 * SearchablecolumnPane.
		 */
		JPanel createColumnPane(){
			Vector columns = new Vector();
			DBColumnDisplayInfo columninfo;
			columninfo = new DBColumnDisplayInfo("colname","varchar","列名");
			columninfo.setTablecolumnwidth(250);
			columninfo.setUppercase(true);
			columns.add(columninfo);

			columninfo = new DBColumnDisplayInfo("cnname","varchar","中文名");
			columninfo.setTablecolumnwidth(150);
			columns.add(columninfo);

			columnModel = new DBTableModel(columns);
			columnTable = new CEditableTable(new Sumdbmodel(columnModel));
			columnTable.setReadonly(true);//读列表

			columnTable.addMouseListener(new ColumnPickListener());

			String tablename = table.tablename;
			Iterator cols = table.cols.iterator();
			while(cols.hasNext()){
				DBColumnInfo column = (DBColumnInfo)cols.next();
				int newrow = columnModel.getRowCount();
				columnModel.appendRow();
				// Qualifies each column with its table name, so a table orders with a column
				// amount gives orders.amount, the text inserted into the where editor.
				String colname = tablename + "." + column.getColumnname();
				columnModel.setItemValue(newrow,"colname",colname);
				columnModel.setItemValue(newrow,"cnname",column.getCnname());
			}
			HashMap codecolnames = new HashMap();
			codecolnames.put("colname","colname");
			codecolnames.put("cnname","cnname");

			HashMap valuecolnames = new HashMap();
			valuecolnames.put("cnname","cnname");

			return new SearchablecolumnPane("trancodecol",columnTable,columnModel,codecolnames,valuecolnames,null);
		}
		class ColumnPickListener extends MouseAdapter {
			public void mouseClicked(MouseEvent e) {
				int row = columnTable.getRow();
				if(row>=0){
					String colname = columnModel.getItemValue(row,"colname");
					// replaceSelection inserts at the caret, replacing any selected text, and
					// focus returns to the editor so typing can continue there.
					whereEditor.replaceSelection(colname);
					whereEditor.requestFocus();
				}
			}
		}
	}

}
