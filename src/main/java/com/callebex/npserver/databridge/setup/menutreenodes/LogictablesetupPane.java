/*
 * Swing editor for one logic table. The user drags physical tables from a searchable datasource
 * listing into an ordered grid. For the selected table, the pane shows its primary key columns
 * with editable sequence names. It also maps the table's columns onto columns of the tables listed
 * above it. Row i of dbTableGrid is kept in step with index i of dbTables, which is the wrapper's
 * own list, so grid edits change the Logictablewrap directly. Selecting a row runs showPkColumns,
 * which refills the key grid and both foreign column grids. Drag payloads travel as Tranwrap JSON
 * strings. Listeners hear of changes through fireChangeEvent after each drag and through revbind
 * on a rename.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.google.gson.Gson;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.npserver.databridge.datasource.Listtabledbmodel;
import com.callebex.npserver.databridge.ltran.DBColumnInfo;
import com.callebex.npserver.databridge.setup.ClientDatasourceExector;
import com.callebex.npserver.databridge.setup.Lttablesdbmodel;
import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.setup.SearchablecolCallback;
import com.callebex.npserver.databridge.setup.SearchablecolumnPane;
import com.callebex.npserver.databridge.setup.Tableforeigncoldm;
import com.callebex.npserver.databridge.wrapper.Columnassignwrap;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;

/**
 * Also serves as the SearchablecolCallback for both search panes built here.
 */
public class LogictablesetupPane extends JPanel implements
		SearchablecolCallback {

	/**
	 * Source of the table listing, the table details and the sequence picker.
	 */
	Datasourcewrap datasource = null;
	Category logger = Category.getInstance(LogictablesetupPane.class);
	private SearchablecolumnPane tableSearchPane;
	private CEditableTable dbTableGrid;
	private CEditableTable listTableGrid;
	private ForeignColTable foreignColTable;
	Logictablewrap logicTable;
	/**
	 * The same Vector as logicTable.dbtables, not a copy, so adding and removing here edits the
	 * logic table itself; its order sets which tables count as parents.
	 */
	Vector<Dbtablewrap> dbTables;
	private CPlainTextField logicNameField;
	/**
	 * Told after every drag finishes, through fireChangeEvent.
	 */
	ActionListener changeListener;

	/**
	 * Holds the "tablename.column" rows of every parent table of the selected table; rebuilt by
	 * refreshForeignColumns.
	 */
	private DBTableModel parentColModel;
	private CEditableTable parentColTable;
	private JSplitPane foreignSplit;
	private DBTableModel pkModel;
	private PkColumnTable pkTable;
	private CPlainTextField schemaField;
	private JSplitPane mainSplit;
	private Databridgewrap databridge;
	/**
	 * Receives the old and new logic table names when revbind finds a rename.
	 */
	NodeactionListener nodeListener;

	/**
	 * The build order matters: the toolbar creates the two text fields that fillDbTableGrid
	 * writes, and buildLeftPane creates listTableGrid, dbTableGrid and pkModel. buildForeignPanel
	 * creates foreignColTable and foreignSplit, which showPkColumns needs. initDragDrop must come
	 * after both grids exist.
	 */
	public LogictablesetupPane(Databridgewrap databridge,
			Datasourcewrap datasource, Logictablewrap logictablewrap,
			ActionListener actionlistener, NodeactionListener nodeactionlistener) {
		this.databridge = databridge;
		this.datasource = datasource;
		this.logicTable = logictablewrap;
		this.dbTables = logictablewrap.dbtables;
		this.changeListener = actionlistener;
		this.nodeListener = nodeactionlistener;
		setLayout(new BorderLayout());
		add(buildToolbar(), BorderLayout.NORTH);
		JSplitPane centerSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		add(centerSplit, BorderLayout.CENTER);
		centerSplit.setLeftComponent(buildLeftPane());
		centerSplit.setRightComponent(buildForeignPanel());
		initDragDrop();
		fillDbTableGrid();
		// Installed last, so filling the field from the model above runs before any check.
		logicNameField.setInputVerifier(new LogicNameVerifier());
	}

	/**
	 * Lists the tables of the logic table's schema through a short-lived ClientDatasourceExector,
	 * disconnecting straight after the query. The result is wrapped in a Listtabledbmodel for the
	 * search pane. Any failure is logged and shown in an error dialog. The left side holds the
	 * chosen table grid above the key grid.
	 */
	JSplitPane buildLeftPane() {
		mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		Listtabledbmodel m = null;
		try {
			ClientDatasourceExector ds = ClientDatasourceExector
					.createInstance(this.datasource);
			DBTableModel dm = ds.listtablenames(logicTable.schemawrap.schema);
			ds.disconnect();
			m = new Listtabledbmodel();
			m.bindMemds(dm);
		} catch (Exception e) {
			logger.error("error", e);
			CMessageDialog.errorMessage((Frame) null, "error", e.getMessage());
		}

		bindListTable(m);
		mainSplit.setRightComponent(tableSearchPane);
		JPanel leftPanel = new JPanel();
		mainSplit.setLeftComponent(leftPanel);
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(buildDbTablePane(), BorderLayout.NORTH);
		leftPanel.add(buildPkPane(), BorderLayout.CENTER);

		return mainSplit;
	}

	/**
	 * Key grid: the column name is read-only and the sequence name is editable and forced to upper
	 * case. Edits flow back to the table wrapper through PkColumnTable.onitemchanged.
	 */
	JScrollPane buildPkPane() {
		Vector<DBColumnDisplayInfo> displaycolumninfos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("pkcolname",
				"varchar", "主键列名");
		col.setTablecolumnwidth(250);
		col.setReadonly(true);
		displaycolumninfos.add(col);

		col = new DBColumnDisplayInfo("seqname", "varchar", "序列号");
		col.setTablecolumnwidth(200);
		col.setUppercase(true);
		displaycolumninfos.add(col);
		pkModel = new DBTableModel(displaycolumninfos);
		pkTable = new PkColumnTable(new Sumdbmodel(pkModel));
		SequenceClickListener ml = new SequenceClickListener();
		pkTable.addMouseListener(ml);
		for (DBColumnDisplayInfo coli : pkModel.getDisplaycolumninfos()) {
			// The listener also goes on each column's edit component, so a click that lands in an
			// open cell editor still opens the sequence picker.
			coli.getEditComponent().addMouseListener(ml);
		}
		JScrollPane pkSp = new JScrollPane(pkTable);
		pkSp.setPreferredSize(new Dimension(400, 200));
		pkSp.setMinimumSize(new Dimension(400, 200));
		return pkSp;
	}

	/**
	 * Read-only grid of the chosen physical tables; choosing a row calls showPkColumns for that
	 * row.
	 */
	JScrollPane buildDbTablePane() {
		JPanel dbTablePane = new JPanel();
		dbTablePane.setLayout(new BorderLayout());
		Lttablesdbmodel lttablesdbmodel = new Lttablesdbmodel();
		dbTableGrid = new CEditableTable(new Sumdbmodel(lttablesdbmodel));
		dbTableGrid.setReadonly(true);
		dbTableGrid.addSelectionlistener(new TableRowSelectListener());

		JScrollPane dbtableSp = new JScrollPane(dbTableGrid);
		dbTablePane.add(dbtableSp, BorderLayout.NORTH);
		dbtableSp.setPreferredSize(new Dimension(400, 200));
		dbtableSp.setMinimumSize(new Dimension(400, 200));
		return dbtableSp;
	}

	// ------------------下面是创建逻辑表字段界面----------------//
	JPanel buildForeignPanel() {
		// Left side: the selected table's columns with their assigned foreign column. Right side:
		// a searchable, read-only list of parent table columns to drag from.
		JPanel foreignPanel = new JPanel();
		foreignPanel.setLayout(new BorderLayout());
		foreignPanel.add(new JLabel("将右边上级表列名拖拽到左边上级表列名"),
				BorderLayout.NORTH);

		foreignSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		foreignPanel.add(foreignSplit, BorderLayout.CENTER);

		Tableforeigncoldm foreignColModel = new Tableforeigncoldm();
		foreignColTable = new ForeignColTable(new Sumdbmodel(foreignColModel));

		JScrollPane foreignColSp = new JScrollPane(foreignColTable);
		foreignColSp.setPreferredSize(new Dimension(500, 300));
		foreignColSp.setMinimumSize(new Dimension(500, 300));
		foreignSplit.setLeftComponent(foreignColSp);

		Vector<DBColumnDisplayInfo> displaycolumninfos = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("parentcolname",
				"varchar", "上级表列名");
		col.setTablecolumnwidth(250);
		displaycolumninfos.add(col);
		col = new DBColumnDisplayInfo("cnname", "varchar", "中文列名");
		col.setTablecolumnwidth(200);
		displaycolumninfos.add(col);
		parentColModel = new DBTableModel(displaycolumninfos);
		parentColTable = new CEditableTable(new Sumdbmodel(parentColModel));
		parentColTable.setReadonly(true);

		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put("parentcolname", "parentcolname");
		keymap.put("cnname", "cnname");
		HashMap<String, String> searchdatakeymap = new HashMap<String, String>();
		searchdatakeymap.put("cnname", "cnname");
		SearchablecolumnPane parentColSearchPane = new SearchablecolumnPane("parenttablecol",
				parentColTable, parentColModel, keymap, searchdatakeymap, this);
		parentColSearchPane.setPreferredSize(new Dimension(300, 300));
		parentColSearchPane.setMinimumSize(new Dimension(300, 300));
		foreignSplit.setRightComponent(parentColSearchPane);
		// Matches the 500-pixel width given to the foreign column scroll pane.
		foreignSplit.setDividerLocation(500);
		return foreignPanel;
	}

	/**
	 * Both grids share one handler so it can tell a drop on dbTableGrid apart from a drop
	 * elsewhere. This runs again after bindListTable, which swaps in a fresh listTableGrid with no
	 * handler.
	 */
	void initDragDrop() {
		TableTransferHandler handler = new TableTransferHandler();
		listTableGrid.setDragEnabled(true);
		listTableGrid.setTransferHandler(handler);
		listTableGrid.setDropMode(DropMode.INSERT);

		dbTableGrid.setDragEnabled(true);
		dbTableGrid.setTransferHandler(handler);
		dbTableGrid.setDropMode(DropMode.INSERT);
		// an empty grid has no height to drop on
		dbTableGrid.setFillsViewportHeight(true);
	}

	// 列表的表拖到数据库表则加入，数据库表拖出后移除该记录
	class TableTransferHandler extends TransferHandler {
		// Set when the current drop lands on dbTableGrid, so a drag from it keeps its row.
		boolean droppedOnDbTableGrid = false;

		/**
		 * Ends any open edit in the foreign column grid before a drag begins.
		 */
		public int getSourceActions(JComponent c) {
			foreignColTable.stopEdit();
			return MOVE;
		}

		/**
		 * A drop on dbTableGrid adds the table unless a row with that name is already there;
		 * either way the drop is reported as a success. A drop on the listing grid changes no data
		 * and also returns true. Any failure while reading the payload prints the stack trace and
		 * returns false.
		 */
		public boolean importData(TransferSupport support) {
			try {
				String transStr = (String) support.getTransferable()
						.getTransferData(DataFlavor.stringFlavor);
				Gson gson = new Gson();
				Tranwrap drop = gson.fromJson(transStr, Tranwrap.class);
				CEditableTable table = (CEditableTable) support.getComponent();
				DBTableModel dm = ((Sumdbmodel) table.getModel()).getDbmodel();
				if (table == dbTableGrid) {
					droppedOnDbTableGrid = true;
					DBTableModel tableDm = ((Sumdbmodel) dbTableGrid.getModel())
							.getDbmodel();
					// A name already in the grid is ignored, so dragging the same table twice
					// leaves one row.
					if (tableDm.searchColumnvalue("tablename", drop.tablename) < 0) {
						int row = tableDm.getRowCount();
						tableDm.appendRow();
						tableDm.setItemValue(row, "tablename", drop.tablename);
						tableDm.setItemValue(row, "cnname", drop.cnname);
						dbTableGrid.tableChanged(new TableModelEvent(tableDm));

						// The grid row and the wrapper are appended together, so row index and
						// dbTables index stay equal.
						Dbtablewrap dbtable = new Dbtablewrap();
						dbtable.tablename = drop.tablename;
						dbtable.cnname = drop.cnname;
						dbTables.add(dbtable);

						// Runs before showPkColumns, which reads the new wrapper's pkcolnames and
						// cols.
						logicTable.schemawrap.fetchTablecolspk(datasource,
								dbtable);
						showPkColumns(row);
					}
					// While the logic name field is blank, the first table dropped also names the
					// logic table.
					if (logicNameField.getText().length() == 0) {
						logicNameField.setText(drop.tablename);
						logicTable.logictablename = (drop.tablename);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		public boolean canImport(TransferSupport support) {
			return true;
		}

		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return true;
		}

		/**
		 * A drag with no current row supplies nothing. Otherwise the row's tablename and cnname go
		 * out as JSON under the string flavor.
		 */
		protected Transferable createTransferable(JComponent c) {
			CEditableTable table = (CEditableTable) c;
			int row = table.getRow();
			if (row < 0)
				return null;
			DBTableModel dm = ((Sumdbmodel) table.getModel()).getDbmodel();
			Tranwrap dragdata = new Tranwrap();
			dragdata.tablename = dm.getItemValue(row, "tablename");
			dragdata.cnname = dm.getItemValue(row, "cnname");
			return new StringSelection(dragdata.toGson());
		}

		/**
		 * A move from dbTableGrid that did not land back on dbTableGrid removes the dragged row,
		 * which is how a table is taken out. For example, dropping it on the listing does this.
		 * The flag is then cleared for the next drag. The change listener is fired after every
		 * export, including drags out of the listing.
		 */
		protected void exportDone(JComponent source, Transferable data,
				int action) {
			DBTableModel dm = ((Sumdbmodel) ((CEditableTable) source)
					.getModel()).getDbmodel();
			if (source == dbTableGrid && action == MOVE && !droppedOnDbTableGrid) {
				DBTableModel tablemodel = ((Sumdbmodel) dbTableGrid.getModel())
						.getDbmodel();
				int row = dbTableGrid.getRow();
				if (row >= 0) {

					tablemodel.removeRow(row);
					dbTableGrid.tableChanged(new TableModelEvent(tablemodel));
					// The next row is min(last index, removed index). Removing row 1 of 3 selects
					// row 1; removing row 2 of 3 selects row 1, the new last row.
					if (tablemodel.getRowCount() > 0) {
						int nextrow = tablemodel.getRowCount() - 1;
						if (nextrow > row)
							nextrow = row;
						dbTableGrid.setRow(nextrow);
						dbTableGrid.addRowSelectionInterval(nextrow, nextrow);
					} else {
						dbTableGrid.setRow(-1);
						dbTableGrid.clearSelection();
					}
					removeDbTable(row);

				}
			}
			droppedOnDbTableGrid = false;
			fireChangeEvent();
			super.exportDone(source, data, action);
		}
	}

	/**
	 * Must be called with the index just removed from the grid, so dbTables loses the matching
	 * entry. The foreign grid is emptied, and the key and foreign views are then rebuilt for
	 * whatever row the grid now selects.
	 */
	void removeDbTable(int row) {
		dbTables.remove(row);
		DBTableModel tableDm = ((Sumdbmodel) foreignColTable.getModel())
				.getDbmodel();
		tableDm.clearAll();
		foreignColTable.tableChanged(new TableModelEvent(tableDm));
		row = dbTableGrid.getRow();
		if (row >= 0) {
			showPkColumns(row);
		}
	}

	/**
	 * Drag payload: table drags fill tablename and cnname, parent column drags fill colname and
	 * cnname.
	 */
	public static class Tranwrap {
		public String tablename;
		public String colname;
		public String cnname;

		public String toGson() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}

	}

	/**
	 * Creates a new listing grid and search pane around the model. The split's divider position is
	 * saved and restored, so replacing the right side does not move it.
	 */
	void bindListTable(DBTableModel m) {
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put("tablename", "tablename");
		keymap.put("cnname", "cnname");
		HashMap<String, String> searchdatakeymap = new HashMap<String, String>();
		searchdatakeymap.put("cnname", "cnname");
		listTableGrid = new CEditableTable(new Sumdbmodel(m));
		listTableGrid.setReadonly(true);
		tableSearchPane = new SearchablecolumnPane("listtable", listTableGrid,
				m, keymap, searchdatakeymap, this);
		tableSearchPane.setPreferredSize(new Dimension(300, 300));
		tableSearchPane.setMinimumSize(new Dimension(300, 300));
		int lastLocation = mainSplit.getDividerLocation();
		mainSplit.setRightComponent(tableSearchPane);
		mainSplit.setDividerLocation(lastLocation);
	}

	/**
	 * Left empty, so picking a row in either search pane changes nothing here; tables and parent
	 * columns are taken only by drag and drop.
	 */
	@Override
	public void onSelect(DBTableModel dm, int selectedRow) {

	}

	JPanel buildToolbar() {
		JPanel toolbar = new JPanel();
		FlowLayout fl = new FlowLayout(FlowLayout.LEADING);
		toolbar.setLayout(fl);
		toolbar.add(new JLabel("输入逻辑表名："));
		this.logicNameField = new CPlainTextField();
		toolbar.add(logicNameField);
		logicNameField.setPreferredSize(new Dimension(100, 30));
		toolbar.add(new JLabel("数据库用户名:"));
		schemaField = new CPlainTextField();
		// The schema is set only through the picker button or the clear button, never by typing.
		schemaField.setEditable(false);
		toolbar.add(schemaField);
		schemaField.setPreferredSize(new Dimension(100, 30));
		JButton schemaBtn = new JButton(new AbstractAction("...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectSchema();
			}
		});
		toolbar.add(schemaBtn);
		JButton clearBtn = new JButton(new AbstractAction("设为默认用户") {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearSchema();
			}
		});
		toolbar.add(clearBtn);

		toolbar.add(new JLabel("设置对应物理表，在右边搜索选择表拖拽到左边。右边上级表列名拖到左边外键列"));
		return toolbar;
	}

	/**
	 * Takes the username in the first row the dialog returns and writes it to the field, the
	 * schema wrapper and every chosen table. It then reloads the listing for that schema.
	 * Cancelling or an empty result leaves everything unchanged.
	 */
	protected void selectSchema() {
		Schemahov hov = new Schemahov(datasource);
		DBTableModel dm = hov.showDialog((Frame) null, "选用户", "", "", "");
		if (dm != null && dm.getRowCount() > 0) {
			String schema = dm.getItemValue(0, "username");
			schemaField.setText(schema);
			logicTable.schemawrap.schema = schema;
			for (Dbtablewrap dtw : logicTable.dbtables) {
				dtw.schema = schema;
			}
			ClientDatasourceExector ds;
			try {
				ds = null;

				DBTableModel m = logicTable.schemawrap
						.listtablenames(datasource);
				bindListTable(m);
				// Needed because bindListTable just replaced listTableGrid with one that has no
				// transfer handler.
				initDragDrop();
			} catch (Exception e) {
				logger.error("error", e);
				CMessageDialog.errorMessage((Frame) null, "error",
						e.getMessage());
			}

		}
	}

	/**
	 * Same as selectSchema but with an empty schema string, and no dialog.
	 */
	protected void clearSchema() {
		String schema = "";
		schemaField.setText(schema);
		logicTable.schemawrap.schema = schema;
		for (Dbtablewrap dtw : logicTable.dbtables) {
			dtw.schema = schema;
		}
		ClientDatasourceExector ds;
		try {
			ds = null;

			DBTableModel m = logicTable.schemawrap.listtablenames(datasource);
			bindListTable(m);
			initDragDrop();
		} catch (Exception e) {
			logger.error("error", e);
			CMessageDialog.errorMessage((Frame) null, "error", e.getMessage());
		}

	}

	/**
	 * Loads the field values and one grid row per dbTables entry, in list order. The first row is
	 * selected and shown when any exist.
	 */
	void fillDbTableGrid() {
		logicNameField.setText(logicTable.logictablename);
		schemaField.setText(logicTable.schemawrap.schema);
		DBTableModel dm = ((Sumdbmodel) dbTableGrid.getModel()).getDbmodel();
		dm.clearAll();
		for (Dbtablewrap dbtablew : this.dbTables) {
			int row = dm.getRowCount();
			dm.appendRow();
			dm.setItemValue(row, "tablename", dbtablew.tablename);
			dm.setItemValue(row, "cnname", dbtablew.cnname);
		}
		if (dm.getRowCount() > 0) {
			dbTableGrid.setRow(0);
			dbTableGrid.getSelectionModel().addSelectionInterval(0, 0);
			showPkColumns(0);
		}
	}

	/**
	 * Copies the two text fields back into the logic table. The node listener is called only when
	 * the trimmed field text differs from the stored name. The schema is pushed down to every
	 * chosen table.
	 */
	public void revbind() {
		String oldname = logicTable.logictablename;
		String newname = logicNameField.getText().trim();
		if (!oldname.equals(newname)) {
			logicTable.logictablename=(logicNameField.getText());
			nodeListener.logictablenameChanged(logicTable, oldname, newname);
		}
		logicTable.schemawrap.schema=(schemaField.getText());
		for(Dbtablewrap dtw:logicTable.dbtables){
			dtw.schema=logicTable.schemawrap.schema;
		}
	}

	/**
	 * The tables above the chosen row become its parents, nearest first. With dbTables [A, B, C]
	 * and row 2, the parents are [B, A]; row 0 has none. The key grid then gets one row per
	 * pkcolnames entry.
	 */
	void showPkColumns(int row) {
		DBTableModel tabledm = ((Sumdbmodel) dbTableGrid.getModel())
				.getDbmodel();
		Dbtablewrap dbtable = dbTables.get(row);
		// 选中表之前的各表作为上级表
		Vector<Dbtablewrap> DBTable = new Vector<Dbtablewrap>();
		for (int i = row - 1; i >= 0; i--) {
			DBTable.add(this.dbTables.get(i));
		}
		refreshForeignColumns(DBTable, dbtable);
		dbTableGrid.setRow(row);
		dbTableGrid.getSelectionModel().setSelectionInterval(row, row);

		pkModel.clearAll();
		// Lets PkColumnTable and the sequence picker know which wrapper the key rows belong to.
		pkTable.currentTable = dbtable;
		for (int i = 0; i < dbtable.pkcolnames.length; i++) {
			String pkcolname = dbtable.pkcolnames[i];
			String seqname = "";
			// A shorter or missing seqnames array leaves the later keys blank. For example, 2 key
			// columns and 1 sequence name give the second key an empty sequence.
			if (dbtable.seqnames != null) {
				if (i <= dbtable.seqnames.length - 1)
					seqname = dbtable.seqnames[i];
			}

			int rowCount = pkModel.getRowCount();
			pkModel.appendRow();
			pkModel.setItemValue(rowCount, "pkcolname", pkcolname);
			pkModel.setItemValue(rowCount, "seqname", seqname);
		}
		pkTable.tableChanged(new TableModelEvent(pkModel));

	}

	/**
	 * With no parents, both foreign grids are simply emptied. Otherwise the selected table's
	 * columns are listed as "table.column". Saved assignments are matched back to them by
	 * targetcolname, so a rename of either part loses the match.
	 */
	void refreshForeignColumns(Vector<Dbtablewrap> parentTables,
			Dbtablewrap selectedTable) {
		DBTableModel foreignColModel = ((Sumdbmodel) foreignColTable.getModel())
				.getDbmodel();
		foreignColModel.clearAll();

		if (parentTables.size() == 0) {
			foreignColTable.tableChanged(new TableModelEvent(foreignColModel));
			parentColModel.clearAll();
			parentColTable.tableChanged(new TableModelEvent(parentColModel));
			return;
		}

		for (DBColumnInfo ci : selectedTable.cols) {
			int rowCount = foreignColModel.getRowCount();
			foreignColModel.appendRow();
			foreignColModel.setItemValue(rowCount, "colname",
					selectedTable.tablename + "." + ci.getColumnname());
			foreignColModel.setItemValue(rowCount, "cnname", ci.getCnname());
		}
		// Assignments whose target is no longer among the columns are skipped silently.
		for (Columnassignwrap ca : selectedTable.foreigncols) {
			int rowCount = foreignColModel.searchColumnvalue("colname",
					ca.targetcolname);
			if (rowCount >= 0) {
				foreignColModel.setItemValue(rowCount, "foreigncolname",
						ca.srccolname);
			}
		}
		foreignColTable.tableChanged(new TableModelEvent(foreignColModel));
		parentColModel.clearAll();
		for (Dbtablewrap parentDbtable : parentTables) {
			for (DBColumnInfo ci : parentDbtable.cols) {
				int rowCount = parentColModel.getRowCount();
				parentColModel.appendRow();
				parentColModel.setItemValue(rowCount, "parentcolname",
						parentDbtable.tablename + "." + ci.getColumnname());
				parentColModel.setItemValue(rowCount, "cnname", ci.getCnname());
			}
		}
		HashMap<String, String> keymap = new HashMap<String, String>();
		keymap.put("parentcolname", "parentcolname");
		keymap.put("cnname", "cnname");
		HashMap<String, String> searchdatakeymap = new HashMap<String, String>();
		searchdatakeymap.put("cnname", "cnname");
		// The parent column search pane is rebuilt around the refilled model, and the divider
		// position is restored the same way bindListTable does.
		SearchablecolumnPane parentColSearchPane = new SearchablecolumnPane("parenttablecol",
				parentColTable, parentColModel, keymap, searchdatakeymap, this);
		parentColSearchPane.setPreferredSize(new Dimension(300, 300));
		parentColSearchPane.setMinimumSize(new Dimension(300, 300));
		int mydividerlocation = foreignSplit.getDividerLocation();
		foreignSplit.setRightComponent(parentColSearchPane);
		foreignSplit.setDividerLocation(mydividerlocation);

		// Re-applied on every refresh, so the parent grid always has a drag handler.
		initForeignDragDrop();
	}

	/**
	 * Rebuilds the selected table's foreigncols from scratch. Each grid row with a non-empty
	 * foreign column becomes one assignment, with srccolname as the dragged parent reference such
	 * as "${A.ID}" and targetcolname as "C.A_ID". Rows left blank drop their assignment.
	 */
	void saveForeignColumns(Dbtablewrap selectedTable) {
		Vector<Columnassignwrap> assigns = selectedTable.foreigncols;
		assigns.clear();
		DBTableModel foreignColModel = ((Sumdbmodel) foreignColTable.getModel())
				.getDbmodel();
		for (int i = 0; i < foreignColModel.getRowCount(); i++) {
			String colname = foreignColModel.getItemValue(i, "colname");
			String foreigncolname = foreignColModel.getItemValue(i,
					"foreigncolname");
			if (foreigncolname.length() > 0) {
				Columnassignwrap ca = new Columnassignwrap();
				assigns.add(ca);
				ca.srccolname = foreigncolname;
				ca.targetcolname = colname;
			}
		}
	}

	/**
	 * Foreign column grid; any cell edit rewrites the assignments of the table selected in
	 * dbTableGrid.
	 */
	class ForeignColTable extends CEditableTable {
		public ForeignColTable(TableModel m) {
			super(m);
		}

		@Override
		protected void onitemchanged(int row, String colname) {
			int dbtablerow = dbTableGrid.getRow();
			Dbtablewrap selectedTable = dbTables.get(dbtablerow);
			saveForeignColumns(selectedTable);
		}

	}

	/**
	 * Sends a row pick in dbTableGrid to showPkColumns.
	 */
	class TableRowSelectListener implements CTablerowcolselectionListener {

		@Override
		public void select(int r, int c) {
			showPkColumns(r);

		}
	}

	void fireChangeEvent() {
		// Sent with this pane as the source and an id of 0.
		ActionEvent ae = new ActionEvent(this, 0, "表变化");
		changeListener.actionPerformed(ae);
	}

	/**
	 * The foreign grid only accepts drops and the parent grid only gives drags; both use one
	 * handler instance.
	 */
	void initForeignDragDrop() {
		ForeignColTransferHandler handler = new ForeignColTransferHandler();
		foreignColTable.setTransferHandler(handler);
		foreignColTable.setDropMode(DropMode.INSERT);
		parentColTable.setDragEnabled(true);
		parentColTable.setTransferHandler(handler);
	}

	class ForeignColTransferHandler extends TransferHandler {

		public int getSourceActions(JComponent c) {
			foreignColTable.stopEdit();
			return MOVE;
		}

		/**
		 * The dropped parent column is written as "${table.column}" into the foreign grid row
		 * under the pointer. A drop outside any row writes nothing, but the assignments are still
		 * saved from the grid as it stands.
		 */
		public boolean importData(TransferSupport support) {
			try {
				String transStr = (String) support.getTransferable()
						.getTransferData(DataFlavor.stringFlavor);
				Gson gson = new Gson();
				Tranwrap drop = gson.fromJson(transStr, Tranwrap.class);
				Point p = support.getDropLocation().getDropPoint();
				int row = foreignColTable.rowAtPoint(p);
				DBTableModel dm = ((Sumdbmodel) foreignColTable.getModel())
						.getDbmodel();
				if (row >= 0) {
					dm.setItemValue(row, "foreigncolname", "${" + drop.colname
							+ "}");
					foreignColTable.tableChanged(new TableModelEvent(dm, row));
				}
				// Uses the dbTableGrid selection to pick which wrapper receives the assignments.
				int dbtablerow = dbTableGrid.getRow();
				Dbtablewrap selectedTable = dbTables.get(dbtablerow);
				saveForeignColumns(selectedTable);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		public boolean canImport(TransferSupport support) {
			return true;
		}

		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return true;
		}

		/**
		 * Parent column drags carry the parentcolname value in colname, which importData wraps in
		 * "${...}".
		 */
		protected Transferable createTransferable(JComponent c) {
			CEditableTable table = (CEditableTable) c;
			int row = table.getRow();
			if (row < 0)
				return null;
			DBTableModel dm = ((Sumdbmodel) table.getModel()).getDbmodel();
			Tranwrap dragdata = new Tranwrap();
			dragdata.colname = dm.getItemValue(row, "parentcolname");
			dragdata.cnname = dm.getItemValue(row, "cnname");
			return new StringSelection(dragdata.toGson());
		}

		protected void exportDone(JComponent source, Transferable data,
				int action) {
			super.exportDone(source, data, action);
		}

	}

	/**
	 * Key column grid that writes sequence name edits back to currentTable.
	 */
	class PkColumnTable extends CEditableTable {
		Dbtablewrap currentTable = null;

		public PkColumnTable(TableModel m) {
			super(m);
		}

		@Override
		protected void onitemchanged(int row, String colname) {
			syncSeqnames();
		}

		/**
		 * Replaces seqnames with a new array holding one entry per key row, in row order. Entry
		 * counts therefore always match the key grid after a sync.
		 */
		void syncSeqnames() {
			currentTable.seqnames = (new String[pkModel.getRowCount()]);
			for (int i = 0; i < pkModel.getRowCount(); i++) {
				String seqname = pkModel.getItemValue(i, "seqname");
				currentTable.seqnames[i]=(seqname);
			}
		}

	}

	// -----change sequence name-------------
	class SequenceClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() > 0) {
				pkTable.stopEdit();
				int row = pkTable.getRow();
				if (row >= 0) {
					String seqname = pickSequenceName(pkTable.currentTable.tablename);
					if (seqname != null && seqname.length() > 0) {
						pkModel.setItemValue(row, "seqname", seqname);
						pkTable.tableChanged(new TableModelEvent(pkModel, row));
						pkTable.syncSeqnames();
					}
				}
			}
		}
	}

	/**
	 * Lists sequences of the logic table's schema, passing the target table name to the dialog. It
	 * returns the first returned row's sequence_name, or null when the dialog returns nothing.
	 */
	String pickSequenceName(String targetTablename) {
		SchemaSeqnamehov hov = new SchemaSeqnamehov(this.datasource,
				logicTable.schemawrap.schema);
		DBTableModel seqModel = hov.showDialog((Frame) null, "选序列号",
				"sequence_name", targetTablename, "");
		if (seqModel != null) {
			return seqModel.getItemValue(0, "sequence_name");
		}
		return null;
	}

	/**
	 * Keeps focus in the name field while the trimmed name is blank. It does the same when the
	 * databridge already holds a different logic table by that name. The identity check lets the
	 * current table keep its own name.
	 */
	class LogicNameVerifier extends InputVerifier {

		@Override
		public boolean verify(JComponent input) {
			String logicname=logicNameField.getText().trim();
			if(logicname.length()==0){
				CMessageDialog.errorMessage((Frame)null, "错误", "逻辑表不能为空");
				return false;
			}
			Logictablewrap existsLogicName=databridge.getLogictable(logicname);
			if(existsLogicName!=null && existsLogicName!=logicTable){
				CMessageDialog.errorMessage((Frame)null, "错误", "逻辑表不能重名:"+logicname);
				return false;
			}
			return true;
		}
		
	}
}
