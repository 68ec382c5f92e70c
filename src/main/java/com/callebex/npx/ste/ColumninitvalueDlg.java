/*
 * Modal dialog that shows the caller's column initial-value model in an editable table, wrapped in
 * a Sumdbmodel, with OK and Cancel below. The constructor stores the model before building the
 * layout, then centres the window. OK first ends any cell edit and then passes on to the base
 * dialog's OK handling.
 */
package com.callebex.npx.ste;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.HeadlessException;

import javax.swing.JScrollPane;

public class ColumninitvalueDlg extends CDialogOkcancel{
	DBTableModel model;
	ApIF apif;
	private CEditableTable table;
	public ColumninitvalueDlg(Dialog owner, ApIF apif,
			DBTableModel dmcolinit) throws HeadlessException {
		super(owner, "设置列初始值授权属性", true);
		this.apif = apif;
		this.model = dmcolinit;
		// buildUi must follow the field assignments, because it builds the table from model.
		buildUi ();
		localCenter();
		
	}
	 
	void buildUi ()
	{
		 Container contentPane = this.getContentPane();
		Sumdbmodel sumdbmodel = new Sumdbmodel(model);
		this.table = new CEditableTable(sumdbmodel);
		table.setReadonly(false);
		// Column 0 gets a line-number renderer built on the same wrapped model as the table.
		table.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		  contentPane.setLayout(new BorderLayout());  
		  JScrollPane pane = new JScrollPane(table);
		  pane.setName("jsptable");
          contentPane.add(pane, BorderLayout.CENTER);
          contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}
	@Override
	protected void onOk() {
		// Commits the cell still being edited, so the last typed value is in the model before the
		// base OK handling closes the dialog.
		table.stopEdit();
		super.onOk();
	}
	
}
