/*
 * Builds a data-bound screen from column descriptions: the constructor loads delegate classes,
 * column infos, print plans and the rule engine, and getRootpanel builds toolbar, table, form and
 * status line on first call. Every command, from buttons, hotkeys or menus, goes through
 * actionPerformed, where the quick-approval control, rule engine, delegate and on_actionPerformed
 * may take it before the built-in handling. Edits only mark rows in dbmodel (1 new, 2 modified, 3
 * deleted); a save sends the marked rows and binds the server's line results back. Listeners and
 * on_* hooks run around each step and most can veto by returning non-zero.
 */
package com.callebex.np.gui.ste;

import com.callebex.np.anyprint.Printplan;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.CommandBase;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.COtherquerycontrol;
import com.callebex.np.gui.control.CQueryDialog;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.rule.enginee.Oprule_ste;
import com.callebex.npclient.dataparse.DataparseFrm;
import com.callebex.np.rule.enginee.Ruleenginee;
import com.callebex.np.util.DBHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.ExcelHelper;
import com.callebex.np.util.LargeselectHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.rptcenter.setup.RptcentOprunFrame;
import com.callebex.npserver.rptcenter.setup.RptcentopruncallIF;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.PrintapHelper;
import com.callebex.npx.ste.Printplanhotkey;
import com.callebex.p2p.UnifileUploader;
import com.callebex.p2p.task.FileURI;
import com.callebex.qf.common.Qfeditcontrol;
import com.callebex.qf.common.QfeditcontrolIF;
import com.callebex.npworkflow.client.Wf_instance_qry_hov;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

/**
 * Single-table model (ste): a DBTableModel shown in a table and a form, with its toolbar
 * (query, new, modify, delete, undo, save, export, print). Subclasses name the table
 * (getTablename) and the server save command (getSaveCommandString), and override the on_* hooks.
 * Column infos come from the resource "&lt;class simple name&gt;.model" beside the class (a JSON
 * array of objects with the fields of npclient.json.DBColumnDisplayInfoJson), else from the
 * columns of getTablename().
 */
public abstract class CSteModel extends CModelBase implements ModelcreateControl, COtherquerycontrol, RptcentopruncallIF {
	protected Category logger = Category.getInstance(CSteModel.class);

	/**
	 * Owner window for dialogs and the cursor; when it is null, cursor changes are skipped.
	 */
	protected CFrame frame;
	protected String title = "";
	protected String modelnameinzxzip = "ste.model";
	/**
	 * Delegates are optional classes named after the model class; each stays null when no such
	 * class exists.
	 */
	protected InitDelegate initdelegate;
	protected QueryDelegate querydelegate;
	protected ActionDelegate actiondelegate;
	protected FormDelegate formdelegate;
	protected TableDelegate tabledelegate;
	/**
	 * Created only when the model has an opid; every rule step checks it for null.
	 */
	protected Ruleenginee ruleeng;

	/**
	 * The column list shared by the model, form and table; loadDBColumnInfos puts the line-number
	 * column at index 0, so data columns start at index 1.
	 */
	protected Vector<DBColumnDisplayInfo> formcolumndisplayinfos = new Vector<DBColumnDisplayInfo>();
	protected DBTableModel dbmodel;
	/**
	 * Wraps dbmodel and may add a sum row after the data rows; code compares its row count with
	 * dbmodel's to know whether that row exists.
	 */
	protected Sumdbmodel sumdbmodel;
	protected CEditableTable table;
	protected Steform form;
	protected CStetoolbar toolbar;
	protected JPanel rootpanel;
	protected JSplitPane splitpane;
	protected JScrollPane formscrollpane;
	protected JLabel lbstatus = new JLabel(" ");

	/**
	 * Model listeners; callbacks iterate over a copy (listeners()), so a listener may add or
	 * remove listeners while being called.
	 */
	protected Vector<CSteModelListener> actionListeners = new Vector<CSteModelListener>();
	protected Vector<CSterowchangeListener> rowchangeListeners = new Vector<CSterowchangeListener>();
	/**
	 * Receives this model's hotkey commands; it defaults to the model itself.
	 */
	protected CSteModel hotkeylistener = this;

	/**
	 * Built once by getQuerycond, then replaced by the dialog's conditions after each confirmed
	 * query.
	 */
	protected Querycond querycond;
	protected CQueryDialog querydlg;
	/**
	 * Query columns "col[,T|SET_id|subopid[,T|SET_id]]"; empty means every queryable column.
	 */
	protected Vector<String> querycolumns = new Vector<String>();
	protected boolean usecrosstable = false;
	protected QfeditcontrolIF qfeditctl;
	protected Vector<String> printplans = new Vector<String>();
	/**
	 * SQL of the last started query, which doRequery runs again.
	 */
	protected String lastselectsql = "";
	protected long querystarttime = 0;
	/**
	 * Current row index, -1 when there is none. rowChanged and setRow change it, and it is clamped
	 * after rows go away.
	 */
	protected int currow = -1;
	protected boolean useattachfile = false;
	/**
	 * Server pool name for queries; empty means the helper's default pool.
	 */
	protected String queryconnectpoolname = "";
	protected boolean mutiprint = true;
	protected boolean showformonly = false;
	protected boolean tableeditable = false;
	/**
	 * True while a save runs; edit commands check it through lockfree.
	 */
	protected boolean locked = false;
	/**
	 * The last text searched, kept for the next "搜索下一个".
	 */
	protected String searchtext = "";
	/**
	 * Files sent by the last uploadFiles().
	 */
	protected int uploadedfilecount = 0;
	/**
	 * Workflow settings, all empty by default; an empty workflowcolname turns submitWorkflow into
	 * a no-op.
	 */
	protected String submitworkflowexpr = "";
	protected String workflowtablename = "";
	protected String workflowcolname = "";
	protected String workflowcolvalue = "";

	/**
	 * Runs once after the model is built (class &lt;model class&gt;_InitDelegate).
	 */
	public static abstract class InitDelegate {
		public abstract void on_init(CSteModel stemodel);
	}

	/**
	 * May replace the query conditions before the query dialog shows them.
	 */
	public static abstract class QueryDelegate {
		public abstract Querycond on_query(Querycond querycond);
	}

	/**
	 * Handles toolbar commands first; 0 = handled.
	 */
	public static abstract class ActionDelegate {
		public abstract int on_actionPerformed(CSteModel stemodel, String command);
	}

	/**
	 * Sees the form columns before the form is built.
	 */
	public static abstract class FormDelegate {
		public abstract void on_createForm(Vector<DBColumnDisplayInfo> formcolumndisplayinfos);
	}

	/**
	 * May give the table columns (names, in order); null keeps them.
	 */
	public static abstract class TableDelegate {
		public abstract String[] on_setTableColumns(CSteModel stemodel, String[] tablecolumns);
	}

	public CSteModel() {
	}

	/**
	 * The order matters. The columns exist before the rule engine computes calculated columns and
	 * sets pools, lists and controls on them, and the init delegate runs last so it sees the
	 * finished model. The UI is not built here.
	 */
	public CSteModel(CFrame frame, String title) {
		this.frame = frame;
		this.title = title == null ? "" : title;
		if (frame instanceof COpframe)
			setOpid(((COpframe) frame).getOpid());
		initInitdelegate();
		loadDBColumnInfos();
		loadPrintplan();
		// An empty opid leaves ruleeng null, so no rule of any kind runs for this model.
		if (getOpid().length() > 0)
			ruleeng = new Ruleenginee(getOpid());
		// A failing rule is logged, and construction goes on without it.
		try {
			if (ruleeng != null) {
				ruleeng.processCalcColumn(this, "计算列", -1);
				ruleeng.process(this, "设置查询连接池");
				ruleeng.process(this, "下拉选择");
				ruleeng.process(this, "综合控制");
			}
		} catch (Exception e) {
			logger.error("error", e);
		}
		if (initdelegate != null)
			initdelegate.on_init(this);
		// Attachments are on only when a "filegroupid" column exists.
		useattachfile = getDBColumnDisplayInfo("filegroupid") != null;
	}

	/**
	 * Table (or view) the model queries; subclasses name it.
	 */
	public String getTablename() {
		return "";
	}

	/**
	 * Server command of the save (np_service); subclasses name it.
	 */
	public String getSaveCommandString() {
		return "";
	}

	public String getModelnameinzxzip() {
		return modelnameinzxzip;
	}

	public String getTitle() {
		return title;
	}

	public CFrame getParentFrame() {
		return frame;
	}

	// ---------------------------------------------------------------- build

	/**
	 * Loads the delegates named after the model class (&lt;class&gt;_InitDelegate, _QueryDelegate,
	 * _ActionDelegate, _FormDelegate, _TableDelegate); absent ones stay null.
	 */
	protected void initInitdelegate() {
		initdelegate = (InitDelegate) loadDelegate("_InitDelegate");
		querydelegate = (QueryDelegate) loadDelegate("_QueryDelegate");
		actiondelegate = (ActionDelegate) loadDelegate("_ActionDelegate");
		formdelegate = (FormDelegate) loadDelegate("_FormDelegate");
		tabledelegate = (TableDelegate) loadDelegate("_TableDelegate");
	}

	private Object loadDelegate(String suffix) {
		try {
			// For com.x.OrderModel this loads com.x.OrderModel_InitDelegate through the shared
			// class loader and creates it with its no-argument constructor.
			return Class.forName(getClass().getName() + suffix, true, DefaultNPParam.classloader)
					.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			logger.error("delegate " + suffix, e);
			return null;
		}
	}

	/**
	 * Fills formcolumndisplayinfos (line-number column first) and builds dbmodel and sumdbmodel on
	 * them.
	 */
	protected void loadDBColumnInfos() {
		// A new list replaces the old one on each load.
		formcolumndisplayinfos = new Vector<DBColumnDisplayInfo>();
		formcolumndisplayinfos.add(new CLinenoDisplayinfo());
		// The resource is looked up beside the class; when present it wins over the table columns.
		InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + ".model");
		try {
			if (in != null) {
				JsonArray cols = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
				for (JsonElement j : cols) {
					formcolumndisplayinfos.add(toColumninfo(j.getAsJsonObject()));
				}
			} else if (getTablename() != null && getTablename().length() > 0) {
				// "where 1=2" returns no rows, only the column descriptions of the table.
				DBTableModel m = new RemotesqlHelper().doSelect("select * from " + getTablename() + " where 1=2", 0,
						1);
				for (DBColumnDisplayInfo c : m.getDisplaycolumninfos()) {
					DBColumnDisplayInfo info = c.copy();
					// Columns without a title show their column name.
					if (info.getTitle() == null || info.getTitle().length() == 0)
						info.setTitle(info.getColname());
					formcolumndisplayinfos.add(info);
				}
				// Only columns read from the table get their keys from the database; a resource
				// sets keys through its pk field.
				markPkcolumns();
			}
		} catch (Exception e) {
			logger.error("load column infos of " + getClass().getName(), e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		// dbmodel and sumdbmodel are rebuilt even after an error, with whatever columns were read,
		// so later code finds them non-null.
		dbmodel = new DBTableModel(formcolumndisplayinfos);
		sumdbmodel = new Sumdbmodel(dbmodel);
	}

	/**
	 * Marks the table's primary key columns from the dictionary views, as the server's save does
	 * (TablepkHelper).
	 */
	private void markPkcolumns() throws Exception {
		// The table name is upper-cased, and its quotes doubled, before it goes into the
		// dictionary query. Keys come in constraint position order, at most 100.
		DBTableModel pk = new RemotesqlHelper().doSelect("select c.column_name from user_constraints k,user_cons_columns c"
				+ " where k.table_name='" + getTablename().toUpperCase().replace("'", "''")
				+ "' and k.constraint_type='P' and c.table_name=k.table_name and c.constraint_name=k.constraint_name"
				+ " order by c.position", 0, 100);
		// Matching ignores case, since dictionary names are upper-case and the column names may
		// not be.
		for (int i = 0; i < pk.getRowCount(); i++)
			for (DBColumnDisplayInfo c : formcolumndisplayinfos)
				if (c.getColname().equalsIgnoreCase(pk.getItemValue(i, "column_name")))
					c.setIspk(true);
	}

	/**
	 * One column from a JSON object with the fields of DBColumnDisplayInfoJson.
	 */
	private static DBColumnDisplayInfo toColumninfo(JsonObject j) {
		// Absent or JSON-null fields take the defaults given here: type varchar, empty title, not
		// a key.
		DBColumnDisplayInfo c = new DBColumnDisplayInfo(jstr(j, "colname", ""), jstr(j, "coltype", "varchar"),
				jstr(j, "title", ""), jbool(j, "pk", false));
		// An empty editcomptype leaves the column's own edit component type.
		if (jstr(j, "editcomptype", "").length() > 0)
			c.setEditcomptype(jstr(j, "editcomptype", ""));
		c.setUppercase(jbool(j, "uppercase", false));
		c.setReadonly(jbool(j, "readonly", false));
		c.setWithtime(jbool(j, "withtime", false));
		// Unlike the other flags, updateable, dbcolumn, queryable and focusable default to true.
		c.setUpdateable(jbool(j, "updateable", true));
		c.setDbcolumn(jbool(j, "dbcolumn", true));
		c.setQueryable(jbool(j, "queryable", true));
		c.setNumberscale(j.has("numberscale") ? j.get("numberscale").getAsInt() : 0);
		c.setSeqname(jstr(j, "seqname", ""));
		c.setFocusable(jbool(j, "focusable", true));
		c.setInitvalue(jstr(j, "initvalue", ""));
		// A table column is 65 pixels wide unless the JSON says otherwise.
		c.setTablecolumnwidth(j.has("tablecolumnwidth") ? j.get("tablecolumnwidth").getAsInt() : 65);
		c.setNumberDisplayformat(jstr(j, "numberdisplayformat", ""));
		return c;
	}

	private static String jstr(JsonObject j, String name, String def) {
		return j.has(name) && !j.get(name).isJsonNull() ? j.get(name).getAsString() : def;
	}

	private static boolean jbool(JsonObject j, String name, boolean def) {
		return j.has(name) && !j.get(name).isJsonNull() ? j.get(name).getAsBoolean() : def;
	}

	/**
	 * Print plans of this model: the plan files of its op (Printplan.listPlannames).
	 */
	protected void loadPrintplan() {
		// The plans are read once here; buildDocPrintmenu may replace the list later.
		printplans = Printplan.listPlannames(getOpid());
	}

	/**
	 * The panel of the model: toolbar, second toolbar, table and form, status line. Built on the
	 * first call.
	 */
	public JPanel getRootpanel() {
		// initControl assigns rootpanel at its start. Calls made while the panel is being built,
		// such as installDocprinthotkey, therefore get the panel under construction instead of
		// building it again.
		if (rootpanel == null)
			initControl();
		return rootpanel;
	}

	protected void initControl() {
		rootpanel = new JPanel(new BorderLayout());
		toolbar = createToolbar();
		if (toolbar != null)
			rootpanel.add(toolbar, BorderLayout.NORTH);
		JPanel center = new JPanel(new BorderLayout());
		rootpanel.add(center, BorderLayout.CENTER);
		JPanel second = createSecondtoolbar();
		if (second != null)
			center.add(second, BorderLayout.NORTH);

		// The delegate sees the column list before Steform reads it, so its changes show in the
		// form.
		if (formdelegate != null)
			formdelegate.on_createForm(formcolumndisplayinfos);
		form = new Steform(this);
		formscrollpane = new JScrollPane(form);
		splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitpane.setOneTouchExpandable(true);
		// A weight of 1.0 gives all extra width to the table on the left.
		splitpane.setResizeWeight(1.0);
		center.add(splitpane, BorderLayout.CENTER);
		// createTable sets the split's left side, so the split must exist first.
		createTable();
		splitpane.setRightComponent(formscrollpane);
		rootpanel.add(lbstatus, BorderLayout.SOUTH);
		bindHotkeys(rootpanel);
		// The print menu built by createToolbar is rebuilt here with the print hotkey permission
		// values.
		if (toolbar != null && printplans.size() > 0)
			buildDocPrintmenu(String.join(",", printplans), getApvalue(Apinfo.APNAME_PRINTPLANHOTKEYS),
					getApvalue(Apinfo.APNAME_PRINTPLANGROUPS), getApvalue(Apinfo.APNAME_PRINTPLANNOGROUPS));
		if (showformonly)
			showForm();
		// These rules change toolbar buttons, so they run after the toolbar exists.
		if (ruleeng != null) {
			try {
				ruleeng.process(this, "屏蔽保存");
				ruleeng.process(this, "屏蔽打印");
				ruleeng.process(this, "屏蔽退出");
				ruleeng.process(this, "工具条加审批按钮");
				ruleeng.processAddbutton(this);
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
		// Made after the rest of the UI; until then qfeditctl is null, and its null checks let
		// every command and edit through.
		createQfmenu();
	}

	private void createTable() {
		table = new CEditableTable(sumdbmodel) {
			public void changeSelection(int row, int col, boolean toggle, boolean extend) {
				// Only a move to another valid row counts; clicks in the current row, or on
				// out-of-range rows, skip the hooks.
				if (row != currow && row >= 0 && row < dbmodel.getRowCount()) {
					// A non-zero result from the model or from any row-change listener cancels the
					// move: super is not called, so the selection stays where it was.
					if (CSteModel.this.onBeforeChangeSelection(row, col, toggle, extend) != 0)
						return;
					for (CSterowchangeListener l : rowchangeListeners) {
						if (l.onBeforeChangeSelection(row, col, toggle, extend) != 0)
							return;
					}
					// The model switches rows before the table's selection changes, so listeners
					// already see the new currow.
					rowChanged(row, col);
				}
				super.changeSelection(row, col, toggle, extend);
			}

			// Cell edits in the table fire the same item-change hooks as form edits.
			protected void onitemchanged(int row, String colname) {
				fireItemvaluechange(row, colname, dbmodel.getItemValue(row, colname));
			}

			protected String getEditablecolumns(int row) {
				return CSteModel.this.getEditablecolumns(row);
			}

			protected Color getCellColor(int row, String colname) {
				return CSteModel.this.getCellColor(row, colname);
			}

			// View column indices are turned into model indices, so moved or removed columns still
			// get the right color.
			protected Color getCellColor(int row, int col) {
				return CSteModel.this.getCellColor(row, convertColumnIndexToModel(col));
			}
		};
		// Table cells are read-only unless setTableeditable(true) was called.
		table.setReadonly(!tableeditable);
		table.addSelectionlistener(new CTablerowcolselectionListener() {
			public void select(int row, int col) {
				if (row >= 0 && row < dbmodel.getRowCount())
					on_click(row, col);
			}
		});
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
				// Clicks outside the data rows are ignored.
				if (row < 0 || row >= dbmodel.getRowCount())
					return;
				if (SwingUtilities.isRightMouseButton(e)) {
					on_rclick(row, col);
				} else if (e.getClickCount() == 2) {
					on_doubleclick(row, col);
				}
			}

			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			// Popup triggers come on press or on release depending on the platform, so both events
			// are checked; the menu is built anew each time.
			void popup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu menu = createPopmenu();
					if (menu != null)
						menu.show(table, e.getX(), e.getY());
				}
			}
		});
		// The delegate gets every column name in model order, including the line-number column.
		if (tabledelegate != null) {
			String[] cols = new String[formcolumndisplayinfos.size()];
			for (int i = 0; i < cols.length; i++)
				cols[i] = formcolumndisplayinfos.get(i).getColname();
			String[] shown = tabledelegate.on_setTableColumns(this, cols);
			if (shown != null) {
				List<String> keep = java.util.Arrays.asList(shown);
				for (String c : cols) {
					// Columns the delegate does not return are removed from the view, but the
					// line-number column always stays.
					if (!keep.contains(c) && !c.equals("行号"))
						table.removeColumn(c);
				}
			}
		}
		// Hidden columns are removed after the delegate has run, so a hidden column stays out even
		// if the delegate lists it.
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if (c.isHide())
				table.removeColumn(c.getColname());
		}
		// The old table's scroll pane is replaced, which is how recreateTable swaps in a new
		// table.
		splitpane.setLeftComponent(new JScrollPane(table));
	}

	/**
	 * Widens the table columns to their header and first rows.
	 */
	public void resizeTable() {
		if (table == null)
			return;
		for (int v = 0; v < table.getColumnCount(); v++) {
			int w = table.getTableHeader().getDefaultRenderer()
					.getTableCellRendererComponent(table, table.getColumnName(v), false, false, -1, v)
					.getPreferredSize().width;
			// Only the first 100 rows are measured. The column gets the widest of header and cells
			// plus 8 pixels, e.g. a 40-pixel header and a 72-pixel cell give 80.
			for (int r = 0; r < Math.min(100, table.getRowCount()); r++) {
				w = Math.max(w, table.prepareRenderer(table.getCellRenderer(r, v), r, v).getPreferredSize().width);
			}
			table.getColumnModel().getColumn(v).setPreferredWidth(w + 8);
		}
	}

	/**
	 * Builds the table again (e.g. after the column infos changed).
	 */
	public void recreateTable() {
		if (splitpane == null)
			return;
		// The divider position is kept across the rebuild.
		int div = splitpane.getDividerLocation();
		createTable();
		splitpane.setDividerLocation(div);
		tableChanged();
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar tb = SteControlFactory.createStetoolbar(this);
		// Each plan gets a menu item whose command is "DOCPRINT_" plus the plan name, which
		// actionPerformed routes to doPrint.
		for (String plan : printplans) {
			tb.addPrintmenu(plan + "    (SHIFT预览/Control设置)", "DOCPRINT_" + plan);
		}
		return tb;
	}

	/**
	 * A panel shown under the toolbar, null for none.
	 */
	protected JPanel createSecondtoolbar() {
		return null;
	}

	private void bindHotkeys(JComponent c) {
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "查询");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), "保存");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "文本搜索");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK), "搜索下一个");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK), "第一行");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK), "最后行");
		bindkey(c, KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK), "隐藏");
	}

	private void bindkey(JComponent c, KeyStroke ks, final String command) {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires only while the focus is inside this model's
		// panel, so two models on one screen keep their own keys.
		c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, command);
		c.getActionMap().put(command, new AbstractAction(command) {
			public void actionPerformed(ActionEvent e) {
				// Commands go to hotkeylistener but name this model as their source.
				hotkeylistener.actionPerformed(new ActionEvent(CSteModel.this, ActionEvent.ACTION_PERFORMED, command));
			}
		});
	}

	/**
	 * Hotkeys pressed in this model go to listener (e.g. the master model of a multi-ste frame).
	 */
	public void setHotkeylistener(CSteModel listener) {
		this.hotkeylistener = listener == null ? this : listener;
	}

	// ---------------------------------------------------------------- accessors

	public DBTableModel getDBtableModel() {
		return dbmodel;
	}

	public Sumdbmodel getSumdbmodel() {
		return sumdbmodel;
	}

	/**
	 * Rows to send on save (dbstatus != 0).
	 */
	public DBTableModel getModifiedDbmodel() {
		return dbmodel.getModifiedData();
	}

	public CEditableTable getTable() {
		return table;
	}

	public Steform getForm() {
		return form;
	}

	public Vector<DBColumnDisplayInfo> getFormcolumndisplayinfos() {
		return formcolumndisplayinfos;
	}

	public Vector<DBColumnDisplayInfo> getDBColumnDisplayInfos() {
		return dbmodel.getDisplaycolumninfos();
	}

	public DBColumnDisplayInfo getDBColumnDisplayInfo(String colname) {
		if (dbmodel == null)
			return null;
		return dbmodel.getColumninfo(colname);
	}

	public int getRowCount() {
		return dbmodel.getRowCount();
	}

	public int getRow() {
		return currow;
	}

	/**
	 * Makes r the current row (selects it in the table and shows it in the form).
	 */
	public void setRow(int r) {
		// An out-of-range r (including -1 on an empty model) clears the current row and the form.
		if (r < 0 || r >= dbmodel.getRowCount()) {
			currow = -1;
			if (form != null)
				form.clearAll();
			return;
		}
		if (table != null) {
			// Goes through the table's changeSelection, so vetoes and rowChanged apply; if r is
			// already current, only the selection moves.
			table.changeSelection(r, 0, false, false);
		} else {
			// Before the table is built, only the index changes.
			currow = r;
		}
	}

	public String getItemValue(int row, String colname) {
		return dbmodel.getItemValue(row, colname);
	}

	/**
	 * Sets a value of row (the form shows it when row is current).
	 */
	public void setItemValue(int row, String colname, String value) {
		dbmodel.setItemValue(row, colname, value);
		if (row == currow && form != null)
			form.bindRow(dbmodel, row);
	}

	public int getdbStatus(int row) {
		return dbmodel.getdbStatus(row);
	}

	/**
	 * A new row (1) marked modified (2) stays new, so the save inserts it.
	 */
	public void setdbStatus(int row, int status) {
		// A row appended by doNew (status 1) that is later marked modified keeps status 1, so it
		// is still inserted; an unchanged row (0) set to 2 becomes modified.
		if (status == 2 && dbmodel.getdbStatus(row) == 1)
			return;
		dbmodel.setdbStatus(row, status);
	}

	public void setMutiPrint(boolean mutiprint) {
		this.mutiprint = mutiprint;
	}

	public boolean isShowformonly() {
		return showformonly;
	}

	public void setShowformonly(boolean showformonly) {
		this.showformonly = showformonly;
		// Before the UI exists only the flag is stored, and initControl applies it.
		if (splitpane != null) {
			if (showformonly)
				showForm();
			else
				splitpane.getLeftComponent().setVisible(true);
		}
	}

	/**
	 * true: the table cells can be edited in place.
	 */
	public void setTableeditable(boolean b) {
		tableeditable = b;
		// Applies at once to a table that is already built; otherwise createTable reads the flag.
		if (table != null)
			table.setReadonly(!b);
	}

	/**
	 * The query connection pool of the server ("" = the default one).
	 */
	public void setQueryConnectpoolname(String name) {
		queryconnectpoolname = name == null ? "" : name;
	}

	/**
	 * Condition "col=value" a row must meet before "np_ste:送审启动审批流" (rule 工具条加审批按钮).
	 */
	public void setSubmitWorkflowExpr(String expr) {
		submitworkflowexpr = expr == null ? "" : expr;
	}

	public void setWorkflowTablename(String tablename) {
		workflowtablename = tablename == null ? "" : tablename;
	}

	/**
	 * Status column set to the workflow value on submit.
	 */
	public void setWorkflowColname(String colname) {
		workflowcolname = colname == null ? "" : colname;
	}

	public void setWorkflowColValue(String value) {
		workflowcolvalue = value == null ? "" : value;
	}

	/**
	 * Submits the current row into the workflow: checks the submit condition, sets the status
	 * column and saves.
	 */
	void submitWorkflow() {
		// Needs a current row and a status column; otherwise it does nothing.
		int row = getRow();
		if (row < 0 || workflowcolname.length() == 0)
			return;
		// Pending form edits are committed first, so the condition checks what the user sees.
		commitEdit();
		// Splits at the first "=": "state=1" requires column state to equal "1" after trimming. An
		// expression without "=" sets no condition.
		String[] cond = submitworkflowexpr.split("=", 2);
		if (cond.length == 2 && !cond[1].trim().equals(dbmodel.getItemValue(row, cond[0].trim()))) {
			errorMessage("不能送审", "不满足送审条件:" + submitworkflowexpr);
			return;
		}
		// The status column is set and the row saved straight away, so a submission is a single
		// save.
		setItemValue(row, workflowcolname, workflowcolvalue);
		doSave();
	}

	public void addActionListener(CSteModelListener l) {
		actionListeners.add(l);
	}

	public void addSterowchangeListener(CSterowchangeListener l) {
		rowchangeListeners.add(l);
	}

	// ---------------------------------------------------------------- rows, form

	void rowChanged(int row, int col) {
		int oldrow = currow;
		// The old row's pending form edits are committed before currow changes, so they land in
		// the row they were typed into.
		commitEdit(oldrow);
		currow = row;
		bindDataSetEnable(row);
		// Listeners get the new row and column, the old row, and -1.
		for (CSteModelListener l : listeners())
			l.on_tablerowchanged(row, col, oldrow, -1);
	}

	/**
	 * Shows the row in the form and sets the form fields editable per isColumneditable.
	 */
	public void bindDataSetEnable(int row) {
		if (form == null)
			return;
		// The form shows the row first, then each field's enabled state follows isColumneditable;
		// with row -1 every field is disabled.
		form.bindRow(dbmodel, row);
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			JComponent comp = c.getEditComponent();
			// The line-number column is skipped.
			if (comp != null && !c.getColtype().equals("行号"))
				comp.setEnabled(row >= 0 && !c.isReadonly() && isColumneditable(row, c.getColname()));
		}
	}

	/**
	 * Whether colname may be edited in row: new and modified rows only, except readonly columns.
	 */
	protected boolean isColumneditable(int row, String colname) {
		if (row < 0 || row >= dbmodel.getRowCount())
			return false;
		int status = dbmodel.getdbStatus(row);
		// Deleted rows (3) are never editable.
		if (status == 3)
			return false;
		// Unchanged rows (0) are editable only when the table is editable; otherwise doModify must
		// mark them first.
		if (!tableeditable && status == 0)
			return false;
		DBColumnDisplayInfo c = getDBColumnDisplayInfo(colname);
		if (c == null || c.isReadonly())
			return false;
		// The quick-approval control can lock single columns.
		if (qfeditctl != null && !qfeditctl.isColumneditable(row, colname))
			return false;
		// Key columns stay editable in new rows but not in modified ones: a modified row's pk is
		// locked.
		return !(status == 2 && c.isIspk());
	}

	/**
	 * Comma-separated editable columns of row, for the table.
	 */
	protected String getEditablecolumns(int row) {
		StringBuffer sb = new StringBuffer();
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if (isColumneditable(row, c.getColname())) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(c.getColname());
			}
		}
		return sb.toString();
	}

	protected Color getCellColor(int row, String colname) {
		return ruleeng == null ? null : ruleeng.getCellColor(this, row, colname);
	}

	protected Color getCellColor(int row, int col) {
		// col is a dbmodel column index; out-of-range indices get no color.
		if (col < 0 || col >= dbmodel.getColumnCount())
			return null;
		return getCellColor(row, dbmodel.getColumnDBName(col));
	}

	/**
	 * Takes the pending edits of the form and the table into the current row.
	 */
	public void commitEdit() {
		commitEdit(currow);
	}

	void commitEdit(int row) {
		// Stops any table cell editor first, even when row is out of range.
		if (table != null)
			table.stopEdit();
		if (form == null || row < 0 || row >= dbmodel.getRowCount())
			return;
		// form2dbmodel returns the names of the columns whose values changed; only those fire
		// hooks and a repaint.
		Vector<String> changed = form.form2dbmodel(dbmodel, row);
		for (String colname : changed) {
			fireItemvaluechange(row, colname, dbmodel.getItemValue(row, colname));
		}
		if (changed.size() > 0)
			tableChanged(row);
	}

	void fireItemvaluechange(int row, String colname, String value) {
		// The model's own hook runs before the listeners. The form is rebound afterwards because
		// hooks may change other columns of the row.
		on_itemvaluechange(row, colname, value);
		for (CSteModelListener l : listeners())
			l.on_itemvaluechange(row, colname, value);
		if (row == currow && form != null)
			form.bindRow(dbmodel, row);
	}

	/**
	 * Repaints the table after rows changed, and shows the current row in the form.
	 */
	public void tableChanged() {
		// The sum model is refreshed first, then the table. currow is then clamped: currow 4 in a
		// model cut to 3 rows becomes 2, and an empty model gives -1.
		sumdbmodel.fireDatachanged();
		if (table != null)
			table.tableChanged(new javax.swing.event.TableModelEvent(sumdbmodel));
		if (currow >= dbmodel.getRowCount())
			currow = dbmodel.getRowCount() - 1;
		if (form != null)
			bindDataSetEnable(currow);
	}

	/**
	 * Repaints one row after its values changed.
	 */
	public void tableChanged(int row) {
		sumdbmodel.fireRowDatachanged(row);
		if (table != null)
			table.repaint();
		if (row == currow && form != null)
			bindDataSetEnable(row);
	}

	public void scrollToFormColname(String colname) {
		DBColumnDisplayInfo c = getDBColumnDisplayInfo(colname);
		if (c == null || c.getEditComponent() == null || form == null)
			return;
		JComponent comp = c.getEditComponent();
		// Converts the field's bounds from its parent's coordinates into the form's before
		// scrolling.
		form.scrollRectToVisible(SwingUtilities.convertRectangle(comp.getParent(), comp.getBounds(), form));
	}

	public void doHideform() {
		doHideformImpl();
	}

	protected void doHideformImpl() {
		if (formscrollpane == null)
			return;
		// Hiding the form in form-only mode would leave nothing visible, so the table is shown
		// again first.
		if (showformonly) {
			showformonly = false;
			splitpane.getLeftComponent().setVisible(true);
		}
		formscrollpane.setVisible(false);
		splitpane.revalidate();
	}

	public void showForm() {
		if (formscrollpane == null)
			return;
		formscrollpane.setVisible(true);
		if (showformonly) {
			splitpane.getLeftComponent().setVisible(false);
		} else {
			// The form gets its preferred width plus 30 if the split is more than twice that wide,
			// otherwise half the split. A width of 1000 with a 300-pixel form puts the divider at
			// 670; a width of 500 puts it at 250.
			int w = splitpane.getWidth();
			int fw = form.getPreferredSize().width + 30;
			splitpane.setDividerLocation(w > fw * 2 ? w - fw : w / 2);
		}
		splitpane.revalidate();
	}

	public void setStatusmessage(String msg) {
		lbstatus.setText(msg == null || msg.length() == 0 ? " " : msg);
	}

	public void setWaitCursor() {
		if (frame != null)
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		if (frame != null)
			frame.setCursor(Cursor.getDefaultCursor());
	}

	public void errorMessage(String title, String msg) {
		CMessageDialog.errorMessage(frame, title, msg);
	}

	public void warnMessage(String title, String msg) {
		CMessageDialog.warnMessage(frame, title, msg);
	}

	public void infoMessage(String title, String msg) {
		CMessageDialog.infoMessage(frame, title, msg);
	}

	/**
	 * Column widths of the table, "colname:width" items.
	 */
	public List loadDefaultSkin() {
		// Items are "colname:width" in view order, using the database column name and the current
		// width, e.g. "qty:80".
		List<String> skin = new ArrayList<String>();
		if (table == null)
			return skin;
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			skin.add(dbmodel.getColumnDBName(tc.getModelIndex()) + ":" + tc.getWidth());
		}
		return skin;
	}

	/**
	 * Applies column widths from loadDefaultSkin of this or another model.
	 */
	public void setSkin(List skin) {
		if (skin == null || table == null)
			return;
		for (Object o : skin) {
			// Items that do not split into exactly two parts, or that name an unknown column, are
			// skipped.
			String[] s = String.valueOf(o).split(":");
			if (s.length != 2)
				continue;
			int col = dbmodel.getColumnindex(s[0]);
			if (col < 0)
				continue;
			// The model index is turned into a view index; a column removed from the view gives -1
			// and is skipped.
			int vcol = table.convertColumnIndexToView(col);
			if (vcol >= 0)
				table.getColumnModel().getColumn(vcol).setPreferredWidth(Integer.parseInt(s[1]));
		}
	}

	// ---------------------------------------------------------------- query

	/**
	 * The query conditions of the query dialog, built once from querycolumns (or every queryable
	 * number/date/varchar column).
	 */
	protected Querycond getQuerycond() {
		// Built on the first call and reused afterwards.
		if (querycond != null)
			return querycond;
		querycond = new Querycond();
		querycond.setHovcond(form);
		// With no querycolumns, every queryable column of type number, date or varchar gets a
		// condition line, in column order.
		if (querycolumns == null || querycolumns.size() == 0) {
			for (DBColumnDisplayInfo column : formcolumndisplayinfos) {
				if (!column.isQueryable())
					continue;
				column.setQuerymust(isQuerymustcol(column.getColname()));
				if (isQuerytype(column.getColtype()))
					querycond.add(new Querycondline(querycond, column));
			}
			return querycond;
		}
		for (String querycolstr : querycolumns) {
			// Each entry is "col[,sub[,set]]": "dept,T" turns on dept search, "cust,SET_abc" sets
			// query definition abc, and "cust,opx" sets sub-query op opx.
			String[] f = querycolstr.split(",");
			DBColumnDisplayInfo column = dbmodel.getColumninfo(f[0]);
			// Unknown column names are skipped.
			if (column == null)
				continue;
			column.setQuerymust(isQuerymustcol(column.getColname()));
			// Without a second part sub is "", which is then stored as the sub-query op id.
			String sub = f.length > 1 ? f[1] : "";
			String set = f.length > 2 ? f[2] : "";
			if (sub.equals("T"))
				column.setDeptsearch(true);
			else if (sub.startsWith("SET"))
				column.setSetquerydefid(sub.substring("SET_".length()));
			else
				column.setSubqueryopid(sub);
			// The third part only acts when it is T or SET_...; anything else is ignored.
			if (set.equals("T"))
				column.setDeptsearch(true);
			else if (set.startsWith("SET"))
				column.setSetquerydefid(set.substring("SET_".length()));
			// Columns of other types are still configured but get no condition line.
			if (isQuerytype(column.getColtype()))
				querycond.add(new Querycondline(querycond, column));
		}
		return querycond;
	}

	private static boolean isQuerytype(String type) {
		return type.equalsIgnoreCase("number") || type.equalsIgnoreCase("date") || type.equalsIgnoreCase("varchar");
	}

	public Querycond getCreatedquerycond() {
		return getQuerycond();
	}

	/**
	 * Whether a condition on colname must be given in every query.
	 */
	public boolean isQuerymustcol(String colname) {
		DBColumnDisplayInfo c = getDBColumnDisplayInfo(colname);
		return c != null && c.isQuerymust();
	}

	public Vector<DBColumnDisplayInfo> getCanquerycolinfos() {
		Vector<DBColumnDisplayInfo> v = new Vector<DBColumnDisplayInfo>();
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if (c.isQueryable())
				v.add(c);
		}
		return v;
	}

	/**
	 * Select of the model's table with the where conditions (no order by).
	 */
	public String buildSelectSql(String wheres) {
		// Only columns with isDbcolumn go into the select, each prefixed with the table name, and
		// "*" is used when none qualify. Table t with columns a and b gives "select t.a,t.b from
		// t" before the wheres are added.
		StringBuffer cols = new StringBuffer();
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if (!c.isDbcolumn())
				continue;
			if (cols.length() > 0)
				cols.append(",");
			cols.append(getTablename()).append(".").append(c.getColname());
		}
		String sql = "select " + (cols.length() == 0 ? "*" : cols.toString()) + " from " + getTablename();
		return DBHelper.addWheres(sql, wheres);
	}

	/**
	 * Conditions added to every query, "" for none.
	 */
	protected String getOtherWheres() {
		return "";
	}

	/**
	 * "order by ..." of the query, "" for none.
	 */
	protected String getSqlOrderby() {
		return ruleeng == null ? "" : ruleeng.getSqlOrderby(this);
	}

	/**
	 * Extra where of the hov of colname.
	 */
	public String getHovOtherWheres(String colname) {
		return "";
	}

	/**
	 * Opens the query dialog and queries with the conditions the user gave.
	 */
	public void doQuery() {
		// A veto by the table or by a listener stops the query before the dialog opens.
		if (on_beforequery() != 0)
			return;
		commitEdit();
		// The dialog and its conditions are built once and reused, so the user's last entries
		// stay.
		if (querydlg == null) {
			String frametitle = frame == null ? "" : frame.getTitle();
			querydlg = new CQueryDialog(frame, frametitle + "查询条件", this);
			querydlg.setModelbase(this);
			getQuerycond();
			// The delegate may replace the conditions only when the dialog is first built.
			if (querydelegate != null) {
				Querycond q = querydelegate.on_query(querycond);
				if (q != null)
					querycond = q;
			}
			querydlg.setOpid(getOpid());
			querydlg.initControl(querycond);
			querydlg.pack();
		}
		querydlg.setVisible(true);
		// Cancel leaves the current rows untouched.
		if (!querydlg.isConfirm())
			return;
		usecrosstable = false;
		querycond = querydlg.getQuerycond();
		doRetrieve(querycond.getWheres());
	}

	/**
	 * Queries with the given where conditions, without the dialog.
	 */
	public void doQuery(String wheres) {
		doRetrieve(wheres);
	}

	public void doRetrieve(String wheres) {
		// The SQL is built as the select with the given wheres, then getOtherWheres, then the
		// order-by clause appended after a space.
		String sql = buildSelectSql(wheres);
		String otherwheres = getOtherWheres();
		if (otherwheres != null && otherwheres.length() > 0)
			sql = DBHelper.addWheres(sql, otherwheres);
		// The rule engine's freeMemory runs before each new query.
		if (ruleeng != null)
			ruleeng.freeMemory();
		String order = getSqlOrderby();
		if (order != null && order.length() > 0)
			sql = sql + " " + order;
		startRetrieve(sql);
	}

	/**
	 * Runs the last query again.
	 */
	public void doRequery() {
		if (lastselectsql == null || lastselectsql.length() == 0)
			return;
		startRetrieve(lastselectsql);
	}

	protected void startRetrieve(String sql) {
		logger.info("执行查询：" + sql);
		// Stored before running, so doRequery repeats it even if the query fails.
		lastselectsql = sql;
		if (toolbar != null)
			toolbar.setQuerybuttonText("停止");
		querystarttime = System.currentTimeMillis();
		// The form is cleared and currow reset because largequeryImpl empties dbmodel.
		if (form != null)
			form.clearAll();
		currow = -1;
		setStatusmessage("开始进行查询..... ");
		on_retrievestart();
		// dbmodel gets the same thread flag before the query starts.
		dbmodel.setUsequerythread(usequerythread);
		largequeryImpl();
	}

	/**
	 * Runs lastselectsql into dbmodel through the large query of the server, with a progress
	 * dialog when usequerythread.
	 */
	protected void largequeryImpl() {
		LargeselectHelper helper = new LargeselectHelper();
		if (queryconnectpoolname.length() > 0)
			helper.setConnectpoolname(queryconnectpoolname);
		// Old rows are dropped first, so a failed query leaves an empty model.
		dbmodel.clearAll();
		DBTableModel result;
		StringBuffer err = new StringBuffer();
		setWaitCursor();
		try {
			// The threaded path hands dbmodel to the helper directly. The silent path binds it,
			// reads up to Integer.MAX_VALUE rows and collects errors in err.
			if (usequerythread) {
				result = helper.doSelectThead(lastselectsql, 0, 0, dbmodel);
			} else {
				helper.setBinddbmodel(dbmodel);
				result = helper.doSelectSlient(lastselectsql, 0, Integer.MAX_VALUE, err);
			}
		} finally {
			// The cursor is restored even if the helper throws.
			setDefaultCursor();
		}
		if (toolbar != null)
			toolbar.setQuerybuttonText("查询");
		// The table is refreshed in both outcomes, since the model was cleared.
		tableChanged();
		if (result == null) {
			// The error text comes from err when the silent path filled it, otherwise from the
			// helper.
			String msg = err.length() > 0 ? err.toString() : helper.getLasterror();
			setStatusmessage("查询失败 " + (msg == null ? "" : msg));
			// Only the silent path shows an error dialog; the threaded path reports in the status
			// line only.
			if (msg != null && msg.length() > 0 && !usequerythread)
				errorMessage("查询失败", msg);
			return;
		}
		setStatusmessage("查询完成,共" + dbmodel.getRowCount() + "行,用时"
				+ (System.currentTimeMillis() - querystarttime) + "毫秒");
		// The first row becomes current before on_retrieved, so the hooks see it.
		if (dbmodel.getRowCount() > 0)
			setRow(0);
		on_retrieved();
	}

	// ---------------------------------------------------------------- edit

	public void doNew() {
		// The order is: lock check, commit pending edits, veto, append with status 1, column
		// initial values. Then on_new, the rule's initial values and the listeners run, each able
		// to overwrite what came before.
		if (!lockfree())
			return;
		commitEdit();
		if (on_beforeNew() != 0)
			return;
		// The new row's index is the old row count, e.g. 5 rows give index 5.
		int row = dbmodel.getRowCount();
		dbmodel.appendRow();
		dbmodel.setdbStatus(row, 1);
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			String init = c.getInitvalue();
			if (init != null && init.length() > 0)
				dbmodel.setItemValue(row, c.getColname(), init);
		}
		on_new(row);
		if (ruleeng != null)
			ruleeng.process(this, "新增初始值", row, null);
		for (CSteModelListener l : listeners())
			l.on_new(row);
		tableChanged();
		setRow(row);
		showForm();
	}

	public void doModify() {
		int row = getRow();
		if (row < 0 || !lockfree())
			return;
		if (on_beforemodify(row) != 0)
			return;
		// The rule and the approval control are checked after on_beforemodify; a refusal shows the
		// 1-based row number.
		if (ruleeng != null && ruleeng.process(this, "根据条件禁止修改", row, null) != 0) {
			warnMessage("提示", "第" + (row + 1) + "行不允许修改");
			return;
		}
		if (qfeditctl != null && !qfeditctl.isColumneditable(row, null)) {
			warnMessage("快速审批", "第" + (row + 1) + "行在审批中或已审批通过，不能修改");
			return;
		}
		// Only unchanged rows become modified; a new row keeps status 1, so it is still inserted.
		if (dbmodel.getdbStatus(row) == 0)
			dbmodel.setdbStatus(row, 2);
		on_modify(row);
		for (CSteModelListener l : listeners())
			l.on_modify(row);
		// Rebinding enables the form fields now that the row is marked.
		tableChanged(row);
		bindDataSetEnable(row);
		showForm();
	}

	public void doDel() {
		doDel(getRow());
	}

	/**
	 * Marks row deleted (dbstatus 3); a new row is removed at once. The server delete happens on
	 * save.
	 */
	public void doDel(int row) {
		if (row < 0 || row >= dbmodel.getRowCount() || !lockfree())
			return;
		if (on_beforedel(row) != 0)
			return;
		if (qfeditctl != null && !qfeditctl.canDelete(row)) {
			warnMessage("快速审批", "第" + (row + 1) + "行在审批中或已审批通过，不能删除");
			return;
		}
		// The removed new row may have been the last one, so currow is clamped.
		if (dbmodel.getdbStatus(row) == 1) {
			dbmodel.removeRow(row);
			if (currow >= dbmodel.getRowCount())
				currow = dbmodel.getRowCount() - 1;
		} else {
			dbmodel.setdbStatus(row, 3);
		}
		on_del(row);
		for (CSteModelListener l : listeners())
			l.on_del(row);
		tableChanged();
	}

	public void deleteAll() {
		// Runs from the last row down because removing new rows shifts the later indices; going up
		// over three new rows would skip some of them.
		for (int i = dbmodel.getRowCount() - 1; i >= 0; i--)
			doDel(i);
	}

	public void doUndo() {
		doUndo(getRow());
	}

	/**
	 * Takes back the changes of row.
	 */
	public void doUndo(int row) {
		if (row < 0 || row >= dbmodel.getRowCount() || !lockfree())
			return;
		if (on_beforeundo() != 0)
			return;
		// Stops any cell editor before the row is undone.
		if (table != null)
			table.stopEdit();
		dbmodel.undo(row);
		// The undo may shorten the model, so currow is clamped.
		if (currow >= dbmodel.getRowCount())
			currow = dbmodel.getRowCount() - 1;
		on_undo();
		for (CSteModelListener l : listeners())
			l.on_undo();
		tableChanged();
	}

	/**
	 * Undoes the current row; false when it stays changed.
	 */
	public boolean cancelEdit() {
		int row = getRow();
		if (row < 0)
			return true;
		doUndo(row);
		// True if the row is gone or back at status 0; a row kept changed by a veto gives false.
		return row >= dbmodel.getRowCount() || dbmodel.getdbStatus(row) == 0;
	}

	/**
	 * Empties the model.
	 */
	public void reset() {
		if (table != null)
			table.stopEdit();
		dbmodel.clearAll();
		currow = -1;
		if (form != null)
			form.clearAll();
		tableChanged();
	}

	/**
	 * Recomputes the calculated columns of row (-1 = all rows).
	 */
	public void recalcColumn(int row) {
		// Without a rule engine there are no calculated columns.
		if (ruleeng == null)
			return;
		try {
			ruleeng.processCalcColumn(this, "计算列", row);
		} catch (Exception e) {
			logger.error("error", e);
		}
		// The sum model is refreshed even when the calculation failed.
		sumdbmodel.fireDatachanged();
	}

	/**
	 * Values of the hov of colname were chosen: the paired columns are copied into the current
	 * row.
	 */
	public void onHov(String hovcolname, DBTableModel hovmodel) {
		int row = getRow();
		DBColumnDisplayInfo info = getDBColumnDisplayInfo(hovcolname);
		// Nothing happens without a current row, a non-empty hov result and a hov definition for
		// the column.
		if (row < 0 || hovmodel == null || hovmodel.getRowCount() == 0 || info == null
				|| info.getHovdefine() == null)
			return;
		// Each pair maps a hov column to a model column; only the first hov row is used.
		java.util.HashMap<String, String> pairs = info.getHovdefine().getColpairmap();
		for (String hovcol : pairs.keySet()) {
			String col = pairs.get(hovcol);
			// Pairs with an empty target, or a target missing from the model, are skipped.
			if (col == null || col.length() == 0 || dbmodel.getColumnindex(col) < 0)
				continue;
			dbmodel.setItemValue(row, col, hovmodel.getItemValue(0, hovcol));
			// Each copied value fires the item-change hooks, so calculated columns follow.
			fireItemvaluechange(row, col, dbmodel.getItemValue(row, col));
		}
		tableChanged(row);
	}

	/**
	 * Multi-select hov of colname in row (value = typed text); subclasses implement it.
	 */
	protected void invokeMultimdehov(int row, String colname, String value) {
	}

	// ---------------------------------------------------------------- save

	/**
	 * Checks a row before save; non-zero stops the save.
	 */
	public int checkRowforce(int row) {
		// Only not-null checks run here; the first empty required column stops the check of this
		// row.
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			if (!DBColumnDisplayInfo.ROWCHECK_NOTNULL.equals(c.getRowcheck().getChecktype()))
				continue;
			String v = dbmodel.getItemValue(row, c.getColname());
			if (v == null || v.length() == 0) {
				String msg = "\"" + c.getTitle() + "\"必须输入。" + c.getRowcheck().getInfomessage();
				// The message is stored on the record as save result 1 and also shown in the
				// status line.
				dbmodel.getRecordThunk(row).setSaveresult(1, msg);
				setStatusmessage("第" + (row + 1) + "行:" + msg);
				return -1;
			}
		}
		// Once the not-null checks pass, the hook and the listeners decide.
		return on_checkrow(row, dbmodel);
	}

	/**
	 * Saves the changed rows with the save command (contracts §4). Returns the number of rows
	 * with errors, or -1 when the save did not run.
	 */
	public int doSave() {
		if (checkBeforesave() != 0)
			return -1;
		return savetoserver();
	}

	/**
	 * The checks before a save: on_beforesave, the rule's intercontrol and checkRowforce of each
	 * new or changed row. -1 stops the save.
	 */
	private int checkBeforesave() {
		// Pending edits are committed first, so the checks see them.
		commitEdit();
		if (on_beforesave() != 0)
			return -1;
		// The rule engine's cross-row check may stop the save.
		if (ruleeng != null && ruleeng.processIntercontrol(null, this, -1) != 0)
			return -1;
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			int status = dbmodel.getdbStatus(row);
			// Deleted and unchanged rows are not checked.
			if ((status == 1 || status == 2) && checkRowforce(row) != 0) {
				// The failing row becomes current before the save stops.
				setRow(row);
				sumdbmodel.fireDatachanged();
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Sends the changed rows without the before-save checks; on_saved(errors) follows.
	 */
	public int savetoserver() {
		DBTableModel modified = dbmodel.getModifiedData();
		// Nothing to send still counts as success (0), with a status message.
		if (modified.getRowCount() == 0) {
			setStatusmessage("没有要保存的数据");
			return 0;
		}
		// Files are counted and the permission checked before any data goes out.
		if (!uploadFiles())
			return -1;
		on_save();
		// lockData fails while another save runs; -1 is then returned without sending.
		if (!lockData())
			return -1;
		int errorct = 0;
		setWaitCursor();
		try {
			// The request carries the save command name first, then the changed rows.
			ClientRequest req = new ClientRequest();
			req.addCommand(new StringCommand(getSaveCommandString()));
			DataCommand datacmd = new DataCommand();
			datacmd.setDbmodel(modified);
			req.addCommand(datacmd);
			ServerResponse resp = SendHelper.sendRequest(req);
			CommandBase cmd0 = resp.commandAt(0);
			// A string where the results should be is the server's error text; it is thrown, so
			// every sent row counts as failed.
			if (cmd0 instanceof StringCommand)
				throw new Exception(((StringCommand) cmd0).getString());
			errorct = setLineresults(((ResultCommand) cmd0).getLineresults());
		} catch (Exception e) {
			logger.error("save error", e);
			// Any exception marks all sent rows as errors, e.g. 3 changed rows give 3.
			errorct = modified.getRowCount();
			errorMessage("保存失败", e.getMessage());
		} finally {
			setDefaultCursor();
			// The cursor and the lock are released in every outcome.
			unloakData();
		}
		tableChanged();
		// Listeners hear the error count even when it is not zero.
		for (CSteModelListener l : listeners())
			l.on_saved(errorct);
		if (errorct == 0) {
			dbmodel.resetWantuploadfiles();
			setStatusmessage("保存成功");
			on_aftersave();
			// Automatic approval flows start only after a save without errors, for the rows just
			// sent.
			if (qfeditctl instanceof Qfeditcontrol)
				((Qfeditcontrol) qfeditctl).startAutoflows(modified);
		} else {
			setStatusmessage("保存失败," + errorct + "行出错");
		}
		return errorct;
	}

	/**
	 * Binds the save results (one per sent row, in order) back: saved rows take the returned
	 * values and dbstatus 0, deleted ones go; failed rows keep their message. A row whose tmppkid
	 * no result carries was changed after the send (another web page's edit) and stays changed.
	 * Returns the failed row count.
	 */
	public int setLineresults(Vector results) {
		// The tmppkids present in the results tell which changed rows the server answered.
		HashSet<String> tmppkids = new HashSet<String>();
		for (Object res : results)
			tmppkids.add(((RecordTrunk) res).getTmppkid());
		Vector<RecordTrunk> sent = new Vector<RecordTrunk>();
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			RecordTrunk rt = dbmodel.getRecordThunk(row);
			String tmppkid = rt.getTmppkid();
			// A changed row is paired when it has no tmppkid or one the results carry. If rows A
			// (t1), B (t2) and C (t3) are all changed and results come for t1 and t3, A pairs with
			// the first result and C with the second, while B stays changed.
			if (rt.getDbstatus() != 0 && (tmppkid == null || tmppkid.length() == 0 || tmppkids.contains(tmppkid)))
				sent.add(rt);
		}
		int errorct = 0;
		// Pairing is by position; extra rows or extra results are ignored.
		for (int i = 0; i < sent.size() && i < results.size(); i++) {
			if (bindResult(sent.get(i), (RecordTrunk) results.elementAt(i)) != 0)
				errorct++;
		}
		// clearDeleted runs after all results are bound, and currow is clamped because rows may be
		// gone.
		dbmodel.clearDeleted();
		if (currow >= dbmodel.getRowCount())
			currow = dbmodel.getRowCount() - 1;
		return errorct;
	}

	/**
	 * Binds one save result into the sent record; returns its saveresult.
	 */
	private static int bindResult(RecordTrunk rt, RecordTrunk res) {
		// Code and message are copied even on success, so an earlier message is replaced.
		rt.setSaveresult(res.getSaveresult(), res.getSavemessage());
		if (res.getSaveresult() != 0)
			return res.getSaveresult();
		// A deleted row is only flagged here; its values are left untouched.
		if (rt.getDbstatus() == 3) {
			rt.setDbdeleted(1);
			return 0;
		}
		// Returned values become both the current and the database value, and status 0 then marks
		// the row unchanged.
		for (int c = 0; c < rt.size() && c < res.size(); c++) {
			rt.setValueAt(c, res.getValueAt(c));
			rt.setdbValueAt(c, res.getValueAt(c));
		}
		rt.setDbstatus(0);
		return 0;
	}

	/**
	 * Saves like doSave, with the errors in the status line instead of a dialog.
	 */
	public int doSaveSlient() {
		// Runs the same checks as doSave but calls no on_save, no listener on_saved and shows no
		// dialog. Returns 0 on success or when there is nothing to send, and -1 otherwise.
		if (checkBeforesave() != 0)
			return -1;
		DBTableModel modified = dbmodel.getModifiedData();
		if (modified.getRowCount() == 0)
			return 0;
		if (!uploadFiles())
			return -1;
		if (!savetoserverSlient(modified))
			return -1;
		tableChanged();
		on_aftersave();
		return 0;
	}

	/**
	 * Sends rows (records of dbmodel) with the save command and binds the results into them;
	 * false on any error (shown in the status line).
	 */
	public boolean savetoserverSlient(DBTableModel rows) {
		// Returns false without sending if another save holds the lock.
		if (!lockData())
			return false;
		try {
			ClientRequest req = new ClientRequest();
			req.addCommand(new StringCommand(getSaveCommandString()));
			DataCommand datacmd = new DataCommand();
			datacmd.setDbmodel(rows);
			req.addCommand(datacmd);
			ServerResponse resp = SendHelper.sendRequest(req);
			CommandBase cmd0 = resp.commandAt(0);
			if (cmd0 instanceof StringCommand)
				throw new Exception(((StringCommand) cmd0).getString());
			Vector results = ((ResultCommand) cmd0).getLineresults();
			int errorct = 0;
			// Results pair with the given rows by position.
			for (int i = 0; i < rows.getRowCount() && i < results.size(); i++) {
				if (bindResult(rows.getRecordThunk(i), (RecordTrunk) results.elementAt(i)) != 0)
					errorct++;
			}
			dbmodel.clearDeleted();
			if (currow >= dbmodel.getRowCount())
				currow = dbmodel.getRowCount() - 1;
			// One failing row makes the whole call return false, though the rows that succeeded
			// keep their bound results.
			if (errorct > 0) {
				setStatusmessage("保存失败," + errorct + "行出错");
				return false;
			}
			dbmodel.resetWantuploadfiles();
			return true;
		} catch (Exception e) {
			logger.error("save error", e);
			setStatusmessage("保存失败 " + e.getMessage());
			return false;
		} finally {
			unloakData();
		}
	}

	/**
	 * Counts the files attached to the changed rows (RecordTrunk.getWantuploadfiles); they go to
	 * the server with the rows of the save. false when attachments are not allowed.
	 */
	protected boolean uploadFiles() {
		// The count is reset on each call and covers only changed rows.
		uploadedfilecount = 0;
		for (int row = 0; row < dbmodel.getRowCount(); row++) {
			if (dbmodel.getdbStatus(row) != 0)
				uploadedfilecount += dbmodel.getRecordThunk(row).getWantuploadfiles().size();
		}
		if (uploadedfilecount > 0 && !canEfileupload()) {
			setStatusmessage("没有上传附件的权限");
			return false;
		}
		return true;
	}

	/**
	 * Stops edits while a save runs; false when one already runs.
	 */
	protected synchronized boolean lockData() {
		// synchronized keeps two saves from both taking the lock.
		if (locked)
			return false;
		locked = true;
		// The table is disabled while the save runs.
		if (table != null)
			table.setEnabled(false);
		return true;
	}

	protected synchronized void unloakData() {
		locked = false;
		if (table != null)
			table.setEnabled(true);
	}

	/**
	 * Shows a waiting message while locked; callers stop when it returns false.
	 */
	private boolean lockfree() {
		if (locked)
			setStatusmessage("正在保存,请稍候");
		return !locked;
	}

	// ---------------------------------------------------------------- commands

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command == null)
			return;
		// The quick-approval control may block any command for the current row before anything
		// else sees it.
		if (qfeditctl != null && !qfeditctl.isCommandenable(getRow(), command)) {
			warnMessage("快速审批", "审批通过前不能" + command);
			return;
		}
		// The rule engine takes a command by returning anything other than -1.
		if (ruleeng != null && ruleeng.processAction(this, e) != -1)
			return;
		// The delegate and the model hook take a command by returning 0; only then are the
		// built-in commands below skipped.
		if (actiondelegate != null && actiondelegate.on_actionPerformed(this, command) == 0)
			return;
		if (on_actionPerformed(command) == 0)
			return;
		if (command.equals("查询")) {
			doQuery();
		} else if (command.equals("停止")) {
			// "停止" only sets the status line here.
			setStatusmessage("查询进行中");
		} else if (command.equals("新增")) {
			doNew();
		} else if (command.equals("修改")) {
			doModify();
		} else if (command.equals("删除")) {
			doDel();
		} else if (command.equals("撤消修改")) {
			doUndo();
		} else if (command.equals("保存")) {
			doSave();
		} else if (command.equals("导出") || command.equals("导出为")) {
			doExport();
		} else if (command.equals("打印") || command.startsWith("DOCPRINT_") || command.startsWith("GROUPPRINT_")) {
			doPrint(command, e.getModifiers());
		} else if (command.equals("退出功能")) {
			// Op windows with an opid close through closeWindow; other frames are disposed.
			if (frame instanceof COpframe && ((COpframe) frame).getOpid() != null)
				((COpframe) frame).closeWindow();
			else if (frame != null)
				frame.dispose();
		} else if (command.equals("隐藏")) {
			doHideform();
		} else if (command.equals("第一行")) {
			setRow(0);
		} else if (command.equals("上一行")) {
			// With no current row (-1), both "上一行" and "下一行" go to row 0; on an empty model "最后行"
			// passes -1, which clears the form.
			setRow(Math.max(0, getRow() - 1));
		} else if (command.equals("下一行")) {
			setRow(Math.min(getRowCount() - 1, getRow() + 1));
		} else if (command.equals("最后行")) {
			setRow(getRowCount() - 1);
		} else if (command.equals("文本搜索")) {
			new SearchHandler("文本搜索").actionPerformed(e);
		} else if (command.equals("搜索下一个")) {
			new SearchHandler("搜索下一个").actionPerformed(e);
		} else if (command.equals("np_ste:送审启动审批流")) {
			submitWorkflow();
		} else if (command.equals("NP_ste:查看审批信息") && getRow() >= 0) {
			// The table name and the document key go into the filter with their single quotes
			// doubled.
			new Wf_instance_qry_hov().showDialog(frame, "查看审批流", "", "", "tablename='"
					+ workflowtablename.replace("'", "''") + "' and docid='" + getPkvalue(getRow()).replace("'", "''") + "'");
		} else if (command.equals("复制合计")) {
			copySum();
		} else if (command.equals("界面设置")) {
			Oprule_ste.showDialog(frame, getOpid(), this);
		} else if (command.equals("数据分析")) {
			doDataparse();
		} else if (command.equals("列信息")) {
			ViewcolumninfoDlg dlg = new ViewcolumninfoDlg(frame, title + "列信息", new DBTableModel[] { dbmodel },
					new String[] { getTablename() });
			dlg.pack();
			dlg.setVisible(true);
		} else if (command.equals("浮动提示")) {
			showFloattips();
		}
	}

	void doExport() {
		commitEdit();
		JFileChooser fc = new JFileChooser();
		// The default file name is the title plus the 2007 extension.
		fc.setSelectedFile(new File(title + ExcelHelper.EXCEL2007_EXTENSION));
		if (fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		// Names ending in neither extension (compared without case) get the 2007 extension
		// appended.
		if (!f.getName().toLowerCase().endsWith(ExcelHelper.EXCEL97_EXTENSION)
				&& !f.getName().toLowerCase().endsWith(ExcelHelper.EXCEL2007_EXTENSION))
			f = new File(f.getPath() + ExcelHelper.EXCEL2007_EXTENSION);
		try {
			// Exports what the table shows; an empty title gives the sheet name "sheet1".
			ExcelHelper.writeExcel(f, title.length() == 0 ? "sheet1" : title, table);
			setStatusmessage("已导出到" + f.getPath());
		} catch (Exception ex) {
			logger.error("export", ex);
			errorMessage("导出失败", ex.getMessage());
		}
	}

	/**
	 * "打印" prints the table; "DOCPRINT_&lt;plan&gt;" or "GROUPPRINT_&lt;plan‖plan..&gt;" print the current
	 * record through the plans (SHIFT preview, CTRL setup).
	 */
	protected void doPrint(String command, int modifiers) {
		commitEdit();
		if (!command.equals("打印")) {
			// The text after the first '_' is split on '‖': "GROUPPRINT_a‖b" prints plans a and b,
			// and "DOCPRINT_x" prints plan x.
			doPrintplans(command.substring(command.indexOf('_') + 1).split("‖"), modifiers);
			return;
		}
		try {
			// The table is printed fitted to the page width, with the title as the header.
			table.print(javax.swing.JTable.PrintMode.FIT_WIDTH, new java.text.MessageFormat(title), null);
		} catch (Exception ex) {
			logger.error("print", ex);
			errorMessage("打印失败", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
		}
	}

	/**
	 * Keys of the records printed by plan here (Ap forbidreprint).
	 */
	protected HashSet<String> printedkeys = new HashSet<String>();

	protected void doPrintplans(String[] plans, int modifiers) {
		int row = getRow();
		if (row < 0) {
			warnMessage("打印", "请选择要打印的记录");
			return;
		}
		// Printed records are identified by their primary key value.
		String key = dbmodel.getItemValue(row, dbmodel.getPkcolname());
		boolean preview = (modifiers & ActionEvent.SHIFT_MASK) != 0;
		// SHIFT previews and is never blocked by the no-reprint rule; a real print of a key
		// already printed is refused.
		if (!preview && isForbidReprint() && printedkeys.contains(key)) {
			warnMessage("打印", "已经打印过,不能再次打印");
			return;
		}
		try {
			for (String name : plans) {
				Printplan plan = new Printplan(getOpid(), name);
				plan.read();
				plan.setInputparam(key);
				// The key is recorded once a plan reports that it printed; CTRL opens the print
				// setup.
				if (plan.print(frame, preview, (modifiers & ActionEvent.CTRL_MASK) != 0))
					printedkeys.add(key);
			}
		} catch (Exception ex) {
			logger.error("print", ex);
			errorMessage("打印失败", ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
		}
	}

	/**
	 * The floating tips window shows the current row, one "title:value" line a column.
	 */
	void showFloattips() {
		StringBuffer sb = new StringBuffer();
		int row = getRow();
		for (DBColumnDisplayInfo c : formcolumndisplayinfos) {
			// With no current row the message is empty; the line-number column and hidden columns
			// are left out.
			if (row >= 0 && !c.getColtype().equals("行号") && !c.isHide())
				sb.append(c.getTitle()).append(":").append(dbmodel.getItemValue(row, c.getColname())).append("\n");
		}
		FloattipsFrame f = FloattipsFrame.getInstance();
		f.message(sb.toString());
		f.setVisible(true);
	}

	/**
	 * The pivot (数据分析) over the rows of this screen; plans are kept per op and model class.
	 */
	void doDataparse() {
		commitEdit();
		String opname = frame == null ? title : frame.getTitle();
		// The analysis plan key joins the opid and the class name, e.g. "op1:OrderModel". Export
		// there is allowed unless forbidexport is "true".
		DataparseFrm f = new DataparseFrm(getOpid() + ":" + getClass().getSimpleName(), opname, dbmodel, this,
				!"true".equals(getApvalue("forbidexport")));
		f.init();
		f.pack();
		f.setVisible(true);
	}

	void copySum() {
		StringBuffer sb = new StringBuffer();
		// A sum row exists only when the sum model has a row past the data rows; it sits at the
		// index equal to dbmodel's row count.
		if (sumdbmodel.getRowCount() > dbmodel.getRowCount()) {
			RecordTrunk sum = sumdbmodel.getRecordThunk(dbmodel.getRowCount());
			for (int c = 0; c < sum.size(); c++) {
				String v = sum.getValueAt(c);
				// Column 0 (the line number) and empty totals are left out, and each item is
				// "title:value" followed by a tab. The indices match formcolumndisplayinfos
				// because dbmodel was built on that list.
				if (v != null && v.length() > 0 && c > 0)
					sb.append(formcolumndisplayinfos.get(c).getTitle()).append(":").append(v).append("\t");
			}
		}
		// The clipboard is set even when the text is empty, replacing its content.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
	}

	/**
	 * Plans of the print menu: tempateidlist = plan names separated by ',', tempateplans = print
	 * hotkeys "plan:ctrlflag:key‖...".
	 */
	public void buildDocPrintmenu(String tempateidlist, String tempateplans) {
		Vector<Printplanhotkey> hotkeys = new Vector<Printplanhotkey>();
		// A null hotkey string counts as empty.
		PrintapHelper.getPrinthotkeys(tempateplans == null ? "" : tempateplans, hotkeys);
		// The plan list and the toolbar menu are rebuilt from scratch.
		printplans.clear();
		if (toolbar != null)
			toolbar.clearPrintmenu();
		if (tempateidlist != null && tempateidlist.length() > 0) {
			for (String plan : tempateidlist.split(",")) {
				printplans.add(plan);
				String label = plan;
				// The last hotkey matching the plan sets the label: plan inv with flag ctrl and
				// key p gives "inv CTRL+P".
				for (Printplanhotkey hk : hotkeys) {
					if (hk.getPrintplan().equals(plan)) {
						label = plan + " " + (hk.getCtrlflag().length() > 0 ? hk.getCtrlflag().toUpperCase() + "+" : "")
								+ hk.getKey().toUpperCase();
					}
				}
				if (toolbar != null)
					toolbar.addPrintmenu(label + "    (SHIFT预览/Control设置)", "DOCPRINT_" + plan);
			}
		}
		installDocprinthotkey(hotkeys);
	}

	public void buildDocPrintmenu(String tempateidlist, String tempateplans, String planGroups, String otherPlans) {
		// Groups and other plans are not used by this model.
		buildDocPrintmenu(tempateidlist, tempateplans);
	}

	protected void installDocprinthotkey(Vector<Printplanhotkey> hotkeys) {
		// getRootpanel only builds the panel when it does not exist yet.
		JPanel p = getRootpanel();
		for (Printplanhotkey hk : hotkeys) {
			PrintapHelper.installHotkey(p, hk, this);
		}
	}

	/**
	 * true: a document once printed may not be printed again.
	 */
	protected boolean isForbidReprint() {
		return "true".equals(getApvalue(Apinfo.APNAME_FORBIDREPRINT));
	}

	// ---------------------------------------------------------------- menus

	protected JPopupMenu createPopmenu() {
		// Query links appear only when there is a rule engine and a current row.
		JPopupMenu menu = new JPopupMenu("级联菜单");
		addNsnsimsendmenu(menu);
		int row = getRow();
		if (ruleeng != null && row >= 0) {
			Vector querylinks = ruleeng.processQuerylink(this, "级联查询");
			if (querylinks != null && querylinks.size() > 0) {
				menu.addSeparator();
				for (Object o : querylinks) {
					QuerylinkInfo info = (QuerylinkInfo) o;
					JMenuItem mi = new JMenuItem(info.querylinkname);
					mi.setActionCommand("run");
					// Each link item keeps the row it was built for.
					mi.addActionListener(new QuerylinkMenuListener(row, info));
					menu.add(mi);
				}
			}
		}
		menu.addSeparator();
		JMenuItem mi = new JMenuItem("文本搜索  Ctrl+F");
		mi.addActionListener(new SearchHandler("文本搜索"));
		menu.add(mi);
		mi = new JMenuItem("搜索下一条 Ctrl+K");
		mi.addActionListener(new SearchHandler("搜索下一个"));
		menu.add(mi);
		menu.addSeparator();
		addMenuitem(menu, "第一条 Ctrl+HOME", "第一行");
		addMenuitem(menu, "前一条", "上一行");
		addMenuitem(menu, "后一条", "下一行");
		addMenuitem(menu, "末一条 Ctrl+END", "最后行");
		menu.addSeparator();
		addMenuitem(menu, "导出为", "导出为");
		addMenuitem(menu, "复制合计", "复制合计");
		mi = new JMenuItem("报表分析");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RptcentOprunFrame f = new RptcentOprunFrame();
				new OpRunHepler().runInternalOp(getOpid() + ":" + getDtlflag() + ":报表分析", getTitle() + ":报表分析", f);
				f.doRunoprpt(CSteModel.this);
			}
		});
		menu.add(mi);
		addMenuitem(menu, "数据分析", "数据分析");
		addMenuitem(menu, "列信息", "列信息");
		addMenuitem(menu, "浮动提示", "浮动提示");
		// The UI setup item appears only in develop mode (develop == 1) and only for a model with
		// an opid.
		if (DefaultNPParam.develop == 1 && getOpid().length() > 0)
			addMenuitem(menu, "界面设置", "界面设置");
		createOpefilesmenu(menu);
		// The approval control adds its own items last.
		if (qfeditctl instanceof Qfeditcontrol)
			((Qfeditcontrol) qfeditctl).addMenu(menu);
		return menu;
	}

	/**
	 * Pivot styles of the op (RptcentOprunFrame) run over this model's rows; "1" for a detail table.
	 */
	public String getDtlflag() {
		return "";
	}

	public DBTableModel getOrgdm() {
		return dbmodel;
	}

	public void addStehandler(CSteModelListener callback) {
		addActionListener(callback);
	}

	public Apinfo getApinfo(String steName) {
		return null;
	}

	private void addMenuitem(JPopupMenu menu, String text, String command) {
		JMenuItem mi = new JMenuItem(text);
		mi.setActionCommand(command);
		mi.addActionListener(this);
		menu.add(mi);
	}

	/**
	 * Adds items that send the current rows elsewhere; none by default.
	 */
	protected void addNsnsimsendmenu(JPopupMenu menu) {
	}

	/**
	 * Adds "电子档案" (attachments of the current record) when the op uses them.
	 */
	protected void createOpefilesmenu(JPopupMenu menu) {
		boolean use;
		try {
			// If the lookup fails, the item is left out.
			use = OpefilesManager.getInstance().isOpuseefiles(getOpid());
		} catch (Exception e) {
			logger.error("error", e);
			use = false;
		}
		if (!use || !canEfiledownload())
			return;
		menu.addSeparator();
		JMenuItem mi = new JMenuItem("电子档案");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = getRow();
				if (row < 0)
					return;
				Opefileslistframe f = Opefileslistframe.getInstance();
				f.doQuery(CSteModel.this, getOpid(), getTitle(), getPkvalue(row));
				f.setVisible(true);
			}
		});
		menu.add(mi);
	}

	String getPkvalue(int row) {
		String pk = dbmodel.getPkcolname();
		// Without a primary key column the value is "".
		return pk == null || pk.length() == 0 ? "" : dbmodel.getItemValue(row, pk);
	}

	/**
	 * Quick-approval flows of the op (qfeditctl): commands disabled until approval, popup items,
	 * autostart after a save.
	 */
	public void createQfmenu() {
		qfeditctl = Qfeditcontrol.create(this, this);
	}

	public QfeditcontrolIF getQfeditctl() {
		return qfeditctl;
	}

	protected boolean canEfileupload() {
		return true;
	}

	protected boolean canEfiledownload() {
		return true;
	}

	protected boolean canEfiledelete() {
		return true;
	}

	/**
	 * Permission value of apname; "" when the model has no permissions.
	 */
	protected String getApvalue(String apname) {
		return "";
	}

	/**
	 * Files copied to the clipboard (else chosen) are uploaded as attachments of the record pkid
	 * (fileuri opefiles/opid/title/pk/first attachment class/name).
	 */
	public int pasteUploadefiles(String pkid) {
		// An empty key or a missing upload permission returns -1 before any dialog opens.
		if (pkid.length() == 0 || !canEfileupload())
			return -1;
		List files = null;
		try {
			// Files copied to the clipboard are used first; a clipboard error only falls through
			// to the chooser.
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
		} catch (Exception e) {
			logger.error("clipboard", e);
		}
		// Cancelling the chooser returns -1.
		if (files == null || files.size() == 0) {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(true);
			if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
				return -1;
			files = java.util.Arrays.asList(fc.getSelectedFiles());
		}
		try {
			// Files go into the op's first attachment class, or into an empty class when none is
			// defined.
			String[] classnames = getOpefileClassnames(getOpid(), getTitle());
			for (Object f : files) {
				FileURI uri = FileURI.createOpefiles(getOpid(), getTitle(), pkid,
						classnames.length > 0 ? classnames[0] : "", ((File) f).getName());
				// A non-zero upload result stops the loop with the file path as the message; files
				// sent before it stay uploaded.
				if (new UnifileUploader().uploadFile(DefaultNPParam.getServerip(), DefaultNPParam.serverudpport, (File) f, uri) != 0)
					throw new Exception(((File) f).getAbsolutePath());
			}
		} catch (Exception e) {
			logger.error("upload", e);
			errorMessage("上传失败", e.getMessage());
			return -1;
		}
		// The success hook runs only when every file was uploaded.
		onUploadefilesuccess(getOpid(), pkid);
		return 0;
	}

	public void onUploadefilesuccess(String opid, String pkid) {
		setStatusmessage("电子档案已更新");
	}

	/**
	 * Runs the linked query of a hotkey on the current row.
	 */
	public void processQuerylinkHotKey(QuerylinkInfo info) {
		int row = getRow();
		// Needs a current row; the listener is called with a null event.
		if (row >= 0)
			new QuerylinkMenuListener(row, info).actionPerformed(null);
	}

	/**
	 * Runs one linked query (级联查询) for a row: makes it current and sends the command
	 * "级联查询:&lt;name&gt;" to the model (delegate / on_actionPerformed).
	 */
	public class QuerylinkMenuListener implements ActionListener {
		int row;
		QuerylinkInfo querylinkinfo;

		public QuerylinkMenuListener(int row, QuerylinkInfo querylinkinfo) {
			this.row = row;
			this.querylinkinfo = querylinkinfo;
		}

		public void actionPerformed(ActionEvent e) {
			// The row kept when the menu was built becomes current, so the link acts on that row
			// even if the selection has moved since.
			setRow(row);
			// Sent through actionPerformed, so the rule engine, the delegate or on_actionPerformed
			// handle the link.
			CSteModel.this.actionPerformed(new ActionEvent(CSteModel.this, ActionEvent.ACTION_PERFORMED,
					"级联查询:" + querylinkinfo.querylinkname));
		}
	}

	/**
	 * Text search over the rows: "文本搜索" asks the text, "搜索下一个" goes on from the current row.
	 */
	public class SearchHandler implements ActionListener {
		String command;

		public SearchHandler(String command) {
			this.command = command;
		}

		public void actionPerformed(ActionEvent e) {
			// A prompt appears for "文本搜索", or when nothing has been searched yet; cancel or empty
			// input keeps the previous text and stops.
			if (command.equals("文本搜索") || searchtext.length() == 0) {
				String s = JOptionPane.showInputDialog(frame, "搜索内容", searchtext);
				if (s == null || s.length() == 0)
					return;
				searchtext = s;
			}
			// The search starts after the current row and wraps around: with 10 rows and row 8
			// current the order is 9, 0, 1, ..., 8. With no current row it starts at row 0.
			int start = getRow() + 1;
			int n = dbmodel.getRowCount();
			for (int i = 0; i < n; i++) {
				int row = (start + i) % n;
				// Column 0, the line-number column, is skipped; matching is a case-sensitive
				// substring test.
				for (int c = 1; c < dbmodel.getColumnCount(); c++) {
					String v = dbmodel.getItemValue(row, c);
					if (v != null && v.contains(searchtext)) {
						setRow(row);
						table.scrollRectToVisible(table.getCellRect(row, 0, true));
						return;
					}
				}
			}
			// An empty model or a search without a match only sets the status line.
			setStatusmessage("没有找到" + searchtext);
		}
	}

	// ---------------------------------------------------------------- life cycle

	public void onstartRun() {
	}

	public void onstopRun() {
	}

	/**
	 * Asks the listeners and the model whether the window may close; 0 = may.
	 */
	public int on_beforeclose() {
		// One vetoing listener keeps the window open.
		for (CSteModelListener l : listeners()) {
			if (l.on_beforeclose() != 0)
				return -1;
		}
		// Unsaved rows need a Yes before the window may close.
		if (dbmodel != null && dbmodel.getModifiedData().getRowCount() > 0) {
			int r = JOptionPane.showConfirmDialog(frame, "数据已修改，没有保存，确定退出吗？", "警告", JOptionPane.YES_NO_OPTION);
			if (r != JOptionPane.YES_OPTION)
				return -1;
		}
		return 0;
	}

	protected void on_close() {
		for (CSteModelListener l : listeners())
			l.on_close();
	}

	/**
	 * Closes the model: on_close, then frees the memory.
	 */
	public void close() {
		// The order is onstopRun, the listeners' on_close, then freeMemory, which empties the
		// listener lists so nothing is notified afterwards.
		onstopRun();
		on_close();
		freeMemory();
	}

	public void freeMemory() {
		if (ruleeng != null)
			ruleeng.freeMemory();
		actionListeners.clear();
		rowchangeListeners.clear();
	}

	// ---------------------------------------------------------------- hooks

	private Vector<CSteModelListener> listeners() {
		// A copy is taken before each callback loop, so listeners can change the list during a
		// call without breaking the iteration.
		return new Vector<CSteModelListener>(actionListeners);
	}

	/**
	 * Commands of the model; 0 = handled here.
	 */
	protected int on_actionPerformed(String command) {
		// The default -1 lets every command reach the built-in handling.
		return -1;
	}

	protected int onBeforeChangeSelection(int newrow, int newcol, boolean toggle, boolean extend) {
		return 0;
	}

	protected void on_itemvaluechange(int row, String colname, String value) {
		if (ruleeng != null) {
			try {
				// Calculated columns of the changed row are recomputed on every change.
				ruleeng.processCalcColumn(this, "计算列", row);
				// the total goes into the sum row; without one it would overwrite the last row
				if (sumdbmodel.getRowCount() > dbmodel.getRowCount())
					ruleeng.process(this, "自动计算合计", row, colname);
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
	}

	protected void on_click(int row, int col) {
		for (CSteModelListener l : listeners())
			l.on_click(row, col);
	}

	protected void on_doubleclick(int row, int col) {
		for (CSteModelListener l : listeners())
			l.on_doubleclick(row, col);
		showForm();
	}

	protected void on_rclick(int row, int col) {
		for (CSteModelListener l : listeners())
			l.on_rclick(row, col);
	}

	protected int on_beforequery() {
		if (table != null && !table.confirm())
			return -1;
		for (CSteModelListener l : listeners()) {
			if (l.on_beforequery() != 0)
				return -1;
		}
		return 0;
	}

	protected void on_retrievestart() {
		for (CSteModelListener l : listeners())
			l.on_retrievestart();
	}

	protected void on_retrieved() {
		// After a query the totals are computed for the whole result when a sum row exists.
		if (ruleeng != null && sumdbmodel.getRowCount() > dbmodel.getRowCount())
			ruleeng.process(this, "自动计算合计", 0, "");
		for (CSteModelListener l : listeners())
			l.on_retrieved();
	}

	protected int on_beforeNew() {
		for (CSteModelListener l : listeners()) {
			if (l.on_beforenew() != 0)
				return -1;
		}
		return 0;
	}

	/**
	 * Row row was appended; fill default values here.
	 */
	protected int on_new(int row) {
		// Returns 0 by default; doNew does not check the result.
		return 0;
	}

	protected int on_beforemodify(int row) {
		for (CSteModelListener l : listeners()) {
			if (l.on_beforemodify(row) != 0)
				return -1;
		}
		return 0;
	}

	protected void on_modify(int row) {
	}

	protected int on_beforedel(int row) {
		for (CSteModelListener l : listeners()) {
			if (l.on_beforedel(row) != 0)
				return -1;
		}
		return 0;
	}

	protected void on_del(int row) {
	}

	protected int on_beforeundo() {
		for (CSteModelListener l : listeners()) {
			if (l.on_beforeundo() != 0)
				return -1;
		}
		return 0;
	}

	protected void on_undo() {
	}

	protected int on_beforesave() {
		for (CSteModelListener l : listeners()) {
			if (l.on_beforesave() != 0)
				return -1;
		}
		return 0;
	}

	protected void on_save() {
		for (CSteModelListener l : listeners())
			l.on_save();
	}

	/**
	 * Checks row before save; non-zero stops the save.
	 */
	protected int on_checkrow(int row, DBTableModel dbmodel) {
		for (CSteModelListener l : listeners()) {
			if (l.on_checkrow(row, dbmodel) != 0)
				return -1;
		}
		return 0;
	}

	/**
	 * After a save without errors.
	 */
	protected void on_aftersave() {
	}
}
