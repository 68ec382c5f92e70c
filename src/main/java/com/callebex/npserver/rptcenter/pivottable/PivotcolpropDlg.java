/*
 * Modal dialog that edits one PivotcolumnWrap: which aggregates to compute, its sort order and a
 * value filter. The constructor first builds the widgets, then loadFromColumn fills the checkboxes
 * and radios, then drag and drop is wired onto the two tables. That order matters because each
 * step uses widgets the step before created. The filter is edited by dragging values between a
 * left table of current filter values, seeded from filtermap, and a right searchable list of the
 * column's values; ColumnDragHandler carries the rows as JSON strings. Only the OK button writes
 * back, through applyToColumn, and isFilterchanged reports whether the filter was touched.
 */
package com.callebex.npserver.rptcenter.pivottable;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.rptcenter.pivottable.model.PivotcolFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;

public class PivotcolpropDlg extends CDialogOkcancel {

	/**
	 * The column being edited; applyToColumn overwrites its fields in place, so the caller sees
	 * the edits on the same object.
	 */
	PivotcolumnWrap pivotColumn = null;
	/**
	 * Values offered in the right-hand list; each becomes one row of listModel when the list panel
	 * is built.
	 */
	Vector<String> colValues;
	private JCheckBox sumCheck;
	private JCheckBox avgCheck;
	private JCheckBox maxCheck;
	private JCheckBox minCheck;
	private DBTableModel filterModel;
	private CEditableTable filterTable;
	private DBTableModel listModel;
	private CEditableTable listTable;
	private JCheckBox filterCheck;
	/**
	 * Set by a drag between the tables or by a filter checkbox flip in applyToColumn; cleared by
	 * loadFromColumn; read through isFilterchanged.
	 */
	boolean changed = false;
	/**
	 * Key list for filterModel's index; the same array builds it, extends it per new row and
	 * rebuilds it, and ColumnValueFilter searches that index.
	 */
	String[] indexColumns = new String[] { "colname" };
	private JRadioButton noSortRadio;
	private JRadioButton ascRadio;
	private JRadioButton descRadio;

	/**
	 * When false the sort radios are still created and grouped but not shown, so loadFromColumn
	 * still selects one and applyToColumn writes back asc, desc or the empty string as it was
	 * loaded.
	 */
	boolean showSortButtons =false;
	public PivotcolpropDlg(String dlgtitle,PivotcolumnWrap pivotcol,
			Vector<String> colvalues,boolean showsortbutton) {
		super((Frame) null, dlgtitle, true);
		pivotColumn = pivotcol;
		colValues = colvalues;
		showSortButtons =showsortbutton;
		buildLayout();
		loadFromColumn();
		setupDragDrop();
	}

	/**
	 * Copies the aggregate flags, filter switch and sort order into the widgets. Filter values are
	 * not handled here because createFilterTable already seeded filterModel from filtermap. Any
	 * sortmethod other than asc or desc selects the no-sort radio.
	 */
	void loadFromColumn() {
		// Set sum part
		sumCheck.setSelected(pivotColumn.calcsum);
		avgCheck.setSelected(pivotColumn.calcavg);
		maxCheck.setSelected(pivotColumn.calcmax);
		minCheck.setSelected(pivotColumn.calcmin);

		filterCheck.setSelected(pivotColumn.usefilter);
		changed = false;
		if (pivotColumn.sortmethod.equals("asc")) {
			ascRadio.setSelected(true);
		}
		else if (pivotColumn.sortmethod.equals("desc")) {
			descRadio.setSelected(true);
		}
		else {
			noSortRadio.setSelected(true);
		}
	}

	/**
	 * Runs only from the OK button. Writes the widget states back into pivotColumn, with the sort
	 * radios mapped to "asc", "desc" or the empty string.
	 */
	void applyToColumn() {
		// Apply sum part
		pivotColumn.calcsum = sumCheck.isSelected();
		pivotColumn.calcavg = avgCheck.isSelected();
		pivotColumn.calcmax = maxCheck.isSelected();
		pivotColumn.calcmin = minCheck.isSelected();

		if (noSortRadio.isSelected()) {
			pivotColumn.sortmethod = "";
		}
		else if (ascRadio.isSelected()) {
			pivotColumn.sortmethod = "asc";
		}
		else if (descRadio.isSelected()) {
			pivotColumn.sortmethod = "desc";
		}
		else {
			pivotColumn.sortmethod = "";
		}
		
		// Only a real flip of the checkbox marks the filter as changed.
		if (pivotColumn.usefilter != filterCheck.isSelected()) {
			pivotColumn.usefilter = filterCheck.isSelected();
			changed = true;
		}
		// filtermap is rebuilt from scratch with each filter row as both key and value, since
		// PivotcolumnWrap.filter tests only for a non-null mapping; duplicate values collapse into
		// one key.
		pivotColumn.filtermap.clear();
		for (int i = 0; i < filterModel.getRowCount(); i++) {
			String v =filterModel.getItemValue(i,"colname");
			pivotColumn.filtermap.put(v,v);
		}

	}

	void buildLayout() {
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(createMainPanel(), BorderLayout.CENTER);
		content.add(createButtonPanel(), BorderLayout.SOUTH);
	}

	JPanel createMainPanel() {
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.Y_AXIS));
		mainpanel.add(createCalcPanel());
		mainpanel.add(createSortPanel());
		mainpanel.add(createFilterPanel());
		return mainpanel;
	}
	JPanel createCalcPanel(){
		JPanel sumpanel = new JPanel();
		sumpanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		sumCheck = new JCheckBox("合计");
		sumpanel.add(sumCheck);

		avgCheck = new JCheckBox("平均");
		sumpanel.add(avgCheck);

		maxCheck = new JCheckBox("最大");
		sumpanel.add(maxCheck);

		minCheck = new JCheckBox("最小");
		sumpanel.add(minCheck);
		return sumpanel;
	}
	private Component createButtonPanel() {
		// Build buttons panel
		JPanel buttonspanel = new JPanel();
		buttonspanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonspanel.add(new JButton(new AbstractAction("确定") {
			public void actionPerformed(ActionEvent e) {
				applyToColumn();
				ok = true;
				PivotcolpropDlg.this.dispose();
			}
		}));

		buttonspanel.add(new JButton(new AbstractAction("取消") {
			public void actionPerformed(ActionEvent e) {
				ok = false;
				PivotcolpropDlg.this.dispose();
			}
		}));

		return buttonspanel;
	}

	/**
	 * Filter checkbox on top, filter table on the left and value list on the right of a split
	 * pane; the divider at 200 matches the left table's 200-wide column.
	 */
	JPanel createFilterPanel() {
		JPanel filterpanel = new JPanel();
		filterpanel.setLayout(new BorderLayout());
		filterCheck = new JCheckBox("启用过滤。将右边列拖到左边搜索值");
		filterpanel.add(filterCheck,BorderLayout.NORTH);
		JSplitPane splitpane = new JSplitPane();
		filterpanel.add(splitpane,BorderLayout.CENTER);

		splitpane.setLeftComponent(createFilterTable());
		splitpane.setRightComponent(createListPanel());
		filterpanel.setPreferredSize(new Dimension(450,400));
		splitpane.setDividerLocation(200);
		return filterpanel;
	}
	
	/**
	 * Builds the one-column filter table from the keys of pivotColumn.filtermap, sorts it
	 * ascending, then indexes colname so lookups by value work.
	 */
	private Component createFilterTable() {
		Vector<DBColumnDisplayInfo> tablecolumns = new Vector();

		DBColumnDisplayInfo displayInfo;

		displayInfo = new DBColumnDisplayInfo("colname", "varchar", "过滤值");
		displayInfo.setTablecolumnwidth(200);
		tablecolumns.add(displayInfo);

		filterModel = new DBTableModel(tablecolumns);
		for (String k : pivotColumn.filtermap.keySet()) {
			int row = filterModel.getRowCount();
			filterModel.appendRow();
			filterModel.setItemValue(row, "colname",k);
		}
		// A sort failure is only printed; the table then shows the values in HashMap order.
		try {
			filterModel.sort("colname:asc");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The index must exist before ColumnValueFilter or importData search it.
		filterModel.createIndex(indexColumns);

		Sumdbmodel filtertablemodel = new Sumdbmodel(filterModel);

		filterTable = new CEditableTable(filtertablemodel);
		// Read-only, so rows change only through drag and drop.
		filterTable.setReadonly(true);
		filterTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return new JScrollPane(filterTable);
	}
	/**
	 * Builds the right-hand list from colValues in their given order, wrapped in a
	 * SearchablecolumnPane over the colname column.
	 */
	private Component createListPanel() {
		Vector<DBColumnDisplayInfo> tablecolumns = new Vector();

		DBColumnDisplayInfo displayInfo;

		displayInfo = new DBColumnDisplayInfo("colname", "varchar", "列值");
		displayInfo.setTablecolumnwidth(200);
		tablecolumns.add(displayInfo);

		listModel = new DBTableModel(tablecolumns);
		for (String k : colValues) {
			int row = listModel.getRowCount();
			listModel.appendRow();
		    listModel.setItemValue(row, "colname",k);
		}

		Sumdbmodel listtablemodel = new Sumdbmodel(listModel);

		listTable = new CEditableTable(listtablemodel);
		listTable.setReadonly(true);
		listTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		HashMap<String, String> classDisplayMap = new HashMap();
		classDisplayMap.put("colname", "colname");
		SearchablecolumnPane pane =new SearchablecolumnPane("filter",listTable,listModel, classDisplayMap, classDisplayMap, null);
		// ColumnValueFilter returns true only for values that have no row in filterModel's index.
		pane.setValuefilter(new ColumnValueFilter());
		return pane;
	}
	
	/**
	 * Both tables share one handler, which tells source from target by comparing components with
	 * listTable and filterTable. Both tables must already exist, so this runs after buildLayout.
	 */
	void setupDragDrop() {
		ColumnDragHandler dragHandler = new ColumnDragHandler();

		listTable.setDragEnabled(true);
		filterTable.setDragEnabled(true);

		listTable.setDropMode(DropMode.INSERT);
		filterTable.setDropMode(DropMode.INSERT);
		listTable.setFillsViewportHeight(true);
		filterTable.setFillsViewportHeight(true);
		listTable.setTransferHandler(dragHandler);
		filterTable.setTransferHandler(dragHandler);
	}

	/**
	 * createTransferable packs the selected rows as a JSON TranArray tagged with the source table,
	 * and importData unpacks it on the drop target. A drop onto the table the rows came from
	 * changes nothing but still returns true.
	 */
	class ColumnDragHandler extends TransferHandler {
		/**
		 * Ends any edit on the filter table before a drag starts; only moves are offered.
		 */
		public int getSourceActions(JComponent c) {
			filterTable.stopEdit();
			return MOVE;
		}

		public boolean importData(TransferSupport support) {

			try {
				String data = (String) support.getTransferable().getTransferData(
						DataFlavor.stringFlavor);
				Gson gson = new Gson();
				TranArray tranarray = gson.fromJson(data, TranArray.class);

				CEditableTable tablecol = (CEditableTable) support.getComponent();
				DBTableModel model = ((Sumdbmodel) tablecol.getModel()).getDbmodel();
				String target = tranarray.target;
				// List to filter: each dragged value leaves the list and joins the filter unless
				// it is already there.
				if (tablecol == filterTable && target.equals("tablelistcol")) {
					for (Tranwrap tranwrap:tranarray.items) {
						int row =filterModel.searchColumnvalue("colname", tranwrap.colname);
			 
						// Rows are only flagged here and removed by clearDeleted after the loop,
						// so srcrow values taken at drag time still match rows while the loop
						// runs. The flag comes before the duplicate check, so a value already in
						// the filter still leaves the list.
						listModel.getRecordThunk(tranwrap.srcrow).setDbdeleted(1);
						
						if (row >=0) 
							continue ;
						
						row  =filterModel.getRowCount() ;
						filterModel.appendRow();
						filterModel.setItemValue(row, "colname", tranwrap.colname);
						// Indexes just the new row so ColumnValueFilter sees it at once.
						filterModel.createIndex(indexColumns,row);
						filterTable.tableChanged(new TableModelEvent(filterModel));
						filterTable.changeSelection(row, 0, false, false);
						changed = true;
						
						// Dragging a value into the filter switches filtering on.
						filterCheck.setSelected(true);
					}
					listModel.clearDeleted();
					listTable.tableChanged(new TableModelEvent(listModel));

				}

				else if (tablecol == listTable && target.equals("tablefiltercol")) {
					for (Tranwrap tranwrap:tranarray.items) {
						filterModel.getRecordThunk(tranwrap.srcrow).setDbdeleted(1);
						changed = true;
						
						int row=  listModel.getRowCount();
						listModel.appendRow();
						 listModel.setItemValue(row, "colname", tranwrap.colname);
					}
					
					filterModel.clearDeleted();
					// Rebuilt in full after rows are removed, so the index no longer lists the
					// dropped values.
					filterModel.createIndex(indexColumns);
					filterTable.tableChanged(new TableModelEvent(filterModel));
					 
					listModel.sort("colname:asc");
					listTable.tableChanged(new TableModelEvent(listModel));
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Every drop is accepted; importData decides which moves apply.
		 */
		public boolean canImport(TransferHandler.TransferSupport support) {
			return true;
		}

		public boolean canImport(JComponent c, DataFlavor[] transferFlavors) {
			return true;
		}

		/**
		 * Selecting list rows 0 and 2 yields target "tablelistcol" with two items whose srcrow
		 * values are 0 and 2. Returns null, so no drag starts, when nothing is selected or the
		 * component is neither table.
		 */
		protected Transferable createTransferable(JComponent c) {
			CEditableTable table = (CEditableTable) c;
			int selrows[] = table.getSelectedRows();
			if (selrows == null || selrows.length == 0)
				return null;
			DBTableModel model = ((Sumdbmodel) table.getModel()).getDbmodel();
			TranArray tranarray = new TranArray();
			if (c == listTable)
				tranarray.target = "tablelistcol";
			else if (c == filterTable)
				tranarray.target = "tablefiltercol";
			else
				return null;

			for (int i = 0; i < selrows.length; i++) {
				int row = selrows[i];
				Tranwrap tranwrap = new Tranwrap();
				tranarray.items.add(tranwrap);
				tranwrap.colname = model.getItemValue(row, "colname");
				tranwrap.srcrow = row;
			}
			return new StringSelection(tranarray.toGson());
		}

		protected void exportDone(JComponent source, Transferable data, int action) {
			super.exportDone(source, data, action);
		}
	}

	/**
	 * One dragged value and its row in the source model.
	 */
	public static class Tranwrap {
		public String colname;
		public int srcrow;


	}

	/**
	 * Payload of one drag; target holds the tag of the table the drag came from.
	 */
	public static class TranArray {
		String target = "";
		Vector<Tranwrap> items = new Vector();

		public String toGson() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

	/**
	 * True once a value was dragged between the tables, or when OK found the filter checkbox
	 * different from the column's setting.
	 */
	public  boolean isFilterchanged() {
		return changed;
	}
	/**
	 * Filter for the value list: true only when v has no row in filterModel's colname index, that
	 * is when it is not yet a filter value.
	 */
	class ColumnValueFilter implements PivotcolFilter {

		@Override
		public boolean filter(String v) {
		 return filterModel.searchByindex(new String[] {v}) == null;
		}
	}
	/**
	 * All three radios share one ButtonGroup, so at most one is selected.
	 */
	JPanel createSortPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		 noSortRadio = new JRadioButton("不排序");
		 ascRadio = new JRadioButton("增序");
         descRadio = new JRadioButton("降序");
         if (showSortButtons) {
        	 panel.add(noSortRadio);
        	 panel.add(ascRadio);
        	 panel.add(descRadio);
         } 
		ButtonGroup btngrp =new ButtonGroup();
		btngrp.add(noSortRadio);
		btngrp.add(ascRadio);
		btngrp.add(descRadio);
		return panel;
	}
}
