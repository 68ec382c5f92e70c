/*
 * Modal dialog that shows a given table model as a read-only, single-selection table with OK and
 * Cancel buttons. The first row is preselected when the model has rows. After the dialog closes,
 * the caller reads the chosen row index, which indexes the caller's own model because no filtering
 * happens here.
 */
package com.callebex.np.auth;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class SelectentryDlg extends CDialogOkcancel {
	private CTable table;
	DBTableModel tableModel;
	
	public SelectentryDlg( JFrame owner, String title,DBTableModel dbmodel) {
		super(owner, title,true);
		tableModel=dbmodel;
		buildUi();
		localCenter();
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	void buildUi() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		table=new CTable(tableModel);
		table.setReadonly(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),"ok");
		// Binds the dialog itself as the "ok" action, so Enter on the focused table acts like the
		// OK button.
		table.getActionMap().put("ok", this);
		contentPane.add(new JScrollPane(table), "Center");
		contentPane.add(createOkcancelPane(), "South");

		table.autoSize();
		if(tableModel.getRowCount()>0){
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
	/**
	 * Row index in the model passed to the constructor.
	 */
	public int getSelectrow(){
		return table.getSelectedRow();
	}
}
