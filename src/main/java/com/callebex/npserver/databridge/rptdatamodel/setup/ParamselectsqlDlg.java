/*
 * Modal OK/cancel dialog for editing a select statement. The starting SQL sits in a text area
 * beside a searchable list of placeholders. Clicking a placeholder inserts it into the text, and
 * getExpr returns the edited statement.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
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

public class ParamselectsqlDlg extends CDialogOkcancel {

	DatabridgerptdatamodelWrap wrap;
	
	String selectSql;

	private JTextArea sqlArea;

	private DBTableModel paramModel;

	private CEditableTable paramTable;
	
	public ParamselectsqlDlg(DatabridgerptdatamodelWrap rptdatamodel,String selectsql) throws HeadlessException {
		super((Frame) null, "设置生成条件select语句", true);
		this.wrap = rptdatamodel;
		this.selectSql = selectsql;
		buildLayout();
		localCenter();
	}
	
	void buildLayout(){
		Container con = this.getContentPane(); 
		con.setLayout(new BorderLayout());
		
		JSplitPane splitpane = new JSplitPane();
				
		con.add(splitpane,BorderLayout.CENTER);
		sqlArea = new JTextArea();
		sqlArea.setText(selectSql);

		sqlArea.setAutoscrolls(true);
		sqlArea.setWrapStyleWord(true);

		JScrollPane jp = new JScrollPane(sqlArea);
		jp.setPreferredSize(new Dimension(500,300));

		splitpane.setLeftComponent(jp);
		
		splitpane.setRightComponent(createParamPane());
		
		splitpane.setDividerLocation(500);
		
		
		con.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	
	/**
	 * Lists placeholders first for report parameters whose inputmethod matches either of two fixed
	 * values, then for every name in RptsystemParam.systemparams. For example, parameter dept
	 * becomes "${条件.dept}". The same map is passed for both search and display columns.
	 */
	JPanel createParamPane(){

		Vector columns = new Vector();
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("paramname","varchar","参数名");
		colinfo.setTablecolumnwidth(250);
		colinfo.setUppercase(true);
		columns.add(colinfo);
		paramModel= new DBTableModel(columns);
		paramTable = new CEditableTable(new Sumdbmodel(paramModel));
		paramTable.setReadonly(true);
		paramTable.addMouseListener(new ParamClickListener());
		for (RptparamWrap item:wrap.params){
			if (item.inputmethod.equals("手工输入")||item.inputmethod.equals("系统参数")){
				int newrow = paramModel.getRowCount();
				paramModel.appendRow();
				paramModel.setItemValue(newrow, "paramname","${条件."+ item.paramname+"}");
			}
		}
		for (String  sysitem:RptsystemParam.systemparams){
			int newrow = paramModel.getRowCount();
			paramModel.appendRow();
			paramModel.setItemValue(newrow, "paramname","${系统."+ sysitem+"}");		
		}
		HashMap cols = new HashMap();
		cols.put("paramname", "paramname");
		
		SearchablecolumnPane pan = new SearchablecolumnPane("trancodecol",paramTable,paramModel,
				cols,cols,null);
		return pan;
	}
	
	/**
	 * 点击参数时，将参数名插入到SQL编辑区的光标处
	 */
	class ParamClickListener extends MouseAdapter{

		@Override
		public void mouseClicked(MouseEvent e) {
			
			// Uses the table's current row, so a click that leaves no current row inserts nothing.
			int row = paramTable.getRow();
			if (row<0)
				return  ;
			String paramname = paramModel.getItemValue(row, "paramname");	
			// Any selected SQL text is replaced; with no selection the name goes in at the caret.
			// Focus then goes back to the text area so typing can continue.
			sqlArea.replaceSelection(paramname); 
			sqlArea.requestFocus();
		}
	}
	
	/**
	 * Leading and trailing whitespace is trimmed from the returned statement.
	 */
	public String getExpr(){
		return sqlArea.getText().trim();
		
	}
}
