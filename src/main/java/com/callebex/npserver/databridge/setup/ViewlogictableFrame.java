/*
 * Shows converted data as one read-only tab per table and links child tabs to the parent tabs they
 * refer to. The constructor builds a RelatedTableTab for each Viewlogtablecond in list order and
 * registers it by full table name. Each child tab listens on the grids of the parents named in its
 * ${table.column} assignments. loadPrimaryRows then fills the top-level tabs by querying their
 * primary keys. Each RelatedTableTab owns its model, the summing wrapper and the grid, and when a
 * parent grid reports a selection it builds and runs a select on its own table.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.datasource.Batchparamreturn;
import com.callebex.npserver.databridge.datasource.Batchparams;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Category;

public  class ViewlogictableFrame extends CFrame {
	Category logger = Category.getInstance(ViewlogictableFrame.class);
	private JTabbedPane tabbedPane;
	/**
	 * Kept index-aligned with conds; loadPrimaryRows relies on tabs.get(i) belonging to
	 * conds.get(i).
	 */
	Vector<RelatedTableTab> tabs = new Vector<RelatedTableTab>();
	Vector<Viewlogtablecond> conds ;
	/**
	 * Keyed by Dbtablewrap full name, which is schema-qualified when a schema is set; used to find
	 * parent tabs both while wiring listeners and inside select.
	 */
	private HashMap<String,RelatedTableTab> tabsByName;
	public ViewlogictableFrame(Vector<Viewlogtablecond> conds ) {
		super("查看转换结果");
		this.conds = conds;
		
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(this.createButtonPanel(),BorderLayout.NORTH);
		tabbedPane = new JTabbedPane();
		c.add(tabbedPane,BorderLayout.CENTER);
		tabbedPane.setPreferredSize(new Dimension(1024,768));
		
		tabsByName = new HashMap<String,RelatedTableTab>();
		// A parent must come earlier in conds than its children, because the lookup below only
		// sees tabs already put in tabsByName; otherwise the link is reported on stderr and
		// skipped.
		for (Viewlogtablecond cond : conds){
			//显示tab
			DBTableModel dm = this.createDisplayModel(cond.dbtable);
			
			RelatedTableTab tab = new RelatedTableTab(cond.ds,cond.dbtable,cond.parenttablecols,dm);
			tabs.add(tab);
			tabsByName.put(cond.dbtable.getFullname(), tab);
			// createScrollPane creates the grid, so it must run before any child calls
			// addSelectionListener on this tab.
			JScrollPane sp = tab.createScrollPane();
			tabbedPane.add(cond.dbtable.getFullname(), sp);
			
			//对子表事件处理
			if (cond.parenttablecols.size()==0) continue;
			for (Columnassignwrap x:cond.parenttablecols){
				String src = x.srccolname; 
				// Only references of the form ${table.column} link tabs; a constant source has no
				// parent to listen to.
				int pos = src.indexOf("${");
				if (pos<0) continue;
				// Example: srccolname "${orders.id}" gives jru "orders.id" and parent name
				// "orders"; with child schema "s" the lookup key becomes "s.orders", so a parent
				// is looked up in the child's schema.
				String jru = src.substring(pos+2,src.lastIndexOf("}"));
				String parentfullname = jru.substring(0,jru.indexOf("."));
				if (cond.dbtable.schema.length()>0){
					parentfullname = cond.dbtable.schema+"."+parentfullname;
				}
				RelatedTableTab t = tabsByName.get(parentfullname);
				if (t==null){
					System.err.println("找不到"+parentfullname);
					continue;
				}
				// A child with several references to the same parent is registered once per
				// reference.
				t.addSelectionListener(tab);
			}
			
		}
		this.localCenter();
		loadPrimaryRows();
	}
	
	
	/**
	 * 根据上级项目的主码值，加载顶层表中初始化定位用的行。
	 */
	void loadPrimaryRows(){
		for (int i=0;i<this.conds.size();i++){
			Viewlogtablecond cond = conds.get(i);
			RelatedTableTab tab = tabs.get(i);
			// Only tables without parent assignments are loaded here; child tables are filled by
			// select.
			if (cond.parenttablecols.size()>0) continue;
			// An empty key model leaves the tab empty.
			if (cond.pkdm.getRowCount()==0) continue;
			
			StringBuffer sql = new StringBuffer();
			sql.append("Select * from ").append(cond.dbtable.getFullname());
			// Adds one placeholder per key column, in pkcolnames order, so the key model must have
			// columns with the same names. Example: keys (id, day), where day has type date, give
			// Select * from T where id=? and day=to_date(?,'yyyy-mm-dd hh24:mi:ss').
			for (int j=0;j<cond.dbtable.pkcolnames.length;j++){
				String pkcolname = cond.dbtable.pkcolnames[j];
				DBColumnDisplayInfo dinfo = cond.pkdm.getColumninfo(pkcolname);
				if (j==0){
					sql.append(" where ");
				}else{
					sql.append(" and ");
				}
				if (dinfo.getColtype().equals("date")){
					sql.append(pkcolname).append("=to_date(?,'yyyy-mm-dd hh24:mi:ss')");
				}else{
					sql.append(pkcolname).append("=?");
				}
			}
			
			Batchparams bps = new Batchparams();
			bps.sql = sql.toString();
			bps.maxrow = 999999;
			
			logger.info(sql.toString());
			// Each key row is added as its own parameter set for the same statement.
			for (int j=0;j<cond.pkdm.getRowCount();j++){
				bps.params.add(cond.pkdm.getRecordThunk(j));
				logger.info("bind param row="+cond.pkdm.getRecordThunk(j));
			}
			DBTableModel xdm = tab.model;
			try {
				ClientDatasourceExector exector = ClientDatasourceExector.createInstance(cond.ds);
				Batchparamreturn reseult = exector.batchparamSelect(bps);
				exector.disconnect();
				xdm.bindMemds(reseult.dbmodel);
				// Making row 0 current gives child tabs, which read the parent grid's current row
				// in select, a defined row to read.
				if (tab.model.getRowCount()>0){
					tab.grid.setRow(0);
					tab.grid.changeSelection(0,0,false,false);
					tab.grid.autoSize();
					tab.sumModel.fireDatachanged();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a plain model with one display column per table column, taking the name, type and
	 * Chinese name from each DBColumnInfo; RelatedTableTab then reshapes these columns.
	 */
	private DBTableModel createDisplayModel(Dbtablewrap dbtable){
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		
		for (DBColumnInfo d:dbtable.cols){
			DBColumnDisplayInfo ci = new DBColumnDisplayInfo(d.getColumnname(),d.getColtype(),d.getCnname());
			cols.add(ci);
		}

		return new DBTableModel(cols);
	}

	
	
	/**
	 * Tab for one table: model holds the rows, sumModel wraps them with totals, and grid displays
	 * sumModel. parentCols are the assignments tying this table to its parents and stay empty for
	 * top-level tabs.
	 */
	class RelatedTableTab implements CTablerowcolselectionListener{
		Datasourcewrap datasource;
		Dbtablewrap dbTable;
		DBTableModel model;
		Sumdbmodel sumModel;
		CEditableTable grid;
		Vector<Columnassignwrap> parentCols = null;
		public RelatedTableTab(Datasourcewrap datasource,Dbtablewrap table,Vector<Columnassignwrap> cas,DBTableModel dm){
			this.datasource= datasource;
			this.dbTable = table;
			this.parentCols = cas;
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			// Column 0 is the line-number column; createScrollPane installs its renderer at that
			// same index.
			cols.add(new CLinenoDisplayinfo());
			for (DBColumnDisplayInfo dc : dm.getDisplaycolumninfos()){
				String colname = dc.getColname();
				// A qualified name is cut after its first dot, e.g. "t.amount" becomes "amount",
				// so lookups by plain column name, such as getItemValue in select, find it.
				int pos = colname.indexOf(".");
				if (pos>=0){
					colname = colname.substring(pos+1);
					dc.setColname(colname);
				}
				if (dc.getTitle().length()==0){
					dc.setTitle(colname);
				}
				cols.add(dc);
				if (dc.getColtype().equals("date")){
					dc.setWithtime(true);
				}
			}
			model = new DBTableModel(cols);
		}
		
		public JScrollPane createScrollPane(){
			Vector<String> sumcolumns = new Vector<String>();
			// Totals are kept only for numeric columns that are not primary-key columns.
			for (DBColumnDisplayInfo dc:model.getDisplaycolumninfos()){
				if (dbTable.isPkcol(dc.getColname())) continue;
				if (!dc.getColtype().equals("number"))continue;
				sumcolumns.add(dc.getColname());
			}
			sumModel = new Sumdbmodel(model,sumcolumns);
			
			grid = new CEditableTable(sumModel);
			grid.setReadonly(true);
			
			CTableLinenoRender linerender = new CTableLinenoRender(sumModel);
			grid.getColumnModel().getColumn(0).setCellRenderer(linerender);

			
			return new JScrollPane(grid);
		}

		public void addSelectionListener(CTablerowcolselectionListener l){
			grid.addSelectionlistener(l);
		}
		
		//在select中加在外键定义，查询当前的表。
		@Override
		public void select(int row, int col) {
			// Only "=" assignments contribute. Each becomes one targetcolname='value' term; terms
			// are joined by "and" and each ends with a newline. A source without ${ is used as a
			// literal value.
			StringBuffer where = new StringBuffer();
			
			for (Columnassignwrap x:this.parentCols){
				if (!x.assignmethod.equals("=")) continue;
				String src = x.srccolname;
				int pos = src.indexOf("${");
				if (pos>=0){
					// Example: targetcolname orderid, srccolname "${orders.id}" and id 7 in the
					// current row of the orders tab give orderid='7'.
					String jru = src.substring(pos+2,src.lastIndexOf("}"));
					String parentfullname = jru.substring(0,jru.indexOf("."));
					if (this.dbTable.schema.length()>0){
						parentfullname = this.dbTable.schema + "."+parentfullname;
					}
					String parentcolname = jru.substring(jru.indexOf(".")+1);
					// A parent that is not shown in this frame adds no term.
					RelatedTableTab t = tabsByName.get(parentfullname);
					if (t==null){
						continue;
					}
					
					if (where.length()>0){
						where.append(" and ");
					}
					where.append(x.targetcolname);
					where.append("=");
					// Each parent tab is read at its own grid's current row; for the grid that
					// fired, that is row.
					String value = t.model.getItemValue(t.grid.getRow(), parentcolname);
					// 单引号转义，防止值破坏SQL
					if (value!=null){
						value = value.replace("'", "''");
					}
					where.append("'"+value+"'");
				}else{
					//常量值
					if (where.length()>0){
						where.append(" and ");
					}
					where.append(x.targetcolname);
					where.append("=");
					where.append("'").append(src.replace("'", "''")).append("'");
				}
				where.append("\n");
			}
			
			// With no terms, the whole table is selected.
			String sql = "select * from "+this.dbTable.getFullname();
			if (where.length()>0){
				sql = sql +" where "+ where.toString();
			}
			DBTableModel result = null;
			
			try{
				ClientDatasourceExector exector = ClientDatasourceExector.createInstance(datasource);
				result = exector.doSelect(sql, 0, 999999);
				exector.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Old rows are cleared before the new result is bound, so the tab never mixes rows
			// from two parent selections.
			model.clearAll();
			model.bindMemds(result);
			grid.tableChanged(new TableModelEvent(model));
			grid.autoSize();
			sumModel.fireDatachanged();
			// The first row is selected only when rows came back, which gives this tab's own
			// children a current row to read.
			if (model.getRowCount()>0){
				grid.changeSelection(0, 0, false, false);
			}
		}
	}
	
	
	JPanel createButtonPanel(){
		JPanel bp = new JPanel();
		JButton close = new JButton(new AbstractAction("关闭"){
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		bp.add(close);
		return bp;
	}
	
	/**
	 * Closing the window through its frame clears every tab's rows before normal handling; the
	 * Close button disposes directly, and dispose does not send this closing event.
	 */
	protected void processWindowEvent(WindowEvent we){
		if (we.getID()==WindowEvent.WINDOW_CLOSING){
			clearAllTables();
		}
		super.processWindowEvent(we);
	}
	
	void clearAllTables(){
		for (RelatedTableTab x:this.tabs){
			x.model.clearAll();
		}
	}
}
