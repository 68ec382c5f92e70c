/*
 * Lets a user build the ordered list of physical tables behind a logical table and map their
 * columns to columns of earlier tables in that list. The top-left grid mirrors the logical table's
 * dbtables vector. Tables are added by dragging from a searchable list of the schema's table
 * names, and a completed move out of the grid removes a table. Selecting a grid row fills the
 * lower-left grid with that table's columns and the lower-right list with the columns of every
 * table above it. Dropping a parent column on a row writes a ${...} reference, and
 * collectForeignCols copies the grid back into the selected table's foreigncols. Grid row i and
 * dbtables.get(i) must always change together.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.datasource.Listtabledbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.Lttablesdbmodel;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.Tableforeigncoldm;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

public class Logictablesqlsetuppane extends JPanel {
	/**
	 * Connection settings used both to list the schema's tables and to fetch a newly added table's
	 * columns and keys.
	 */
	Datasourcewrap datasource=null;
	
	Category logger = Category.getInstance(Logictablesqlsetuppane.class);
	
	private SearchablecolumnPane listPane;
	private CEditableTable dbtablesTable;
	private CEditableTable listTable;
	private ForeignColTable foreignColTable;
	
	Logictablewrap logicTable;
	/**
	 * The logical table's own vector, not a copy, so adding, removing and mapping tables here
	 * edits the logical table directly.
	 */
	Vector<Dbtablewrap> dbtables;

	/**
	 * Holds "table.column" names and display names for every column of the tables above the
	 * selected one; refreshColumns refills it on each selection.
	 */
	private DBTableModel parentColModel;

	private CEditableTable parentColTable;


	private JSplitPane rightSplit;

	private JSplitPane leftSplit;

	private Databridgewrap databridgewrap;
	
	public Logictablesqlsetuppane(Datasourcewrap datasource,Logictablewrap logictablewrap) {
		this.databridgewrap = databridgewrap;
		this.datasource = datasource;
		this.logicTable = logictablewrap;
		this.dbtables = logictablewrap.dbtables;
		this.setLayout(new BorderLayout());
		
		this.add(createHintPane(),BorderLayout.NORTH);
		JSplitPane westResearchSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		this.add(westResearchSplit,BorderLayout.CENTER);
		westResearchSplit.setLeftComponent(createListPane());
		westResearchSplit.setRightComponent(createForeignPane());
		// Must run last, because it needs listTable and dbtablesTable, which only exist once both
		// panes above are built.
		initListDrag();
	}
	
	/**
	 * Opens a datasource connection, reads the table names of the logical table's schema,
	 * disconnects, and wraps the result for the searchable list. On any failure the error is
	 * logged and shown, and the list is built with a null model.
	 */
	JSplitPane createListPane(){
		leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		DBTableModel model;
		
		Listtabledbmodel listtabledbmodel=null;
		try {
			ClientDatasourceExector datasourceexector=ClientDatasourceExector.createInstance(datasource);
			
			model = datasourceexector.listtablenames(logicTable.schemawrap.schema);
			datasourceexector.disconnect();
			
			listtabledbmodel= new Listtabledbmodel();
			listtabledbmodel.bindMemds(model);	
		}
		catch (Exception e) {
			logger.error("error", e);
			CMessageDialog.errorMessage((Frame) null,"error",e.getMessage());
		}
		
		setListModel(listtabledbmodel);
		
		// setListModel creates listPane, so this must come after that call.
		leftSplit.setRightComponent(listPane);
		
		JPanel pan = new JPanel();
		leftSplit.setLeftComponent(pan);
		pan.setLayout(new BorderLayout());
		
		pan.add(createDbtablesPane(),BorderLayout.CENTER);
		return leftSplit;
	}
	
	/**
	 * Fills rows from dbtables in order, so row i always describes dbtables.get(i). The grid is
	 * read-only, and selecting a row runs selectDbtable through TableRowSelectListener.
	 */
	JScrollPane createDbtablesPane(){
		JPanel pan = new JPanel();
		pan.setLayout(new BorderLayout());

		Lttablesdbmodel lttablesdbmodel = new Lttablesdbmodel(); 
		for (Dbtablewrap dbtable : dbtables){
			int newrow = lttablesdbmodel.getRowCount();
			lttablesdbmodel.appendRow();
			lttablesdbmodel.setItemValue(newrow, "tablename", dbtable.tablename);
			lttablesdbmodel.setItemValue(newrow, "cnname", dbtable.cnname);
		}
		dbtablesTable = new CEditableTable(new Sumdbmodel(lttablesdbmodel));
		dbtablesTable.setReadonly(true);
		dbtablesTable.addSelectionlistener(new TableRowSelectListener());
		
		JScrollPane pane = new JScrollPane(dbtablesTable);
		pan.add(pane,BorderLayout.NORTH);
		pane.setPreferredSize(new Dimension(400,200));
		pane.setMinimumSize(new Dimension(400,200));
		return pane;
	}
	
	/**
	 * The left side edits the selected table's columns in the colname, cnname and foreigncolname
	 * columns. The right side starts as an empty parent column list, and refreshColumns swaps in a
	 * new searchable pane on each selection.
	 */
	JPanel  createForeignPane(){
		JPanel pan = new JPanel();
		pan.setLayout(new BorderLayout());

		JLabel hint = new JLabel("将右边上级表列名拖拽到左边上级表列名");
		
		pan.add(hint,BorderLayout.NORTH);
		
		rightSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		pan.add(rightSplit,BorderLayout.CENTER);
		
		
		Tableforeigncoldm tableforeigncoldm= new Tableforeigncoldm();		
		foreignColTable  = new ForeignColTable(new Sumdbmodel(tableforeigncoldm));
		JScrollPane pane = new JScrollPane(foreignColTable);
		pane.setPreferredSize(new Dimension(500,300));
		pane.setMinimumSize(new Dimension(500,300));
		rightSplit.setLeftComponent(pane);
		
		Vector columns = new Vector();
		DBColumnDisplayInfo column =new DBColumnDisplayInfo("parentcolname","varchar","上级表列名");
		column.setTablecolumnwidth(250);
		columns.add(column);
		column =new DBColumnDisplayInfo("cnname","varchar","中文列名");
		column.setTablecolumnwidth(200);
		columns.add(column);
		parentColModel  = new DBTableModel(columns);
		parentColTable = new CEditableTable(new Sumdbmodel(parentColModel));
		parentColTable.setReadonly(true);
		HashMap searchableColumns= new HashMap();
		searchableColumns.put("parentcolname", "parentcolname");
		searchableColumns.put("cnname", "cnname");
		HashMap displaycolumns= new HashMap();
		displaycolumns.put("cnname", "cnname");

		SearchablecolumnPane searchablecolumnPane = new SearchablecolumnPane("parenttablecol",parentColTable,parentColModel,
				searchableColumns,displaycolumns,null);
		searchablecolumnPane.setPreferredSize(new Dimension(300,300));
		searchablecolumnPane.setMinimumSize(new Dimension(300,300));
		rightSplit.setRightComponent(searchablecolumnPane);
		
		rightSplit.setDividerLocation(500);
		
		return pan;
	}
	
	/**
	 * One handler serves both the candidate list and the grid. Filling the viewport height lets a
	 * drop land on the grid even when it has no rows.
	 */
	void initListDrag(){
		//设置表拖拽
		DbtableTransferHandler dbtableTransferHandler = new DbtableTransferHandler();
		listTable.setDragEnabled(true);
		listTable.setTransferHandler(dbtableTransferHandler);
		listTable.setDropMode(DropMode.INSERT);	
		dbtablesTable.setDragEnabled(true);
		dbtablesTable.setTransferHandler(dbtableTransferHandler);
		dbtablesTable.setDropMode(DropMode.INSERT);
		dbtablesTable.setFillsViewportHeight(true);
	}
	
	class DbtableTransferHandler extends TransferHandler {

		/**
		 * Commits any pending cell edit in the foreign column grid before a drag starts, so that
		 * edit reaches collectForeignCols first. Only moves are offered.
		 */
		public int getSourceActions(javax.swing.JComponent c) {
			foreignColTable.stopEdit();
			return MOVE;
		};
		
		/**
		 * Payloads without a tablename are refused; column drags set only colname.
		 */
		public boolean importData(TransferHandler.TransferSupport support){
			try{
				String transferdatastring = (String) support.getTransferable()
						.getTransferData(DataFlavor.stringFlavor);
								

				Gson  gson = new Gson();		
				Tranwrap transferdata = gson.fromJson(transferdatastring,Tranwrap.class);	

				CEditableTable dragtable = (CEditableTable)support.getComponent();
				if (transferdata.tablename==null){
					return false;
				}
				DBTableModel model = ((Sumdbmodel)(DBTableModel)dragtable.getModel()).getDbmodel();

				// A drop on the grid appends the table only when its name is not already there.
				// For example, with A and B listed, dropping B again finds row 1 and returns
				// false. A drop on the candidate list changes nothing but still returns true,
				// which lets exportDone complete a move out of the grid.
				if (dragtable==dbtablesTable){
					DBTableModel dbtablesModel = ((Sumdbmodel)(DBTableModel)dbtablesTable.getModel()).getDbmodel();
					int i = dbtablesModel.searchColumnvalue("tablename",transferdata.tablename);
					if (i<0){
						int newrow = dbtablesModel.getRowCount();
						dbtablesModel.appendRow();
						dbtablesModel.setItemValue(newrow, "tablename", transferdata.tablename);
						dbtablesModel.setItemValue(newrow, "cnname", transferdata.cnname);
						dbtablesTable.tableChanged(new TableModelEvent(dbtablesModel));
						Dbtablewrap item =new Dbtablewrap();
						item.tablename=transferdata.tablename;
						item.cnname = transferdata.cnname;
						// The wrapper goes to the end of dbtables, matching the new grid row, so
						// the index passed to selectDbtable points at it.
						dbtables.add(item);
						
						
						// Loads the new table's columns into the wrapper before selectDbtable
						// reads item.cols.
						logicTable.schemawrap.fetchTablecolspk(datasource,item);
						
						selectDbtable(newrow);
					}	
					else{
						return false;
					}
				}
				return true;
			}
			catch(Exception e){	
				e.printStackTrace();
				return false;
			}			

		}
		
		/**
		 * Accepts every drop; payload and target are checked in importData instead.
		 */
		public boolean canImport(TransferHandler.TransferSupport support) {  
			return true;
		}  
		public boolean canImport(javax.swing.JComponent comp,
				java.awt.datatransfer.DataFlavor[] flavors){  
			return true;
		};  
		
	    /**
	     * Builds a JSON Tranwrap from the current row's tablename and cnname; both the list and
	     * grid models have these columns. With no current row it returns null and no drag starts.
	     */
	    protected Transferable createTransferable(JComponent c) {  
	    	CEditableTable table = (CEditableTable)c;
	    	
	    	int row = table.getRow();
	    	if (row<0){
	    		return null;
	    	}
	    	DBTableModel model = ((Sumdbmodel)(DBTableModel)table.getModel()).getDbmodel();
	    	Tranwrap tranwrap = new Tranwrap();
	    	tranwrap.tablename= model.getItemValue(row, "tablename");
	    	tranwrap.cnname= model.getItemValue(row, "cnname");
	    	return new StringSelection(tranwrap.toGson()); 
	    }  
	    
	    protected void exportDone(JComponent source, Transferable data, int action) {  
	    	DBTableModel model = ((Sumdbmodel)(DBTableModel)((CEditableTable)source).getModel()).getDbmodel();
	    	// When a drag from the physical table grid ends in a completed move, its current row
	    	// is removed.
	    	if (source==dbtablesTable && action==MOVE){
		    	DBTableModel dbtablesModel = ((Sumdbmodel)(DBTableModel)dbtablesTable.getModel()).getDbmodel();
		    	int row = dbtablesTable.getRow();
		    	if (row>=0){
		    		dbtablesModel.removeRow(row);
		    		dbtablesTable.tableChanged(new TableModelEvent(dbtablesModel));		    		
		    		// Reselects the row that took the removed row's place, or the new last row.
		    		// For example, removing B (row 1) from A, B, C selects C at row 1, and
		    		// removing C (row 2) selects B at row 1.
		    		if (dbtablesModel.getRowCount()>0){
		    			int currow = dbtablesModel.getRowCount()-1;
		    			if (currow>row){
		    				currow=row;
		    			}
				    	dbtablesTable.setRow(currow);
				    	dbtablesTable.addRowSelectionInterval(currow, currow);
		    		}
		    		else{
				    	dbtablesTable.setRow(-1);
				    	dbtablesTable.clearSelection();		    			
		    		}
		    		// Removes the wrapper at the same index, so dbtables stays aligned with the
		    		// grid, and then shows the newly selected row.
		    		removeDbtable(row);
		    	}  		
	    	}
	        super.exportDone(source, data,action); 
	    }
		
	}
	
	/**
	 * Clears the foreign column grid so the removed table's columns are not left on screen. It
	 * then refreshes from whatever row exportDone left selected; with -1 nothing is reselected.
	 */
	void removeDbtable(int i){
		dbtables.remove(i);
		DBTableModel model = ((Sumdbmodel)(DBTableModel)foreignColTable.getModel()).getDbmodel();
		model.clearAll();
		foreignColTable.tableChanged(new TableModelEvent(model));
		i = dbtablesTable.getRow();
		if (i>=0){
			selectDbtable(i);
		}
	}
	/**
	 * One JSON drag payload for both handlers. Table drags fill tablename and cnname, column drags
	 * fill colname and cnname, and each importer tells them apart by which field is null after
	 * parsing.
	 */
	public  static class Tranwrap{
		public String tablename;
		public String colname;
		public String cnname; 	
		
		public String toGson(){
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
	
	/**
	 * Builds a new read-only table and searchable pane over the given model and puts it in the
	 * right side of leftSplit. The divider location is saved and restored so the swap does not
	 * move it.
	 */
	void setListModel(DBTableModel model){
		HashMap searchableColumns= new HashMap();
		searchableColumns.put("tablename", "tablename");
		searchableColumns.put("cnname", "cnname");
		HashMap displaycolumns= new HashMap();
		displaycolumns.put("cnname", "cnname");

		listTable =new CEditableTable(new Sumdbmodel(model));
		listTable.setReadonly(true);
		listPane = new SearchablecolumnPane("listtable",listTable,model,
				searchableColumns,displaycolumns,null);
		listPane.setPreferredSize(new Dimension(300,300));
		listPane.setMinimumSize(new Dimension(300,300));
		int i = leftSplit.getDividerLocation();
		leftSplit.setRightComponent(listPane);
		leftSplit.setDividerLocation(i);
	}
		
	JPanel createHintPane(){
		
		JPanel pan = new JPanel();
		pan.setLayout(new FlowLayout(FlowLayout.LEADING));
		
		JLabel label= new JLabel();
		label.setText("设置对应物理表，在右边搜索选择表拖拽到左边。右边上级表列名拖到左边外键列");
		pan.add(label);
		return pan;
	}

	
	/**
	 * Collects every table before index i, nearest first, as possible parents. For example, for A,
	 * B, C and i = 2 the parents are [B, A]; for i = 0 there are none and refreshColumns empties
	 * both column grids.
	 */
	void selectDbtable(int i){
		DBTableModel dbtablesModel = ((Sumdbmodel)(DBTableModel)dbtablesTable.getModel()).getDbmodel();
		Dbtablewrap dbtablewrap = dbtables.get(i);

		Vector<Dbtablewrap> parenttables = new  Vector<Dbtablewrap> ();
		for (int j=i-1;j>=0;j--){
			parenttables.add(dbtables.get(j));
		}
		refreshColumns(parenttables,dbtablewrap);
		dbtablesTable.setRow(i);
		dbtablesTable.getSelectionModel().setSelectionInterval(i,i);

	}
	
	/**
	 * Each column of the selected table becomes a row named "table.column", such as "T2.ID". Saved
	 * mappings are matched on targetcolname to restore foreigncolname, and mappings with no
	 * matching row are skipped.
	 */
	void refreshColumns(Vector<Dbtablewrap> parenttables,Dbtablewrap dbtablewrap){
		DBTableModel model = ((Sumdbmodel)(DBTableModel)foreignColTable.getModel()).getDbmodel();
		model.clearAll();
		if (parenttables.size()==0){
			foreignColTable.tableChanged(new TableModelEvent(model));
			parentColModel.clearAll();
			parentColTable.tableChanged(new TableModelEvent(parentColModel));			
			return;
		}

		for (DBColumnInfo columnInfo:dbtablewrap.cols){
			int newrow = model.getRowCount();
			model.appendRow();
			model.setItemValue(newrow, "colname", dbtablewrap.tablename+"."+columnInfo.getColumnname());
			model.setItemValue(newrow, "cnname", columnInfo.getCnname());
		}		
		for (Columnassignwrap assign: dbtablewrap.foreigncols){
			int  searchindex = model.searchColumnvalue("colname", assign.targetcolname);
			if (searchindex>=0){
				model.setItemValue(searchindex, "foreigncolname", assign.srccolname);
			}
		}
		foreignColTable.tableChanged(new TableModelEvent(model));
		
		parentColModel.clearAll();
		for (Dbtablewrap parent : parenttables){
			for (DBColumnInfo columnInfo:parent.cols){
				int newrow = parentColModel.getRowCount();
				parentColModel.appendRow();
				parentColModel.setItemValue(newrow, "parentcolname", parent.tablename+"."+columnInfo.getColumnname());	
				parentColModel.setItemValue(newrow, "cnname",columnInfo.getCnname());	
			}
		}
		HashMap searchableColumns= new HashMap();
		searchableColumns.put("parentcolname", "parentcolname");
		searchableColumns.put("cnname", "cnname");
		HashMap displaycolumns= new HashMap();
		displaycolumns.put("cnname", "cnname");

		// Builds a new searchable pane over the same parent table and model so that its search
		// reflects the refilled rows. It keeps the divider where it was and re-installs the column
		// drag handler.
		SearchablecolumnPane searchablecolumnPane = new SearchablecolumnPane("parenttablecol",parentColTable,parentColModel,
				searchableColumns,displaycolumns,null);
		searchablecolumnPane.setPreferredSize(new Dimension(300,300));
		searchablecolumnPane.setMinimumSize(new Dimension(300,300));
		int i = rightSplit.getDividerLocation();

		rightSplit.setRightComponent(searchablecolumnPane);
		rightSplit.setDividerLocation(i);
		initForeignDrag();
	}
	
	/**
	 * Rebuilds the wrapper's mappings from scratch, so rows cleared in the grid also disappear
	 * from foreigncols. Only rows with a non-empty foreigncolname produce a mapping: targetcolname
	 * gets the "table.column" name and srccolname gets the typed or dropped text.
	 */
	void collectForeignCols(Dbtablewrap dbtable){
		Vector<Columnassignwrap> foreignTableCols= dbtable.foreigncols;
		foreignTableCols.clear();
		DBTableModel model = ((Sumdbmodel)(DBTableModel)foreignColTable.getModel()).getDbmodel();
		for (int i=0;i<model.getRowCount();i++){
			String targetcol = model.getItemValue(i, "colname");
			String srccolname = model.getItemValue(i, "foreigncolname");
			if (srccolname.length()>0){
				Columnassignwrap assignwrap = new Columnassignwrap();
				foreignTableCols.add(assignwrap);
				assignwrap.srccolname = srccolname;
				assignwrap.targetcolname =  targetcol;				
			}
		}

	}
	
	/**
	 * Any cell edit is written straight back into the Dbtablewrap at the grid's current row, so a
	 * table row must be selected while editing.
	 */
	class ForeignColTable extends CEditableTable{

		public ForeignColTable(TableModel model) {
			super(model);
		}

		@Override
		protected void onitemchanged(int row, String colName) {
			int dbtablerow = dbtablesTable.getRow();
			Dbtablewrap dbtableselect = dbtables.get(dbtablerow);
			collectForeignCols(dbtableselect);
		}		
	}
	
	
	/**
	 * Forwards the selected row index to selectDbtable and ignores the column.
	 */
	class TableRowSelectListener implements CTablerowcolselectionListener{

		@Override
		public void select(int row, int col) {
			selectDbtable(row);
		}
		
	}

	/**
	 * The foreign grid only receives drops and the parent column table only starts drags. Each
	 * refresh installs a new handler.
	 */
	void initForeignDrag(){
		//设置上级表列名拖拽
		ColumnTransferHandler columnTransferHandler = new ColumnTransferHandler();
		foreignColTable.setTransferHandler(columnTransferHandler);
		foreignColTable.setDropMode(DropMode.INSERT);
		parentColTable.setDragEnabled(true);
		parentColTable.setTransferHandler(columnTransferHandler);
	}

	class ColumnTransferHandler extends TransferHandler {

		public int getSourceActions(javax.swing.JComponent c) {
			foreignColTable.stopEdit();
			return MOVE;
		};
		
		/**
		 * Accepts only drops on the foreign grid that carry a colname. The row under the drop
		 * point gets a reference; for example, parent column T1.ID becomes "${T1.ID}". A drop
		 * below the last row changes no cell, but the mappings are still re-collected.
		 */
		public boolean importData(TransferHandler.TransferSupport support){
			try{
				String transferdatastring = (String) support.getTransferable()
						.getTransferData(DataFlavor.stringFlavor);
								

				Gson  gson = new Gson();		
				Tranwrap transferdata = gson.fromJson(transferdatastring,Tranwrap.class);	

				if (support.getComponent()!=foreignColTable || transferdata.colname==null){
					return false;
				}
				int row=foreignColTable.rowAtPoint(support.getDropLocation().getDropPoint());				

				DBTableModel model = ((Sumdbmodel)(DBTableModel)foreignColTable.getModel()).getDbmodel();
				if (row>=0){
					model.setItemValue(row, "foreigncolname", "${"+transferdata.colname+"}");
					foreignColTable.tableChanged(new TableModelEvent(model,row));
				}		
				
				int dbtablerow = dbtablesTable.getRow();
				Dbtablewrap dbtableselect = dbtables.get(dbtablerow);
				collectForeignCols(dbtableselect);
				return true;
			}
			catch(Exception e){	
				e.printStackTrace();
				return false;
			}			
		}
		
		public boolean canImport(TransferHandler.TransferSupport support) {  
			return true;
		}  
		public boolean canImport(javax.swing.JComponent comp,
				java.awt.datatransfer.DataFlavor[] flavors){  
			return true;
		};  
		
	    /**
	     * Reads parentcolname into colname, which is what importData checks for.
	     */
	    protected Transferable createTransferable(JComponent c) {  
	    	CEditableTable table = (CEditableTable)c;
	    	
	    	int row = table.getRow();
	    	if (row<0){
	    		return null;
	    	}
	    	DBTableModel model = ((Sumdbmodel)(DBTableModel)table.getModel()).getDbmodel();
	    	Tranwrap tranwrap = new Tranwrap();
	    	tranwrap.colname= model.getItemValue(row, "parentcolname");
	    	tranwrap.cnname= model.getItemValue(row, "cnname");
	    	return new StringSelection(tranwrap.toGson()); 
	    }  
	    
	    /**
	     * Nothing is removed after a drag, so a parent column can be dropped onto any number of
	     * rows.
	     */
	    protected void exportDone(JComponent source, Transferable data, int action) {  
	        super.exportDone(source, data,action); 
	    }
		
	}
	
	/**
	 * Empties only the table grid; the dbtables vector and the column grids are not touched.
	 */
	public  void clear(){
		DBTableModel dbtablesModel = ((Sumdbmodel)(DBTableModel)dbtablesTable.getModel()).getDbmodel();
    	dbtablesModel.clearAll();
    	dbtablesTable.tableChanged(new TableModelEvent(dbtablesModel));
	}
}
