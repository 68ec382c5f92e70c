/*
 * Lets the user build an ordered list of sort columns for a report data model by dragging rows
 * between two tables. The right table lists the model's columns, and the left table holds the
 * chosen sort columns with their asc/desc direction. bind loads both tables from the wrapped
 * model, and onconfirm writes the left table back into the model's sort list. One shared
 * SortTransferHandler serves both tables. Its createTransferable encodes the selected rows as JSON
 * tagged with the source table, and its importData decodes that JSON and adds, reorders or removes
 * sort rows depending on which table receives the drop.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptsortWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

/**
 * 设置排序条件
 *
 */
public class RptsortsetupPane extends JPanel {

	private JSplitPane splitPane;
	/**
	 * Rows of the left table, one per sort column, with colname and ascdesc. The table sees this
	 * model through a Sumdbmodel wrapper, so code that only holds the table must unwrap it.
	 */
	private DBTableModel sortModel;
	private CEditableTable sortTable; // 左：排序列

	DatabridgerptdatamodelWrap rptdatamodel; //数据模型
	/**
	 * Created on the first buildColumnSelectPane call and refilled from rptdatamodel.columns on
	 * each later call.
	 */
	private DBTableModel columnModel;
	private CEditableTable columnTable; // 右：可返回列表

	public RptsortsetupPane( DatabridgerptdatamodelWrap rptdatamodel ){
		this.rptdatamodel = rptdatamodel ;
		setLayout(new BorderLayout());
		splitPane = new JSplitPane();
		add(buildHintPanel(), BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);
		// Both panes must be built before setupDragAndDrop, because it uses sortTable and
		// columnTable, which only exist after these calls.
		splitPane.setLeftComponent(buildSortPane());
		splitPane.setRightComponent(buildColumnSelectPane());
		splitPane.setDividerLocation(400);
		setupDragAndDrop();
	}

	/**
	 * 提示信息面板
	 */
	private Component buildHintPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING)); 
		panel.add(new JLabel(
				"鼠标将右边列拖拽到左边返回列。鼠标拖拽可以调整左边返回列顺序"));
		return panel;
	}

	/**
	 * 可选择列
	 */
	private Component buildColumnSelectPane() {
		// The read-only, multi-select column table is created only once. Later calls, from bind,
		// reuse the same table and model and just repopulate them.
		if( columnModel==null ){
			Vector<DBColumnDisplayInfo> displayInfos1 = new Vector<DBColumnDisplayInfo>();
			DBColumnDisplayInfo columnnameInfo = new DBColumnDisplayInfo(
					"colname", "varchar", "列名");
			columnnameInfo.setTablecolumnwidth(250);
			displayInfos1.add(columnnameInfo);
			DBColumnDisplayInfo cnnameInfo = new DBColumnDisplayInfo("cnname",
					"varchar", "中文列名");
			cnnameInfo.setTablecolumnwidth(200);
			displayInfos1.add(cnnameInfo);
			columnModel = new DBTableModel(displayInfos1);
			columnTable = new CEditableTable(new Sumdbmodel(columnModel)); // （拖拽源）
			columnTable.setReadonly(true);
			columnTable.getSelectionModel().setSelectionMode(
					ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		
		// Clearing first stops repeated calls from stacking duplicate rows. Each column of the
		// data model becomes one row holding its name and its Chinese name.
		columnModel.clearAll();
		for (DBColumnInfo columninfo:rptdatamodel.columns ) {
			String colname = columninfo.getColumnname();
			
			int row = columnModel.getRowCount();
			columnModel.appendRow();
			columnModel.setItemValue(row, "colname", colname);
			columnModel.setItemValue(row, "cnname", columninfo.getCnname());
		}
		// Signals a whole-model change so the table repaints rows that were added directly to the
		// model.
		columnTable.tableChanged(new TableModelEvent(columnModel));
		
		HashMap<String, String> searchcolumns = new HashMap();
		searchcolumns.put("colname", "colname");
		searchcolumns.put("cnname", "cnname");

		HashMap<String, String> displaycolumns = new HashMap();
		displaycolumns.put("cnname", "cnname");
		
		// A new searchable wrapper is returned on every call, so bind must replace the split
		// pane's right component with it.
		return  new SearchablecolumnPane("selectcol",columnTable, columnModel,
				searchcolumns, displaycolumns, null);

	}

	/**
	 * 排序字段设置面板
	 */
	private Component buildSortPane() {
	
		Vector<DBColumnDisplayInfo> displayInfos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo columnnameInfo = new DBColumnDisplayInfo(
				"colname", "varchar", "排序列名");
		columnnameInfo.setReadonly(true);
		columnnameInfo.setTablecolumnwidth(150);
		displayInfos.add(columnnameInfo);

		DBColumnDisplayInfo ascdescInfo = new DBColumnDisplayInfo(
				"ascdesc", "number", "增序");
		// The direction is edited through a combobox whose stored values are asc and desc.
		// onconfirm falls back to asc for any other value.
		ascdescInfo.setEditcomptype("combobox");
		ascdescInfo.addComboxBoxItem("asc", "增序");
		ascdescInfo.addComboxBoxItem("desc", "降序");
		displayInfos.add(ascdescInfo);
		
		sortModel = new DBTableModel(displayInfos);
		sortTable = new CEditableTable( new Sumdbmodel(sortModel) ); // （拖拽源、目标）
		sortTable.setReadonly(false);
		return new JScrollPane(sortTable);
	}
	
	public void bind(){
		Component newpage = buildColumnSelectPane();
		// Keeps the divider where the user left it, since replacing the right component can move
		// it.
		int loc = splitPane.getDividerLocation();
		splitPane.setRightComponent(newpage);
		splitPane.setDividerLocation( loc );
		
		// Reloads the sort rows in their saved order from the model's sortinfos, replacing
		// whatever the table held.
		sortModel.clearAll();
		for (RptsortWrap.Sortinfo sortinfo:rptdatamodel.sortwrap.sortinfos ) {
			
			int row = sortModel.getRowCount();
			sortModel.appendRow();
			sortModel.setItemValue(row, "colname", sortinfo.colname);
			sortModel.setItemValue(row, "ascdesc" , sortinfo.ascdesc ); 
		}
		sortTable.tableChanged(new TableModelEvent(sortModel));
	}

	/**
	 * 配置拖拽
	 */
	void setupDragAndDrop(){
		// A single handler instance serves both tables and tells them apart by comparing the
		// component with columnTable and sortTable.
		SortTransferHandler th = new SortTransferHandler() ;
		columnTable.setDragEnabled(true);
		columnTable.setTransferHandler(th);
		columnTable.setDropMode(DropMode.INSERT);
	
		sortTable.setDragEnabled(true);
		sortTable.setTransferHandler(th);
		sortTable.setDropMode(DropMode.INSERT);
		sortTable.setFillsViewportHeight(true);
	}
	
	class SortTransferHandler extends TransferHandler {
		
		@Override
		public int getSourceActions(JComponent source) {
			// Ends any cell edit in the sort table before a drag begins, so the rows are read with
			// their edited values.
			sortTable.stopEdit();
			return TransferHandler.MOVE;
		}
		
		public boolean importData(TransferSupport support) {
			try{
				// The payload is the JSON text built by createTransferable. A non-string or
				// malformed payload throws, and the catch below reports the drop as failed.
				String tid = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor) ;
				TranArray tran = new Gson().fromJson( tid, TranArray.class );
				
				CEditableTable table = (CEditableTable) support.getComponent();
				DBTableModel dbmodel = (DBTableModel) table.getModel() ;
				// The table's model is a Sumdbmodel, and the row data lives in the DBTableModel it
				// wraps.
				dbmodel = ((Sumdbmodel)dbmodel).getDbmodel() ;
				
				// 目标
				if( table==sortTable  && tran.action.equals("tableselectcols")) { // 来自右边可选列
					// Columns dragged from the right table are inserted into the sort list at the
					// row under the drop point. When the point lies below all rows, rowAtPoint
					// gives -1 and the columns are appended.
					JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation(); // TableDropLocation
					int row = sortTable.rowAtPoint(dl.getDropPoint());
					
					for( Tranwrap o : tran.tranwraps ){
						// A column whose name is already in the sort list is skipped, so a column
						// is never added twice.
						if( sortModel.searchColumnvalue("colname", o.colname ) <0 ){ // 当原无此列时
							// row is kept one past the last inserted row, so several dropped
							// columns land in their dragged order. For example, dropping A and B
							// on row 2 inserts A at 2 (row becomes 3) and then B at 3.
							if (row<0) {
								row = sortModel.getRowCount();
								sortModel.appendRow();
								row++ ;
							}else{
								RecordTrunk newrow = new RecordTrunk(sortModel.getColumnCount());
								sortModel.getDataVector().insertElementAt(newrow, row );
								row++ ;
							}
							sortModel.setItemValue(row-1, "colname" , o.colname );
							sortModel.setItemValue(row-1, "ascdesc" , o.ascdesc );
							sortTable.tableChanged(new TableModelEvent(sortModel));
							// Selects the row just added.
							sortTable.changeSelection( row-1 , 0 , false, false);
						}
					}
					
				} else
				if( table==sortTable && tran.action.equals("tabletarget")) {
					// Reorders the sort list. A drop below all rows counts as a drop at the end.
					JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation(); // TableDropLocation
					int row = sortTable.rowAtPoint(dl.getDropPoint());
					if (row<0) {
						row=sortModel.getRowCount();
					}
					
					// 只移动第一个拖拽行
					Iterator<Tranwrap> it = tran.tranwraps.iterator();
					if( it.hasNext() ){
						Tranwrap o = it.next();
						// Dropping a row onto its own position matches neither branch and leaves
						// the order unchanged.
						if( row<o.srcrow ){
							RecordTrunk value = (RecordTrunk) sortModel.getDataVector().remove( o.srcrow );// 移走
							sortModel.getDataVector().insertElementAt(value, row );
							row++;
						}else
						if( row>o.srcrow ){
							// Removing the source row first shifts the later rows up by one, so
							// the target index drops by one. For example, moving row 1 onto row 3
							// places it at index 2, just above the row that was under the pointer.
							RecordTrunk value = (RecordTrunk) sortModel.getDataVector().remove( o.srcrow );// 移走
							sortModel.getDataVector().insertElementAt(value, row-1 );
						}
					}
					
					sortTable.tableChanged(new TableModelEvent(sortModel));
				} else
				if( table==columnTable && tran.action.equals("tabletarget")) {
					// Dropping sort rows back onto the column table removes them from the sort
					// list. All of them are flagged by their original indices first and purged
					// together afterwards, so no removal shifts the indices still to be read.
					for( Tranwrap o : tran.tranwraps ){
						RecordTrunk value = sortModel.getRecordThunk(o.srcrow);
						value.setDbdeleted( 1 ); //不显示
					}
					sortModel.clearDeleted();
					sortTable.tableChanged(new TableModelEvent(sortModel));
				}
					
				// Also returns true for combinations that no branch handles, such as column-table
				// rows dropped on the column table.
				return true ;
			}catch( Exception e){
				e.printStackTrace();
				return false ;
			}
		}

		public boolean canImport(TransferSupport support) {
			// Every drop is accepted here. importData decides what to do from the target table and
			// the action tag.
			return true;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavor) {
			return true;
		}
		
		@Override
		protected Transferable createTransferable(JComponent c) {
			CEditableTable table = (CEditableTable) c;
			
			// With no selected rows, no drag data is produced.
			int[] selectedrows = table.getSelectedRows();
			if (selectedrows==null || selectedrows.length==0) 
				return null;
			DBTableModel dbmodel = (DBTableModel) table.getModel() ;
			dbmodel = ((Sumdbmodel)dbmodel).getDbmodel() ;
			
			TranArray tranarray = new TranArray();
			// The action tag records the source table, so importData can tell an add apart from a
			// reorder or a removal.
			if( c==columnTable )
				tranarray.action = "tableselectcols" ;
			else if( c==sortTable )
				tranarray.action = "tabletarget" ;
				
			for (int i = 0; i < selectedrows.length; i++) {
				int selectedrow = selectedrows[i];
				Tranwrap tran = new Tranwrap();
				tranarray.tranwraps.add( tran );
				tran.colname = dbmodel.getItemValue(selectedrow, "colname" );
				tran.cnname = dbmodel.getItemValue(selectedrow, "cnname" );
				// srcrow is the row index in the source model, which importData uses to move or
				// delete that row.
				tran.srcrow = selectedrow;
				// Direction defaults to asc. Only the sort table's model has an ascdesc column, so
				// only its rows carry their own direction.
				tran.ascdesc = "asc" ;
				if( dbmodel.getColumnindex("ascdesc")>=0 )
					tran.ascdesc = dbmodel.getItemValue(selectedrow, "ascdesc" );
			}
			return new StringSelection(tranarray.toGson());
		}

		@Override
		protected void exportDone(JComponent source, Transferable data,
				int action) {
			super.exportDone(source, data, action);
		}

	}
	
	/**
	 * JSON payload for one drag: the source-table action plus one entry per selected row.
	 */
	public static class TranArray {
		Vector<Tranwrap> tranwraps = new Vector() ;
		String action = "" ; // tableselectcols 即右边可选列;  tabletarget 即左边排序列表
		
		public String toGson() {
			return new Gson().toJson(this);
		}
	}
	
	public static class Tranwrap {
		public String colname;
		public String cnname;
		public String ascdesc; //排序方向
		public int srcrow;
	}
	
	public DBTableModel getDbmodel() {
		// Ends any open cell edit so the returned model holds the latest input.
		sortTable.stopEdit();
		return sortModel;
	}

	public void clear() {
		sortModel.clearAll();
		sortTable.tableChanged(new TableModelEvent(sortModel));
	}

	public int onconfirm() {
		sortTable.stopEdit(); //防止编辑状态（即未确认的输入内容）
		
		// Replaces the model's sort list entirely with the left table's rows, in table order.
		rptdatamodel.sortwrap.sortinfos.clear(); // 重新
		for( int row=0; row<sortModel.getRowCount(); row++ ){
			String colname = sortModel.getItemValue(row, "colname" ); 
			String ascdesc = sortModel.getItemValue(row, "ascdesc" );
			// An unrecognised direction is stored as asc.
			if( ! (ascdesc.equals("asc") || ascdesc.equals("desc") ) ){
				ascdesc = "asc" ;
			}
			RptsortWrap.Sortinfo sortinfo = new RptsortWrap.Sortinfo() ;
			sortinfo.colname = colname;
			sortinfo.ascdesc = ascdesc ;
			rptdatamodel.sortwrap.sortinfos.add(sortinfo );
		}
		
		return 0;
	}

}
