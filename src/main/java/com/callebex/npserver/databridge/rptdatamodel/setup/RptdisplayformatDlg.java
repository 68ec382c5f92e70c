/*
 * Modal dialog for editing a column's display format. Its text area starts with the current
 * format, and a read-only list of preset patterns sits beside it. The presets are date/time
 * patterns when the column type is "date" and number patterns otherwise. Clicking a preset inserts
 * it at the text area's caret, replacing any selected text. After the dialog closes, getExpr
 * returns the edited text.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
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

public class RptdisplayformatDlg extends CDialogOkcancel
{
	DatabridgerptdatamodelWrap rptDataModel;
	String colType;
	String displayFormat;
	private JTextArea exprArea;
	private DBTableModel formatModel;
	private CEditableTable formatTable;
	/**
	 * Builds the layout before localCenter so the dialog is centred at its final size.
	 */
	public RptdisplayformatDlg(DatabridgerptdatamodelWrap rptdatamodel,String coltype, String displayformat)
	throws HeadlessException
	{
		super((Frame) null, "设置显示格式", true);
		rptDataModel = rptdatamodel;
		colType = coltype;
		displayFormat = displayformat;
		initLayout();
		localCenter();
	}
	void initLayout()
	{
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		JSplitPane splitPane = new JSplitPane();
		contentPane.add(splitPane, BorderLayout.CENTER);
		
		exprArea = new JTextArea();
		exprArea.setText(displayFormat);
		exprArea.setAutoscrolls(true);
		exprArea.setWrapStyleWord(true);

		JScrollPane exprPane=new JScrollPane(exprArea);
		exprPane.setPreferredSize(new Dimension(500,300));
		splitPane.setLeftComponent(exprPane);
		
		splitPane.setRightComponent(createFormatPane());
		splitPane.setDividerLocation(500);
		
		contentPane.add(createOkcancelPane(), BorderLayout.SOUTH);
	}
	
	JPanel createFormatPane()
	{
		Vector<DBColumnDisplayInfo> planInfo = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo colinfo = null;

		colinfo = new DBColumnDisplayInfo("displayformat", "varchar", "显示格式");
		colinfo.setTablecolumnwidth(250);
		colinfo.setUppercase(true);
		planInfo.add(colinfo);
		formatModel = new DBTableModel(planInfo);
		formatTable = new CEditableTable(new Sumdbmodel(formatModel));
		formatTable.setReadonly(true);
		
		formatTable.addMouseListener(new FormatClickListener());
		
		int row = 0;
		
		
		// The type is compared exactly, so only "date" gets the date/time presets; every other
		// type gets the number presets.
		if (colType.equals("date"))
		{
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","yyyy-MM-dd HH:mm:ss");
			
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","yyyy-MM-dd");
			
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","HH:mm:ss");
			
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","yyyy-MM");
			
		}else
		{
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","0");
			
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","0.00");
			
			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","#,##0");
			

			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","#,##0.00");
			

			row = formatModel.getRowCount();
			formatModel.appendRow();
			formatModel.setItemValue(row,"displayformat","0.00%");
			
		}
		
		

		HashMap map = new HashMap();
		map.put("displayformat", "displayformat");
		
		return new SearchablecolumnPane("calcexpr",
										formatTable,
										formatModel,
										map,
										map,
										null
				);
		
	}
	
	/**
	 * Any click on a row inserts its pattern, so clicking several presets in turn builds them up
	 * in the text area.
	 */
	class FormatClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent evt)
		{
			int row  = formatTable.getRow();
			if (row>=0)
			{
				String txt = formatModel.getItemValue(row,"displayformat");
				// With no selection, replaceSelection inserts at the caret; otherwise it
				// overwrites the selected text.
				exprArea.replaceSelection(txt);
				// Returns focus to the text area so the user can keep typing after the inserted
				// pattern.
				exprArea.requestFocus();
			}
			
		}
	}
	
	
	/**
	 * Leading and trailing whitespace is trimmed, so a blank entry comes back as an empty string.
	 */
	public String getExpr()
	{
		return exprArea.getText().trim();
	}
	
	
	
	
	

}
