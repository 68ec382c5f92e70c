/*
 * Edits the row filter of a report data model: bind keeps the model wrapper, builds the page and
 * loads its keep-row flag, row count and filter expression into the controls, and onconfirm copies
 * the edited values back into the same filter wrapper. The right half lists the model's columns,
 * and clicking one inserts its column name into the expression text. bind must run before
 * getSetuppane or onconfirm, because the page, the controls and the model reference stay null
 * until then.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptfilerWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;

public class Rptfiltermenunode extends Menunodebase {

	public Rptfiltermenunode(RptsetupIF setupif) {
		super(setupif);
	}
	
	
	@Override
	public String toString() {
		return "过滤方法";
	}
	DatabridgerptdatamodelWrap rptDatamodel=null;
	JPanel setupPane =null;
	@Override
	public int onconfirm() {
		// Edits go straight into the filter wrapper held by the bound model, so nothing is copied
		// back from the page later.
		RptfilerWrap filerwrap=rptDatamodel.filerwrap;
		filerwrap.usekeeprow=this.keepRowCheckBox.isSelected();
		// An empty field or one that is not a whole number keeps the current count.
		try{
			filerwrap.keeprowcount=Integer.parseInt(this.keepRowCountField.getText().trim());
		}catch(NumberFormatException e){
		}
		// The expression is trimmed, so text of only spaces is saved as an empty string.
		filerwrap.filterexpr=this.filterExprArea.getText().trim();
		return 0;
	}
	public void bind(DatabridgerptdatamodelWrap rptdatamodel){
		this.rptDatamodel=rptdatamodel;
		// The panel has to be built first because it creates the controls filled below; each call
		// to bind builds a new panel and new controls.
		setupPane = buildPanel();
		RptfilerWrap filerwrap=rptdatamodel.filerwrap;
		keepRowCheckBox.setSelected(filerwrap.usekeeprow);
		// The count is passed to the field as text, for example 20 becomes "20".
		this.keepRowCountField.setValue(filerwrap.keeprowcount+"");
		this.filterExprArea.setText(filerwrap.filterexpr);
	}
	@Override
	public JComponent getSetuppane() {
		return setupPane;
	}
	private JCheckBox keepRowCheckBox;
	private CNumberTextField keepRowCountField;
	private JTextArea filterExprArea;
	JPanel buildPanel(){
		JPanel panel =new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel panel2 =new JPanel();
		panel.add(panel2, BorderLayout.NORTH);
		panel2.setLayout(new FlowLayout(FlowLayout.LEADING));
		keepRowCheckBox=new JCheckBox("启用保留记录数过滤");
		panel2.add(keepRowCheckBox);
		
		panel2.add(new JLabel("最多保留行数:"));
		keepRowCountField=new CNumberTextField(0);
		keepRowCountField.setPreferredSize(new Dimension(100,27));
		panel2.add(keepRowCountField);
		panel2.add(new JLabel("要保留的记录布尔表达式"));
		
		filterExprArea=new JTextArea();		
		JScrollPane scrollPane=new JScrollPane(filterExprArea);		
		JSplitPane split =new JSplitPane();		
		panel.add(split, BorderLayout.CENTER);
		split.setLeftComponent(scrollPane);
		split.setRightComponent(this.buildColumnPane());		
		// The divider starts 500 pixels from the left, giving the expression area most of the
		// width.
		split.setDividerLocation(500);
		return panel;
	}
	/**
	 * The table and its model are created only on the first call and reused afterwards, but their
	 * rows are refilled each time from the columns of the currently bound model.
	 */
	private Component buildColumnPane() {
		if(columnTableModel==null){
			
			Vector<DBColumnDisplayInfo> columninfos =new Vector<DBColumnDisplayInfo>();
			columninfos.add(new DBColumnDisplayInfo("colname","varchar","列名"));
			columninfos.get(0).setTablecolumnwidth(250);
			columninfos.add(new DBColumnDisplayInfo("cnname","varchar","中文列名"));
			columninfos.get(1).setTablecolumnwidth(200);
			columnTableModel=new DBTableModel(columninfos);
			columnTable=new CEditableTable(new Sumdbmodel(columnTableModel));
			columnTable.setReadonly(true);
			columnTable.addMouseListener(new ColumnClickAdapter());
		}
		// Clearing first keeps a second bind from appending the columns again below the old rows.
		columnTableModel.clearAll();
		for(DBColumnInfo col:this.rptDatamodel.columns){
			String colname=col.getColumnname();
			int newrow=columnTableModel.getRowCount();//当前的行数是插入记录的位置
			// With 3 rows already present, the new row gets index 3, which is the index used by
			// both setItemValue calls.
			columnTableModel.appendRow();
			columnTableModel.setItemValue(newrow,"colname",colname);
			columnTableModel.setItemValue(newrow,"cnname", col.getCnname());
		}
		// One change event after the whole fill makes the table redraw all rows at once.
		columnTable.tableChanged(new TableModelEvent(columnTableModel));
		HashMap<String,String> columnmaps=new HashMap<String,String>();
		columnmaps.put("colname", "colname");columnmaps.put("cnname", "cnname");
		HashMap<String,String> searchcolumns =new HashMap<String,String>();
		// Only the display-name field is given as a search column.
		searchcolumns.put("cnname", "cnname");
		return new SearchablecolumnPane("selectcol",columnTable,columnTableModel,columnmaps,searchcolumns,null);		
	}
	CEditableTable columnTable;
	DBTableModel columnTableModel;
	class ColumnClickAdapter extends  MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			int row=columnTable.getRow();
			// A negative row means the click did not land on a row, so nothing is inserted.
			if(row<0)return;
			String colname=columnTableModel.getItemValue(row,"colname");
			// The name goes in at the caret, or replaces selected text, and focus moves back so
			// the user can keep typing the expression.
			filterExprArea.replaceSelection(colname);
			filterExprArea.requestFocus();
		}
		
	}
}
