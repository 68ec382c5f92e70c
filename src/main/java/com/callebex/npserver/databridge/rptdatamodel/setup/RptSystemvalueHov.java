/*
 * A modal picker that shows the names from RptsystemParam.systemparams in one read-only column and
 * lets the user choose one. The constructor builds the table and centers the dialog. A
 * double-click on the table acts like the OK button. After the dialog closes, getResult reads the
 * name on the selected row.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JScrollPane;

public class RptSystemvalueHov extends CDialogOkcancel {
	private DBTableModel tableModel;
	private CEditableTable table;

	public RptSystemvalueHov(Frame frame ,String title) {
		super(frame, title, true);
		buildLayout();
		localCenter();
	}
	void buildLayout(){
		Container contentPane=getContentPane();
		contentPane.setLayout(new BorderLayout());
		Vector columns=new Vector();
		DBColumnDisplayInfo ddi=new DBColumnDisplayInfo("name","varchar","参数名");
		ddi.setTablecolumnwidth(200);
		columns.add(ddi);
		tableModel=new DBTableModel(columns);
		String[] params =RptsystemParam.systemparams;
		// Names are appended in array order, so each row index equals the name's position in
		// systemparams.
		for(String sp:params){
			insertSystemvalue(sp);
		}
		table=new CEditableTable(new Sumdbmodel(tableModel));
		table.addMouseListener(new DoubleClickListener());
		// Row 0 is preselected so that pressing OK without clicking returns the first parameter
		// name.
		table.setRow(0);
		table.getSelectionModel().setSelectionInterval(0, 0);
		table.setReadonly(true);
		JScrollPane sc=new JScrollPane(table);
		sc.setPreferredSize(new Dimension(300,500));
		contentPane.add(sc,BorderLayout.CENTER);
		contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	class DoubleClickListener extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			// A click count above one is a double-click, which closes the dialog through the same
			// onOk path as the OK button.
			if(e.getClickCount()>1){
				onOk();
			}
		}
	}
	public void insertSystemvalue(String systemvalue){
		// The row count is read before appending, so it is the index of the new row; with three
		// rows present, the value goes into row 3.
		int row=tableModel.getRowCount();
		tableModel.appendRow();
		tableModel.setItemValue(row, "name", systemvalue);
	}
	public String getResult(){
		int row=table.getRow();
		// No selected row gives null rather than a name.
		if(row<0){
			return null;
		}
		return tableModel.getItemValue(row, "name");
	}
}
