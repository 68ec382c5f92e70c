/*
 * Edits how the parameters of a called data bridge get their values. The left table lists each
 * column of the called bridge's source logic table as one parameter, and the right pane lists the
 * columns of the values logic table. Dragging a right-hand row onto a left-hand row copies its
 * source fields across as JSON text through one shared ColumnTransferHandler. The constructor must
 * build every component before it loads the bridge and wires drag and drop, because both of those
 * steps use the tables and text fields that layout creates. On OK the mapped rows are written back
 * into the caller's paramColumns vector.
 */
package com.callebex.npserver.databridge.actions;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.DatabridgeHov;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.UpdatesetWrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class CallsbridgeparamsDlg extends CDialogOkcancel {

	public CallsbridgeparamsDlg(String title,Datasourcewrap datasource,Logictablewrap valueslogictable,String calldatabridgeplan,String calldatabridgename, Vector<UpdatesetWrap> paramcols, Databridgewrap databridge) {
		super((Frame) null, title,true);
		this.databridge = databridge;
		this.datasource = datasource;
		this.valuesLogicTable = valueslogictable;
		callDatabridgePlan = calldatabridgeplan;
		callDatabridgeName = calldatabridgename;
		paramColumns = paramcols;
		layoutComponents();
		loadDatabridge();
		localCenter();
		initDragDrop();
	}

	private Databridgewrap databridge;
	Vector<UpdatesetWrap> paramColumns;
	Datasourcewrap datasource;
	CPlainTextField planField;
	CPlainTextField nameField;
	/**
	 * Puts the parameter table on the left of a split and the searchable source list on the right,
	 * with the divider at 500 pixels. The plan and name fields above are read-only and change only
	 * through loading or the bridge picker.
	 */
	void layoutComponents()
	{
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createTopPanel(),BorderLayout.NORTH);
		JSplitPane splitpane = new JSplitPane();
		getContentPane().add(splitpane,BorderLayout.CENTER);
		splitpane.setLeftComponent(createParamPane());
		splitpane.setRightComponent(createSourcePane());
		splitpane.setDividerLocation(500);
		getContentPane().add(createOkcancelPane(),BorderLayout.SOUTH);

	}
	String callDatabridgePlan = "";
	String callDatabridgeName = "";

	Logictablewrap valuesLogicTable;
	JPanel createTopPanel()
	{
		JPanel panel = new JPanel();
		panel.add(new JLabel("调用数据桥"));
		planField = new CPlainTextField();
		planField.setText(callDatabridgePlan);
		planField.setPreferredSize(new Dimension(200,30));
		planField.setEditable(false);
		panel.add(planField);
		nameField = new CPlainTextField();
		nameField.setText(callDatabridgeName);
		nameField.setPreferredSize(new Dimension(200,30));
		nameField.setEditable(false);
		panel.add(nameField);
		// Choosing another bridge takes the plan and name from the first row of the lookup result.
		// It then rebuilds the parameter list through loadParams, which drops every mapping shown
		// so far. The text fields are set only after the download call returns.
		JButton button = new JButton(new AbstractAction("选数据桥") {
			@Override
			public void actionPerformed(ActionEvent actionevent) {
				DatabridgeHov hov = new DatabridgeHov(null);
				hov.pack();
				hov.setVisible(true);
				if(!hov.isOk())
				{
					return;
				}
				DBTableModel result = hov.getResult();
				String itemValue = result.getItemValue(0, "planname");
				String itemValue1 = result.getItemValue(0, "databridgename");
				Databridgewrap databridgewrap = null;
				try {
					databridgewrap = DatabridgeplanWrapper.downloadDatabridge(itemValue,itemValue1);
					planField.setText(itemValue);
					nameField.setText(itemValue1);
					loadParams(databridgewrap.srclogictable);
				} catch (Exception e) {
					CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
					return;
				}

			}
		});
		panel.add(button);
		return panel;
	}
	private DBTableModel paramModel;
	private MappingTable paramTable;
	/**
	 * Parameter table that clears a row's other source fields when its source column is blanked,
	 * so a row with no source column keeps no leftover target, logic table or table name.
	 */
	class MappingTable extends CEditableTable
	{
		public MappingTable(TableModel tablemodel) {
			super(tablemodel);
		}

		@Override
		protected void onitemchanged(int itemrow, String columnname) {
			if(columnname.equals("srccolname"))
			{
				// The view model is a Sumdbmodel that wraps paramModel, and the values are read
				// and cleared on the wrapped DBTableModel. A value made only of spaces counts as
				// blank here.
				DBTableModel dbtablemodel = ((Sumdbmodel)(DBTableModel)getModel()).getDbmodel();
				if(dbtablemodel.getItemValue(itemrow, columnname).trim().length()==0)
				{
					dbtablemodel.setItemValue(itemrow, "sourcetarget", "");
					dbtablemodel.setItemValue(itemrow, "srclogictablename", "");
					dbtablemodel.setItemValue(itemrow, "srctablename", "");
				}
			}
			
		}

	}
	private CEditableTable srcColumnTable;
	private DBTableModel srcColumnModel;
	/**
	 * Builds the read-only list of columns that can be dragged. Each column of each physical table
	 * in valuesLogicTable becomes one row named table.column. For example, a table orders with
	 * columns id and amt gives the rows orders.id and orders.amt, and both carry the logic table's
	 * name and source target.
	 */
	SearchablecolumnPane createSourcePane()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<>();
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("srccolname", "varchar", "列名");
		colinfo.setTablecolumnwidth(200);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("cnname", "varchar", "列中文名");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		cols.add(new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标"));
		colinfo =new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		colinfo =new DBColumnDisplayInfo("srctablename", "varchar", "表名");
		colinfo.setTablecolumnwidth(100);
		cols.add(colinfo);
		srcColumnModel = new DBTableModel(cols);
		for(Dbtablewrap dbtable:valuesLogicTable.dbtables)
		{
			for(DBColumnInfo col:dbtable.cols)
			{
				int rowno = srcColumnModel.getRowCount();
				srcColumnModel.appendRow();
				srcColumnModel.setItemValue(rowno, "srccolname", dbtable.tablename+"."+col.getColumnname());
				srcColumnModel.setItemValue(rowno, "cnname", col.getCnname());
				srcColumnModel.setItemValue(rowno, "sourcetarget", valuesLogicTable.sourcetarget);
				srcColumnModel.setItemValue(rowno, "srclogictablename", valuesLogicTable.logictablename);
				srcColumnModel.setItemValue(rowno, "srctablename", dbtable.tablename);
			}
		}
		srcColumnTable = new CEditableTable(new Sumdbmodel(srcColumnModel));
		srcColumnTable.setReadonly(true);
		HashMap<String,String> fieldmanMap = new HashMap<String, String>();
		fieldmanMap.put("srccolname", "srccolname");
		fieldmanMap.put("cnname", "cnname");
		HashMap<String,String> refershfieldmanMap = new HashMap<String, String>();
		refershfieldmanMap.put("cnname", "cnname");
		return new SearchablecolumnPane("updatesrccol", srcColumnTable, srcColumnModel, fieldmanMap, refershfieldmanMap, null);
	}
	/**
	 * Builds the parameter table, in which only srccolname can be edited. The other source fields
	 * are filled by a drop or by loading saved mappings, and MappingTable clears them when
	 * srccolname is blanked.
	 */
	JScrollPane createParamPane()
	{
		Vector<DBColumnDisplayInfo> cols = new Vector<>();
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("colname", "varchar", "参数名");
		colinfo.setTablecolumnwidth(200);
		colinfo.setReadonly(true);
		cols.add(colinfo);
		colinfo = new DBColumnDisplayInfo("srccolname", "varchar", "来源列");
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
		DBColumnDisplayInfo colinfo2 = new DBColumnDisplayInfo("sourcetarget", "varchar", "源目标");
		colinfo2.setReadonly(true);
		cols.add(colinfo2);
		colinfo2 = new DBColumnDisplayInfo("srclogictablename", "varchar", "逻辑表");
		colinfo2.setReadonly(true);
		cols.add(colinfo2);
		paramModel = new DBTableModel(cols);
		paramTable = new MappingTable(new Sumdbmodel(paramModel));
		JScrollPane scrollpane = new JScrollPane(paramTable);
		scrollpane.setMinimumSize(new Dimension(600,300));
		return scrollpane;
	}

	private void loadDatabridge()
	{
		// An empty name means no bridge has been chosen yet, and the parameter list starts empty.
		// A failed download is shown and also leaves it empty.
		if(callDatabridgeName.length()==0)return;
		Databridgewrap databridgewrap = null;
		try {
			databridgewrap = DatabridgeplanWrapper.downloadDatabridge(callDatabridgePlan,callDatabridgeName);
			if(databridgewrap==null)throw new Exception("找不到数据桥"+callDatabridgeName);
		} catch (Exception e) {
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			return;
		}
		// Reached only after a successful download: the parameter rows are built first, and the
		// saved mappings are then laid over them.
		loadParams(databridgewrap.srclogictable);
		planField.setText(callDatabridgePlan);
		nameField.setText(callDatabridgeName);
		// Each saved mapping is matched to a parameter row by its target column name. A mapping
		// whose name is not among the loaded parameters is not shown, and because collectParams
		// rebuilds paramColumns from the table rows, it is dropped on OK whenever at least one
		// parameter row exists.
		for(int i=0;i<paramColumns.size();i++)
		{
			UpdatesetWrap setwrap = paramColumns.get(i);
			int row = paramModel.searchColumnvalue("colname", setwrap.targetcolname);
			if(row>=0)
			{
				paramModel.setItemValue(row, "sourcetarget", setwrap.sourcetarget);
				paramModel.setItemValue(row, "srclogictablename", setwrap.srclogictablename);
				paramModel.setItemValue(row, "srctablename", setwrap.srctablename);
				paramModel.setItemValue(row, "srccolname", setwrap.srccolname);
			}
			// The refresh and the selection of the first cell run once for each saved mapping,
			// inside the loop.
			paramTable.tableChanged(new TableModelEvent(paramModel));
			paramTable.changeSelection(0, 0, false, false);
		}
	}

	/**
	 * The size is fixed, so localCenter, which runs after layout, places the dialog by this size
	 * rather than by its contents.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(1024,700);
	}

	/**
	 * One handler serves both tables. It builds the payload when a drag starts on srcColumnTable
	 * and applies it when the drag lands on paramTable.
	 */
	void initDragDrop()
	{
		srcColumnTable.setDragEnabled(true);
		paramTable.setDropMode(DropMode.INSERT);
		ColumnTransferHandler colunmtransferhandler = new ColumnTransferHandler();
		srcColumnTable.setTransferHandler(colunmtransferhandler);
		paramTable.setTransferHandler(colunmtransferhandler);
	}

	class ColumnTransferHandler extends TransferHandler
	{

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try {
				String data = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				Gson gson = new Gson();
				Tranwrap tran = gson.fromJson(data, Tranwrap.class);

				// With DropMode.INSERT the drop location may lie between rows, but the row under
				// the drop point is overwritten and no new row is inserted. A drop below the last
				// row, or outside any row, is accepted but changes nothing.
				Point droppoint = support.getDropLocation().getDropPoint();
				int itemrow = paramTable.rowAtPoint(droppoint);
				if(itemrow<0||itemrow>=paramModel.getRowCount())
				{
					return true;
				}
				// Dragging orders.amt fills the row with source target, logic table and table name
				// orders as they stood in the source list, and sets srccolname to ${orders.amt}.
				paramModel.setItemValue(itemrow, "sourcetarget", tran.sourcetarget);
				paramModel.setItemValue(itemrow, "srclogictablename", tran.srclogictablename);
				// the dropped column is stored as a ${...} reference
				paramModel.setItemValue(itemrow, "srccolname", "${"+tran.srccolname+"}");
				paramModel.setItemValue(itemrow, "srctablename", tran.srctablename);
				paramTable.tableChanged(new TableModelEvent(paramModel,itemrow));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		public boolean canImport(TransferSupport support) {
			// Only drops onto the parameter table are offered to importData. Payloads that fail to
			// convert are caught there and the drop returns false.
			return support.getComponent()==paramTable;
		}

		/**
		 * Accepts any flavors; the check on the drop target is made in the TransferSupport
		 * overload above.
		 */
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return true;
		}
		@Override
		public int getSourceActions(JComponent c) {
			// Any cell edit open in paramTable is ended when a drag starts, so an open editor
			// cannot later write its value over the cells that a drop fills.
			paramTable.stopEdit();
			return TransferHandler.COPY;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			
			// Only the current row of srcColumnTable is carried. With no current row, no
			// transferable is made and nothing is exported.
			int row = srcColumnTable.getRow();
			if(row<0)
			{
				return null;
			}
			// The table's model is the Sumdbmodel wrapper, and it is read here through
			// DBTableModel's item accessors.
			DBTableModel model = (DBTableModel) srcColumnTable.getModel();
			Tranwrap tran = new Tranwrap();
			tran.sourcetarget = model.getItemValue(row, "sourcetarget");
			tran.srclogictablename = model.getItemValue(row, "srclogictablename");
			tran.srccolname = model.getItemValue(row, "srccolname");
			tran.srctablename = model.getItemValue(row, "srctablename");
			String tran_gson = tran.toGson();
			return new StringSelection(tran_gson);
		}

	}
	/**
	 * Payload of one drag: the four source fields of a source-list row, sent as JSON text in a
	 * StringSelection and read back with Gson in importData. Both ends use this class, so the
	 * field names serve as the JSON keys.
	 */
	public static class Tranwrap
	{
		public String sourcetarget;
		public String srclogictablename;
		public String srctablename;
		public String srccolname;
		public String toGson()
		{
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
	void collectParams()
	{
		paramTable.stopEdit();
		// The caller's own vector is emptied and refilled in place, so the result of the dialog is
		// read from the vector passed to the constructor. With no parameters loaded (the bridge
		// failed to load) the saved mappings are kept.
		if(paramModel.getRowCount()==0)return;
		paramColumns.clear();
		for(int i=0;i<paramModel.getRowCount();i++)
		{
			String colname = paramModel.getItemValue(i, "colname");
			String srccolname = paramModel.getItemValue(i, "srccolname");
			String sourcetarget= paramModel.getItemValue(i, "sourcetarget");
			String srclogictablename= paramModel.getItemValue(i, "srclogictablename");
			String srctablename= paramModel.getItemValue(i, "srctablename");
			// Rows left without a source column produce no entry. For example, a row with colname
			// orders.amt and srccolname ${src.amount} becomes an UpdatesetWrap with targetcolname
			// orders.amt, assignmethod = and srccolname ${src.amount}.
			if(srccolname.length()==0)continue;
			UpdatesetWrap newwrap = new UpdatesetWrap();
			newwrap.targetcolname = colname;
			newwrap.assignmethod = "=";
			newwrap.sourcetarget = sourcetarget;
			newwrap.srccolname = srccolname;
			newwrap.srclogictablename = srclogictablename;
			newwrap.srctablename = srctablename;
			paramColumns.add(newwrap);
		}
	}
	
	@Override
	protected void onOk() {
		// The parameters are gathered before the base class handles OK, so the caller's vector is
		// already filled when that handling runs.
		collectParams();
		super.onOk();
	}
	/**
	 * Rebuilds the parameter rows from a logic table. Every column of every physical table becomes
	 * one row named table.column with all source fields blank, so any mapping shown before is
	 * lost. The whole table is refreshed once at the end.
	 */
	void loadParams(Logictablewrap logictable)
	{
		paramModel.clearAll();
		for(Dbtablewrap dbtable:logictable.dbtables)
		{
			for(com.callebex.npserver.databridge.ltran.DBColumnInfo col:dbtable.cols)
			{
				int newrow = paramModel.getRowCount();
				paramModel.appendRow();
				String colname = dbtable.tablename+"."+col.getColumnname();
				paramModel.setItemValue(newrow, "colname", colname);
			}
		}
		paramTable.tableChanged(new TableModelEvent(paramModel));
	}
}
