/*
 * Modal dialog for picking classes: a left table lists class types read from classtypetablename,
 * and the right side holds a search box over a tree of the classes of the selected type. Selecting
 * a type row runs selectType, which stores the checked nodes of the type being left, then shows
 * the new type from its TypeState in typeCache or from a query whose result it caches. Typing in
 * the search box fills a popup list through Classsearcher, and choosing a hit reveals it in the
 * tree. getWheres turns the checks of every cached type into SQL, and getSelecteddm returns the
 * checked rows. Callers set table names and options before pack, which runs bind.
 */
package com.callebex.npclient.classx;

import com.jidesoft.popup.JidePopup;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialogOkcancel;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 分类帮助 左侧为分类类型表 右侧为检索框和分类树 树可以检索，树可多选
 * 只有一个检索框，对当前分类类型检索
 * 
 * 3个表 分类类型表 分类表 分类明细映射表
 * 每个分类类型都可有独立的树和选中状态
 */
public class Classhov extends CDialogOkcancel {

	Category logger = Category.getInstance(Classhov.class);

	protected String classtitle = "";// 调用者应根据此判别标题
	/**
	 * The table names are concatenated into SQL by bind, selectType and buildTypeWheres, so they
	 * must be set before pack.
	 */
	protected String classtypetablename = "";
	protected String classtablename = "";
	/**
	 * Becomes the select column of every per-type subquery in buildTypeWheres.
	 */
	public String entitytablepkcolname = ""; // 业务表的主键字段名，如 抽血申请主表的id字段名
	public String classdtltablename = ""; // 映射

	// 左侧的表格，显示所有分类类型，么有分类
	private DBTableModel classTypeModel;
	private CEditableTable classTypeTable;

	Classhovtree classTree; // 显示了全部学科树 要么多选，要么单选

	// 检索条件 类型 目前暂支持一种
	private CPlainTextField searchField;

	// 每种分类类型都有独立的检索器，但只有一种分类共用检索录框
	private Classsearcher searcher; // 当前检索器

	/**
	 * Copied to the tree in bind, so it must be set before pack to take effect.
	 */
	private boolean multiselect = true;

	/**
	 * When not empty it is wrapped in parentheses as the where clause of the type query in bind;
	 * empty loads all types.
	 */
	private String classtypewheres = "";
	private boolean leafonly = false;

	public Classhov() {
		this(null, "");
	}

	public Classhov(Frame parent, String title) {
		super(parent, title, true);
		init();
	}

	/**
	 * Row of the type whose tree is shown, -1 until one is chosen; saveChecked and getWheres use
	 * it to find that type's cache entry.
	 */
	private int selectedTypeRow = -1; // 当前选中的类型行

	protected void init() {
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// 上左右 中上挂检索 中下挂树
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		cp.add(sp, BorderLayout.CENTER);
		// 左侧表格显示类型
		sp.setLeftComponent(createTypePane());
		rightPanel = createRightPanel();
		sp.setRightComponent(rightPanel);
		// The divider starts 400 px in, half of the 800 px preferred width.
		sp.setDividerLocation(400);

		cp.add(createOkcancelPane(), BorderLayout.SOUTH);

	}

	JPanel createRightPanel() {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());

		JPanel searchPane = new JPanel();
		pane.add(searchPane, BorderLayout.NORTH);
		searchPane.setLayout(new FlowLayout(FlowLayout.LEADING));

		searchField = new CPlainTextField();
		searchPane.add(searchField);
		searchField.setPreferredSize(new Dimension(200, 30));
		// 回车搜索并弹出窗
		searchField.setChangelistener(new CFormatTextFieldListener() {
			@Override
			public boolean isHov(String editorname) {

				return false;
			}

			@Override
			public void invokeHov(String editorname, String val, String originalval) {

			}

			@Override
			public boolean confirmHov(String editorname, String val, String originalval) {

				return false;
			}

			@Override
			public void cancelHov(String editorname, String val, String originalval) {

			}

			@Override
			public void onchanged(CFormatTextField field, String newvalue, String oldvalue) {
				// Each change of the field value runs a search; the other callbacks report no hov,
				// so the field opens no lookup of its own.
				doSearch();
			}

		});

		searchPane.add(new JButton(new AbstractAction("搜索") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		}));

		pane.add(createTreePane(), BorderLayout.CENTER);

		return pane;

	}

	private Component createTypePane() {
		// 注意一处是分类类型的主键字段ID
		classTypeModel = buildTypeModel();
		// The type table shows a Sumdbmodel over classTypeModel, and column 0, the line-number
		// column from buildTypeModel, gets its renderer.
		Sumdbmodel sdm = new Sumdbmodel(classTypeModel);
		classTypeTable = new CEditableTable(sdm);
		classTypeTable.setReadonly(true);
		classTypeTable.addSelectionlistener(new RowSelectionListener());
		classTypeTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sdm));
		return new JScrollPane(classTypeTable);
	}

	DBTableModel buildTypeModel() {
		Vector<DBColumnDisplayInfo> columns = new Vector<DBColumnDisplayInfo>();
		// 序号
		columns.add(new CLinenoDisplayinfo());
		// Rows of the type query are bound into these columns; classtypeid is the key used for
		// typeCache and in the class SQL.
		DBColumnDisplayInfo ci = new DBColumnDisplayInfo("classtype", "varchar", "分类类型");
		ci.setTablecolumnwidth(150);
		columns.add(ci);
		ci = new DBColumnDisplayInfo("classtypeid", "number", "类型ID");
		columns.add(ci);
		return new DBTableModel(columns);
	}

	// 填充分类表
	protected void bind() {
		// Options are pushed to the tree before any type is loaded, because selectType builds the
		// tree right after the first row is selected.
		classTree.setLeafonly(this.leafonly);
		classTree.setMultiselect(this.multiselect);

		// 每行就是一种分类类型
		RemotesqlHelper rach = new RemotesqlHelper();
		String sql = "select * from " + classtypetablename;
		if(classtypewheres.length()>0){
			sql += " where ("+classtypewheres+")";
		}
		
		sql += "  order by classtypeid";
		// 锁定原行
		int oldrow = -1;
		try {
			DBTableModel memds = rach.doSelect(sql, 0, 1000);
			classTypeModel.clearAll();
			classTypeModel.bindMemds(memds);
			classTypeTable.tableChanged(new TableModelEvent(classTypeModel));
			if (classTypeModel.getRowCount() > 0) {
				// oldrow is never set before this point, so the first type row is selected
				// whenever any types exist.
				if (oldrow < 0)
					oldrow = 0;
				classTypeTable.changeSelection(oldrow, 0, false, false);
			}

		} catch (Exception e) {
			logger.error("error", e);
			// classTypeModel is cleared only after doSelect returns, so a failed query leaves the
			// earlier type rows in place.
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
		}
	}

	class RowSelectionListener implements CTablerowcolselectionListener {

		@Override
		public void select(int row, int col) {
			selectType(row);
		}

	}

	/**
	 * 选择类型时的操作 装载该类型的分类树
	 * 
	 * @param row
	 */
	void selectType(int row) {
		// 先保存当前行
		saveChecked();

		// saveChecked must run before this line because it reads selectedTypeRow to find the type
		// being left.
		selectedTypeRow = row;
		String typeid = classTypeModel.getItemValue(row, "classtypeid");
		// 到查看缓存
		TypeState state = findTypeState(typeid);
		// A cached type reuses its class rows, gets a new searcher over them and has its tree
		// rebuilt with its saved checks, using the table's current row.
		if (state != null) {
			classDataModel = state.model;
			int row1 = classTypeTable.getRow();
			searcher = new Classsearcher();
			searcher.createSearchdbmodel("classsearch", classDataModel);
			loadTypeTree(row1, state);

			return;
		}

		// oracle专用
		String sql = "select * from " + classtablename + " where classtypeid=" + typeid
				+ " \n start with nvl(parentclassid,0)=0\n connect by parentclassid = prior classid order by classno";
		// 加载树
		RemotesqlHelper rach = new RemotesqlHelper();
		// The query uses Oracle START WITH / CONNECT BY to fetch the type's rows reachable from
		// roots whose parentclassid is null or 0, ordered by classno.
		try {
			classDataModel = rach.doSelect(sql, 0, 10000);
			searcher = new Classsearcher();
			searcher.createSearchdbmodel("classsearch", classDataModel); // 刷新检索器
		} catch (Exception e) {
			logger.error("error", e);
			CMessageDialog.errorMessage((Frame) null, "错误", e.getMessage());
			// On failure nothing is cached, so selecting the type again runs the query again.
			return;
		}
		int row1 = classTypeTable.getRow();
		// TreeChangeListener ignores tree changes while this is set, and finally clears it even if
		// building the tree throws.
		suppressEvents = true; // 避免出现treestatechang
		try {
			classTree.createFromdm(classTypeModel, row1, classDataModel);
			classTree.setClasstablename(classtablename);
		} finally {
			suppressEvents = false;
		}
		// 保存
		TypeState state2 = new TypeState();
		state2.typeId = typeid;
		state2.model = classDataModel;
		typeCache.put(typeid, state2);

	}

	/**
	 * Replaces the cached checks of the shown type with the classids of the tree's selected paths;
	 * an empty selection stores an empty list, which buildTypeWheres treats as no condition, and a
	 * type with no cache entry is skipped.
	 */
	private void saveChecked() {
		if (selectedTypeRow >= 0) {
			TypeState state = findTypeState(classTypeModel.getItemValue(selectedTypeRow, "classtypeid"));
			if (state != null) {
				TreePath[] sels = classTree.getSelectionPaths();
				state.checkedIds = new Vector<String>();
				if (sels != null && sels.length > 0) {
					for (TreePath tp : sels) {
						Classtreenode ctn = (Classtreenode) tp.getLastPathComponent();
						state.checkedIds.add(ctn.getClassid());
					}
				}
			}

		}
	}

	boolean suppressEvents = false;

	/**
	 * Returns without effect when no type row is current or while suppressEvents is set.
	 */
	class TreeChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// 取出已选中的

			int row = classTypeTable.getRow();
			if (row < 0)
				return;
			// 纳入状态
			if (suppressEvents)
				return;
			((Classhovtree.CheckSelectionModel) classTree.getSelectionModel()).getSelectionPath();

		}

	};

	// 当前类型的分类数据
	private DBTableModel classDataModel;
	private JPanel rightPanel;

	private JScrollPane createTreePane() {

		classTree = new Classhovtree();
		classTree.setLeafonly(this.leafonly);
		classTree.addChangelistener(new TreeChangeListener());

		return new JScrollPane(classTree);
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixed at 800 by 600 regardless of content.
		return new Dimension(800, 600);
	}

	
	@Override
	protected void onOk() {
		
		super.onOk();

	}

	// 搜索并弹窗
	protected void doSearch() {
		try {

			setWaitcursor();

			String txt = searchField.getText();

			// Blank input returns early; finally still restores the cursor.
			txt = txt.trim();
			if (txt.length() == 0)
				return;

			// 要显示的列
			HashMap<String, String> cols = new HashMap<String, String>();
			cols.put("classname", "classname");
			cols.put("classid", "classid");
			HashMap<String, String> cols1 = new HashMap<String, String>();
			cols1.put("classname", "classname");
			ClasssearchDbmodel resultModel = new ClasssearchDbmodel();
			// searcher is the one made for the current type in selectType, so a type must be
			// loaded before searching; hits go into resultModel.
			searcher.doSearch(txt, resultModel);

			// The popup opens 50 px left of and 30 px below the field's top-left corner, converted
			// to screen coordinates.
			Point pt = new Point(-50, 30);
			SwingUtilities.convertPointToScreen(pt, searchField);
			SearchPopup pop = new SearchPopup();
			pop.packPopup();
			pop.fill(resultModel);
			pop.showPopup(pt.x, pt.y, searchField);

		} catch (Exception e) {
			logger.error("", e);
			errorMessage("错误", e.getMessage());
		} finally {
			setDefaultcursor();
		}
	}

	/**
	 * Read-only table of search hits; while shown it listens to keys on the search field so Up and
	 * Down move the hit and Enter picks it, and a double-click also picks.
	 */
	class SearchPopup extends JidePopup {
		private DBTableModel resultModel;
		private CEditableTable resultTable;
		SearchKeyListener keyListener = null;
		private JComponent searchOwner;

		public SearchPopup() {
			buildLayout();
		}

		void buildLayout() {
			Container cp = getContentPane();
			cp.setLayout(new BorderLayout());
			buildTable();
			JScrollPane scrollPane = new JScrollPane(resultTable);
			scrollPane.setPreferredSize(new Dimension(600, 400));
			cp.add(scrollPane, BorderLayout.CENTER);
		}

		void buildTable() {
			resultModel = new ClasssearchDbmodel();
			Sumdbmodel dm = new Sumdbmodel(resultModel);
			resultTable = new CEditableTable(dm);
			resultTable.setReadonly(true);
		}

		public void fill(DBTableModel searchresult) {
			// 导入
			resultModel.clearAll();
			resultModel.bindMemds(searchresult);
			resultTable.tableChanged(new TableModelEvent(resultTable.getModel()));
			if (resultModel.getRowCount() > 0) {
				resultTable.getSelectionModel().setSelectionInterval(0, 0);
			}
			// doSearch creates a new popup for each search and fills it once, so one mouse
			// listener is attached per popup.
			resultTable.addMouseListener(new ResultMouseListener());
		}

		// 双击选择并将树滚动到对应点
		class ResultMouseListener extends MouseAdapter {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					hidePopupImmediately(true);
					choose();
				}

			}
		}

		@Override
		public void showPopup(int x, int y, Component owner) {
			super.showPopup(x, y, owner);
			// The owner is kept so hidePopupImmediately can detach the key listener; the popup
			// reuses a single listener object.
			searchOwner = (JComponent) owner;
			// 监听owner的键,捕获上下和enter
			attachKeyListener(searchOwner);

		}

		private void attachKeyListener(JComponent owner) {
			if (keyListener == null) {
				keyListener = new SearchKeyListener();
			}
			owner.addKeyListener(keyListener);

		}

		class SearchKeyListener implements KeyListener {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {

				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					next();
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					prior();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					hidePopupImmediately(true);
					choose();
				}

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

		}

		public void next() {
			// 光标
			resultTable.nextRow();

		}

		public void prior() {
			resultTable.priorRow();

		}

		/**
		 * The key listener is detached only when ensureHovTrigger is true, which is how every
		 * caller in this class hides the popup.
		 */
		@Override
		public void hidePopupImmediately(boolean ensureHovTrigger) {
			if (ensureHovTrigger) {

				// 切换删除key监听器
				if (searchOwner != null) {
					searchOwner.removeKeyListener(keyListener);

				}
			}

			super.hidePopupImmediately(ensureHovTrigger);
		}

		/**
		 * Needs a current hit row; it hides the popup, looks up the node by the hit's classid with
		 * searchByclassid, scrolls its path into view and focuses the tree, and a classid not
		 * found in the tree is ignored.
		 */
		void choose() {
			int row = resultTable.getRow();
			if (row < 0)
				return;

			hidePopupImmediately(true);

			String classid = resultModel.getItemValue(row, "classid");
			Classtreenode node = classTree.searchByclassid(classid, true);
			if (node == null)
				return;
			TreePath tp = classTree.createTreepath(node);
			classTree.scrollPathToVisible(tp);
			classTree.requestFocus();

		}
	}

	public boolean isMultiselect() {
		return multiselect;
	}

	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public String getClasstypewheres() {
		return classtypewheres;
	}

	public void setClasstypewheres(String classtypewheres) {
		this.classtypewheres = classtypewheres;
	}

	public boolean isLeafonly() {
		return leafonly;
	}

	public void setLeafonly(boolean leafonly) {
		this.leafonly = leafonly;
	}

	/**
	 * bind runs before sizing, so the types load and the first type is selected when the dialog is
	 * packed.
	 */
	@Override
	public void pack() {
		bind();
		super.pack();
		searchField.requestFocus();
	}

	public String[] getClassids() {
		return classTree.getClassids();
	}

	/**
	 * 获得已选分类
	 * 
	 * @return
	 */
	public DBTableModel getSelecteddm() {
		// Copies, in order, one row per checked classid from classDataModel, found by searching
		// its classid column, into a model with the same structure; returns null when nothing is
		// checked.
		DBTableModel ret = classDataModel.copyStruct();
		String[] ids = getClassids();
		if (ids == null || ids.length == 0)
			return null;
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			ret.appendRow();
			int retrow = classDataModel.searchColumnvalue("classid", id);
			ret.bindDbmodel(i, classDataModel, retrow);
		}
		return ret;

	}

	// 保存状态的描述
	class TypeState {
		/**
		 * Cache entry per classtypeid: the class rows fetched for the type and the classids
		 * checked when it was last left.
		 */
		String typeId;
		DBTableModel model;// 树
		Vector<String> checkedIds; // 选中
	}

	/**
	 * Keyed by classtypeid; entries are never removed here, so each type is fetched only until its
	 * first successful query.
	 */
	HashMap<String, TypeState> typeCache = new HashMap<String, TypeState>();

	TypeState findTypeState(String typeid) {
		return typeCache.get(typeid);
	}

	// 获得条件
	public String getWheres() {
		// 先保存当前行的选中
		saveChecked();
		// 循环树
		StringBuffer sb = new StringBuffer();
		// Each cached type with checks gives one subquery of entity keys, joined with INTERSECT,
		// so an entity must match every type that has checks; e.g. checks in types A and B give
		// the A subquery, intersect, then the B subquery, and no checks anywhere gives an empty
		// string.
		for (int i = 0; i < classTypeModel.getRowCount(); i++) {
			String typeid = classTypeModel.getItemValue(i, "classtypeid");
			TypeState state = typeCache.get(typeid);
			if (state == null)
				continue;
			String ws = buildTypeWheres(i, state);
			if (ws == null || ws.length() == 0)
				continue;
			// 带上交
			if (sb.length() > 0)
				sb.append("\n intersect \n");

			sb.append(ws);

		}
		// 恢复当前类型的树和选中
		if (selectedTypeRow >= 0) {
			// buildTypeWheres rebuilt the tree for each type it visited, so the shown type's tree
			// and checks are loaded again.
			TypeState cur = findTypeState(classTypeModel.getItemValue(selectedTypeRow, "classtypeid"));
			if (cur != null)
				loadTypeTree(selectedTypeRow, cur);
		}
		return sb.toString();
	}

	/**
	 * Shows the tree of the type in row with its saved checks. Rebuilding the tree and reselecting
	 * nodes fire change events; suppressEvents makes TreeChangeListener ignore them, and finally
	 * guarantees it is reset.
	 */
	void loadTypeTree(int row, TypeState ts) {
		suppressEvents = true; // 避免出现treestatechang
		try {
			classTree.createFromdm(classTypeModel, row, ts.model);
			classTree.setClasstablename(classtablename);
			classTree.clearSelection();
			if (ts.checkedIds != null) {
				for (String s : ts.checkedIds) {
					classTree.searchByclassid(s, true);
				}
			}
		} finally {
			suppressEvents = false;
		}
	}

	/**
	 * Builds a select of entitytablepkcolname from the class and mapping tables joined on classid,
	 * limited to this classtypeid and to the tree's condition; e.g. type 3 gives a query ending in
	 * classtypeid=3 and that condition in parentheses. Returns null when nothing is checked or the
	 * tree gives no condition.
	 */
	String buildTypeWheres(int row, TypeState ts) {
		if (ts.checkedIds == null || ts.checkedIds.size() == 0)
			return null;
		String typeid = ts.typeId;
		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		sb.append(this.entitytablepkcolname).append(" from ");
		sb.append(classtablename);
		sb.append(",");
		sb.append(classdtltablename);
		sb.append(" where ");
		sb.append(classtablename).append(".classid=");
		sb.append(classdtltablename).append(".classid");
		sb.append(" and ").append(classtablename).append(".classtypeid");
		sb.append("=").append(typeid);
		// 将当前的树装入
		// The tree is rebuilt for this type to obtain its conditions. getWheres then restores
		// the tree of the selected type.
		loadTypeTree(row, ts);
		// The tree's own condition, read after loadTypeTree reselected this type's saved classids.
		String ws = classTree.getWheres();
		if (ws == null || ws.length() == 0)
			return null;
		sb.append(" and (").append(ws).append(")");
		return sb.toString();
	}

}
