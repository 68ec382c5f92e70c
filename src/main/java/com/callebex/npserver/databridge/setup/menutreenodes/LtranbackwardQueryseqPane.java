/*
 * Lets a user arrange, as a tree, the order in which logic tables are queried for a backward
 * translation, and map each node's columns to columns of its parent's table. The tree on the left
 * edits the ltranbackward query node tree in place. The list on the right holds the backward logic
 * tables not yet placed in the tree, and drags between the list and the tree add tables, remove
 * them or move nodes to a new parent. Selecting a node fills the assign table with that node's
 * columns and the column table with its parent's columns. Dropping a parent column on an assign
 * row, or editing a row, rewrites the node's relatecols through revBindtargetcol.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.DatabridgetestCaller;
import com.callebex.npserver.databridge.setup.QueryseqTree;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranbackwardwrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class LtranbackwardQueryseqPane extends JPanel{
	/**
	 * srcLogictable is the table the tree's root stands for. ltranbackward owns the root query
	 * node and the list of backward tables, and every drag or edit here changes it directly.
	 */
	Logictablewrap srcLogictable;
	Databridgewrap databridge;
	Ltranwrap ltranbackward = null;
	
	/**
	 * assignModel holds one row per column of the selected node's table, tableListModel the
	 * backward tables outside the tree, and colModel the columns of the selected node's parent
	 * table.
	 */
	private DBTableModel assignModel;
	private AssignTable assignTable;
	private JSplitPane rightSplit;
	private DBTableModel tableListModel;
	private CEditableTable tableList;
	private CEditableTable colTable;
	private DBTableModel colModel;
	private QueryseqTree queryseqTree;
	public LtranbackwardQueryseqPane(Databridgewrap databridge,Logictablewrap srclogictable,Ltranwrap ltranbackward) {
		this.databridge = databridge;
		this.srcLogictable = srclogictable;
		this.ltranbackward = ltranbackward;
		
		setLayout(new BorderLayout());
		
		JPanel toolbar = this.createToolbar();
		add(toolbar,BorderLayout.NORTH);
		
		JSplitPane splitPane = new JSplitPane();
		this.add(splitPane);
		
		splitPane.setLeftComponent(this.createLeftPane());
		splitPane.setRightComponent(this.createRightPane());
		splitPane.setDividerLocation(600);
		
		// Drag binding has to follow both pane builders, because it wires queryseqTree,
		// assignTable, tableList and colTable, which only exist once createLeftPane and
		// createRightPane have run.
		bindTableDrag();
		bindColumnDrag();
	}
	
	JSplitPane createLeftPane(){
		JSplitPane splitpane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		
		// An empty root name is filled with the source table's name before the tree is built, so
		// the root stands for that table. The selection handler and the root-removal guard both
		// compare node names against it.
		if(ltranbackward.queryseqnode.logictablename.length() ==0 ){
			ltranbackward.queryseqnode.logictablename = this.srcLogictable.logictablename;
		}
		queryseqTree = new QueryseqTree(srcLogictable,ltranbackward);
		queryseqTree.expandAll();
		// Selection drives the lower panes: each new selection reloads the assign and column
		// tables from the chosen node.
		queryseqTree.addTreeSelectionListener(new TreeSelectionHandler());
		splitpane.setLeftComponent(new JScrollPane(queryseqTree));	
		splitpane.setRightComponent(this.createAssignPane());
		splitpane.setDividerLocation(300);
		return splitpane;
	}
	
	/**
	 * Only srccolname and srccannull are editable. srccannull is a checkbox whose value the
	 * selection handler loads as "1" or "0", and revBindtargetcol reads only "1" as true.
	 */
	JScrollPane createAssignPane(){
		Vector cols = new Vector();
		
		DBColumnDisplayInfo f= new DBColumnDisplayInfo("targetcolname","varchar","列名");
		f.setTablecolumnwidth(200);
		f.setUppercase(true);
		f.setReadonly(true);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("cnname","varchar","中文名");
		f.setTablecolumnwidth(150);
		f.setReadonly(true);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("srccolname","varchar","源表列名");
		f.setTablecolumnwidth(200);
		f.setUppercase(true);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("srccannull","varchar","源表列允许为空");		
		f.setEditcomptype("checkbox");
		cols.add(f);
		
		assignModel = new DBTableModel(cols);
		
		assignTable = new AssignTable(new Sumdbmodel(assignModel));
		
		JScrollPane scroll = new JScrollPane(assignTable);
		scroll.setPreferredSize(new Dimension(500,500));
		scroll.setMinimumSize(new Dimension(500,300));
		return scroll;
	}
	
	JSplitPane createRightPane(){
		rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		rightSplit.setLeftComponent(this.createSourcePane());
		rightSplit.setRightComponent(this.createColumnPane());
		rightSplit.setDividerLocation(300);
		return rightSplit;
	}
	
	JScrollPane createSourcePane(){
		Vector cols = new Vector();
		
		DBColumnDisplayInfo f= new DBColumnDisplayInfo("sourcetarget","varchar","源目标");
		cols.add(f);
		
		f= new DBColumnDisplayInfo("logictablename","varchar","逻辑表名");
		f.setTablecolumnwidth(200);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("cnname","varchar","表中文名");
		f.setTablecolumnwidth(200);
		cols.add(f);	
		
		tableListModel = new DBTableModel(cols);
		tableListModel.clearAll();
		
		// A table is listed only when searchQuerynode finds no node with its name anywhere in the
		// tree, so a table already placed never appears twice.
		for(Logictablewrap logical:this.ltranbackward.backwardlogictables){		
			if(ltranbackward.queryseqnode.searchQuerynode(logical.logictablename) != null ){
				continue;
			}
			int row = tableListModel.getRowCount();
			tableListModel.appendRow();		
			tableListModel.setItemValue(row, "sourcetarget", logical.sourcetarget);		
			tableListModel.setItemValue(row, "logictablename", logical.logictablename);		
		}
		
		tableList = new CEditableTable(new Sumdbmodel(tableListModel));
		
		tableList.setReadonly(true);
		
		return new JScrollPane(tableList);
	}
	
	protected void testQuerylogictable() {
		TreePath selpath = queryseqTree.getSelectionPath();
		if( selpath == null){		
			CMessageDialog.errorMessage((Frame)null,"提示","选中一个逻辑表进行测试");
			return ;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)selpath.getLastPathComponent();
		if( node == null){		
			CMessageDialog.errorMessage((Frame)null,"提示","选中一个逻辑表进行测试");
			return ;
		}
		
		// The node's user object is cast straight to QueryseqnodeWrap, so the test runs against
		// the logic table named by the selected node.
		QueryseqnodeWrap queryseqnode = (QueryseqnodeWrap)(node.getUserObject());		
		
		DatabridgetestCaller caller = new DatabridgetestCaller();
		
		try{
			// Any exception from the test call is logged and shown in a dialog, and it is not
			// passed on to the caller.
			caller.testDatabridgeLogictablenode(this.databridge, this.ltranbackward.ltranname, queryseqnode.logictablename);
		}
		catch(Exception e){
			Category.getInstance(LtranbackwardQueryseqPane.class).error("Error",e);
			CMessageDialog.errorMessage((Frame)null, "error", e.getMessage());
		}
	}
	
	/**
	 * JSON payload carried by both drag handlers. from names the origin ("tablealltables" or
	 * "queryseqtree"), fromrow is the list row to remove on a successful drop, and colname is set
	 * only by column drags.
	 */
	public static class Tranwrap{
		public String from;
		public int fromrow;
		public String sourcetarget = "源数据源";
		public String logictablename;
		public String tablename;
		public String colname;
		public String toGson(){
			return new  Gson().toJson(this);
		}
	}
	
	/**
	 * The column table is the drag source and the assign table the drop target, and both share one
	 * handler so import and export logic sit together.
	 */
	void bindColumnDrag(){
		colTable.setDragEnabled(true);	
		assignTable.setDropMode(DropMode.INSERT);
		
		ColumnDragHandler handler = new ColumnDragHandler();
		colTable.setTransferHandler(handler);
		assignTable.setTransferHandler(handler); 		
	}
	
	class ColumnDragHandler extends TransferHandler {
		@Override
		protected Transferable createTransferable(JComponent c) {
			int row = colTable.getRow();
			// Returning null when no row is selected cancels the drag.
			if( row <0 ) return null;
			DBTableModel model = (DBTableModel) colTable.getModel();
			
			Tranwrap transfer = new Tranwrap();
			transfer.logictablename = model.getItemValue(row, "logictablename");
			transfer.colname = model.getItemValue(row, "colname");
			
			String xmldata = transfer.toGson();	
			return new StringSelection(xmldata);
		}
		
		@Override
		public int getSourceActions(JComponent c){
			// Editing in the assign table is stopped before any drag. Offering only COPY means
			// Swing never removes the source row of the column table.
			assignTable.stopEdit();
			return TransferHandler.COPY;
		}
		
		@Override
		public boolean canImport(TransferSupport support) {
			return true;
		}
		
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return true;
		}
		
		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try{
				Transferable t = support.getTransferable();			
				String data = (String)t.getTransferData(DataFlavor.stringFlavor);
				Tranwrap transfer = new Gson().fromJson(data, Tranwrap.class);
				
				Point dropPoint = support.getDropLocation().getDropPoint();
			
				// Drops onto any component other than the assign table, and payloads without a
				// column name (such as table drags), are refused.
				if( support.getComponent() != assignTable || transfer.colname == null ){
					return false;
				}
				// A drop below the last row is accepted but changes nothing. On a row, the dragged
				// name is wrapped as a placeholder: column "ORDERS.CUSTID" becomes
				// "${ORDERS.CUSTID}" in srccolname.
				int srcrow = assignTable.rowAtPoint(dropPoint);
				if( srcrow < 0 || srcrow >= assignModel.getRowCount() ){
					return true;
				}
				//	赋入到列中。
				assignModel.setItemValue(srcrow, "srccolname", "${"+ transfer.colname + "}");
				// The row is repainted, and then the whole node's relatecols is rebuilt from the
				// model, so the drop reaches the tree data at once.
				assignTable.tableChanged(new TableModelEvent(assignModel,srcrow));
				revBindtargetcol();				
			}	
			catch(Exception e){
				e.printStackTrace();
				return false;
			}		
			return true;
		}
	}
	
	class AssignTable extends CEditableTable{
		public AssignTable(TableModel model) {
			super(model);
		}
		
		/**
		 * Every cell edit calls revBindtargetcol after the base handling, so a typed source column
		 * or a toggled checkbox is written back to the selected node.
		 */
		@Override
		protected void onitemchanged(int row, String colname) {		
			super.onitemchanged(row, colname);
			if(  assignModel.getItemValue(row, colname).trim().length() == 0 ){
			}
			// 赋值到中。
			revBindtargetcol();
		}
	}
	
	/**
	 * Works only on the tree's current selection and assumes the assign table shows that node's
	 * rows, which the selection handler ensures. Does nothing when no node is selected.
	 */
	public void revBindtargetcol(){
		TreePath selpath = queryseqTree.getSelectionPath();
		if( selpath == null){
			return ;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)selpath.getLastPathComponent();
		if( node == null) return ;
		
		QueryseqnodeWrap querynode = (QueryseqnodeWrap)node.getUserObject();		
		// The list is rebuilt from scratch, so clearing a source cell drops that relation. Rows
		// with a blank source are skipped.
		querynode.relatecols.clear();
		
		for(int i=0;i<assignModel.getRowCount();i++){
			String f= assignModel.getItemValue(i, "srccolname").trim();
			if(f.length() == 0 ){
				continue;
			}
			Columnassignwrap c = new Columnassignwrap();
			querynode.relatecols.add(c);
			c.srccolname = f;
			c.assignmethod = "=";
			c.targetcolname = assignModel.getItemValue(i, "targetcolname");
			// Example: a row with targetcolname "CUST.ID", srccolname "${ORDERS.CUSTID}" and
			// srccannull "1" yields one entry with assignmethod "=" and srccannull true.
			c.srccannull = "1".equals(assignModel.getItemValue(i, "srccannull"));
		}
		
	}
	
	/**
	 * The table list and the tree share one handler so it can tell, by the payload's from field,
	 * which way a table is moving.
	 */
	void bindTableDrag(){
		queryseqTree.setDragEnabled(true);	
		queryseqTree.setDropMode(DropMode.INSERT);
		
		tableList.setDragEnabled(true);	
		tableList.setDropMode(DropMode.INSERT);
		// an empty list has no height to drop on
		tableList.setFillsViewportHeight(true);
		
		QueryseqDragHandler handler = new QueryseqDragHandler(); 
		tableList.setTransferHandler(handler);
		queryseqTree.setTransferHandler(handler);
	}
	
	class QueryseqDragHandler extends TransferHandler {
		@Override
		protected Transferable createTransferable(JComponent c) {
			// fromrow records the dragged list row so that a drop on the tree can remove exactly
			// that row from the list.
			if(c == tableList){
				int row = tableList.getRow();
				String sourcetarget = tableListModel.getItemValue(row, "sourcetarget");
				String logictablename = tableListModel.getItemValue(row, "logictablename");
				
				Tranwrap transfer = new Tranwrap();
				transfer.from = "tablealltables";
				transfer.fromrow = row;
				transfer.sourcetarget = sourcetarget;
				transfer.logictablename = logictablename;
				
				String xmldata = transfer.toGson();							
				return new StringSelection(xmldata);
			}
			else if(c == queryseqTree){
				QueryseqnodeWrap node = queryseqTree.getCurrentquerynode();
				// With no current node in the tree, null is returned and the drag does not start.
				if(node != null ){
					Tranwrap transfer = new Tranwrap();
					transfer.from = "queryseqtree";
					transfer.fromrow = 0;
					transfer.logictablename = node.logictablename;
					
					String xmldata = transfer.toGson();							
					return new StringSelection(xmldata);
				}
				
			}
			return null;
		}
		
		@Override
		public int getSourceActions(JComponent c){
			assignTable.stopEdit();
			return TransferHandler.COPY;
		}
		
		@Override
		public boolean canImport(TransferSupport support) {
			return true;
		}
		
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return true;
		}
		
		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try{
				Transferable t = support.getTransferable();			
				String data = (String)t.getTransferData(DataFlavor.stringFlavor);
				JComponent srcComp = (JComponent) support.getComponent();
				Tranwrap transfer = new Gson().fromJson(data, Tranwrap.class);
				
				// A table dragged from the list may only land on the tree. Dropping it back on the
				// list is refused.
				if( transfer.from.equals("tablealltables")){
					if( srcComp != queryseqTree ){
						return false;
					}
					QueryseqnodeWrap node = queryseqTree.getCurrentquerynode(support.getDropLocation().getDropPoint()); 				
					final QueryseqnodeWrap newNode = new QueryseqnodeWrap();
					newNode.logictablename = transfer.logictablename;
					// Dropping on empty tree space adds the table under the root; otherwise it
					// becomes a child of the node under the drop point.
					if( node == null ){
						ltranbackward.queryseqnode.children.add(newNode);
					}
					else{
						node.children.add(newNode);
					}
					
					// The placed table leaves the list, so the list stays the set of tables not
					// yet in the tree.
					tableListModel.removeRow(transfer.fromrow);
					tableList.tableChanged(new TableModelEvent(tableListModel));
					
					// The tree is rebuilt after the drop has finished rather than during it, and
					// the new node is then selected, which triggers the selection handler.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							queryseqTree.bindTree(ltranbackward);
							queryseqTree.activeByobject(newNode);
						}
					});
				}
				else if(transfer.from.equals("queryseqtree") && srcComp == tableList ){
					if( transfer.logictablename.equals( ltranbackward.queryseqnode.logictablename)){
						// 根节点不能移走。
						return false;
					}
					// Tree to list: removeChild is called on the root and returns the removed
					// node, or null, in which case nothing changes. Only the removed table is
					// added back to the list.
					final QueryseqnodeWrap node = ltranbackward.queryseqnode.removeChild(transfer.logictablename); 
					if( node != null ){						
						int row = tableListModel.getRowCount();
						tableListModel.appendRow();		

						// The list row is rebuilt from the translation's own logic table entry,
						// not from the tree node.
						Logictablewrap logical = ltranbackward.getLogictable(transfer.logictablename);
						tableListModel.setItemValue(row, "sourcetarget", logical.sourcetarget);		
						tableListModel.setItemValue(row, "logictablename", logical.logictablename);		

						tableList.tableChanged(new TableModelEvent(tableListModel));
						
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								queryseqTree.bindTree(ltranbackward);
								queryseqTree.expandAll();
							}
						});
					}	
				}
				else if(transfer.from.equals("queryseqtree") && srcComp == queryseqTree ){
					// Tree to tree: the dragged node is found by name, and the node under the drop
					// point becomes the new parent.
					final QueryseqnodeWrap node = ltranbackward.queryseqnode.searchQuerynode(transfer.logictablename); 
					
					Point dropPoint = support.getDropLocation().getDropPoint();
					TreePath path = queryseqTree.getPathForLocation(dropPoint.x, dropPoint.y);
					if(path == null ) return false;
					DefaultMutableTreeNode dropnode = (DefaultMutableTreeNode)path.getLastPathComponent();
					if( dropnode == null ) return false;
					if( dropnode.getUserObject() == node){
						return false; // 不能放在自己的后边
					}
					// A node cannot be moved under one of its own descendants.
					for(Object ancestor:dropnode.getUserObjectPath()){
						if( ancestor == node ){
							return false;
						}
					}
					// 判断是否已是放置节点的子节点。
					if( dropnode.getUserObject() instanceof QueryseqnodeWrap){
						// A node that is already a direct child of the drop target is left where
						// it is.
						boolean f = false;
						for(QueryseqnodeWrap qn:((QueryseqnodeWrap)dropnode.getUserObject()).children){
							if( qn == node ){
								f = true;
								break ;
							}
						}
						if( f ){
							return false;
						}
					}
					
					// Drops on the translation node or on any object that is not a query node
					// report success but move nothing.
					if( dropnode.getUserObject() instanceof Ltranbackwardwrap ){
						// to tree node,
						return true;
					}
					if(! (dropnode.getUserObject() instanceof QueryseqnodeWrap) ){
						return true;
					}
					
					final QueryseqnodeWrap targetnode = (QueryseqnodeWrap)( dropnode.getUserObject() );
					
					if( !YesnoDialog.yesno("警告", "确认将逻辑表"+node.logictablename + "查询移动到逻辑表" + targetnode.logictablename + "之下吗")){
						return false;
					}
					
					// The moved node's relations are cleared because its source columns came from
					// its old parent's table, which the column table showed, and they do not apply
					// under the new parent.
					node.relatecols.clear();
					// The node is detached through the root's removeChild by name before being
					// attached under the target, so it ends up under exactly one parent.
					ltranbackward.queryseqnode.removeChild(node.logictablename);
					targetnode.children.add(node);
					
					// Rebuilt after the drop completes, and the moved node is reselected so its
					// assign rows reload against the new parent.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							queryseqTree.bindTree(ltranbackward);
							queryseqTree.activeByobject(node);
						}
					});
					
				}
			}	
			catch(Exception e){
				e.printStackTrace();
				return false;
			}		
			return true;
		}
	}
	
	/**
	 * Builds the searchable column table shown at the bottom right. The selection handler builds a
	 * new SearchablecolumnPane with the same arguments each time it refills colModel.
	 */
	@SuppressWarnings({ "serial", "unused" })
	JPanel createColumnPane(){
		Vector cols = new Vector();
		
		DBColumnDisplayInfo f= new DBColumnDisplayInfo("colname","varchar","列名");
		f.setTablecolumnwidth(250);
		f.setUppercase(true);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("cnname","varchar","中文名");
		f.setTablecolumnwidth(150);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("sourcetarget","varchar","源目标");
		f.setUppercase(true);
		cols.add(f);	
		
		f= new DBColumnDisplayInfo("logictablename","varchar","逻辑表名");
		f.setUppercase(true);
		f.setTablecolumnwidth(200);
		cols.add(f);	
		
		this.colModel = new DBTableModel(cols);
		
		this.colTable = new CEditableTable(new Sumdbmodel(this.colModel));
		
		colTable.setReadonly(true);
		
		// 可搜索表。
		HashMap colPairs = new HashMap();
		colPairs.put("colname", "colname");
		colPairs.put("cnname", "cnname");
		
		HashMap  displayPairs = new HashMap();
		displayPairs.put("cnname", "cnname");
		return new SearchablecolumnPane("relatecol",colTable,colModel,colPairs,displayPairs,null);
	}
		
	
	/**
	 * The toolbar's button tests the logic table of the selected tree node, and the label tells
	 * the user how to drag tables and where to set related columns.
	 */
	JPanel createToolbar(){
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEADING));
		AbstractAction bindaction = new AbstractAction("测试逻辑表结点"){
			public void actionPerformed(ActionEvent e){
				testQuerylogictable();
			}
		};
		p.add(new JButton(bindaction));
		
		JLabel helper = new JLabel("设置目标逻辑表查询顺序。从右边拖表到左边设置表查询顺序，下部设置关联列");
		p.add(helper);
		return p;
	}
	
	/**
	 * Refills both lower tables from the newly selected node and swaps a fresh searchable pane
	 * into the right split.
	 */
	class TreeSelectionHandler implements TreeSelectionListener {
		@SuppressWarnings("unused")
		public TreeSelectionHandler() {
		}
		
		public void valueChanged(TreeSelectionEvent event) {
			TreePath selpath = queryseqTree.getSelectionPath();	
			if( selpath == null){
				return ;
			}
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)selpath.getLastPathComponent();
			if( node == null) return ;
			
			// Both tables are cleared first, so selecting the source table's own node leaves them
			// empty: it has no parent to relate to.
			assignModel.clearAll();
			colModel.clearAll();
			
			QueryseqnodeWrap queryseqnode = (QueryseqnodeWrap)(node.getUserObject());		
			if(queryseqnode.logictablename.equals(LtranbackwardQueryseqPane.this.srcLogictable.logictablename) ){
				// 为本身，无需绑定。
			}
			else{		
				Logictablewrap logical = LtranbackwardQueryseqPane.this.ltranbackward.getLogictable(queryseqnode.logictablename);
				if(logical == null ) return ;				
				for( Dbtablewrap dbtable:logical.dbtables){		
					for(DBColumnInfo col:dbtable.cols){
						int row = assignModel.getRowCount();
						assignModel.appendRow();		
						assignModel.setItemValue(row, "targetcolname", dbtable.tablename+"."+col.getColumnname());
						assignModel.setItemValue(row, "cnname", col.getCnname());	
					}					
				}
				
				// Saved relations are overlaid by matching targetcolname. A saved target that no
				// longer matches any row (searchColumnvalue below zero) is not shown.
				for(Columnassignwrap assign:queryseqnode.relatecols){
					int row = assignModel.searchColumnvalue("targetcolname", assign.targetcolname);		
					if(row >= 0 ){
						assignModel.setItemValue(row, "srccolname", assign.srccolname);
						assignModel.setItemValue(row, "srccannull", assign.srccannull ? "1" :"0");
					}
				}
				
				// 绑定上一层的表。
				QueryseqnodeWrap queryseqnode_parent = (QueryseqnodeWrap)( ((DefaultMutableTreeNode)node.getParent()).getUserObject() );
				Logictablewrap logical_parent = null;
				// When the parent is the source table, its definition comes from srcLogictable;
				// other parents are looked up through the translation.
				if(queryseqnode_parent.logictablename.equals(LtranbackwardQueryseqPane.this.srcLogictable.logictablename) ){
					// 为本身。
					logical_parent = LtranbackwardQueryseqPane.this.srcLogictable;
				}
				else{
					logical_parent = LtranbackwardQueryseqPane.this.ltranbackward.getLogictable(queryseqnode_parent.logictablename);
				}
				// If the parent table cannot be found, an error is shown and the column table
				// stays empty.
				if(logical_parent == null ){
					CMessageDialog.errorMessage((Frame)null, "错误", "找不到逻辑表定义:" + queryseqnode_parent.logictablename );
					return ;
				}
				
				// 设置colTable，它是查询源逻辑表的列。
				for( Dbtablewrap dbtable:logical_parent.dbtables){		
					for(DBColumnInfo col:dbtable.cols){
						int row = colModel.getRowCount();
						colModel.appendRow();		
						colModel.setItemValue(row, "colname", dbtable.tablename+"."+col.getColumnname());
						colModel.setItemValue(row, "cnname", col.getCnname());	
					}					
				}
				
				HashMap colPairs = new HashMap();
				colPairs.put("colname", "colname");
				colPairs.put("cnname", "cnname");
				
				HashMap  displayPairs = new HashMap();
				displayPairs.put("cnname", "cnname");
				SearchablecolumnPane searchablePane = new SearchablecolumnPane("relatecol",colTable,colModel,colPairs,displayPairs,null);
				
				// The divider position is saved and restored around the swap so replacing the
				// bottom component keeps the user's split.
				int dividerloc = rightSplit.getDividerLocation();
				rightSplit.setRightComponent(searchablePane);				
				rightSplit.setDividerLocation(dividerloc);				
			}
			
			// The assign table is repainted only on paths that reach this line.
			assignTable.tableChanged(new TableModelEvent(assignModel));
		}
	}

	/**
	 * Ends any edit still open in the assign table, the same step both drag handlers take before a
	 * drag.
	 */
	public void onconfirm() {
		assignTable.stopEdit();
	}
}
