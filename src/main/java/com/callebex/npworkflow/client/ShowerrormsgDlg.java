/*
 * Shows a caller-supplied table model in a modal dialog, with the table in a scroll pane filling
 * the center and the inherited OK/Cancel buttons along the bottom.
 */
package com.callebex.npworkflow.client;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JScrollPane;

public class ShowerrormsgDlg extends CDialogOkcancel{
	DBTableModel model;
	public ShowerrormsgDlg(Frame owner,DBTableModel dbmodel) {
		super(owner, "错误数据项", true);
		model = dbmodel;
		// The model must be assigned before this call, because the table is built from it.
		buildContent();
		localCenter();
		// Closing the window disposes the dialog instead of only hiding it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	void buildContent(){
		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		CTable ttable = new CTable(model);
		cp.add(new JScrollPane(ttable),BorderLayout.CENTER);
		ttable.autoSize();
		cp.add(this.createOkcancelPane(),BorderLayout.SOUTH);
	}
	
}
