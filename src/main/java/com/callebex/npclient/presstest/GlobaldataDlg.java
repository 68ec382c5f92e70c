/*
 * Modal dialog for editing the global data sources held by GlobaldataMgr, shown as a table with a
 * row number, a source name and a select statement. The constructor builds the layout and then
 * fills the table from the manager's current list. The add and delete buttons change only the
 * local table. OK rewrites the manager's list from the rows that have non-blank SQL, resets its
 * queried flag, runs prepareData and save, and closes the dialog only if all of these succeed.
 */
package com.callebex.npclient.presstest;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

/**
 * 定义全局数据查询sql的编辑界面
 */
public class GlobaldataDlg extends CDialogOkcancel{
	private DBTableModel dataModel;
	private CEditableTable table;

	public GlobaldataDlg(Frame owner) throws HeadlessException {
		super(owner, "定义全局数据源", true);
		// Must run before loadDatasources, because createTablePanel is what creates dataModel and
		// table.
		initLayout();
		loadDatasources();
		setPreferredSize(new Dimension(800,500));
		localCenter();
	}

	void initLayout(){
		Container contentpanel = getContentPane();
		contentpanel.setLayout(new BorderLayout(2,2));
		
		contentpanel.add(createButtonPanel(),BorderLayout.NORTH);
		contentpanel.add(createTablePanel(),BorderLayout.CENTER);
		contentpanel.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	private Component createButtonPanel(){
		JPanel panel = new JPanel();
		
		//新增
		panel.add(new JButton(new AbstractAction("新增"){
			public void actionPerformed(ActionEvent e) {
				// Ends any cell edit before the set of rows changes.
				table.stopEdit();
				// The row count taken before appendRow is the new row's index; the new row gets a
				// placeholder name.
				int row = dataModel.getRowCount();
				dataModel.appendRow();
				dataModel.setItemValue(row, "dsname", "数据源名称");
				table.tableChanged(new TableModelEvent(dataModel));
			}
		}));
		
		//删除
		panel.add(new JButton(new AbstractAction("删除"){
			public void actionPerformed(ActionEvent e) {
				table.stopEdit();
				int row = table.getRow();
				// Nothing is removed when no current row is in range.
				if(row>=0&&row<dataModel.getRowCount()){
					dataModel.removeRow(row);
					table.tableChanged(new TableModelEvent(dataModel));
				}
			}
		}));
		
		return panel;
	}

	private Component createTablePanel(){
		Vector displays = new Vector();
		// The first column holds row numbers, drawn by the CTableLinenoRender set below.
		displays.add(new CLinenoDisplayinfo());
		DBColumnDisplayInfo diStr=new DBColumnDisplayInfo("dsname","varchar","数据源名");
		diStr.setTablecolumnwidth(65);
		displays.add(diStr);
		diStr = new DBColumnDisplayInfo("sql","varchar","select语句");
		diStr.setTablecolumnwidth(600);
		displays.add(diStr);
		dataModel = new DBTableModel(displays);
		Sumdbmodel sumdbmodel = new Sumdbmodel(dataModel);
		// The table shows the Sumdbmodel wrapper, while rows are read and changed through
		// dataModel.
		table = new CEditableTable(sumdbmodel);
		
		//定制第一列渲染器，第一列显示为行号
		table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		return new JScrollPane(table);
	}
	
	protected void onOk(){
		table.stopEdit();
		GlobaldataMgr mgr = GlobaldataMgr.getInstance();
		Vector sources = mgr.getDatasources();			//数据源列表
		// The manager's own list is emptied and refilled in place, so rows deleted in the dialog
		// are dropped from it.
		sources.clear();	//清空
		
		for(int x=0;x<dataModel.getRowCount();x++){
			String dsname = dataModel.getItemValue(x, "dsname");		//数据源名
			String sql = dataModel.getItemValue(x, "sql").trim();	//数据源sql
			// The SQL is trimmed before this check, so a row holding only spaces is skipped; the
			// name is kept as typed.
			if(sql.length()==0)	//若不包含sql，则不记录
				continue;
			
			sources.add(new GlobalDatasourceWrap(dsname,sql));
		}
		
		//保存sql
		try{
			// If any of these steps throws, the dialog stays open because super.onOk is skipped,
			// but the manager's list has already been replaced.
			mgr.setQueryed(false);
			mgr.prepareData();
			mgr.save();
			
			super.onOk();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	void loadDatasources(){
		GlobaldataMgr mgr = GlobaldataMgr.getInstance();
		
		for(GlobalDatasourceWrap gds: mgr.getDatasources()){
			int row = dataModel.getRowCount();
			dataModel.appendRow();
			dataModel.setItemValue(row, "dsname",gds.dsname);
			dataModel.setItemValue(row, "sql",gds.sql);
			// Loaded rows get status 0, the same value Netmoniste sets on rows fetched from the
			// server.
			dataModel.setdbStatus(row, 0);
		}
		// One refresh after all rows are added, rather than one per row.
		table.tableChanged(new TableModelEvent(dataModel));
	}
	
	public static void main(String[] args) {
		// Sets the same debug and connection values in DefaultNPParam as NetmoniFrame.main, then
		// opens the dialog with no owner frame.
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="db_user";
		DefaultNPParam.debugdbpasswd="db_password";
		
		
		DefaultNPParam.prodcontext="npserver";
		
		GlobaldataDlg dlg =  new GlobaldataDlg(null);
		dlg.pack();
		dlg.setVisible(true);
	}
	
	
}
