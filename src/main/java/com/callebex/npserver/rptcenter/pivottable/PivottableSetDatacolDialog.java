/*
 * A modal dialog that splits the columns of a pivot report model among three lists: grouping rows,
 * cross columns and statistic columns. The west table shows selectedModel, the columns not yet
 * placed in any list, while sourceModel keeps every report column. Each panel's add and remove
 * actions move records between selectedModel and the panel's own model. Drag and drop carries only
 * the dragging panel's type string, so each drop handler reads the current table selection to
 * learn which rows moved. After OK, callers read each list through getResult with one of the three
 * type constants.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.pivottable.model.ProfitrateWrap;
import com.callebex.npserver.rptcenter.setup.ProfitrateDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class PivottableSetDatacolDialog  extends CDialogOkcancel{

	/**
	 * These three strings serve as each panel's type, as the tags for getResult, and as the drag
	 * payload. importData compares a dropped string with them to tell a drag from a panel apart
	 * from a drag of source rows.
	 */
	public static final String		 ROWCOLTYPE_AREAROWS="arearows";  //分组列.如行、或列的分组列
	public static final String       ROWCOLTYPE_AREACOLS="areacols";  //表侧的项目列，如表侧的具体产品项，多个值合并成一个，融入到分组字段中
	public static final String       ROWCOLTYPE_DATACOLS="datacols";  //数据列，如销售量、收入，可以作横向统计
	
	/**
	 * sourceModel is the full, indexed list of report columns and is used to restore a column
	 * removed from a panel. selectedModel holds only the unassigned columns and backs sourceTable,
	 * so sourceTable row numbers index selectedModel.
	 */
	private Pivottablemodel pivotModel;	
	private DBTableModel sourceModel;
	private DBTableModel selectedModel;
	private CEditableTable sourceTable;
	private ArearowsPanel arearowsPanel;
	private  ColumnListPanel areacolsPanel;   
	private DatacolsPanel datacolsPanel;


	/**
	 * Order matters: buildLayout creates every model and table, loadData then fills them, and
	 * localCenter positions the finished dialog.
	 */
	public PivottableSetDatacolDialog(Frame owner, String title,Pivottablemodel model) {
		super(owner, title, true);
		this.pivotModel=model;

		buildLayout();
		loadData();

		localCenter();
	}


	private void buildLayout(){		

		Container content=this.getContentPane();
		// The source list sits west and the grouping panel in the center. Cross columns sit north
		// of the east pane, and the statistic panel, in its own scroll pane, fills the rest of the
		// east pane.
		content.add(createSourcePane(),BorderLayout.WEST);
		arearowsPanel=new ArearowsPanel(ROWCOLTYPE_AREAROWS);
		content.add(arearowsPanel,BorderLayout.CENTER);

		JPanel eastpane=new JPanel();
		eastpane.setLayout(new BorderLayout());
		areacolsPanel=new ColumnListPanel(ROWCOLTYPE_AREACOLS);
		eastpane.add(areacolsPanel,BorderLayout.NORTH);
		datacolsPanel=new DatacolsPanel(ROWCOLTYPE_DATACOLS);
		eastpane.add(new JScrollPane(datacolsPanel),BorderLayout.CENTER);
		content.add(eastpane,BorderLayout.EAST);    

		content.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	private Component createSourcePane(){
		// sourceModel and selectedModel share one display-info vector with the same title, colname
		// and coltype layout, so a record from one can be appended to the other.
		Vector tableviewinfo=new Vector();
		DBColumnDisplayInfo titlecol=new DBColumnDisplayInfo("title","varchar","数据列名");
		titlecol.setTablecolumnwidth(100);
		tableviewinfo.add(titlecol);		
		tableviewinfo.add(new DBColumnDisplayInfo("colname","varchar","数据列名"));		
		tableviewinfo.add(new DBColumnDisplayInfo("coltype","varchar","列类型"));		
		
		sourceModel=new DBTableModel(tableviewinfo);
		selectedModel=new DBTableModel(tableviewinfo);
		// The table is bound to selectedModel, not sourceModel, so it shows only columns that no
		// panel has taken yet.
		Sumdbmodel tmodel=new Sumdbmodel(selectedModel);
		sourceTable=new CEditableTable(tmodel);
		sourceTable.setReadonly(true);
		sourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JScrollPane jPane=new JScrollPane(sourceTable);

		Dimension tdim=jPane.getPreferredSize();
		tdim.width=260;
		jPane.setPreferredSize(tdim);
		jPane.setBorder(new TitledBorder("源"));
		// This must come after sourceTable is created, because enableDrop installs its drop target
		// on that table.
		enableDrop();
		return jPane;
	}


	/**
	 * Lists every report column in sourceModel (plain columns first, then class columns) and
	 * copies them into selectedModel. It then puts each saved column into its panel and removes
	 * that column from selectedModel. Example: with columns A, B, C and B saved as a grouping row,
	 * the grouping panel shows B and the source list shows A and C.
	 */
	private void loadData(){
		DBColumnInfo tcolInfo=null;
		for(int i=0;i<pivotModel.rptdatamodel.columns.size();i++){
			tcolInfo=pivotModel.rptdatamodel.columns.get(i);
			int row=sourceModel.getRowCount();
			sourceModel.appendRow();
			sourceModel.setItemValue(row, "title", tcolInfo.getCnname());
			sourceModel.setItemValue(row, "colname", tcolInfo.getColumnname());
			sourceModel.setItemValue(row, "coltype", tcolInfo.getColtype());
		}
		for(int i=0;i<pivotModel.rptdatamodel.classcolumns.size();i++){
			tcolInfo=pivotModel.rptdatamodel.classcolumns.get(i);
			int row=sourceModel.getRowCount();
			sourceModel.appendRow();
			sourceModel.setItemValue(row, "title", tcolInfo.getCnname());
			sourceModel.setItemValue(row, "colname", tcolInfo.getColumnname());
			sourceModel.setItemValue(row, "coltype", tcolInfo.getColtype());
		}
		// The colname index lets removeSelectedColumns find a panel column in sourceModel later.
		sourceModel.createIndex(new String[]{"colname"});

		// Called here because fillSortOptions reads sourceModel, which has only just been filled.
		areacolsPanel.fillSortOptions();

		//加入到有选域中
		for(int i=0;i<sourceModel.getRowCount();i++){
			RecordTrunk tempItem=sourceModel.getRecordThunk(i);
			this. selectedModel.appendRecord(tempItem);
		}
		// The index is rebuilt after the copy so that the searchByindex calls below see every row.
		// Only the first match, foundrows[0], is used.
		selectedModel.createIndex(new String[]{"colname"});

		int[] foundrows=null;
		for(int i=0;i<pivotModel.arearows.size();i++){
			PivotcolumnWrap tempcol=pivotModel.arearows.get(i);
			String columnname=tempcol.columnname;
			String title=tempcol.title;
			String sortcolname=columnname;
			String sortmethod="";

			if(tempcol.sortcolname!=null&&tempcol.sortcolname.length()>0){
				sortcolname=tempcol.sortcolname;
			}
			sortmethod=tempcol.sortmethod;
			// The panel row is added even when the saved column is no longer in the report; in
			// that case foundrows is null and nothing is removed from selectedModel.
			this.arearowsPanel.addRow(tempcol);

			//删除选中的域
			foundrows=selectedModel.searchByindex(new String[]{columnname});
			if(foundrows!=null){
				RecordTrunk rt=selectedModel.getRecordThunk(foundrows[0]);
				rt.setDbdeleted(1);
			}

		}

		for(int i=0;i<pivotModel.areacols.size();i++){
			String columnname=pivotModel.areacols.get(i).columnname;
			String title=pivotModel.areacols.get(i).title;
			String sortcolname=columnname;
			String sortmethod="";

			if(pivotModel.areacols.get(i).sortcolname!=null&&pivotModel.areacols.get(i).sortcolname.length()>0){
				sortcolname=pivotModel.areacols.get(i).sortcolname;
			}
			sortmethod=pivotModel.areacols.get(i).sortmethod;
			this.areacolsPanel.addRow(columnname,title, sortcolname,sortmethod);

			//删除选中的域
			foundrows=selectedModel.searchByindex(new String[]{columnname});
			if(foundrows!=null){
				RecordTrunk rt=selectedModel.getRecordThunk(foundrows[0]);
				rt.setDbdeleted(1);
			}			
		}

		for(int i=0;i<pivotModel.datacols.size();i++){
			PivotcolumnWrap tempcol=pivotModel.datacols.get(i);
			String columnname=tempcol.columnname;
			String title=tempcol.title;
			String sortcolname=columnname;
			String sortmethod="";

			if(tempcol.sortcolname!=null&&tempcol.sortcolname.length()>0){
				sortcolname=tempcol.sortcolname;
			}
			sortmethod=tempcol.sortmethod;
			this.datacolsPanel.addRow(columnname,title, sortcolname,sortmethod);
			
			// A profit rate is restored only when it has an expression. The flag "1", the
			// expression and the serialized gstring are written onto the row that addRow has just
			// appended, which is the last row.
			if(tempcol.profitrate!=null&&tempcol.profitrate.getExpr()!=null){
				//加入计算毛利率
				int row=datacolsPanel.model.getRowCount()-1;
				datacolsPanel.model.setItemValue(row, "profitrateflag", "1");
				datacolsPanel.model.setItemValue(row, "profitrateexpr",tempcol.profitrate.getExpr());
				datacolsPanel.model.setItemValue(row, "gstring",tempcol.profitrate.getgstring());
			}

			//删除选中的域
			foundrows=selectedModel.searchByindex(new String[]{columnname});
			if(foundrows!=null){
				RecordTrunk rt=selectedModel.getRecordThunk(foundrows[0]);
				rt.setDbdeleted(1);
			}			
		}
		// Flagged records are dropped and the source table is repainted. Every remaining record
		// then has its deleted flag reset to 0, the same sequence that follows each clearDeleted
		// in this class.
		selectedModel.clearDeleted();
		//强制显示
		sourceTable.tableChanged(new TableModelEvent(selectedModel));
		for(int i=0;i<selectedModel.getRowCount();i++){
			RecordTrunk tempItem=selectedModel.getRecordThunk(i);
			tempItem.setDbdeleted(0);
		}

		arearowsPanel.refreshViews();
		areacolsPanel.refreshViews();
		datacolsPanel.refreshViews();

		// Selecting the first row of each non-empty table gives the move and edit actions a
		// current row from the start.
		if(sourceTable.getRowCount()>0){
			sourceTable.setRowSelectionInterval(0,0);
		}
		if(arearowsPanel.table.getRowCount()>0){
			arearowsPanel.table.setRowSelectionInterval(0,0);
		}		
		if(areacolsPanel.table.getRowCount()>0){
			areacolsPanel.table.setRowSelectionInterval(0,0);
		}	
		if(datacolsPanel.table.getRowCount()>0){
			datacolsPanel.table.setRowSelectionInterval(0,0);
		}	


	}

	/**
	 * Any cell still being edited, such as a sort-method combobox, is committed into its model
	 * before the dialog closes, so getResult returns the edited values.
	 */
	protected void onOk(){
		this.arearowsPanel.table.stopEdit();
		this.areacolsPanel.table.stopEdit();
		this.datacolsPanel.table.stopEdit();					
		super.onOk();
	}

	/**
	 * An unrecognised tag returns sourceModel, the full column list, rather than one of the panel
	 * lists.
	 */
	public DBTableModel getResult(String tag){
		if(tag.equals(ROWCOLTYPE_AREAROWS)){
			return arearowsPanel.model;
		}else if(tag.equals(ROWCOLTYPE_AREACOLS)){
			return areacolsPanel.model;
		}else if(tag.equals(ROWCOLTYPE_DATACOLS)){
			return datacolsPanel.model;
		}else{
			return sourceModel;
		}
	}


	/**
	 * A list panel for one pivot area, whose type decides the border title and which sort columns
	 * are hidden. createTable is called from the constructor through buildLayout, so overriding
	 * versions run before any subclass field initializers and must not rely on them.
	 */
	class ColumnListPanel extends JPanel{
		protected DBTableModel model;
		protected CEditableTable table;
		protected String  type;   //类型，行、列、数据


		public ColumnListPanel(String colType){
			this.type=colType;
			buildLayout();

			if(this.type.equals(ROWCOLTYPE_AREAROWS)){
				this.setBorder(new TitledBorder("分组列"));
			}else if(this.type.equals(ROWCOLTYPE_AREACOLS)){
				this.setBorder(new TitledBorder("交叉列"));
			}else if(this.type.equals(ROWCOLTYPE_DATACOLS)){
				this.setBorder(new TitledBorder("统计列"));
			}
		}

		public void buildLayout(){
			this.setLayout(new BorderLayout());
			this.add(createTable(),BorderLayout.CENTER);
			this.add(createButtons(),BorderLayout.SOUTH);
			// enableDrag uses the table, so it must follow createTable.
			enableDrag();
		}

		/**
		 * 各列
		 */
		protected Component createTable(){
			// For grouping rows both sort columns are hidden; for statistic columns only
			// sortcolname is hidden; for cross columns both are shown and editable.
			Vector tableviewinfo=new Vector();
			DBColumnDisplayInfo titlecol=new DBColumnDisplayInfo("title","varchar","数据列名");
			titlecol.setTablecolumnwidth(100);
			titlecol.setReadonly(true);			
			tableviewinfo.add(titlecol);		
			DBColumnDisplayInfo colnamecol=new DBColumnDisplayInfo("colname","varchar","数据列名");
			colnamecol.setTablecolumnwidth(100);
			colnamecol.setReadonly(true);
			tableviewinfo.add(colnamecol);
			DBColumnDisplayInfo sortcolnamecol=new DBColumnDisplayInfo("sortcolname","varchar","排序列名");
			sortcolnamecol.setEditcomptype("combobox");
			sortcolnamecol.setTablecolumnwidth(100);	
			if(type.equals(ROWCOLTYPE_AREAROWS)||type.equals(ROWCOLTYPE_DATACOLS)){
				sortcolnamecol.setReadonly(true);
				sortcolnamecol.setHide(true);
			}
			tableviewinfo.add(sortcolnamecol);					
			DBColumnDisplayInfo sortmethodcol=new DBColumnDisplayInfo("sortmethod","varchar","排序方式");			
			sortmethodcol.setEditcomptype("combobox");
			sortmethodcol.addComboxBoxItem("asc", "升序");
			sortmethodcol.addComboxBoxItem("desc", "降序");
			sortmethodcol.setTablecolumnwidth(100);
			if(type.equals(ROWCOLTYPE_AREAROWS)){
				sortmethodcol.setReadonly(true);
				sortmethodcol.setHide(true);
			}
			tableviewinfo.add(sortmethodcol);

			model=new DBTableModel(tableviewinfo);
			Sumdbmodel tmodel=new Sumdbmodel(model);
			table=new CEditableTable(tmodel);
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			JScrollPane jPane=new JScrollPane(table);			

			Dimension tdim=jPane.getPreferredSize();
			tdim.height=260;
			jPane.setPreferredSize(tdim);
			
			//隐藏列
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				TableColumn tcol=table.getColumnModel().getColumn(i);
				TableColumn tcol2=table.getTableHeader().getColumnModel().getColumn(i);
				if(this.model.getColumninfo(model.getColumnDBName(i)).isHide()){
					tcol.setMaxWidth(0);
					tcol.setWidth(0);
					tcol.setMinWidth(0);
					tcol.setPreferredWidth(0);
					tcol2.setMaxWidth(0);
					tcol2.setWidth(0);
					tcol2.setMinWidth(0);
					tcol2.setPreferredWidth(0);
				}
			}			

			return jPane;
		}


		protected JPanel createButtons(){
			JPanel jp=new JPanel();
			jp.add(new JButton(new AbstractAction("添加列"){
				public void actionPerformed(ActionEvent e){
					addSelectedColumns();
				}
			}));
			jp.add(new JButton(new AbstractAction("删除列"){
				public void actionPerformed(ActionEvent e){
					removeSelectedColumns();
				}
			}));
			jp.add(new JButton(new AbstractAction("上移"){
				public void actionPerformed(ActionEvent ev){
					moveUp();
				}
			}));
			jp.add(new JButton(new AbstractAction("下移"){
				public void actionPerformed(ActionEvent ev){
					moveDown();
				}
			}));
			return jp;

		}


		/**
		 * 从原侧的有选域添加列到各列
		 *
		 */
		protected void addSelectedColumns() {
			// rows are indexes into selectedModel, because sourceTable displays that model.
			int[] rows=sourceTable.getSelectedRows();
			if(rows.length==0) return;

			selectedModel.createIndex(new String[]{"colname"});
			for(int i=0;i<rows.length;i++){
				//datacols只有数值列
				if(!type.equals(ROWCOLTYPE_DATACOLS)||"number".equals(selectedModel.getItemValue(rows[i],"coltype"))){
					String sortcolname="";
					String sortmethod="";
					// A new cross column sorts by itself in ascending order by default.
					if(type.equals(ROWCOLTYPE_AREACOLS)){
						sortcolname=selectedModel.getItemValue(rows[i],"colname");
						sortmethod="asc";
					}
					addRow(selectedModel.getItemValue(rows[i],"colname"),selectedModel.getItemValue(rows[i],"title"),
							sortcolname,sortmethod);	
					if(type.equals(ROWCOLTYPE_AREAROWS)){
						int newRow=model.getRowCount()-1;
						model.setItemValue(newRow, "fastgroupname", selectedModel.getItemValue(rows[i],"title"));
					}
					//删除选中的域
					RecordTrunk rt=selectedModel.getRecordThunk(rows[i]);
					rt.setDbdeleted(1);
				}
			}
			selectedModel.clearDeleted();
			//强制显示
			sourceTable.tableChanged(new TableModelEvent(selectedModel));			
			for(int i=0;i<selectedModel.getRowCount();i++){
				RecordTrunk tempItem=selectedModel.getRecordThunk(i);
				tempItem.setDbdeleted(0);
			}
			refreshViews();
		}


		/**
		 * Each selected panel row is looked up by colname in sourceModel. If found, that source
		 * record is appended to the end of selectedModel, not to its first position. In both cases
		 * the panel row is removed, so a column missing from the report is simply dropped.
		 */
		protected void removeSelectedColumns() {
			int[] rows=table.getSelectedRows();
			if(rows.length==0) return;

			int[] foundrows=null;
			model.createIndex(new String[]{"colname"});
			for(int i=0;i<rows.length;i++){
				String columnName=model.getItemValue(rows[i], "colname");
				foundrows=	sourceModel.searchByindex(new String[]{columnName});	
				if(foundrows!=null){
					selectedModel.appendRecord(sourceModel.getRecordThunk(foundrows[0]));
					//删除选中的域
					RecordTrunk rt=model.getRecordThunk(rows[i]);
					rt.setDbdeleted(1);
				}else{
					RecordTrunk rt=model.getRecordThunk(rows[i]);
					rt.setDbdeleted(1);
				}
			}
			model.clearDeleted();
			//强制显示
			sourceTable.tableChanged(new TableModelEvent(selectedModel));			
			for(int i=0;i<selectedModel.getRowCount();i++){
				RecordTrunk tempItem=selectedModel.getRecordThunk(i);
				tempItem.setDbdeleted(0);
			}
			refreshViews();			
		}

		/**
		 * table.getRow() is the current row, and -1 or 0 leaves the order unchanged. The record is
		 * reinserted one place higher and the selection moves with it.
		 */
		protected void moveUp(){
			int row=table.getRow();
			if(row<=0) return;
			RecordTrunk tempItem=model.getRecordThunk(row);				
			model.removeRow(row);
			model.insertRecord(tempItem,row-1);
			table.changeSelection(row-1, 0, false, false);			
		}

		protected void moveDown(){
			int row=table.getRow();
			// Nothing happens with no current row or on the last row. Example: with 3 rows, row 2
			// returns because 2 >= 3 - 1.
			if((row<0)||(row>=model.getRowCount()-1)) return;
			RecordTrunk tempItem=model.getRecordThunk(row);				
			model.removeRow(row);
			model.insertRecord(tempItem,row+1);
			table.changeSelection(row+1, 0, false, false);
		}


		protected void addRow(String colname,String title,String sortcolname,String sortmethod){
			int row=model.getRowCount();
			model.appendRow();
			model.setItemValue(row, "colname", colname);
			model.setItemValue(row, "title", title);
			model.setItemValue(row, "sortcolname", sortcolname);
			model.setItemValue(row, "sortmethod", sortmethod);
		}

		/**
		 * Works like addSelectedColumns but inserts at the drop row. row is advanced after each
		 * insert, so several columns keep their order. Example: dropping X and Y at row 1 of A, B
		 * gives A, X, Y, B.
		 */
		protected void insertColumnsAt(int row){


			int[] rows=sourceTable.getSelectedRows();
			if(rows.length==0) return;

			selectedModel.createIndex(new String[]{"colname"});
			for(int i=0;i<rows.length;i++){
				//datacols只有数值列
				if(!type.equals(ROWCOLTYPE_DATACOLS)||"number".equals(selectedModel.getItemValue(rows[i],"coltype"))){
					String sortcolname="";
					String sortmethod="";
					if(type.equals(ROWCOLTYPE_AREACOLS)){
						sortcolname=selectedModel.getItemValue(rows[i],"colname");
						sortmethod="asc";
					}
					// A blank record is sized to the display column count so that setItemValue can
					// fill each named column.
					RecordTrunk tempRow=new RecordTrunk(model.getDisplaycolumninfos().size());
					model.insertRecord(tempRow, row);
					//行赋值	
					model.setItemValue(row, "colname", selectedModel.getItemValue(rows[i],"colname"));
					model.setItemValue(row, "title", selectedModel.getItemValue(rows[i],"title"));
					model.setItemValue(row, "sortcolname", sortcolname);
					model.setItemValue(row, "sortmethod", sortmethod);
					if(type.equals(ROWCOLTYPE_AREAROWS)){
						model.setItemValue(row, "fastgroupname", selectedModel.getItemValue(rows[i],"title"));
					}
					//删除选中的域
					RecordTrunk rt=selectedModel.getRecordThunk(rows[i]);
					rt.setDbdeleted(1);
					row++;
				}
			}
			selectedModel.clearDeleted();
			//强制显示
			sourceTable.tableChanged(new TableModelEvent(selectedModel));			
			for(int i=0;i<selectedModel.getRowCount();i++){
				RecordTrunk tempItem=selectedModel.getRecordThunk(i);
				tempItem.setDbdeleted(0);
			}
			refreshViews();
		}
		/**
		 * Reorders rows inside this panel. Copies of the selected records are inserted at the
		 * target, and the originals are then flagged and removed. Flags follow record objects, not
		 * indexes, so shifts caused by the inserts do not matter. Example: with A, B, C, dragging
		 * C to row 0 gives C', A, B, C, then C, A, B.
		 */
		protected void insertRowsAt(int row){


			int[] rows=table.getSelectedRows();
			if(rows.length<=0) return;

			Vector dragRows=new Vector();
			for (int i = 0; i < rows.length; i++) {				
				dragRows.add(model.getRecordThunk(rows[i]));
			}
			RecordTrunk record=null;
			Iterator iter= dragRows.iterator();
			while(iter.hasNext()){
				record=(RecordTrunk)iter.next();					
				// A copy is inserted so that the record flagged for deletion is the original and
				// not the moved one.
				model.insertRecord(record.copy(), row);	
				record.setDbdeleted(1);					
				row++;					
			}
			
			model.clearDeleted();
			refreshViews();
		}		

		/**
		 * Only cross columns get sort options. Every report column becomes a combobox item, so a
		 * cross column can be sorted by a different column.
		 */
		protected void fillSortOptions(){
			if (type.equals(ROWCOLTYPE_AREACOLS)) {
				DBColumnDisplayInfo colInfo = model.getColumninfo("sortcolname");
				for (int i = 0; i < sourceModel.getRowCount(); i++) {
					colInfo.addComboxBoxItem(
							sourceModel.getItemValue(i, "colname"),
							sourceModel.getItemValue(i, "title"));					
				}
			}
		}	
		/**
		 * Repaints the table from its model and then resets the deleted flag on every row.
		 */
		protected void refreshViews(){
			table.tableChanged(new TableModelEvent(model));
			for(int i=0;i<model.getRowCount();i++){
				RecordTrunk tempItem=model.getRecordThunk(i);
				tempItem.setDbdeleted(0);
			}
		}

		/**
		 * 可拖放
		 *
		 */
		private void enableDrag() {
			table.setDragEnabled(true);
			// ON_OR_INSERT lets a drop land either on a row or between rows, and rowAtPoint in
			// importData turns either into an insert position.
			table.setDropMode(DropMode.ON_OR_INSERT);
			table.setFillsViewportHeight(true);
			table.setTransferHandler(new ColumnTransferHandler());
		}

		class ColumnTransferHandler extends TransferHandler{
			//接受数据
			public boolean importData(TransferSupport support) {
				// Only drops onto this panel's own table are handled; any other target is refused.
				if (support.getComponent() != table) {
					return false;
				}

				Transferable tran=support.getTransferable();
				//获取插入位置
				int row=table.rowAtPoint(support.getDropLocation().getDropPoint());				
				// A drop below the last row, or into an empty area, goes to the end.
				if(row<0) row=model.getRowCount();
				try {
					// A payload that is not a string flavor throws, and the drop is refused by the
					// catch below.
					String types=(String)tran.getTransferData(DataFlavor.stringFlavor);
					
					// A type constant means the drag came from a panel. The same type reorders
					// rows within this panel. A drag from another panel is ignored but still
					// returns true. Any other string is handled as the source table's selected
					// rows, which insertColumnsAt reads from sourceTable itself.
					if(types.equals(ROWCOLTYPE_AREAROWS)||types.equals(ROWCOLTYPE_AREACOLS)||types.equals(ROWCOLTYPE_DATACOLS)){
						if(types.equals(type)){
							insertRowsAt(row);		
						}else{
							//不接受外部拖来行
							if(types.equals(ROWCOLTYPE_AREAROWS)||types.equals(ROWCOLTYPE_AREACOLS)){
								
							}else if (types.equals(ROWCOLTYPE_DATACOLS)){
								
							}
						}
					}else{
						insertColumnsAt(row);
					}				
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;			}

			/**
			 * Every drop is offered to importData, which makes the real accept-or-refuse decision.
			 */
			public boolean canImport(TransferSupport support) {

				return true;
			}
			public int getSourceActions(JComponent c) {
				// Stopping the edit before a drag starts keeps an unfinished cell value from being
				// lost when the rows are moved.
				table.stopEdit();
				return TransferHandler.MOVE|TransferHandler.COPY ;
			}
			protected Transferable createTransferable(JComponent c) {
				Transferable tran=null;
				if (c==table) {
					// The payload is only this panel's type. The moved rows themselves are taken
					// from the table selection by whoever handles the drop.
					tran= new StringSelection(type);
				}
				return tran;
			}
		}
	}


	/**
	 * The statistic-column panel adds three columns: a profit-rate checkbox, the formula text, and
	 * the formula's JSON form in gstring.
	 */
	class DatacolsPanel extends ColumnListPanel{
		public DatacolsPanel(String colType) {
			super(colType);
		}

		protected Component createTable() {
			Vector tableviewinfo=new Vector();
			DBColumnDisplayInfo titlecol=new DBColumnDisplayInfo("title","varchar","数据列名");
			titlecol.setTablecolumnwidth(100);
			titlecol.setReadonly(true);			
			tableviewinfo.add(titlecol);		
			DBColumnDisplayInfo colnamecol=new DBColumnDisplayInfo("colname","varchar","数据列名");
			colnamecol.setTablecolumnwidth(100);
			colnamecol.setReadonly(true);
			tableviewinfo.add(colnamecol);
			DBColumnDisplayInfo sortcolnamecol=new DBColumnDisplayInfo("sortcolname","varchar","排序列名");
			sortcolnamecol.setEditcomptype("combobox");
			sortcolnamecol.setTablecolumnwidth(100);	
			if(type.equals(ROWCOLTYPE_AREAROWS)||type.equals(ROWCOLTYPE_DATACOLS)){
				sortcolnamecol.setReadonly(true);
				sortcolnamecol.setHide(true);
			}
			tableviewinfo.add(sortcolnamecol);					
			DBColumnDisplayInfo sortmethodcol=new DBColumnDisplayInfo("sortmethod","varchar","排序方式");			
			sortmethodcol.setEditcomptype("combobox");
			sortmethodcol.addComboxBoxItem("asc", "升序");
			sortmethodcol.addComboxBoxItem("desc", "降序");
			sortmethodcol.setTablecolumnwidth(100);
			if(type.equals(ROWCOLTYPE_AREAROWS)){
				sortmethodcol.setReadonly(true);
				sortmethodcol.setHide(true);
			}
			tableviewinfo.add(sortmethodcol);
			
			//是否计算毛利率
			DBColumnDisplayInfo profitratecol=new DBColumnDisplayInfo("profitrateflag","varchar","合计毛利率");			
			profitratecol.setEditcomptype("checkbox");
			tableviewinfo.add(profitratecol);
			DBColumnDisplayInfo pcol=new DBColumnDisplayInfo("profitrateexpr","varchar","毛利率公式");			
			pcol.setReadonly(true);
			pcol.setTablecolumnwidth(400);
			tableviewinfo.add(pcol);
			DBColumnDisplayInfo col9=new DBColumnDisplayInfo("gstring","varchar","内部gstring");			
			col9.setReadonly(true);
			tableviewinfo.add(col9);

			model=new DBTableModel(tableviewinfo);
			Sumdbmodel tmodel=new Sumdbmodel(model);
			table=new DatacolsTable(tmodel);
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			
			// gstring stays in the model, where editProfitrate reads and writes it, but is removed
			// from the visible columns.
			table.removeColumn("gstring");

			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						handleDoubleClick();
					}
				}
			});
			JScrollPane jPane=new JScrollPane(table);			

			Dimension tdim=jPane.getPreferredSize();
			tdim.height=260;
			jPane.setPreferredSize(tdim);

			//隐藏列
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				TableColumn tcol=table.getColumnModel().getColumn(i);
				TableColumn tcol2=table.getTableHeader().getColumnModel().getColumn(i);
				if(this.model.getColumninfo(model.getColumnDBName(i)).isHide()){
					tcol.setMaxWidth(0);
					tcol.setWidth(0);
					tcol.setMinWidth(0);
					tcol.setPreferredWidth(0);
					tcol2.setMaxWidth(0);
					tcol2.setWidth(0);
					tcol2.setMinWidth(0);
					tcol2.setPreferredWidth(0);
				}
			}			

			return jPane;

		}

		class DatacolsTable extends CEditableTable{
			public DatacolsTable(TableModel model){
				super(model);
			}
			/**
			 * Ticking the checkbox (value "1") opens the formula editor at once. Clearing it
			 * leaves the stored expression and gstring unchanged.
			 */
			protected void onitemchanged(int row,String colname){
				super.onitemchanged(row, colname);
				if(colname.equalsIgnoreCase("profitrateflag")){
					String tvalue=DatacolsPanel.this.model.getItemValue(row, "profitrateflag");
					if(tvalue.equals("1")){
						editProfitrate(row);
					}
				}
			}					
		}

		void handleDoubleClick(){

			// The edit is stopped first so that profitrateflag holds its latest value, and a
			// double-click with no valid current row does nothing.
			table.stopEdit();
			int row=table.getRow();
			if (row< 0 || row >= model.getRowCount())
				return;

			String tvalue=model.getItemValue(row, "profitrateflag");
			if(tvalue.equals("1")){
				editProfitrate(row);
			}								


		}

		/**
		 * Builds the candidate columns for the formula, decodes the stored formula and passes both
		 * to ProfitrateDialog. The dialog edits the ProfitrateWrap in place, so after OK the
		 * expression and gstring are read back from the same object into this row.
		 */
		void editProfitrate(int row){

			Vector dfcols=new Vector();
			String selectedColname=model.getItemValue(row, "colname");
			// Candidate columns for the formula are the rows currently in this panel minus this
			// column (case-insensitive).
			for(int i=0;i<model.getRowCount();i++){
				PivotcolumnWrap tpc=new PivotcolumnWrap(model.getItemValue(i, "colname"));
				if(tpc.columnname.equalsIgnoreCase(selectedColname)){
					continue;
				}
				tpc.title=model.getItemValue(i, "title");
				dfcols.add(tpc);
			}
			// With only this one statistic column there is nothing to combine, so the editor is
			// not opened.
			if(dfcols.size()==0){
				errorMessage("错误","必须先定义多个统计列，包含销售额列、成本列，才能算毛利。");
				return;
			}
			String wjson=model.getItemValue(row, "gstring");
			Gson gson=new Gson();
			// Gson returns null for a null or empty gstring, which happens on a row that has never
			// had a formula, so a fresh ProfitrateWrap is used instead.
			ProfitrateWrap profitrate=gson.fromJson(wjson, ProfitrateWrap.class);
			if(profitrate==null){
				profitrate=new ProfitrateWrap();
			}
			ProfitrateDialog dlg=new ProfitrateDialog(PivottableSetDatacolDialog.this, "定义毛利", profitrate,dfcols);
			dlg.pack();
			dlg.setVisible(true);
			// On cancel the row keeps its previous expression and gstring.
			if(dlg.isOk()==false){
				return;  
			}
			String newexpr=profitrate.getExpr();
			model.setItemValue(row, "profitrateexpr", newexpr);
			model.setItemValue(row, "gstring", profitrate.getgstring());
			// Only this row is repainted, because only its two formula cells changed.
			table.tableChanged(new TableModelEvent(model,row));
		}		
	}

	class ArearowsPanel  extends ColumnListPanel{
		public ArearowsPanel(String colType) {
			super(colType);
		}

		/**
		 * 添加一行
		 * @param wrap
		 */
		public void addRow(PivotcolumnWrap wrap){
			int row=model.getRowCount();
			model.appendRow();
			model.setItemValue(row, "colname", wrap.columnname);
			model.setItemValue(row, "title", wrap.title);
			model.setItemValue(row, "sortcolname", wrap.sortcolname);
			model.setItemValue(row, "sortmethod",wrap.sortmethod);
		}
		protected Component createTable() {
			Vector tableviewinfo=new Vector();
			DBColumnDisplayInfo titlecol=new DBColumnDisplayInfo("title","varchar","数据列名");
			titlecol.setTablecolumnwidth(100);
			titlecol.setReadonly(true);			
			tableviewinfo.add(titlecol);		
			DBColumnDisplayInfo colnamecol=new DBColumnDisplayInfo("colname","varchar","数据列名");
			colnamecol.setTablecolumnwidth(100);
			colnamecol.setReadonly(true);
			tableviewinfo.add(colnamecol);
			DBColumnDisplayInfo sortcolnamecol=new DBColumnDisplayInfo("sortcolname","varchar","排序列名");
			sortcolnamecol.setEditcomptype("combobox");
			sortcolnamecol.setTablecolumnwidth(100);	
			if(type.equals(ROWCOLTYPE_AREAROWS)||type.equals(ROWCOLTYPE_DATACOLS)){
				sortcolnamecol.setReadonly(true);
				sortcolnamecol.setHide(true);
			}
			tableviewinfo.add(sortcolnamecol);					
			DBColumnDisplayInfo sortmethodcol=new DBColumnDisplayInfo("sortmethod","varchar","排序方式");			
			sortmethodcol.setEditcomptype("combobox");
			sortmethodcol.addComboxBoxItem("asc", "升序");
			sortmethodcol.addComboxBoxItem("desc", "降序");
			sortmethodcol.setTablecolumnwidth(100);
			if(type.equals(ROWCOLTYPE_AREAROWS)){
				sortmethodcol.setReadonly(true);
				sortmethodcol.setHide(true);
			}
			tableviewinfo.add(sortmethodcol);

			model=new DBTableModel(tableviewinfo);
			Sumdbmodel tmodel=new Sumdbmodel(model);
			table=new ArearowsTable(tmodel);
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() > 1) {
						handleDoubleClick();
					}
				}
			});
			JScrollPane jPane=new JScrollPane(table);			

			Dimension tdim=jPane.getPreferredSize();
			tdim.height=260;
			jPane.setPreferredSize(tdim);

			//隐藏列
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				TableColumn tcol=table.getColumnModel().getColumn(i);
				TableColumn tcol2=table.getTableHeader().getColumnModel().getColumn(i);
				if(this.model.getColumninfo(model.getColumnDBName(i)).isHide()){
					tcol.setMaxWidth(0);
					tcol.setWidth(0);
					tcol.setMinWidth(0);
					tcol.setPreferredWidth(0);
					tcol2.setMaxWidth(0);
					tcol2.setWidth(0);
					tcol2.setMinWidth(0);
					tcol2.setPreferredWidth(0);
				}
			}			

			return jPane;

		}

		class ArearowsTable extends CEditableTable{
			public ArearowsTable(TableModel model){
				super(model);
			}
			protected void onitemchanged(int row,String colname){
				super.onitemchanged(row, colname);

			}				
		}

		/**
		 * Only commits any edit and validates the row; a double-click on a grouping row triggers
		 * no further action.
		 */
		void handleDoubleClick(){

			table.stopEdit();
			int row=table.getRow();
			if (row< 0 || row >= model.getRowCount())
				return;

		}

		
	}


	//拖放功能,用于接受从源列中拖放过来的列
	private void enableDrop(){
		sourceTable.setDragEnabled(true);
		sourceTable.setDropMode(DropMode.ON_OR_INSERT);
		sourceTable.setFillsViewportHeight(true);
		sourceTable.setDropTarget(new PanelDropTarget());
	}

	//拖放到原侧时，用于移除列
	class PanelDropTarget extends DropTarget{
		/**
		 * A panel type in the payload removes that panel's selected rows back into the source
		 * list. Any other payload, such as source rows dropped onto their own table, does nothing.
		 */
		public synchronized void drop(DropTargetDropEvent dtde) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			Transferable t=dtde.getTransferable();
			try{
				String types=(String)t.getTransferData(DataFlavor.stringFlavor);
				if(types.equals(ROWCOLTYPE_AREAROWS)){
					arearowsPanel.removeSelectedColumns();
				}else if(types.equals(ROWCOLTYPE_AREACOLS)){
					areacolsPanel.removeSelectedColumns();
				}else if(types.equals(ROWCOLTYPE_DATACOLS)){
					datacolsPanel.removeSelectedColumns();
				}
				

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
}
