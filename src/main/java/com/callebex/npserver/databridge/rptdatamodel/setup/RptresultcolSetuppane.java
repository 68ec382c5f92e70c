/*
 * Provides a Swing panel for editing a report data model's result columns as rows in an editable
 * grid, one row per column. bind copies the wrapper's column list into the grid. Toolbar buttons
 * and a double-click add, import, edit, reorder and delete rows. onconfirm writes the non-blank
 * rows back into the wrapper's list. The panel shares tableModel, table and dataWrap across all of
 * this, and bind must run before onconfirm, the move actions or the expression dialogs, because
 * they all dereference dataWrap.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.anyprint.SelectcolumnHov;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.ltran.DBtable;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class RptresultcolSetuppane extends JPanel {
	/**
	 * Grid rows, one per report column; every method addresses rows by their index in this model.
	 */
	private DBTableModel tableModel;
	private CEditableTable table;
	/**
	 * Null until bind is called; onconfirm, the move actions and the expression dialogs all read
	 * it.
	 */
	DatabridgerptdatamodelWrap dataWrap;
	
	public RptresultcolSetuppane() {
		super();
		setLayout(new BorderLayout());
		add(buildToolbar(),BorderLayout.NORTH);
		this.tableModel=buildTableModel();
		// The table shows tableModel through a Sumdbmodel wrapper, and the line-number renderer
		// for column 0 reads that same wrapper.
		Sumdbmodel sm=new Sumdbmodel(tableModel);
		this.table=new CEditableTable(sm);
		table.addMouseListener(new CellClickListener());
		Tableutils.removeTablehotkey(table);
		this.table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sm));
		add(new JScrollPane(table),BorderLayout.CENTER);
	}
	
	/**
	 * Builds the grid's columns, whose order is the model index that CellClickListener uses to
	 * look up display info. Index 0 is the line-number column. In each combobox item the first
	 * argument is the stored value and the second is the shown label.
	 */
	DBTableModel buildTableModel(){
		Vector columns=new Vector();
		columns.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo ci;
		ci=new DBColumnDisplayInfo("colname","varchar","列名");
		ci.setTablecolumnwidth(150);
		ci.setUppercase(true);
		columns.add(ci);
		ci=new DBColumnDisplayInfo("coltype","varchar","类型");
		ci.setEditcomptype("combobox");
		ci.addComboxBoxItem("number", "number");
		ci.addComboxBoxItem("varchar", "varchar");
		ci.addComboxBoxItem("date", "date");
		columns.add(ci);
		ci=new DBColumnDisplayInfo("cnname","varchar","中文名");
		ci.setTablecolumnwidth(150);
		columns.add(ci);
		// Has no fixed items here; bind adds one item per report parameter name.
		ci=new DBColumnDisplayInfo("paramname","varchar","填写参数");
		ci.setTablecolumnwidth(100);
		ci.setEditcomptype("combobox");
		columns.add(ci);
		// Read-only in the grid; its value changes only through editCalcExpr, which sets it to "1"
		// or "0".
		ci=new DBColumnDisplayInfo("calccol","number","计算列");
		ci.setEditcomptype("checkbox");
		ci.setReadonly(true);
		columns.add(ci);
		ci=new DBColumnDisplayInfo("calcexpr","varchar","表达式");
		ci.setTablecolumnwidth(200);
		ci.setReadonly(true);
		columns.add(ci);
		
		// Stores codes rather than labels; only "6" and "99" let editStatisticExpr open its
		// dialog.
		ci=new DBColumnDisplayInfo("statistictype","varchar","统计方式");
		ci.setEditcomptype("combobox");
		ci.addComboxBoxItem("1", "合计");	
		ci.addComboxBoxItem("2", "平均");
		ci.addComboxBoxItem("3", "最大");
		ci.addComboxBoxItem("4", "最小");
		ci.addComboxBoxItem("5", "计数");
		ci.addComboxBoxItem("6", "占比");
		ci.addComboxBoxItem("99", "自定义");
		columns.add(ci);

		ci=new DBColumnDisplayInfo("statisticexpr","varchar","统计表达式");
		ci.setEditcomptype("textfield");
		ci.setReadonly(true);
		columns.add(ci);
		
		ci=new DBColumnDisplayInfo("halign","number","水平对齐方式");
		ci.setEditcomptype("combobox");
		ci.addComboxBoxItem("1", "左对齐");
		ci.addComboxBoxItem("2", "居中");
		ci.addComboxBoxItem("3", "右对齐");
		columns.add(ci);

		ci=new DBColumnDisplayInfo("displayformat","varchar","显示格式");
		ci.setEditcomptype("textfield");
		columns.add(ci);
		
		ci=new DBColumnDisplayInfo("classrelatetype","varchar","分类关联类型");
		ci.setEditcomptype("combobox");
		ci.addComboxBoxItem("货品分类", "货品分类");
		ci.addComboxBoxItem("供应商分类", "供应商分类");
		ci.addComboxBoxItem("客户分类", "客户分类");
		ci.addComboxBoxItem("门店分类", "门店分类");
		
		columns.add(ci);

		return new DBTableModel(columns);
	}
	
	/**
	 * Adds each parameter name to the paramname combobox, then rebuilds every row from
	 * rptdatamodelwrap.columns in list order. After this, grid row i matches list element i.
	 */
	public void bind(DatabridgerptdatamodelWrap rptdatamodelwrap){
		this.dataWrap=rptdatamodelwrap;
		DBColumnDisplayInfo ci=tableModel.getColumninfo("paramname");
		for (int i=0;i<rptdatamodelwrap.params.size();i++){
			RptparamWrap pw=rptdatamodelwrap.params.get(i);
			ci.addComboxBoxItem(pw.paramname, pw.paramname);
		}
		
		tableModel.clearAll();
		for (int i=0;i<rptdatamodelwrap.columns.size();i++){
			DBColumnInfo col=rptdatamodelwrap.columns.get(i);
			int r=tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(r, "colname",col.getColumnname());
			tableModel.setItemValue(r, "coltype",col.getColtype());
			tableModel.setItemValue(r, "cnname",col.getCnname());
			// The boolean flag is stored as "1" or "0", the same form onconfirm compares against.
			tableModel.setItemValue(r, "calccol",col.isDbcalccol()?"1":"0");
			tableModel.setItemValue(r, "calcexpr",col.getDbcalcexpr());		
			tableModel.setItemValue(r, "paramname",col.getParamname());
			tableModel.setItemValue(r, "statistictype",col.getStatistictype());
			tableModel.setItemValue(r, "statisticexpr",col.getStatisticexpr());
			tableModel.setItemValue(r, "halign",col.getHalign());
			tableModel.setItemValue(r, "displayformat",col.getDisplayformat());
			tableModel.setItemValue(r, "classrelatetype", col.getClassrelatetype());
			// Resets each loaded row's status to 0, the same state onSaved gives every row.
			tableModel.setdbStatus(r, 0);
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}
	
	/**
	 * @return 0成功，<0表示失败
	 */
	public int onconfirm(){
		// Commits any open cell editor, so the loop below reads the value the user just typed.
		table.stopEdit();
		// The list is emptied before validation, so a duplicate-name error leaves it holding only
		// the rows accepted before the duplicate.
		dataWrap.columns.clear();
		HashMap h=new HashMap();
		for (int i=0;i<tableModel.getRowCount();i++){
			// Rows with blank names are skipped. Names are compared in lower case: for rows "a",
			// "", "B", "b", the last row collides with "B" and the method returns -1.
			String colname=tableModel.getItemValue(i,"colname").trim();
			if (colname.length()==0){
				continue;
			}
			if (h.get(colname.toLowerCase())!=null){
				CMessageDialog.errorMessage((Frame)null,"错误","列名不能重名:"+colname);
				return -1;
			}
			h.put(colname.toLowerCase(), colname);
			DBColumnInfo col=new DBColumnInfo();
			dataWrap.columns.add(col);
			col.setColumnname(colname);
			col.setColtype(tableModel.getItemValue(i,"coltype"));
			col.setCnname(tableModel.getItemValue(i,"cnname"));
			// Only the exact string "1" gives true; any other value gives false.
			col.setDbcalccol(tableModel.getItemValue(i,"calccol").equals("1"));
			col.setDbcalcexpr(tableModel.getItemValue(i,"calcexpr"));
			col.setParamname(tableModel.getItemValue(i,"paramname"));
			col.setStatistictype(tableModel.getItemValue(i,"statistictype"));
			col.setStatisticexpr(tableModel.getItemValue(i, "statisticexpr"));
			String halign=tableModel.getItemValue(i, "halign");
			// When alignment is blank, a default is written into the grid row: "3" for number
			// columns and "1" for all others.
			if (halign==null||halign.trim().length()==0){
				if (col.getColtype().equals("number")){
					tableModel.setItemValue(i, "halign", "3");
				}else{
					tableModel.setItemValue(i, "halign", "1");
				}
			}
			else col.setHalign(tableModel.getItemValue(i, "halign"));
			col.setDisplayformat(tableModel.getItemValue(i, "displayformat"));
			col.setClassrelatetype(tableModel.getItemValue(i, "classrelatetype"));
		}
		return 0;
	}
	
	JPanel buildToolbar(){
		JPanel p=new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEADING));
		Action act=new AbstractAction("新增列"){
			public void actionPerformed(ActionEvent e) {
				//创建一个新的列
				table.stopEdit();
				// The new row goes at the end with type number and alignment code 3, the
				// right-align item.
				final int r=tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(r, "coltype", "number");
				tableModel.setItemValue(r, "halign", "3");
				table.tableChanged(new TableModelEvent(tableModel));
				table.changeSelection(r,0,false,false);
				//使指定的单元格可编辑！！！！
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						table.requestFocus();
						table.editCellAt(r,"colname");
						
					}
				});
			}
		};
		p.add(new JButton(act));


		act=new AbstractAction("由表视图生成列"){
			public void actionPerformed(ActionEvent e) {
				importFromView();
			}
		};
		p.add(new JButton(act));
		
		act=new AbstractAction("设置计算表达式"){
			public void actionPerformed(ActionEvent e) {
				editCalcExpr();
			}
		};
		p.add(new JButton(act));
		
		act=new AbstractAction("设置统计表达式"){
			public void actionPerformed(ActionEvent e) {
				editStatisticExpr();
			}
		};
		p.add(new JButton(act));
		
		act=new AbstractAction("设置显示格式"){
			public void actionPerformed(ActionEvent e) {
				editDisplayFormat();
			}
		};
		p.add(new JButton(act));
		
		act=new AbstractAction("列上移"){
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}
		};
		p.add(new JButton(act));
		
		act=new AbstractAction("列下移"){
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}
		};
		p.add(new JButton(act));
		
		p.add(Box.createHorizontalStrut(30));
		
		act=new AbstractAction("删除列"){
			public void actionPerformed(ActionEvent e) {
				table.stopEdit();
				int[] rows=table.getSelectedRows();
				if (rows==null||rows.length==0){
					return;
				}
				if (!YesnoDialog.yesno("警告","确定删除列?")){
					return;
				}
				// All selected rows are marked first and then removed together by clearDeleted, so
				// the indices in rows stay valid while marking.
				for (int i=0;i<rows.length;i++){
					int r=rows[i];
					tableModel.getRecordThunk(r).setDbdeleted(1);
				}
				tableModel.clearDeleted();
				table.tableChanged(new TableModelEvent(tableModel));
				// Reselects near the first deleted row. For example, with 5 rows and rows 3 and 4
				// deleted, 3 rows remain; r=3 exceeds the last index 2, so row 2 is selected.
				int r=rows[0];
				if (tableModel.getRowCount()>0){
					if (tableModel.getRowCount()-1>=r){
						table.changeSelection(r,0,false,false);
					}else{
						table.changeSelection(tableModel.getRowCount()-1,0,false,false);
					}
				}
			}}; p.add(new JButton(act));
		return p;
	}
	/**
	 * Commits the grid through onconfirm, swaps the column with its successor in dataWrap.columns,
	 * then rebinds. Nothing happens on the last row, when there is no selection, or when onconfirm
	 * fails.
	 */
	protected void moveDown() {
		int r=table.getRow();
		if (r<0||r>=tableModel.getRowCount()-1){
			return;
		}
		if (onconfirm()!=0){
			return;
		}
		// Converts the grid row to a list position. Rebinding drops blank rows, so idx+1 is the
		// moved column's row in the rebuilt grid.
		int idx=listIndex(r);
		if (idx<0||idx>=dataWrap.columns.size()-1){
			return;
		}
		DBColumnInfo col=dataWrap.columns.remove(idx);
		dataWrap.columns.insertElementAt(col, idx+1);
		bind(dataWrap);
		table.changeSelection(idx+1, 0, false, false);

	}
	/**
	 * Mirrors moveDown. For example, rows "a", "", "b" with row 2 selected give idx 1; the list
	 * [a,b] becomes [b,a], the grid is rebuilt as b, a, and row 0 is selected.
	 */
	protected void moveUp() {
		int r=table.getRow();
		if (r<=0){
			return;
		}
		if (onconfirm()!=0){
			return;
		}
		int idx=listIndex(r);
		if (idx<=0){
			return;
		}
		DBColumnInfo col=dataWrap.columns.remove(idx);
		dataWrap.columns.insertElementAt(col, (idx-1));
		bind(dataWrap);
		table.changeSelection(idx-1, 0, false, false);
	}
	
	/**
	 * Returns the position of row r in the list onconfirm builds by counting the non-blank names
	 * above it, or -1 when row r itself has a blank name.
	 */
	private int listIndex(int r){
		if (tableModel.getItemValue(r,"colname").trim().length()==0){
			return -1;
		}
		int idx=0;
		for (int i=0;i<r;i++){
			if (tableModel.getItemValue(i,"colname").trim().length()>0){
				idx++;
			}
		}
		return idx;
	}
	
	//由表视图刷新列
	void importFromView(){
		table.stopEdit();
		//选择表和视图和列
		SelectcolumnHov hov=new SelectcolumnHov();
		DBTableModel dbst=hov.showDialog((Frame)null,"选择表视图和列","","","");
		if (dbst==null) return;
		//模型的表名，列信息
		String name=dbst.getItemValue(0,"tname");
		DBtable dbt=new DBtable();
		dbt.setTablename(name);
		try{
			dbt.createColumnFromDB();
			dbt.fillCnname();
		}catch(Exception e){
			CMessageDialog.errorMessage((Frame)null,"错误",e.getMessage());
			return;
		}
		//已经选择的列
		CTable dtltable=hov.getDtltable();
		DBTableModel model=(DBTableModel)dtltable.getModel();
		//选择行
		int[] selrows=dtltable.getSelectedRows();
		// Returns only after the metadata has been loaded, when the dialog's detail table has no
		// selected rows.
		if (selrows.length==0) return;
		for (int i=0;i<selrows.length;i++){
			int r=selrows[i];
			String dbcolname=model.getItemValue(r, "cname");
			for (int k=0;k<dbt.getDbcolumns().size();k++){
				DBColumnInfo dbc=dbt.getDbcolumns().get(k);
				// Names are matched case-insensitively; a picked column with no match in the
				// loaded definitions adds no row.
				if (!dbc.getColumnname().equalsIgnoreCase(dbcolname)) continue;
				int r1=tableModel.getRowCount();
				tableModel.appendRow();
				tableModel.setItemValue(r1, "colname", dbc.getColumnname());
				tableModel.setItemValue(r1, "coltype", dbc.getColtype());
				tableModel.setItemValue(r1, "cnname", dbc.getCnname());
				// Alignment defaults follow the type: number gets 3; date gets 1 plus the
				// yyyy-MM-dd format; any other type gets 1.
				if (dbc.getColtype().equals("number")){
					tableModel.setItemValue(r1, "halign", "3");
				}else if (dbc.getColtype().equals("date")){
					tableModel.setItemValue(r1, "halign", "1");
					tableModel.setItemValue(r1, "displayformat", "yyyy-MM-dd");
				}else{
					tableModel.setItemValue(r1, "halign", "1");
				}
				break;			
			}
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}
	
	/**
	 * Resets every row's status to 0, matching the state bind leaves freshly loaded rows in.
	 */
	public void onSaved(){
		table.stopEdit();
		for (int i=0;i<tableModel.getRowCount();i++){
			tableModel.setdbStatus(i, 0);
		}
		table.tableChanged(new TableModelEvent(tableModel));
	}
	
	/**
	 * Edits the calculation expression of the row from table.getRow. A non-empty result marks the
	 * row as a calculated column, and an empty one clears the mark.
	 */
	void editCalcExpr(){
		table.stopEdit();
		int r=table.getRow();
		// Covers the case of no selected row, where r is negative, as well as an index past the
		// end.
		if (r<0||r>tableModel.getRowCount()-1) return;
		String expr=tableModel.getItemValue(r, "calcexpr");
		RptcalcexprDlg dlg=new RptcalcexprDlg(dataWrap,expr);
		dlg.pack();
		dlg.setVisible(true);
		// The result is read as soon as setVisible returns; if isOk is false, the row stays
		// unchanged.
		if (!dlg.isOk()) return;
		expr=dlg.getExpr();
		tableModel.setItemValue(r, "calcexpr", expr);
		if (expr.length()>0) tableModel.setItemValue(r, "calccol", "1");
		else tableModel.setItemValue(r, "calccol", "0");
		table.tableChanged(new TableModelEvent(tableModel,r));
		
	}
	
	void editStatisticExpr() {
		table.stopEdit();
		int r = table.getRow();
		if (r < 0 || r > tableModel.getRowCount() - 1)
			return;
		String statisticType = tableModel.getItemValue(r, "statistictype");
		//只有占比和自定义可编辑
		if (!"6".equals(statisticType) && !"99".equals(statisticType)) return;
		String expr = tableModel.getItemValue(r, "statisticexpr");
		RptcalcexprDlg dlg = new RptcalcexprDlg(dataWrap, expr);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk())
			return;
		expr = dlg.getExpr();
		tableModel.setItemValue(r, "statisticexpr", expr);
		table.tableChanged(new TableModelEvent(tableModel, r));

	}

	void editDisplayFormat(){
		table.stopEdit();
		int r=table.getRow();
		if (r<0||r>tableModel.getRowCount()-1) return;
		String colType=tableModel.getItemValue(r, "coltype");
		String format=tableModel.getItemValue(r, "displayformat");
		// The column type is passed along with the format so the dialog knows which kind of column
		// the format is for.
		RptdisplayformatDlg dlg=new RptdisplayformatDlg(dataWrap,colType,format);
		dlg.pack();
		dlg.setVisible(true);
		if (!dlg.isOk()) return;
		format=dlg.getExpr();
		tableModel.setItemValue(r, "displayformat", format);
		table.tableChanged(new TableModelEvent(tableModel,r));
	}
	

	 /**
	  * A double-click on a calcexpr cell opens editCalcExpr, which, together with the toolbar
	  * button, is the only way the read-only expression changes.
	  */
	 class CellClickListener extends MouseAdapter {
		 public void mouseClicked(MouseEvent e) {
		     if (e.getClickCount()<=1) return;
		     int r = table.rowAtPoint(e.getPoint());
		     int col = table.columnAtPoint(e.getPoint());
		     if (r < 0 || r > tableModel.getRowCount() - 1) return;
		     if (col < 0) return;
		     // Converts the view index to a model index, because the user can reorder the columns
		     // on screen while the display-info list keeps model order.
		     col=table.convertColumnIndexToModel(col);
		     DBColumnDisplayInfo ci=tableModel.getDisplaycolumninfos().get(col);
		     if (ci.getColname().equalsIgnoreCase("calcexpr")){
		    	 editCalcExpr();
		     }
		 }
	 }
}
