/*
 * Modal dialog for choosing hidden columns, built the same way as the editable-column dialog. The
 * caller's hide model is shown in a row-controlled table above the OK and Cancel buttons. Rows the
 * caller lists through setCannoteditrows are locked against editing. OK commits any open edit
 * first.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CETableRowcontrol;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.util.Vector;

import javax.swing.JScrollPane;

public class HidecolApDlg extends CDialogOkcancel {
	DBTableModel model;
	ApIF apif;
	private CETableRowcontrol table;
	public HidecolApDlg(Dialog owner, ApIF apif,
			DBTableModel dmhide) throws HeadlessException {
		super(owner, "设置列隐藏", true);
		this.apif = apif;
		this.model = dmhide;
		buildUi ();
		localCenter();
		
	}
	/**
	 * Needs the table from buildUi, so it may only be called after construction. Each index is
	 * added one at a time.
	 */
	public void setCannoteditrows(Vector<Integer> cannoteditrows) {//设置不可编辑行
		for (Integer integer : cannoteditrows) {
			table.addCannoteditrow(integer);
		}
	}
	void buildUi ()
	{
		 Container contentPane = this.getContentPane();
		
		// The row-controlled table wraps the hide model itself, so locked rows refer to that
		// model's rows.
		this.table = new CETableRowcontrol(model);
		
		  contentPane.setLayout(new BorderLayout());  
		  JScrollPane pane = new JScrollPane(table);
		  pane.setName("jsptable");
          contentPane.add(pane, BorderLayout.CENTER);
          contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}
	@Override
	protected void onOk() {
		// the check box being edited reaches the model
		table.stopEdit();
		super.onOk();
	}
}
