/*
 * Lists the pivot model's call-operation links in a read-only table of title, link column and op
 * id, and lets the user add, modify or delete them. The table rows are copies of calloplinks.
 * Modify and delete find the matching Callopwrap again by comparing all three values. Adding edits
 * a new Callopwrap in CalloplinksetupDlg, appends it on OK and assigns the list to the report's
 * named style. Modify and add dispose this dialog, while delete keeps it open and updates the
 * model list and the table row together.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.rptcenter.pivottable.model.Callopwrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

/**
 * 用于列出现有数据透视表配置的动作创建外部功能调用链接的集合
 *	
 */
public class ListcalloplinkDlg extends CDialogOkcancel {

	private DBTableModel tableModel;
	private CEditableTable table;
	Pivottablemodel pivotModel;
	RptcentWrap rptCent;
	String styleName = "";
	/**
	 * 初始化对话框
	 */
	public ListcalloplinkDlg(Frame frm,Pivottablemodel pivottable,RptcentWrap rptcent,String stylename) {
		super(frm, "调用功能链接", true);
		this.pivotModel = pivottable;
		this.rptCent = rptcent;
		this.styleName = stylename;
		initLayout();
		// Must run after initLayout, because createTablePane creates the tableModel and table that
		// fillTable uses.
		fillTable();
		localCenter();
	}

	void initLayout(){
		Container contentpane = this.getContentPane();
		contentpane.setLayout(new BorderLayout());
		contentpane.add(createTablePane(),BorderLayout.CENTER);
		contentpane.add(createOkcancelPane(),BorderLayout.SOUTH);
	}
	
	JComponent createTablePane() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo caption = new DBColumnDisplayInfo("linktitle", "varchar", "链接名");
		caption.setTablecolumnwidth(200);
		cols.add(caption);
		DBColumnDisplayInfo itemvalue = new DBColumnDisplayInfo("linkcolname", "varchar", "链接所在列");
		itemvalue.setTablecolumnwidth(200);
		cols.add(itemvalue);
		DBColumnDisplayInfo itemdesc = new DBColumnDisplayInfo("opid", "number", "调用功能ID");
		cols.add(itemdesc);		
		tableModel = new DBTableModel(cols);
		// The table shows a Sumdbmodel wrapped around tableModel, so changes to tableModel need
		// table.tableChanged before they show.
		Sumdbmodel sumtable = new Sumdbmodel(tableModel);
		table = new CEditableTable(sumtable);
		table.setReadonly(true);
		return new JScrollPane(table);
	}
	
	/**
	 * Fixed size that pack uses for the dialog.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(500, 300);
	}
	void fillTable() {
		tableModel.clearAll();

		// One row per link in list order; the row index is the row count read before the append.
		for(Callopwrap clp:pivotModel.calloplinks) {
			int row = tableModel.getRowCount();
			tableModel.appendRow();
			tableModel.setItemValue(row, "linktitle", clp.title);
			tableModel.setItemValue(row, "linkcolname", clp.linkcolname);
			tableModel.setItemValue(row, "opid", clp.callopid);
		}
		table.tableChanged(new TableModelEvent(tableModel));
		// Selects the first row when one exists, so modify and delete act on it without a click.
		if(tableModel.getRowCount()>0){
			table.changeSelection(0, 0, false, false);
		}
		table.addMouseListener(new TableMouseListener());
	}
	@Override
	protected JPanel createOkcancelPane() {
		JPanel btnpanel = new JPanel();
		btnpanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		btnpanel.add(new JButton(new AbstractAction("新增链接"){
			@Override
			public void actionPerformed(ActionEvent e) {
				addLink();
			}
		}));
		btnpanel.add(new JButton(new AbstractAction("修改链接"){
			@Override
			public void actionPerformed(ActionEvent e) {
				modifyLink();
			}
		}));
		
		btnpanel.add(new JButton(new AbstractAction("关闭"){
			@Override
			public void actionPerformed(ActionEvent e) {
				 dispose();
			}
		}));
		btnpanel.add(Box.createHorizontalStrut(30));
		btnpanel.add(new JButton(new AbstractAction("删除链接"){
			@Override
			public void actionPerformed(ActionEvent e) {
				 deleteLink();
			}
		}));
		return btnpanel;
	}
	/**
	 * 修改选中的调用功能链接项
	 */
	protected void modifyLink(){	
		// A negative row means nothing is selected.
		int row = table.getRow();
		if(row<0) return;
		String linktitle = tableModel.getItemValue(row, "linktitle");
		String linkcolname = tableModel.getItemValue(row, "linkcolname");
		String linkopid = tableModel.getItemValue(row, "opid");
		Callopwrap calop = null;
		for(int i=0;i<pivotModel.calloplinks.size();i++) {
			Callopwrap clp = pivotModel.calloplinks.get(i);
			// The first link whose op id, title and column all equal the row's values is used;
			// among identical links, the earliest one is edited.
			if(clp.callopid.equals(linkopid)&&clp.title.equals(linktitle)&&clp.linkcolname.equals(linkcolname)) {
				calop = clp;
				break;
			}
		}
		if(calop==null) {
			return;
		}
		// The setup dialog edits calop in place using the report's parameters. This dialog is then
		// disposed whatever the outcome.
		CalloplinksetupDlg dlg = new CalloplinksetupDlg(this.pivotModel,calop,this.rptCent.rptdatamodel.params);
		dlg.pack();
		dlg.setVisible(true);
		dispose();
	}
	
	
	class TableMouseListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click has the same effect as the modify button.
			if(e.getClickCount()>1) {
				modifyLink();
			}
		}
	}
	
	/**
	 * 删除对应的调用功能链接项
	 */
	void deleteLink() {
		int row = table.getRow();
		if(row<0) return;
		String linktitle = tableModel.getItemValue(row, "linktitle");
		String linkcolname = tableModel.getItemValue(row, "linkcolname");
		String linkopid = tableModel.getItemValue(row, "opid");
		for(int i=0;i<pivotModel.calloplinks.size();i++) {
			Callopwrap clp = pivotModel.calloplinks.get(i);
			if(clp.callopid.equals(linkopid)&&clp.title.equals(linktitle)&&clp.linkcolname.equals(linkcolname)) {
				// Confirmation is asked only once a match is found. Declining leaves both the list
				// and the table unchanged.
				if(!YesnoDialog.yesno("警告", "确定删除？")) return;
				// Removes the list entry and the table row together, so the table keeps matching
				// the list.
				pivotModel.calloplinks.remove(i);
				tableModel.removeRow(row);
				table.tableChanged(new TableModelEvent(tableModel));
				break;
			}
		}
	}
	
	/**
	 * 添加一个对应的调用功能链接项
	 */
	void addLink() {
		// This dialog closes before the setup dialog opens. Only on OK is the new link appended,
		// the same list object assigned to the style named styleName, and the table refilled.
		dispose();
		Callopwrap calop = new Callopwrap();
		CalloplinksetupDlg dlg = new CalloplinksetupDlg(this.pivotModel,calop,this.rptCent.rptdatamodel.params);
		dlg.pack();
		dlg.setVisible(true);
		if(dlg.isOk()) {
			pivotModel.calloplinks.add(calop);
			rptCent.getStyle(this.styleName).pivotmodelwrap.calloplinks = pivotModel.calloplinks;
			fillTable();
		}
		
	}

}
