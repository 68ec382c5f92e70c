/*
 * Modal dialog that edits the column assignments of an update action. The left table lists every
 * column of the target database table; the right side lists the related logic tables and, for the
 * selected one, its source columns. Dragging a source column onto a target row sends the source
 * row as Gson JSON and writes it back as a ${...} reference with the accumulate method, while
 * cells can also be edited directly. On OK, collectUpdatesets validates the rows and rebuilds the
 * caller's updatesets vector from them, and getupdatesysmodifydate reports the sys_modifydate
 * checkbox.
 */
package com.callebex.npserver.databridge.actions;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.menutreenodes.SystemvalueHov;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictabledbtable;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * 	编辑赋值,将右边的表列拖到左边
 *
 */
public class UpdatesetsDlg extends CDialogOkcancel {
	/**
	 * Holds one entry per related table. LogictableSelectionListener indexes it by the row number
	 * of logictableTable, whose rows are appended in this same order.
	 */
	Vector<Logictabledbtable>  relateTables;
	Logictablewrap targetLogictable;
	Dbtablewrap  targetDbtable;
	private DBTableModel columnModel;
	private AssignmentTable assignTable;
	/**
	 * This is the caller's vector. It seeds the left table, and collectUpdatesets clears and
	 * refills it in place, so the caller reads the edited assignments through its own reference.
	 */
	Vector<UpdatesetWrap> updatesets = null;
	private DBTableModel srcColumnModel;
	private CEditableTable srcColumnTable;
	private JSplitPane splitPane;
	private DBTableModel logictableModel;
	private CEditableTable logictableTable;
	private JCheckBox autoUpdateCheck;
	/**
	 * A value of "1" turns the sys_modifydate checkbox on; null or any other value leaves it off.
	 */
	String updateSysModifyDate;
	
	public UpdatesetsDlg(String title,
			Vector<Logictabledbtable>  relatetables, 
			Logictablewrap targetlogictable, 
			Dbtablewrap targetdbtable,
			Vector<UpdatesetWrap> updatesets,
			String updatesysmodifydate) {
		super((Frame)null, title, true);
		relateTables = relatetables;
		targetLogictable = targetlogictable;
		targetDbtable =targetdbtable;
		this.updatesets = updatesets;
		this.updateSysModifyDate = updatesysmodifydate;
		// Order matters: initLayout creates assignTable and srcColumnTable, which initDragDrop
		// then gives their transfer handler.
		initLayout();
		localCenter();
		initDragDrop();
	}

	void initLayout(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		{
			contentPane.add(createHintPane(),BorderLayout.NORTH);
		}
		{
			JSplitPane pane = new JSplitPane();
			contentPane.add(pane,BorderLayout.CENTER);
			pane.setLeftComponent(createColumnPane());
			pane.setRightComponent(createRightPane());
			pane.setDividerLocation(500);
		}
		{
			contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
		}
	}

	JPanel createHintPane(){
		JPanel panel =  new JPanel();
		panel.add(new JLabel("将右边相关表列拖到左边表列可以设置计算细单求和和计数，也可以直接写sql表达式"));
		return panel;
	}


	/**
	 * Builds the assignment table. Target name, source table, Chinese name, source target and
	 * logic table are read-only, leaving the method combobox and the source column editable.
	 */
	JScrollPane createColumnPane(){
		Vector cols = new Vector();
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("colname","varchar","列名");
		colinfo.setTablecolumnwidth(200);
		colinfo.setReadonly(true);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("assignmethod","varchar","操作");
		colinfo.setEditcomptype("combobox");
		{
			colinfo.addComboxBoxItem("=","表达式");
			colinfo.addComboxBoxItem("累加","细单累加");
			colinfo.addComboxBoxItem("计数","细单计数");
			colinfo.addComboxBoxItem("最大","细单最大值");
			colinfo.addComboxBoxItem("最小","细单最小值");
			colinfo.addComboxBoxItem("系统参数","系统参数");
			colinfo.addComboxBoxItem("常数","常数");
		}
		cols.add(colinfo);
		colinfo = new  DBColumnDisplayInfo("srccolname","varchar","来源列");
		colinfo.setTablecolumnwidth(200);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("srctablename", "varchar", "来源表名");
		colinfo.setTablecolumnwidth(100);
		colinfo.setReadonly(true);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
		colinfo.setTablecolumnwidth(100);
		colinfo.setReadonly(true);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("sourcetarget","varchar","源目标");
		colinfo.setReadonly(true);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("srclogictablename","varchar","逻辑表");
		colinfo.setReadonly(true);
		cols.add(colinfo);
		columnModel = new DBTableModel(cols);
		// Adds one row per target column, in the order of targetDbtable.cols, with only the name
		// and Chinese name filled in.
		for (DBColumnInfo col:targetDbtable.cols){
			int i = columnModel.getRowCount();
			columnModel.appendRow();
			columnModel.setItemValue(i, "colname", col.getColumnname());
			columnModel.setItemValue(i, "cnname", col.getCnname());
		}
		// Saved assignments are laid over the rows before the table is created around the model.
		fillAssignments();
		assignTable = new AssignmentTable(new Sumdbmodel(columnModel));
		JScrollPane result =  new JScrollPane(assignTable);
		result.setMinimumSize(new Dimension(600,300));
		return result;
	}


	private void fillAssignments() {
		for (UpdatesetWrap updateset:this.updatesets){
			// A negative row means the saved target column is not in targetDbtable. Such an entry
			// is skipped here, and because collectUpdatesets rebuilds the list from the rows, it
			// is not kept after OK.
			int row = columnModel.searchColumnvalue("colname", updateset.targetcolname);
			if (row >= 0){
				columnModel.setItemValue(row, "sourcetarget", updateset.sourcetarget);
				columnModel.setItemValue(row, "srclogictablename", updateset.srclogictablename);
				columnModel.setItemValue(row, "srctablename", updateset.srctablename);
				columnModel.setItemValue(row, "srccolname", updateset.srccolname);
				columnModel.setItemValue(row, "assignmethod", updateset.assignmethod);
			}
		}
	}	


	class AssignmentTable extends CEditableTable {

		public AssignmentTable(TableModel model) {
			super(model);
		}

		/**
		 * Reacts to a cell edit. A method change may open the system parameter picker, and a
		 * source column edit keeps the row's other source fields consistent.
		 */
		protected void onitemchanged(int row, String colname) {
			if (colname.equalsIgnoreCase("assignmethod")){
				chooseSystemParam(row, ((Sumdbmodel) getModel()).getDbmodel());
				return;
			}
			if  (colname.equals("srccolname")){
				DBTableModel table = ((Sumdbmodel) getModel()).getDbmodel();
				// An emptied source column also clears the row's source target, logic table, table
				// name and method, so collectUpdatesets will skip the row.
				if (table.getItemValue(row, colname).trim().length() == 0){
					table.setItemValue(row, "sourcetarget", "");
					table.setItemValue(row, "srclogictablename", "");
					table.setItemValue(row, "srctablename", "");
					table.setItemValue(row, "assignmethod", "");
					return;
				}
				//如果没有赋值方式,默认为表达式
				if (table.getItemValue(row, "assignmethod").length() == 0){
					// A source column typed in by hand with no method set is treated as an
					// expression, using "=".
					table.setItemValue(row, "assignmethod", "=");
				}
			}
		}

		/**
		 * 	如果来源是系统参数,弹出选择系统参数参考
		 * @param model
		 */
		void chooseSystemParam(int row,  DBTableModel model){
			// Only the 系统参数 method opens the picker. Its result replaces the source column, and
			// the row is repainted through a TableModelEvent for that row alone.
			if (model.getItemValue(row, "assignmethod").equals("系统参数")){
				SystemvalueHov dlg = new SystemvalueHov(null, "选择系统参数");
				dlg.pack();
				dlg.setVisible(true);
				if (dlg.isOk()){
					model.setItemValue(row, "srccolname", dlg.getResult());
					AssignmentTable.this.tableChanged(new TableModelEvent(model,row));
				}
			}
		}
	}

	/**
	 * 原列表
	 * @return
	 */
	SearchablecolumnPane createSrcColumnPane() {
		// 源列信息原始数据
		Vector cols = new Vector();
		// srcColumnModel starts empty here; LogictableSelectionListener fills it when a related
		// table is selected.
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("srccolname",
		"varchar", "列名");
		colinfo.setTablecolumnwidth(200);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("srctablename", "varchar", "表名");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		srcColumnModel = new DBTableModel(cols);
		srcColumnTable = new CEditableTable(new Sumdbmodel(srcColumnModel));
		srcColumnTable.setReadonly(true);

		HashMap<String, String> selectcolnames = new HashMap<String, String>(); // 返回编辑表的列名
		selectcolnames.put("srccolname", "srccolname");
		selectcolnames.put("cnname", "cnname");
		HashMap<String, String> searchcolnames = new HashMap<String, String>(); // 检索用的列名
		searchcolnames.put("cnname", "cnname");
		SearchablecolumnPane result = new SearchablecolumnPane("updatesrccol",
				srcColumnTable, this.srcColumnModel, selectcolnames,
				searchcolnames, null);
		return result;
	}

	/**
	 * 增加一个主表,逻辑表,或者子表的列
	 */
	private void addSourceRows(String sourcetarget,Logictablewrap srclogictable,Dbtablewrap srctable,DBTableModel model) {
		if (srctable == null){
			// 增加loctable的所有数据库table的列
			for (int i = 0; i < srclogictable.dbtables.size(); i++) {
				Dbtablewrap dbtable = srclogictable.dbtables.get(i);
				for (DBColumnInfo col: dbtable.cols)
				{
					int row = model.getRowCount();
					model.appendRow();
					model.setItemValue(row, "sourcetarget", sourcetarget);
					model.setItemValue(row, "srclogictablename", srclogictable.logictablename);
					model.setItemValue(row, "srctablename", dbtable.tablename);
					// Each source column is qualified with its table name, so column amount of
					// table orders is listed as orders.amount.
					model.setItemValue(row, "srccolname", dbtable.tablename+"."+col.getColumnname());
					model.setItemValue(row, "cnname", col.getCnname());
				}
			}
		}
		else { // 增加匹配表的的所有列
			for (DBColumnInfo col: srctable.cols) {
				int row = model.getRowCount();
				model.appendRow();
				model.setItemValue(row, "sourcetarget", sourcetarget);
				model.setItemValue(row, "srclogictablename", srclogictable.logictablename);
				model.setItemValue(row, "srctablename", srctable.tablename);
				model.setItemValue(row, "srccolname", srctable.tablename+"."+col.getColumnname());
				model.setItemValue(row, "cnname", col.getCnname());
			}
		}
		logictableTable.tableChanged(new TableModelEvent(model));
	}



	/**
	 * Uses a fixed preferred size of 1024 by 700, regardless of content.
	 */
	public Dimension getPreferredSize(){
		return new Dimension(1024,700);
	}

	/**
	 * Drags start only from srcColumnTable. One shared handler serves both tables, and importData
	 * refuses drops on anything but assignTable.
	 */
	void initDragDrop() {
		this.srcColumnTable.setDragEnabled(true);
		assignTable.setDropMode(DropMode.INSERT);
		TableDragHandler h = new TableDragHandler();
		srcColumnTable.setTransferHandler(h);
		assignTable.setTransferHandler(h);
	}

	class TableDragHandler extends TransferHandler {
		public boolean importData(TransferHandler.TransferSupport support) {
			if (support.getComponent() != assignTable) {
				return false;
			}
			try {
				Transferable transfer = support.getTransferable();
				String secString = (String) transfer.getTransferData(DataFlavor.stringFlavor);
				Gson gson = new Gson();
				Tranwrap tranwrap = gson.fromJson(secString, Tranwrap.class);
				DropLocation loc = support.getDropLocation();
				Point p = loc.getDropPoint();
				int row = assignTable.rowAtPoint(p);
				// A drop outside the existing rows is reported as handled without changing
				// anything.
				if (row < 0 || row >= columnModel.getRowCount()) {
					return true;
				}
				columnModel.setItemValue(row, "sourcetarget", tranwrap.sourcetarget);
				columnModel.setItemValue(row, "srclogictablename", tranwrap.srclogictablename);
				// Wraps the source column as a variable, so orders.amount becomes
				// ${orders.amount}. collectUpdatesets requires such a variable to carry a logic
				// table, which this drop fills in on the line above.
				columnModel.setItemValue(row, "srccolname", "${"+tranwrap.srccolname+"}");
				columnModel.setItemValue(row, "srctablename", tranwrap.srctablename);
				// A dropped column always starts with the 累加 (accumulate) method, which the
				// combobox can change afterwards.
				columnModel.setItemValue(row, "assignmethod", "累加");
				logictableTable.getRow();
				assignTable.tableChanged(new TableModelEvent(columnModel,row));
				return true;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		/**
		 * Always accepts; the check against assignTable is made in importData instead.
		 */
		public boolean canImport(TransferHandler.TransferSupport support) {
			return true;
		}

		public boolean canImport(JComponent comp,DataFlavor[] flavors) {
			return true;
		}

		/**
		 * COPY is the only action offered, so the source row stays in its table.
		 * assignTable.stopEdit is called before the drop writes to its model.
		 */
		public int getSourceActions(JComponent c) {
			assignTable.stopEdit();
			return COPY;
		}

		protected Transferable createTransferable(JComponent c) {
			int row = srcColumnTable.getRow();
			// With no selected source row, null is returned and no drag starts.
			if (row < 0) {
				return null;
			}
			DBTableModel model = (DBTableModel) srcColumnTable.getModel();
			Tranwrap tranwrap = new Tranwrap();
			tranwrap.sourcetarget = model.getItemValue(row, "sourcetarget");
			tranwrap.srclogictablename = model.getItemValue(row,"srclogictablename");
			tranwrap.srccolname = model.getItemValue(row,"srccolname");
			tranwrap.srctablename = model.getItemValue(row,"srctablename");
			// The four source fields travel as Gson JSON text, which importData parses back into a
			// Tranwrap.
			String secString = tranwrap.toGson();
			return new StringSelection(secString);
		}
	}

	/**
	 * 	用于拖曳
	 *
	 */
	public static class Tranwrap {
		/**
		 * Public fields and the no-argument constructor let Gson write and read this object by
		 * reflection.
		 */
		public String sourcetarget;
		public String srclogictablename;
		public String srctablename;
		public String srccolname;

		public Tranwrap() {
		}
		
		public String toGson() {
			Gson g = new Gson();
			return g.toJson(this);
		}
	}

	/**
	 * 收集更新值
	 */
	boolean collectUpdatesets() {
		// Ends any open edit first, so the value being typed is part of the rows read below.
		assignTable.stopEdit();
		// The caller's vector is cleared before the loop. If validation stops early, it holds only
		// the rows collected up to that point.
		updatesets.clear();
		for (int i = 0; i < columnModel.getRowCount(); ++i) {
			String srccolname = columnModel.getItemValue(i, "srccolname");
			String sourcetarget = columnModel.getItemValue(i, "sourcetarget");
			String srclogictablename = columnModel.getItemValue(i, "srclogictablename");
			String srctablename = columnModel.getItemValue(i, "srctablename");
			String assignmethod = columnModel.getItemValue(i, "assignmethod");
			String targetcolname = columnModel.getItemValue(i, "colname");
			// Rows without a source column are not assignments and are left out.
			if (srccolname.length() == 0) {
				continue;
			}
			// A ${...} variable needs a logic table, which only a drag fills in. The message gives
			// the row as one-based, so index 2 is reported as row 3, and that row is selected and
			// scrolled into view.
			if (srccolname.indexOf("${") >= 0 && srclogictablename.length() == 0){
				CMessageDialog.errorMessage((Frame) null, "错误",
						"第"+String.valueOf(i+1)+"行子表列变量必须定义子表逻辑表,用鼠标将右边列拖到左边");
				assignTable.setRow(i);
				assignTable.changeSelection(i, 0, false, false);
				assignTable.scrollToCell(i, 0);
				return false;
			}
			UpdatesetWrap s = new UpdatesetWrap();
			s.assignmethod = assignmethod;
			s.sourcetarget = sourcetarget;
			s.srccolname = srccolname;
			s.srclogictablename = srclogictablename;
			s.srctablename = srctablename;
			s.targetcolname = targetcolname;
			this.updatesets.add(s);
		}
		return true;
	}

	protected void onOk() {
		// A failing row returns before super.onOk, so the user can correct it in the open dialog.
		if (!collectUpdatesets()) {
			return;
		}
		super.onOk();
	}

	JSplitPane  createRightPane(){
		 // Uses a vertical split, with the related logic tables on top and the source columns of
		 // the selected one below.
		 splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setLeftComponent(createRelatePane());
		splitPane.setRightComponent(createSrcColumnPane());
		// Row 0 is selected only after both panes exist, because LogictableSelectionListener uses
		// srcColumnModel, srcColumnTable and splitPane. With no related tables, the source list
		// stays empty.
		if (this.logictableModel.getRowCount()>0){
			logictableTable.changeSelection(0, 0, false, false);
		}
		splitPane.setDividerLocation(200);
		return splitPane;
	}

	//	 相关联的表
	JScrollPane  createRelatePane() {
		Vector cols = new Vector();
		DBColumnDisplayInfo column = new DBColumnDisplayInfo("logictablename",
		"varchar", "逻辑表名");
		column.setTablecolumnwidth(100);
		cols.add(column);
		column = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
		column.setTablecolumnwidth(100);
		cols.add(column);
		column = new DBColumnDisplayInfo("tablename", "varchar", "表名");
		column.setTablecolumnwidth(200);
		cols.add(column);
		logictableModel = new DBTableModel(cols);
		for (Logictabledbtable relatetable:this.relateTables){
			int row = logictableModel.getRowCount();
			logictableModel.appendRow();
			// A related entry may have no database table. Its table name cell then stays blank,
			// and selecting it lists the columns of every table in its logic table.
			if (relatetable.dbtable != null){
				logictableModel.setItemValue(row, "tablename", relatetable.dbtable.tablename);
			}
			logictableModel.setItemValue(row, "logictablename", relatetable.logictable.logictablename);
			logictableModel.setItemValue(row, "sourcetarget", relatetable.sourcetarget);
		}
		logictableTable = new CEditableTable(new Sumdbmodel(logictableModel));
		logictableTable.setReadonly(true);
		logictableTable.addSelectionlistener(new LogictableSelectionListener());
		return  new JScrollPane(logictableTable);
	}

	/**
	 * 	逻辑表选中事件
	 *
	 */
	class LogictableSelectionListener implements CTablerowcolselectionListener{

		@Override
		public void select(int row, int col) {
			// The row indexes relateTables directly, which relies on createRelatePane having added
			// one row per entry in order.
			Logictabledbtable relatetable = relateTables.get(row);
			srcColumnModel.clearAll();
			addSourceRows(relatetable.sourcetarget, relatetable.logictable, relatetable.dbtable, srcColumnModel);
			HashMap<String, String> selectcolnames = new HashMap<String, String>(); // 返回编辑表的列名
			selectcolnames.put("srccolname", "srccolname");
			selectcolnames.put("cnname", "cnname");
			HashMap<String, String> searchcolnames = new HashMap<String, String>(); // 检索用的列名
			searchcolnames.put("cnname", "cnname");
			// A new searchable pane is built over the refilled model each time a row is selected.
			SearchablecolumnPane	result = new SearchablecolumnPane("updatesrccol",
					srcColumnTable, srcColumnModel, selectcolnames,
					searchcolnames, null);
			// The divider position is saved and restored around setRightComponent, so replacing
			// the pane does not move it.
			int loc = splitPane.getDividerLocation();
			splitPane.setRightComponent(result);
			splitPane.setDividerLocation(loc);
		}		
	}

	/**
	 * 创建确定取消区域
	 */
	protected JPanel createOkcancelPane() {
		JPanel panel = new JPanel();
		this.autoUpdateCheck = new JCheckBox("自动更新sys_modifydate");
		panel.add(autoUpdateCheck);
		this.autoUpdateCheck.setSelected("1".equals(updateSysModifyDate));
		{
			JButton btn = new JButton("确定");
			addEnterkeyConfirm(btn);
			btn.addActionListener(this);
			btn.setActionCommand("ok");
			btn.setName("btnOk");
			panel.add(btn);
		}
		{
			JButton btn = new JButton("取消");
			addEnterkeyTraver(btn);
			btn.addActionListener(this);
			btn.setActionCommand("cancel");
			btn.setName("btnCancel");
			panel.add(btn);
		}
		// The UI design button is added only in debug or develop mode.
		if (DefaultNPParam.debug == 1 || DefaultNPParam.develop == 1) {
			panel.add(createUIDesignbutton());
		}
		return panel;
	}

	/**
	 * 	得到更新sys_modifydate变量
	 * @return
	 */
	public String getupdatesysmodifydate(){
		// Returns "1" when the checkbox is checked and "0" otherwise, the same encoding
		// createOkcancelPane reads.
		return this.autoUpdateCheck.isSelected()?"1":"0";
	}
}
