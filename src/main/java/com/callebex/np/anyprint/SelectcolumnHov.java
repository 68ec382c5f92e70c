/*
 * A hov dialog for choosing a database table or view and then some of its columns. The master
 * table lists the rows of the tab dictionary view through the base hov query with a tname search.
 * Each completed selection in the master reloads a read-only, multi-select detail table with that
 * table's columns from DBtable. The caller reads the chosen columns as the selected rows of
 * getDtltable().
 */
package com.callebex.np.anyprint;

import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.ltran.DBtable;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * 选择表视图和列: pick one table or view (Oracle dictionary view tab: tname, tabtype); its columns
 * (cname, coltype) are listed beside it and the chosen ones are the selected rows of getDtltable().
 */
public class SelectcolumnHov extends CHovBase {
	protected DBTableModel dtlmodel;
	protected CEditableTable dtltable;

	public SelectcolumnHov() {
		// Search mode with its title lets the user filter the table list by name before choosing.
		setUsesearchmode(true);
		setSearchtitle("搜索表名");
	}

	protected TableModel createTablemodel() {
		Vector defs = new Vector();
		// The model columns tname and tabtype match the columns of getDefaultsql, and the code
		// reads them by name.
		defs.add(new DBColumnDisplayInfo("tname", "varchar", "表/视图名"));
		defs.add(new DBColumnDisplayInfo("tabtype", "varchar", "类型"));
		return new DBTableModel(defs);
	}

	public String getDefaultsql() {
		return "select tname,tabtype from tab order by tname";
	}

	public Querycond getQuerycond() {
		Querycond qc = new Querycond();
		DBColumnDisplayInfo dbc = new DBColumnDisplayInfo("tname", "varchar", "表/视图名");
		// The search condition is built on tname with uppercase set on its column info.
		dbc.setUppercase(true);
		qc.add(new Querycondline(qc, dbc));
		return qc;
	}

	public String getDesc() {
		return "选择表视图和列";
	}

	/** the columns are still to be chosen, so one found table does not return at once */
	protected boolean autoReturn() {
		return false;
	}

	/**
	 * Lays out the base master table and the column table side by side in a split pane. The
	 * selection listener links the two panes.
	 */
	protected void createDlgDatapanel(Container parent) {
		JScrollPane master = createDlgtablepane();
		Vector defs = new Vector();
		defs.add(new DBColumnDisplayInfo("cname", "varchar", "列名"));
		defs.add(new DBColumnDisplayInfo("coltype", "varchar", "类型"));
		dtlmodel = new DBTableModel(defs);
		dtltable = new CEditableTable(dtlmodel);
		dtltable.setReadonly(true);
		// Multiple-interval selection lets the user pick any set of columns, including ones that
		// are not next to each other.
		dtltable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane dtl = new JScrollPane(dtltable);
		dtl.setPreferredSize(new Dimension(300, 350));
		dlgtable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events fire while a selection is still being dragged. Skipping them
				// loads the columns once per final selection.
				if (!e.getValueIsAdjusting())
					loadColumns();
			}
		});
		parent.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, master, dtl), BorderLayout.CENTER);
	}

	/**
	 * Lists the columns of the selected table in the column table.
	 */
	void loadColumns() {
		// The list is cleared first, so no selection, or a failed load, leaves it empty or partly
		// filled rather than showing an older table's columns.
		dtlmodel.clearAll();
		int row = dlgtable.getSelectedRow();
		// The bounds check guards against a selected index that no longer fits the model, such as
		// during a reload.
		if (row >= 0 && row < tablemodel.getRowCount()) {
			DBtable t = new DBtable();
			t.setTablename(tablemodel.getItemValue(row, "tname"));
			try {
				t.createColumnFromDB();
			} catch (Exception e) {
				// A failed column query is logged and shown to the user without stopping the
				// dialog. The loop then lists whatever columns DBtable holds.
				Category.getInstance(SelectcolumnHov.class).error("columns", e);
				CMessageDialog.errorMessage(hovdialog, "错误", e.getMessage());
			}
			for (DBColumnInfo c : t.getDbcolumns()) {
				// appendRow adds the row at the old row count, so r is the index of the new row
				// for the two setItemValue calls.
				int r = dtlmodel.getRowCount();
				dtlmodel.appendRow();
				dtlmodel.setItemValue(r, "cname", c.getColumnname());
				dtlmodel.setItemValue(r, "coltype", c.getColtype());
			}
		}
		// A whole-model change event makes the column table refresh its rows after the model was
		// refilled.
		dtltable.tableChanged(new TableModelEvent(dtlmodel));
	}

	public CTable getDtltable() {
		return dtltable;
	}
}
