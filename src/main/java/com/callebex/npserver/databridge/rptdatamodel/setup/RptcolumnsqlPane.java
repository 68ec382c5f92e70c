/*
 * Builds a panel for defining a report query: a list of source columns on the right, and on the
 * left a table of returned columns above a table of query conditions. The source list is filled
 * from every column of every table in logicTable.dbtables. One shared ColumnDragHandler moves rows
 * between the three tables by drag and drop. Each drag is serialized as a JSON TranArray whose
 * target string tags the table it came from. On drop, that tag and the receiving table decide the
 * action: add returned columns, reorder them, add conditions, or delete rows by dropping them back
 * on the source list. Callers read the results through getDbmodel and getWheresDbmodel.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class RptcolumnsqlPane extends JPanel
{
	private JSplitPane splitPane;
	private DBTableModel selectedModel;
	private CEditableTable selectedTable;
	
	/**
	 * Read again on each createSourcePane call, so changes to its dbtables show up only after
	 * bind().
	 */
	Logictablewrap logicTable;
	private DBTableModel sourceModel;
	private CEditableTable sourceTable;
	
	
	private DBTableModel whereModel;
	private CEditableTable whereTable;

	
	public RptcolumnsqlPane(Logictablewrap logictable)
	{
		logicTable =logictable;
		

		
		setLayout(new BorderLayout());
		splitPane = new JSplitPane();
		add(createHintPane(),BorderLayout.NORTH);
		add(splitPane,BorderLayout.CENTER);
		splitPane.setLeftComponent(createReturnPane());
		splitPane.setRightComponent(createSourcePane());
		splitPane.setDividerLocation(400);
		// Must run after both panes are built, because it configures sourceTable, selectedTable
		// and whereTable, which only exist once createReturnPane and createSourcePane have run.
		setupDragAndDrop();
		
		
	}
	
	JSplitPane  createReturnPane()
	{
		JSplitPane splitpane =new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		JPanel listpane = new JPanel();
		
		
		
		splitpane.setLeftComponent(listpane);
		JPanel listpane2= new JPanel();
		splitpane.setRightComponent(listpane2);
		
		splitpane.setDividerLocation(500);
		listpane.setLayout(new BorderLayout());
		listpane.add(new JLabel("查询返回列定义"));	
		listpane.add(createSelectColumnsTable(),BorderLayout.CENTER);
		
		listpane2.setLayout(new BorderLayout());
		listpane2.add(new JLabel("查询条件定义"));	
		listpane2.add(createWhereTable(),BorderLayout.CENTER);
		
		return splitpane;
	}
	
	private Component createHintPane()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout( FlowLayout.LEADING));
		
		panel.add(new JLabel("鼠标将右边列拖拽到左边返回列。鼠标拖拽可以调整左边返回列顺序"));
		
		return panel;
	}
	
	/**
	 * The models and the table are created only on the first call. Later calls reuse the same
	 * sourceTable, so the drag handler installed once in setupDragAndDrop stays attached, while
	 * the rows are rebuilt and a new search pane wraps them.
	 */
	private  Component createSourcePane()
	{
		if (sourceModel==null)
		{
			Vector<DBColumnDisplayInfo > planInfo = new Vector<DBColumnDisplayInfo >();
			DBColumnDisplayInfo colinfo =null;
		    
			colinfo = new  DBColumnDisplayInfo("colname","varchar","表列名");
			colinfo.setTablecolumnwidth(250);
			planInfo.add(colinfo);
			
			colinfo = new  DBColumnDisplayInfo("cnname","varchar","中文列名");
			colinfo.setTablecolumnwidth(200);
			planInfo.add(colinfo);

			sourceModel = new DBTableModel(planInfo );
			sourceTable = new CEditableTable(new Sumdbmodel(sourceModel));
			sourceTable.setReadonly(true);
			sourceTable.getSelectionModel().setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			
			

		}
		// Clears the old rows so that a rebuild from bind() does not append a second copy of every
		// column.
		sourceModel.clearAll();
		for (Dbtablewrap wrap:logicTable.dbtables)
		{
			
			for (DBColumnInfo colinfo:wrap.cols)
			{
				// Column names are qualified with their table, e.g. table "orders" and column
				// "amount" give "orders.amount"; the returned and condition tables store this
				// qualified form.
				String colname = wrap.tablename+"."+colinfo.getColumnname();
				int r = sourceModel.getRowCount();
				sourceModel.appendRow();
				sourceModel.setItemValue(r, "colname",colname);
				sourceModel.setItemValue(r, "cnname",colinfo.getCnname());
				
			}
		}
		
		sourceTable.tableChanged(new TableModelEvent(sourceModel));	 
		
		HashMap map = new HashMap();
		map.put("colname","colname");
		map.put("cnname","cnname");
		
	    HashMap columnmap = new HashMap();
	    columnmap.put("cnname","cnname");
	    
		
		return new SearchablecolumnPane("selectcol",sourceTable,sourceModel,map,columnmap,null);
		
	}
	
	
	
	private Component createSelectColumnsTable()
	{
		
		Vector<DBColumnDisplayInfo > planInfo = new Vector<DBColumnDisplayInfo >();
		DBColumnDisplayInfo colinfo =null;
	    
		colinfo = new  DBColumnDisplayInfo("colname","varchar","返回列名");
	    colinfo.setReadonly(true);
	    colinfo.setTablecolumnwidth(150);
		planInfo.add(colinfo);
		
		
		colinfo = new  DBColumnDisplayInfo("sumflag","number","求和");
		colinfo.setEditcomptype("checkbox");
		planInfo.add(colinfo);
		
		colinfo = new  DBColumnDisplayInfo("aliasname","varchar","返回列假名");
		colinfo.setTablecolumnwidth(150);
		planInfo.add(colinfo);
		
		
		colinfo = new  DBColumnDisplayInfo("cnname","varchar","中文名");
		colinfo.setTablecolumnwidth(150);
		planInfo.add(colinfo);

		selectedModel = new DBTableModel(planInfo );
		selectedTable = new CEditableTable(new Sumdbmodel(selectedModel));
		selectedTable.setReadonly(false);
		selectedTable.getSelectionModel().setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		return new JScrollPane(selectedTable);
	}
	
	
	private Component createWhereTable()
	{
		Vector<DBColumnDisplayInfo > planInfo = new Vector<DBColumnDisplayInfo >();
		DBColumnDisplayInfo colinfo =null;
	    
		colinfo = new  DBColumnDisplayInfo("colname","varchar","查询条件列名");
	    colinfo.setReadonly(true);
	    colinfo.setTablecolumnwidth(150);
		planInfo.add(colinfo);
		
		
		colinfo = new  DBColumnDisplayInfo("opvalue","varchar","比较操作符");
		colinfo.setEditcomptype("combobox");
		colinfo.addComboxBoxItem("=","=");
		colinfo.addComboxBoxItem("like","like");
		colinfo.addComboxBoxItem("between","between");
		planInfo.add(colinfo);
		
		colinfo = new  DBColumnDisplayInfo("value","varchar","列值");
		colinfo.setTablecolumnwidth(200);
		planInfo.add(colinfo);
		
		
		colinfo = new  DBColumnDisplayInfo("cnname","varchar","中文名");
		colinfo.setTablecolumnwidth(150);
		planInfo.add(colinfo);
		

		whereModel = new DBTableModel(planInfo );
		whereTable = new CEditableTable(new Sumdbmodel(whereModel));
		whereTable.setReadonly(false);
		whereTable.getSelectionModel().setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		return new JScrollPane(whereTable);
	}

	
	
	
	public void bind()
	{
		
		Component comp = createSourcePane();
		// The new right component would otherwise reset the divider, so its position is saved and
		// restored around the swap.
		int location = splitPane.getDividerLocation();
		splitPane.setRightComponent(comp);
		splitPane.setDividerLocation(location);
		
	}
	
	/**
	 * 设定该面板的拖拽效果
	 */
	void setupDragAndDrop()
	{
		// A single handler serves all three tables; it tells them apart by comparing the component
		// with the fields.
		ColumnDragHandler handler = new ColumnDragHandler();
		
		sourceTable.setDragEnabled(true);
		sourceTable.setTransferHandler(handler);
		sourceTable.setDropMode(DropMode.INSERT);

		selectedTable.setDragEnabled(true);
		selectedTable.setTransferHandler(handler);
		selectedTable.setDropMode(DropMode.INSERT);
		selectedTable.setFillsViewportHeight(true);
		
		whereTable.setDragEnabled(true);
		whereTable.setTransferHandler(handler);
		whereTable.setDropMode(DropMode.INSERT);
		whereTable.setFillsViewportHeight(true);
		
	}
	
	
	/**
	 * A drag from sourceTable is tagged "tableselectcols", from selectedTable "tabletarget", and
	 * from whereTable "tablewheres". canImport and importData pair this tag with the drop table to
	 * pick one of five actions.
	 */
	class ColumnDragHandler extends TransferHandler{
		
		@Override
		public int getSourceActions(JComponent c)
		{
			// Ends any cell edit in the returned-column table before a drag begins, so row
			// contents and indices are settled when they are captured.
			selectedTable.stopEdit();
	    	return MOVE;
		}
		
		public boolean importData(TransferSupport support) {
		
			
			
			
			
			try
			{
			
			// Anything that is not a string of TranArray JSON, such as text dragged in from
			// elsewhere, throws here and lands in the catch, which rejects the drop.
			String data = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
			
			Gson gson = new Gson();
			TranArray arrays = gson.fromJson(data,TranArray.class);
			
			//列选择操作
			CEditableTable compcolumnlist = (CEditableTable)(support.getComponent());
			DBTableModel compmodel= (DBTableModel)compcolumnlist.getModel();
			Sumdbmodel sdbmodel = (Sumdbmodel)compmodel;
			DBTableModel dbTableModel = sdbmodel.getDbmodel();
			String target = arrays.target;
			
			// Adds source columns to the returned list at the drop row, keeping the dragged order.
			if (compcolumnlist==selectedTable&&target.equals("tableselectcols"))
			{
				// rowAtPoint gives -1 when the drop falls below the last row; the columns are then
				// appended.
				int row =    selectedTable.rowAtPoint(support.getDropLocation().getDropPoint());
				for (Tranwrap tran: arrays.tranwraps)
				{
					//检查重复,如果选择列没有重复
					if (selectedModel.searchColumnvalue("colname", tran.colname)<0)
					{
						int currentrow = row;
						// When appending, row is set one past the new row, so the next column is
						// inserted right after it. For example, with 3 rows and a drop below them,
						// the first column goes to index 3 and the next to index 4.
						if (row<0)
						{
							currentrow = selectedModel.getRowCount();
							selectedModel.appendRow();
							row = currentrow+1;
						}else
						{
							RecordTrunk record = new RecordTrunk(selectedModel.getColumnCount());
							// A blank record sized to the column count is inserted at the drop
							// index, pushing later rows down, and is then filled in.
							selectedModel.getDataVector().insertElementAt(record, currentrow);
							row=row+1;
						}
						
						
						selectedModel.setItemValue(currentrow,"colname",tran.colname);
						selectedModel.setItemValue(currentrow,"cnname",tran.cnname);
						
						
						selectedTable.tableChanged(new TableModelEvent(selectedModel));
					
						// Selects the last inserted row so the user sees where the columns landed.
						selectedTable.changeSelection(currentrow, 0, false,false);
						
						
					}
					
				}
			}else if (compcolumnlist==selectedTable&&target.equals("tabletarget"))
			{
				//按区域移动
				int row =    selectedTable.rowAtPoint(support.getDropLocation().getDropPoint());
				if (row<0)
				{
					row =   selectedModel.getRowCount();
				}
				
				// 只移动一行
				Iterator<Tranwrap> tranlist = arrays.tranwraps.iterator();
				if (tranlist.hasNext())
				{
					Tranwrap tranwrap = tranlist.next();
					//移动区域，
					if (row<tranwrap.srcrow)
					{
						
						
						RecordTrunk removerow=(RecordTrunk)selectedModel.getDataVector().remove(tranwrap.srcrow);
						selectedModel.getDataVector().insertElementAt(removerow,row);
						row=row+1;
					}else if (row>tranwrap.srcrow)
					{
						RecordTrunk removerow=(RecordTrunk)selectedModel.getDataVector().remove(tranwrap.srcrow);
						selectedModel.getDataVector().insertElementAt(removerow,row-1);
						
					}
				}
				selectedTable.tableChanged(new TableModelEvent(selectedModel));
				
			}else if (compcolumnlist==sourceTable&&target.equals("tabletarget"))
			{
				//数据被删除
				for(Tranwrap tran: arrays.tranwraps)
				{
					// Every dragged row is flagged first and then all are cleared together, so the
					// recorded source indices stay valid; removing rows one at a time would shift
					// the later ones.
					selectedModel.getRecordThunk(tran.srcrow).setDbdeleted(1);
					
				}
				selectedModel.clearDeleted();
				selectedTable.tableChanged(new TableModelEvent(selectedModel));
				
				
			}else if (compcolumnlist==sourceTable&&target.equals("tablewheres"))
			{
				//数据被删除
				for(Tranwrap tran: arrays.tranwraps)
				{
					whereModel.getRecordThunk(tran.srcrow).setDbdeleted(1);
					
				}
				whereModel.clearDeleted();
				whereTable.tableChanged(new TableModelEvent(whereModel));
				
				
			}else if (compcolumnlist==whereTable&&target.equals("tableselectcols"))
			{
				//添加查询条件
				for(Tranwrap tran: arrays.tranwraps)
				{
					
					// Each dragged source column is appended as a condition with "=" preselected.
					// Unlike returned columns, no duplicate check is made, so a column can be used
					// in several conditions.
					int row = whereModel.getRowCount();
					whereModel.appendRow();
					whereModel.setItemValue(row,"colname",tran.colname);
					whereModel.setItemValue(row,"cnname",tran.cnname);
					whereModel.setItemValue(row,"opvalue","=");
					
				}
				
				whereTable.tableChanged(new TableModelEvent(whereModel));
				
				
			}
			
			
			return true;
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}

		}

		/**
		 * Accepts only the pairs handled in importData. A drag inside the source list or the
		 * condition table, or from the condition table to the returned list, is refused.
		 */
		public boolean canImport(TransferSupport support) {
			
			try
			{
			
			String data = (String)support.getTransferable().getTransferData(DataFlavor.stringFlavor);
			
			Gson gson = new Gson();
			TranArray arrays = gson.fromJson(data,TranArray.class);
			
			Component comp = support.getComponent();
			String target = arrays.target;
			
			if (comp==selectedTable)
			{
			
				if (target.equals("tableselectcols")||target.equals("tabletarget"))
				{
					return true;
				}else
				{
					return false;
				}
			}else if (comp==sourceTable)
			{

			
				if (target.equals("tabletarget")|| target.equals("tablewheres") )
				{
					return true;
				}else
				{
					return false;
				}
			}else if (comp==whereTable)
			{
				
				if (target.equals("tableselectcols"))
				{
					return true;
				}else
				{
					return false;
				}
			}else
			{
				return false;
			}
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
		{
			return true;
		}

		protected Transferable createTransferable(JComponent c) {
			  
			CEditableTable editable= (CEditableTable)c;
			int rows[] = editable.getSelectedRows();
			
			// A null result means nothing is exported, so a drag with no selected rows does
			// nothing.
			if (rows==null||rows.length==0)
			{
				return null;
			}
			
			Sumdbmodel tablemodel = (Sumdbmodel) editable.getModel();
			DBTableModel dbTableModel = tablemodel.getDbmodel();
			
			TranArray arrays= new TranArray();
			if (c==sourceTable)
			{
				arrays.target="tableselectcols";
			}else if(c==selectedTable)
			{
				arrays.target="tabletarget";
			}else if (c==whereTable)
			{
				arrays.target="tablewheres";
			}else
			{
				return null;
			}
			
			
			for (int i=0;i<rows.length;i++)
			{
				int row=rows[i];
				
				Tranwrap tranwrap = new Tranwrap();
				arrays.tranwraps.add(tranwrap);
				tranwrap.colname = dbTableModel.getItemValue(row, "colname");
				tranwrap.cnname = dbTableModel.getItemValue(row, "cnname");
				// The view row index is recorded so importData can find the same record when
				// reordering or deleting.
				tranwrap.srcrow = row;
				
			}
			
			return new StringSelection(arrays.toGson());
		}
	
		  /**
		   * Delegates only, so no rows are removed on export; any removal or reordering happens in
		   * importData on the receiving table.
		   */
		  protected void exportDone(JComponent source, Transferable data, int action) {
			   super.exportDone(source, data, action);
			  }
	}
	
	
	
	/**
	 * One dragged row: the qualified column name, the Chinese name and the row index it came from.
	 */
	public static class Tranwrap {
	     public String colname;
	     public String cnname;
	     public int srcrow; 
	}
	
	/**
	 * Gson serializes these fields for the drag string and reads them back in canImport and
	 * importData. A drag from a table the handler does not know is never built, so target is
	 * always one of the three tags.
	 */
	public static class TranArray {
	     Vector <Tranwrap> tranwraps = new Vector<Tranwrap>();
	    
	     String target="";
	     public String toGson()
	     {
	    	 return new Gson().toJson(this);
	     }
	}

	/**
	 * 获得选择列
	 */
	public DBTableModel getDbmodel()
	{
		selectedTable.stopEdit();
		return selectedModel;
	}
	
	/**
	 * Empties only the returned columns and the conditions; the source list is left as it is.
	 */
	public void clear()
	{
		selectedModel.clearAll();
		selectedTable.tableChanged(new TableModelEvent(selectedModel));	 
		whereModel.clearAll();
		whereTable.tableChanged(new TableModelEvent(whereModel));	 
		
	}

	/**
	 * Ends any cell edit first, so a condition value still being typed is included in the returned
	 * model.
	 */
	public DBTableModel getWheresDbmodel()
	{
		whereTable.stopEdit();
		return whereModel;
	}
}
