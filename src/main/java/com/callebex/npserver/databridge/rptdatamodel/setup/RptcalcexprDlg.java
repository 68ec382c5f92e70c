/*
 * A modal dialog for writing a calculated-column expression. The left pane is a text area filled
 * with the SQL passed in. The right pane is a searchable table of the report model's columns,
 * leaving out those flagged as database-calculated. A single click on a column row inserts its
 * name into the text area, at the caret or over the selected text. After the dialog closes,
 * getExpr returns the edited text, trimmed.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class RptcalcexprDlg extends CDialogOkcancel {
	DatabridgerptdatamodelWrap rptModel;
	String selectSql;
	private JTextArea exprArea;
	private DBTableModel columnTableModel;
	private CEditableTable columnTable;
	
	
	public RptcalcexprDlg(DatabridgerptdatamodelWrap rptdatamodel,String selectsql) throws HeadlessException {
		// There is no owner frame, so the dialog is modal but has no parent window; the title is
		// fixed.
		super((Frame) null, "设置计算列", true);
		this.rptModel=rptdatamodel;
		selectSql=selectsql;
		buildLayout();
		localCenter();
	}
	void buildLayout(){
		Container cp=getContentPane();
		cp.setLayout(new BorderLayout());
		JSplitPane sp=new JSplitPane();
		cp.add(sp,BorderLayout.CENTER);
		exprArea=new JTextArea();
		exprArea.setText(selectSql);
		exprArea.setAutoscrolls(true);
		exprArea.setWrapStyleWord(true);
		JScrollPane	exprSc=new JScrollPane(exprArea);
		exprSc.setPreferredSize(new Dimension(500,300));
		sp.setLeftComponent(exprSc);
		sp.setRightComponent(createColumnPane());
		// A divider position of 500 matches the text pane's preferred width of 500, so the
		// expression area opens at full size.
		sp.setDividerLocation(500);
		cp.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	JPanel createColumnPane(){
		Vector columns=new Vector();
		DBColumnDisplayInfo ddi=new DBColumnDisplayInfo("colname","varchar","报表结果列名");
		ddi.setTablecolumnwidth(250);;
		// Values in the column-name column are shown in uppercase.
		ddi.setUppercase(true);
		columns.add(ddi);
		ddi=new DBColumnDisplayInfo("cnname","varchar","中文名");
		ddi.setTablecolumnwidth(250);;
		columns.add(ddi);
		
		columnTableModel=new DBTableModel(columns);
		columnTable=new CEditableTable(new Sumdbmodel(columnTableModel));
		columnTable.setReadonly(true);
		columnTable.addMouseListener(new ColumnPickListener());
		for(DBColumnInfo column:rptModel.columns){
			// Columns that are already database-calculated are left out, so only the remaining
			// result columns can be picked for the expression.
			if(column.isDbcalccol()){
				continue;
			}
			// The row count is read before appending, so it is the index of the new row that
			// receives both values.
			int row=this.columnTableModel.getRowCount();
			this.columnTableModel.appendRow();			
			columnTableModel.setItemValue(row, "colname", column.getColumnname());
			columnTableModel.setItemValue(row, "cnname", column.getCnname());
		}
		HashMap columnmap=new HashMap();
		// The same one-entry map, keyed and valued by "colname", is passed to SearchablecolumnPane
		// for both of its mapping arguments.
		columnmap.put("colname", "colname");
		return new SearchablecolumnPane("calcexpr", columnTable, columnTableModel, columnmap, columnmap, null);
	}
	class ColumnPickListener extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			// The table's current row is used instead of the click point, and one click is enough,
			// unlike the double-click rule in the parameter picker.
			int row=columnTable.getRow();
			if(row>=0){
				String columnname=columnTableModel.getItemValue(row, "colname");
				exprArea.replaceSelection(columnname);
				// Focus goes back to the text area so the user can keep typing around the inserted
				// name.
				exprArea.requestFocus();
			}
		}
	}
	public String getExpr(){
		// Surrounding whitespace and newlines are removed, so an expression made only of blanks
		// comes back as an empty string.
		return exprArea.getText().trim();
	}
}
