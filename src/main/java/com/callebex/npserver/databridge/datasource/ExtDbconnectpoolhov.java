/*
 * Shows a modal dialog that lists the extended connection pools of one data source and lets the
 * user pick one. The constructor stores the data source and then builds the layout.
 * createTablePane fetches the pool list through ClientDatasourceExector and shows it in a
 * read-only table. The user confirms with OK or a double-click, and the caller then reads the
 * chosen pool name with getResult.
 */
package com.callebex.npserver.databridge.datasource;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

public class ExtDbconnectpoolhov extends CDialogOkcancel {
	Datasourcewrap datasource; 
	public ExtDbconnectpoolhov(Datasourcewrap dw) {
		super((Frame)null, "选择扩展连接池", true);
		// The data source must be assigned before initLayout, because createTablePane reads it to
		// load the pool list.
		this.datasource = dw;  
        initLayout();
        localCenter();
	}
	 
 
 
	void initLayout() {
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(createTablePane(), BorderLayout.CENTER);
		c.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	private DBTableModel model;
	private CEditableTable table;

	/**
	 * The connectpoolname column is widened to 300, and the model is wrapped in a Sumdbmodel for
	 * display. Row 0 is preselected, so pressing OK without clicking yields the first pool. On any
	 * failure an error message is shown and null is returned instead of a pane.
	 */
	JScrollPane createTablePane() {
		try {
			model = ClientDatasourceExector.listExtconnectpool(this.datasource);
			model.getDBColumnDisplayInfo("connectpoolname")
					.setTablecolumnwidth(300);
			Sumdbmodel sm = new Sumdbmodel(model);
			table = new CEditableTable(sm);
			table.setReadonly(true); 
			table.addMouseListener(new ConnectpoolClickListener());
			if (model.getRowCount() > 0) {
				table.changeSelection(0, 0, false, false);
			}
			JScrollPane js = new JScrollPane(table) ;
			 js.setPreferredSize(new Dimension(200, 300)) ;
			return js;
		} catch (Exception e) {
			this.errorMessage("数据源错误", e.getMessage());
		}
		return null;
	}
	
	/**
	 * The table's selected row index is applied directly to the model to read connectpoolname. A
	 * negative row means nothing is selected, which gives null.
	 */
	public  String getResult(){
		int row=this.table.getRow() ;
		if(row<0){
			return null ;
		}
		return model.getItemValue(row, "connectpoolname") ;
	}

	/**
	 * A click count above 1 (a double-click) acts like pressing OK.
	 */
	class ConnectpoolClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() > 1) {
				onOk();
			}
		}
	}

}
