/*
 * Modal dialog that edits a CallrptWrap describing a link from a pivot table to another report:
 * link title, link column, target report folder and name, style, and which source column feeds
 * each target report parameter. The constructor builds the form, wires drag-and-drop from the
 * source-column table to the parameter table, then fills everything from rptWrap. Changing the
 * link column rebuilds the source list and swaps the right half of the split pane. Dragging a
 * source row drops "${name}" into the parameter row under the pointer. onOk validates the input
 * and writes it back into rptWrap.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.np.gui.control.CComboBox;
import com.callebex.np.gui.control.CComboBoxModel;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFormlineBreak;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.rptdatamodel.setup.RptsystemParam;
import com.callebex.npserver.databridge.rptdatamodel.wrap.RptparamWrap;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.rptcenter.pivottable.PivotcolumnWrap;
import com.callebex.npserver.rptcenter.pivottable.model.CallrptWrap;
import com.callebex.npserver.rptcenter.pivottable.model.Pivottablemodel;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class CallrptcentsetupDlg extends CDialogOkcancel {

	Pivottablemodel pivotTableModel;
	CallrptWrap rptWrap;

	private CComboBox linkColCombo;
	private CPlainTextField dirField;
	private CPlainTextField rptNameField;
	private DBTableModel paramTableModel;
	private CEditableTable paramTable;

	private DBTableModel srcTableModel;
	private CEditableTable srcTable;
	private CPlainTextField titleField;
	Vector<RptparamWrap> rptParams;
	
	private JSplitPane splitPane;
	private JComboBox styleCombo;
	
	public CallrptcentsetupDlg(Pivottablemodel pivotemodel, CallrptWrap rptwrap, Vector<RptparamWrap> rptParams) {
		// Modal, with no owner frame.
		super((Frame) null, "设置关联报表链接", true);
		this.pivotTableModel = pivotemodel;
		rptWrap = rptwrap;
		this.rptParams = rptParams;
		// Order matters: initLayout creates srcTable and paramTable, which initDragDrop
		// configures, and loadData fills the widgets both create.
		initLayout();
		initDragDrop();
		loadData();

		localCenter();
	}

	void initLayout() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(createMainPanel(), BorderLayout.CENTER);
		c.add(createOkcancelPane(), BorderLayout.SOUTH);
	}

	private Component createMainPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(createLinkPanel(), BorderLayout.NORTH);
		splitPane = createSplitPane();
		p.add(splitPane, BorderLayout.CENTER);
		return p;
	}

	private Component createLinkPanel() {
		JPanel p = new JPanel();
		p.setLayout(new CFormlayout(2, 2));

		p.add(new JLabel("链接标题"));
		Dimension d = new Dimension(150, 27);
		titleField = new CPlainTextField();
		titleField.setPreferredSize(d);
		p.add(titleField);

		p.add(new JLabel("链接列"));
		Vector<DBColumnDisplayInfo> dcs = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo dc;
		dc = new DBColumnDisplayInfo("colname", "varchar");
		dcs.add(dc);
		dc = new DBColumnDisplayInfo("title", "varchar");
		dcs.add(dc);
		DBTableModel tm = new DBTableModel(dcs);
		// Combo rows come from the pivot's row-area columns: the stored value is colname and the
		// displayed text is title.
		for(int i = 0; i < this.pivotTableModel.arearows.size(); i++){
			PivotcolumnWrap pw = this.pivotTableModel.arearows.get(i);
			int row = tm.getRowCount();
			tm.appendRow();
			tm.setItemValue(row, "colname", pw.columnname);
			tm.setItemValue(row, "title", pw.title);
		}
		CComboBoxModel cm = new CComboBoxModel(tm, "colname", "title");
		this.linkColCombo = new CComboBox(cm);
		this.linkColCombo.setPreferredSize(d);
		// Selection changes after this point rebuild the source-column table through
		// ComboItemListener.
		linkColCombo.addItemListener(new ComboItemListener());
		p.add(linkColCombo, new CFormlineBreak());

		p.add(new JLabel("报 表 夹"));
		dirField = new CPlainTextField();
		dirField.setPreferredSize(new Dimension(400,30));
		// Folder and report name are read-only and are set only from rptWrap or by selectReport.
		dirField.setEditable(false);
		p.add(dirField, new CFormlineBreak());
		p.add(new JLabel("报 表 名"));
		rptNameField = new CPlainTextField();
		rptNameField.setPreferredSize(d);
		rptNameField.setEditable(false);
		p.add(rptNameField);
		p.add(new JButton(new AbstractAction("选报表") {
			public void actionPerformed(ActionEvent e) {
				selectReport();
			}
		}), new CFormlineBreak());
		p.add(new JLabel("样 式 名"));
		// Starts empty; loadReport replaces its model with the chosen report's style names.
		styleCombo = new JComboBox(new String[]{});
		p.add(styleCombo, new CFormlineBreak());
		return p;
	}

	JSplitPane createSplitPane() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		
		splitPane.setLeftComponent(createParamPane());
		splitPane.setRightComponent(createSrcPane());
		
		splitPane.setPreferredSize(new Dimension(800, 400));
        // Of the 800-pixel preferred width, 500 goes to the parameter table on the left.
        splitPane.setDividerLocation(500);
        return splitPane;
	}

	private Component createParamPane() {
		Vector<DBColumnDisplayInfo> dcs = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo dc;
		dc = new DBColumnDisplayInfo("paramname", "varchar", "被调用报表参数");
		// Parameter names come from the called report and stay fixed; only srccolname is edited,
		// by typing or by a drop.
		dc.setReadonly(true);
		dc.setTablecolumnwidth(200);
		dcs.add(dc);
		dc = new DBColumnDisplayInfo("srccolname", "varchar", "报表列");
		
		dc.setTablecolumnwidth(200);
		dcs.add(dc);
		paramTableModel = new DBTableModel(dcs);
		Sumdbmodel sm = new Sumdbmodel(paramTableModel);
		paramTable = new CEditableTable(sm);
		JScrollPane sc = new JScrollPane(paramTable);
		return sc;
	}

	
	/**
	 * Opens the report chooser with the current report's id passed to setDenyrptid; on cancel
	 * nothing changes, otherwise the folder, name, parameters and styles are replaced.
	 */
	void selectReport() {
		RptcentHov hov = new RptcentHov(this, "选择调用的报表");
		hov.setDenyrptid(this.rptWrap.rptid);
		hov.pack();
		hov.setVisible(true);
		if (!hov.isOk()) {
			return;
		}
		dirField.setText(hov.getDirpath());
		RptcentWrap rptCenter = hov.getSelectedrpt();
		rptNameField.setText(rptCenter.rptname);
		loadReport(rptCenter);
	}
	void loadReport(RptcentWrap rptCenter) {
		// Rebuilds one row per parameter of the called report, each with an empty srccolname.
		paramTableModel.clearAll();
		for (RptparamWrap pw: rptCenter.rptdatamodel.params) {
			int row = paramTableModel.getRowCount();
			paramTableModel.appendRow();
			paramTableModel.setItemValue(row, "paramname", pw.paramname);
		}
		String[] styleNames = new String[rptCenter.rptstyles.size()];
		for(int i = 0; i < rptCenter.rptstyles.size(); i++){
			styleNames[i] = rptCenter.rptstyles.get(i).stylename;
		}
		DefaultComboBoxModel cm = new DefaultComboBoxModel(styleNames);
		styleCombo.setModel(cm);
		
		// Reapplies saved mappings by parameter name; a saved mapping whose target has no matching
		// parameter is dropped, e.g. saved target "startdate" with source "${date}" fills the
		// "startdate" row only if the new report has that parameter.
		for (Columnassignwrap qw : this.rptWrap.queryinfos) {
			int row = paramTableModel.searchColumnvalue("paramname", qw.targetcolname);
			if (row >= 0) {
				paramTableModel.setItemValue(row, "srccolname", qw.srccolname);
			}
		}
		// Tells the table the whole model changed so the new rows are shown.
		paramTable.tableChanged(new TableModelEvent(paramTableModel));
	}
	/**
	 * dirpath and rptname are read with length(), so they must be non-null; stylename may be null. If the
	 * download fails, the method returns before the style is selected.
	 */
	void loadData() {
		titleField.setText(rptWrap.title);
		// The link column is selected only when one was saved.
		if(rptWrap.linkcolname != null && rptWrap.linkcolname.length() > 0){
			linkColCombo.setValue(rptWrap.linkcolname);
		}
		
		dirField.setText(rptWrap.dirpath);
		rptNameField.setText(rptWrap.rptname);
		// A download is attempted only when both folder and report name are non-empty, so a new
		// link opens with an empty parameter table.
		if (rptWrap.dirpath.length() > 0 && rptWrap.rptname.length() > 0) {
			RptcentWrap rptCenter = RptcentWrap.downloadRpt(rptWrap.dirpath, rptWrap.rptname);
			if(rptCenter == null){
				this.errorMessage("错误", "下载报表失败");
				return ;
			}
			loadReport(rptCenter);
		}
		// Runs after loadReport so the style combo already holds the report's style names.
		if(rptWrap.stylename != null && rptWrap.stylename.length() > 0){
			this.styleCombo.setSelectedItem(rptWrap.stylename);
		}
	}

	
	void initDragDrop() {
		// srcTable is the drag source and paramTable the drop target; both share one handler,
		// which tells them apart by component.
		srcTable.setDragEnabled(true);

		paramTable.setDropMode(DropMode.INSERT);

		ColumnTransferHandler tr = new ColumnTransferHandler();
		srcTable.setTransferHandler(tr);
		paramTable.setTransferHandler(tr);
	}

	/**
	 * Moves a column reference, as text, from srcTable into the srccolname cell of a paramTable
	 * row.
	 */
	class ColumnTransferHandler extends TransferHandler {
		
		public boolean importData(TransferSupport support) {
			// Drops anywhere but paramTable are refused.
			if (!(support.getComponent() == paramTable)) {
				return false;
			}
			Transferable t = support.getTransferable();
			String text;
			try {
				text = (String) t.getTransferData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			DropLocation loc = support.getDropLocation();
			Point pt = loc.getDropPoint();
			// The drop overwrites the existing row under the drop point; a point outside the rows
			// is refused and no row is inserted.
			int row = paramTable.rowAtPoint(pt);
			if(row < 0 || row >= paramTableModel.getRowCount()){
				return false;
			}
			paramTableModel.setItemValue(row, "srccolname", text);
			paramTable.tableChanged(new TableModelEvent(paramTableModel, row));
			
			return true;
		}

		/**
		 * Accepts every drag; the filtering happens in importData.
		 */
		public boolean canImport(TransferSupport support) {
			return true;
		}

		public int getSourceActions(JComponent c) {
			// Ends any editing in paramTable as a drag starts, and offers copy only.
			paramTable.stopEdit();
			return TransferHandler.COPY;
		}

		protected Transferable createTransferable(JComponent c) {
			Transferable trans = null;
			if (c == srcTable) {
				// Uses srcTable's current row, e.g. srccolname "deptno" becomes "${deptno}"; with
				// no current row, or for another component, null is returned and nothing is
				// dragged.
				int row = srcTable.getRow();
				if (row >= 0) {
					String s = srcTableModel.getItemValue(row, "srccolname");
					String qq = "${"+s+"}";
					return new StringSelection(qq);
				}
			}
			return trans;
		}
	}

	@Override
	protected void onOk() {
		// Checks run in order (title, report name, link column); each failure warns and returns
		// without closing, and any field already written to rptWrap stays written.
		this.rptWrap.title = this.titleField.getText().trim();
		if (rptWrap.title.length() == 0) {
			CMessageDialog.errorMessage(this, "警告", "必须输入链接标题");
			return;
		}
		rptWrap.dirpath = this.dirField.getText();
		rptWrap.rptname = this.rptNameField.getText();
		if (rptWrap.rptname == null || rptWrap.rptname.length() == 0) {
			CMessageDialog.errorMessage(this, "警告", "必须选择调用的报表");
			return;
		}
		rptWrap.linkcolname = linkColCombo.getValue();
		if(rptWrap.linkcolname == null || rptWrap.linkcolname.length() == 0){
			CMessageDialog.errorMessage(this, "警告", "必须选择显示链接的列");
			return;
		}
		// Ends editing before the rows are read.
		this.paramTable.stopEdit();
		// queryinfos is rebuilt from scratch, keeping only rows whose trimmed srccolname is
		// non-empty.
		rptWrap.queryinfos.clear();
		for (int i = 0; i < paramTableModel.getRowCount(); i++) {
			String paramname = paramTableModel.getItemValue(i, "paramname");
			String colname = paramTableModel.getItemValue(i, "srccolname").trim();
			if (colname.length() > 0) {
				Columnassignwrap qw = new Columnassignwrap();
				rptWrap.queryinfos.add(qw);
				qw.targetcolname = paramname;
				qw.srccolname = colname;
			}
		}
		// Null when the style combo is empty.
		rptWrap.stylename = (String) this.styleCombo.getSelectedItem();
		
		super.onOk();
	}

	/**
	 * Rebuilds srcTable on each selection change, in three groups: pivot row columns, query
	 * parameters, then system parameters.
	 */
	class ComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			
			String scol = linkColCombo.getValue();
			srcTableModel.clearAll();
			// pivot row columns up to and including the link column
			for(PivotcolumnWrap pw: pivotTableModel.arearows){
				int row = srcTableModel.getRowCount();
				srcTableModel.appendRow();
				srcTableModel.setItemValue(row, "srccolname", pw.columnname);
				srcTableModel.setItemValue(row, "title", pw.title);
				srcTableModel.setItemValue(row, "coltype", pw.coltype);
				// If scol matches no column, all row-area columns are listed, e.g. columns a, b, c
				// with link column b list only a and b.
				if(pw.columnname.equals(scol)){
					break;
				}
			}
			// Each query parameter of the calling report is listed as "查询条件." plus its name, with
			// its own type.
			for(RptparamWrap rw: rptParams){
				int row = srcTableModel.getRowCount();
				srcTableModel.appendRow();
				srcTableModel.setItemValue(row, "srccolname", "查询条件."+rw.paramname);
				srcTableModel.setItemValue(row, "title", "查询条件."+rw.paramname);
				srcTableModel.setItemValue(row, "coltype", rw.paramtype);
			}
			// System parameters are listed as "系统参数." plus the name, always typed varchar.
			for (String scolname : RptsystemParam.systemparams) {
				String names = "系统参数." + scolname;
				int row = srcTableModel.getRowCount();
				srcTableModel.appendRow();
				srcTableModel.setItemValue(row, "srccolname", names);
				srcTableModel.setItemValue(row, "title", names);
				srcTableModel.setItemValue(row, "coltype", "varchar");
			}
			
			srcTable.tableChanged(new TableModelEvent(srcTableModel));
			// A new search pane replaces the right side; the divider position is saved and
			// restored around the swap.
			SearchablecolumnPane p = createSearchPane();
			int divi = splitPane.getDividerLocation();
			splitPane.setRightComponent(p);
			splitPane.setDividerLocation(divi);
		}
	}

	/**
	 * Both the code-column map and the name-column map include srccolname; the name map also
	 * includes title.
	 */
	private SearchablecolumnPane createSearchPane() {
		HashMap<String, String> codecolnames = new HashMap<>();
		codecolnames.put("srccolname", "srccolname");

		HashMap<String, String> nameColnames = new HashMap<>();
		nameColnames.put("srccolname", "srccolname");
		nameColnames.put("title", "title");

		// No select callback is given to the search pane.
		com.callebex.npserver.databridge.setup.SearchablecolCallback rptColnames = null;
		
		SearchablecolumnPane sp = new SearchablecolumnPane("tablerpt", srcTable, srcTableModel, codecolnames,
				nameColnames, rptColnames);
		return sp;
	}
	/**
	 * Builds the read-only source table with three columns and returns it wrapped in a search
	 * pane; its rows are filled only by ComboItemListener.
	 */
	private Component createSrcPane() {
		
		Vector<DBColumnDisplayInfo> dcs = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo dc;
		dc = new DBColumnDisplayInfo("srccolname", "varchar", "报表列名");
		dc.setTablecolumnwidth(200);
		dcs.add(dc);
		dc = new DBColumnDisplayInfo("title", "varchar", "报表列中文");
		dcs.add(dc);
		dc = new DBColumnDisplayInfo("coltype", "varchar", "列类型");
		dcs.add(dc);
		srcTableModel = new DBTableModel(dcs);
		Sumdbmodel sm = new Sumdbmodel(srcTableModel);
		srcTable = new CEditableTable(sm);
		srcTable.setReadonly(true);
		return this.createSearchPane();
	}

}
