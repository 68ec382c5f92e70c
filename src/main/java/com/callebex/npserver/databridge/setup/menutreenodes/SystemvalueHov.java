/*
 * Modal OK/cancel picker that lists a fixed set of system value names in a one-column, read-only
 * table. The constructor defines the "name" column, appends the seven names in order, wraps the
 * model for display, preselects the first row and centers the dialog. A double-click acts like OK.
 * After the dialog closes, getResult returns the name in the selected row, or null when no row is
 * selected.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.util.DefaultNPParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JScrollPane;

public class SystemvalueHov extends CDialogOkcancel{
	private DBTableModel tableModel;
	private CEditableTable table;
	
	public SystemvalueHov(Frame owner,String title) {
		super(owner,title,true);
		initContent();
		localCenter();
	}
	
	void initContent() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		Vector vector = new Vector();
		DBColumnDisplayInfo info = new DBColumnDisplayInfo("name","varchar","参数名");
		info.setTablecolumnwidth(200);
		vector.add(info);		
		tableModel = new DBTableModel(vector);
		
		insertSystemvalue("系统时间");
		insertSystemvalue("人员ID");
		insertSystemvalue("角色ID");
		insertSystemvalue("部门ID");
		insertSystemvalue("核算单元ID");
		insertSystemvalue("门店ID");
		insertSystemvalue("保管帐ID");
		
		table = new CEditableTable(new Sumdbmodel(tableModel));	
		table.addMouseListener(this.new DoubleClickAdapter());
		// Selecting row 0 in both places means pressing OK without clicking returns the first
		// name, "系统时间".
		table.setRow(0);
		table.getSelectionModel().setSelectionInterval(0,0);
		table.setReadonly(true);
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(300,500));
		contentPane.add(pane,BorderLayout.CENTER);
		
		contentPane.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	
	/**
	 * The row count taken before appending is the new row's index; with two rows present, the
	 * appended row is index 2.
	 */
	public void insertSystemvalue(String systemvalue) {
		int i = tableModel.getRowCount();
		tableModel.appendRow();
		tableModel.setItemValue(i,"name",systemvalue);
	}
	
	public String getResult() {		
		int row = table.getRow();
		// A negative row means no selection, which the caller receives as null.
		if(row < 0)
			return null;
		return tableModel.getItemValue(row,"name");	 
	}
	
	class DoubleClickAdapter extends MouseAdapter{
		public void mouseClicked(MouseEvent e) {
			// Only multi-clicks confirm, so a single click just moves the selection.
			if (e.getClickCount()>1) {
				onOk();
			}
		}
	}
	
    public static void main(String[] args) {
        DefaultNPParam.debug = 1;
        // A null owner lets the dialog open standalone for manual testing.
        SystemvalueHov Dialog = new SystemvalueHov((Frame)null,"");
        Dialog.pack();
        Dialog.setVisible(true);
    }

}
