/*
 * Shows a modal dialog that lists page numbers 1 through the given count in one read-only table
 * column and lets the user select any mix of rows. It reports the choice as a comma-separated
 * string through getSelectpages. The constructor calls initComponents before filling rows because
 * the table model only exists after that call.
 */
package com.callebex.np.print.printer;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class BatchselectnoDlg extends CDialogOkcancel{
	int pageCount = 0;

	private DBTableModel tableModel;
	private CEditableTable table;
	
	public BatchselectnoDlg(Dialog parent, int pagecount) {
		super(parent, "选择页号", true);
		this.pageCount = pagecount;
		setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		initComponents();
		localCenter();
		
		for(int i = 1; i <= pagecount; i++){
			// The count is read before appending, so it is the index of the new row. A count of 3
			// gives rows "1", "2" and "3"; zero or a negative count gives an empty table.
			int row = tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(row, "pagenum", String.valueOf(i));
		}
	}

	void initComponents() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		tableModel = createTableModel();
		table = new CEditableTable(tableModel);
		table.setReadonly(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		c.add(new JScrollPane(table), BorderLayout.CENTER);
		c.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	DBTableModel createTableModel(){
		Vector cols = new Vector();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("pagenum", "number", "页号");
		col.setTablecolumnwidth(270);
		cols.add(col);
		return new DBTableModel(cols);
	}
	
	public String getSelectpages(){
		// Each selected row's pagenum value is added, with a comma only between entries. Selecting
		// rows 0 and 2 in the example above gives "1,3"; no selection gives an empty string.
		int[] selectrow = table.getSelectedRows();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < selectrow.length; i++){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(tableModel.getItemValue(selectrow[i], "pagenum"));
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		BatchselectnoDlg dlg = new BatchselectnoDlg(null, 30);
		dlg.pack();
		dlg.setVisible(true);
	}
}
