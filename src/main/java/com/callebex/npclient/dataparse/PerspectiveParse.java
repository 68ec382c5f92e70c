/*
 * Builds a pivot table from a source DBTableModel. The user drags source columns from a list into
 * a row area, a cross area and a sum area of SetupPanel. buildResultModel then groups source rows
 * by their row-area values, spreads each sum column under every distinct combination of cross
 * values, adds per-line totals, and wraps the result in a grouped or totalling model. prepare must
 * run before doParse, because setData keeps the source model and fills the column list. Plans hold
 * the area contents and result column widths. They are saved as one-line JSON files, cached in
 * plans by loadPlans (which must run before usePlan, savePlan or delPlan), and reapplied by
 * usePlan, which sets currentPlan for buildResultTable to restore widths.
 */
package com.callebex.npclient.dataparse;

import com.google.gson.Gson;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMultilevelTableheader;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.ColumnTreeMergeInfo;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.GroupDBTableModel;
import com.callebex.np.gui.control.SplitGroupInfo;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.TreeLevelMerger;
import com.callebex.np.gui.dragdrop.DragdropBase;
import com.callebex.np.util.DecimalHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

import sun.swing.SwingUtilities2;

public class PerspectiveParse extends DataparseBase{
	Category logger = Category.getInstance(PerspectiveParse.class);

	/**
	 * Made in the constructor; it owns every area table, and prepare and doParse both go through
	 * it.
	 */
	SetupPanel setupPane = null;
	/**
	 * Joined with ":" and a sum column name to name the per-line total columns, e.g.
	 * "_line_sum:amount". buildResultModel finds those columns by rebuilding this same name.
	 */
	final static String LINE_SUM_PREFIX = "_line_sum";
	/**
	 * loadPlans only reads files whose lowercased name ends with this suffix, and savePlan and
	 * delPlan build file names with it.
	 */
	final static String FILE_EXTENSION = ".perspective";

	/**
	 * Null until loadPlans fills it; after that, savePlan replaces the entry of the same name and
	 * delPlan removes one.
	 */
	Vector<PerspectplanWrap> plans = null;
	/**
	 * The plan last saved or applied; buildResultTable restores the column widths stored in it.
	 */
	PerspectplanWrap currentPlan = null;

	/**
	 * columnCopyModel holds a copy() of each availableModel record, made in setData. Drops and
	 * applyPlan take an area row's values from it, looked up by colname.
	 */
	private DBTableModel columnCopyModel, availableModel;
	private DBTableModel crossModel;
	private CEditableTable crossTable;
	/**
	 * Each row of these area models names one source column by "colname" and carries its sort and
	 * group options.
	 */
	private DBTableModel rowModel; 	private DBTableModel sumModel;

	/**
	 * The last table built; toPlanJson reads its current column widths into a plan.
	 */
	CEditableTable resultTable;
	public PerspectiveParse(){
		this.parsename = "透视表";
		this.parsetype = "透视表";
		setupPane = new SetupPanel();
	}

	@Override
	public JPanel getSetuppane() {
		return setupPane;
	}

	@Override
	public void prepare(String treeid, String dir, DBTableModel dm,
			HashMap<String, Object> plansource) throws Exception {
		super.prepare(treeid, dir, dm, plansource);
		// super.prepare runs first, then setData rebuilds the draggable column list from the new
		// model.
		setupPane.setData(dm);
	}

	@Override
	public CTable doParse() throws Exception {
		// Each call rebuilds the result from whatever the areas hold at that moment.
		return setupPane.buildResultTable();
	}

	/**
	 * Holds the column list and the three areas, handles drag and drop between them, and turns
	 * their contents into the result model.
	 */
	class SetupPanel extends JPanel{
		private DBTableModel sourceModel;
		/**
		 * Replaced by generateCrossColumns with one column per distinct cross-value combination
		 * and sum column; later read for the final totals and group sums.
		 */
		private Vector<CrossColumnInfo> crossColumnInfos = new Vector<PerspectiveParse.SetupPanel.CrossColumnInfo>();
		private CEditableTable listTable;
		private CEditableTable rowTable;
		private CEditableTable sumTable;
		/**
		 * Set to the drop target in importData and cleared when a drag starts. exportDone compares
		 * it with the drag origin to decide whether the dragged rows leave their area.
		 */
		private CEditableTable lastDragSource;
		/**
		 * Describes the multi-level header of the result; it is cleared and refilled on each build
		 * and handed to CMultilevelTableheader.
		 */
		TreeLevelMerger levelMerger = new TreeLevelMerger();;
		public SetupPanel(){
			this.setLayout(new BorderLayout());
			add(createMainSplit(), BorderLayout.CENTER);
			add(createButtonPanel(), BorderLayout.NORTH);

			// The handler wires itself onto the tables in its constructor, so it must run after
			// createMainSplit has created them; the instance itself is not kept.
			new DragHandler();
		}
		JSplitPane createMainSplit(){
			// The top half holds the column list and row area, the bottom half the cross and sum
			// areas.
			JSplitPane result = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			result.setLeftComponent(createListSplit());
			result.setRightComponent(createCrossSplit());
			result.setDividerLocation(400);
			return result;
		}
		JSplitPane createCrossSplit(){
			JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			// All three areas share the createColumnModel layout; each table hides the columns
			// that do not apply to it.
			crossModel = createColumnModel();
			crossModel.getColumninfo("title").setTitle("交叉展开列名");
			// Every area table is wrapped in Sumdbmodel because the drag handler unwraps models
			// with getDbmodel.
			crossTable = new CEditableTable(new Sumdbmodel(crossModel));
			crossTable.removeColumn("colname");
			crossTable.removeColumn("crosscoltable");
			crossTable.removeColumn("summethod");
			crossTable.removeColumn("groupsum");
			JScrollPane sp = new JScrollPane(crossTable);
			sp.setPreferredSize(new Dimension(300, 500));
			result.setLeftComponent(sp);

			sumModel = createColumnModel();
			sumModel.getDBColumnDisplayInfo("title").setTitle("合计列名");
			sumTable = new CEditableTable(new Sumdbmodel(sumModel));
			sumTable.removeColumn("colname");
			sumTable.removeColumn("crosscoltable");
			sumTable.removeColumn("sortcolname");
			sumTable.removeColumn("sortmethod");
			sumTable.removeColumn("groupsum");
			sumTable.removeColumn("summethod");
			sp = new JScrollPane(sumTable);
			sp.setPreferredSize(new Dimension(300, 500));
			result.setRightComponent(sp);

			result.setDividerLocation(300);
			return result;
		}
		JSplitPane createListSplit(){
			JSplitPane result = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			availableModel = createColumnModel();
			columnCopyModel = createColumnModel();
			listTable = new CEditableTable(new Sumdbmodel(availableModel));
			listTable.removeColumn("colname");

			listTable.removeColumn("groupsum");
			listTable.removeColumn("summethod");
			listTable.removeColumn("sortcolname");
			listTable.removeColumn("sortmethod");
			// Several columns can be selected, and createTransferable sends every selected row in
			// one drag.
			listTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			JScrollPane sp = new JScrollPane(listTable);
			sp.setPreferredSize(new Dimension(300, 500));
			result.setLeftComponent(sp);

			// The row area keeps the sort options and the groupsum checkbox, which
			// buildResultModel turns into group subtotals.
			rowModel = createColumnModel();
			rowTable = new CEditableTable(new Sumdbmodel(rowModel));
			rowTable.removeColumn("colname");
			rowTable.removeColumn("summethod");
			rowModel.getDBColumnDisplayInfo("title").setTitle("生成行的列");
			sp = new JScrollPane(rowTable);
			sp.setPreferredSize(new Dimension(300, 500));
			result.setRightComponent(sp);

			result.setDividerLocation(200);

			return result;
		}
		JPanel createButtonPanel(){
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
			panel.add(new JLabel("将列拖拽到行区、交叉列区和合计列区，按应用钮"));
			panel.add(new JButton(new AbstractAction("应用") {
				@Override
				public void actionPerformed(ActionEvent e) {
					fireActionEvent(e);
				}
			}));
			return panel;
		}
		/**
		 * Must run before any build: it keeps dm as sourceModel, which every later lookup uses,
		 * and it refills the column list.
		 */
		public void setData(DBTableModel dm){
			this.sourceModel = dm;
			availableModel.clearAll();
			for(DBColumnDisplayInfo dinfo: dm.getDisplaycolumninfos()){
				// The line-number column holds no data, so it can't be dragged or sorted on.
				if (dinfo.getColtype().equals("行号"))continue;
				int row = availableModel.getRowCount();
				availableModel.appendRow();
				// Names are stored lowercased here, and later lookups into sourceModel use these
				// stored names.
				availableModel.setItemValue(row, "colname", dinfo.getColname().toLowerCase());
				availableModel.setItemValue(row, "title", dinfo.getTitle());
			}

			//创建一个新的availableModel的拷贝
			columnCopyModel.clearAll();
			// The copy keeps a lookup of every column by colname that area drops and applyPlan
			// bind from.
			for(Object r: availableModel.getDataVector()){
				columnCopyModel.getDataVector().add(((RecordTrunk)r).copy());
			}

			// The sort-column combos of the row and cross areas list every data column, so a row
			// can sort by a column other than its own.
			DBColumnDisplayInfo dinfo1 = rowModel.getDBColumnDisplayInfo("sortcolname");
			DBColumnDisplayInfo dinfo2 = crossModel.getDBColumnDisplayInfo("sortcolname");
			for(DBColumnDisplayInfo dinfo: dm.getDisplaycolumninfos()){
				if (dinfo.getColtype().equals("行号"))continue;
				String colname = dinfo.getColname();
				String title   = dinfo.getTitle();
				dinfo1.addComboxBoxItem(colname, title);
				dinfo2.addComboxBoxItem(colname, title);
			}
		}
		/**
		 * Every area row uses these six columns; checked checkboxes hold "1", which
		 * buildSortString and buildResultModel test for.
		 */
		DBTableModel createColumnModel(){
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

			DBColumnDisplayInfo dinfo = new  DBColumnDisplayInfo("colname","varchar","列名内");
			dinfo.setReadonly(true);
			cols.add(dinfo);

			dinfo = new  DBColumnDisplayInfo("title","varchar","列名");
			dinfo.setReadonly(true);
			dinfo.setTablecolumnwidth(150);
			cols.add(dinfo);

			dinfo = new  DBColumnDisplayInfo("sortcolname","varchar","排序列名");
			dinfo.setEditcomptype("combobox");
			dinfo.setTablecolumnwidth(150);
			cols.add(dinfo);

			dinfo = new  DBColumnDisplayInfo("sortmethod","varchar","升序排序");
			dinfo.setEditcomptype("checkbox");
			cols.add(dinfo);

			dinfo = new  DBColumnDisplayInfo("groupsum","varchar","分组求和");
			dinfo.setEditcomptype("checkbox");
			cols.add(dinfo);

			dinfo = new  DBColumnDisplayInfo("summethod","varchar","数据处理");
			dinfo.setEditcomptype("combobox");
			dinfo.addComboxBoxItem("求和", "求和");
			dinfo.addComboxBoxItem("平均", "平均");
			dinfo.addComboxBoxItem("最大", "最大");
			dinfo.addComboxBoxItem("最小", "最小");
			cols.add(dinfo);

			return new DBTableModel(cols);
		}
		/**
		 * Builds a key string of cross rows first, then row-area rows, as "col:asc" or "col:desc"
		 * pairs joined by ":". It then sorts sourceModel in place. For example, cross "region"
		 * with sortmethod "1" and no sort column, plus row "customer" sorting by "custcode"
		 * unchecked, gives "region:asc:custcode:desc". Because sorting happens first, result rows
		 * and cross columns appear in this order. A sort error is only logged, and the build goes
		 * on unsorted.
		 */
		void buildSortString(){
			String colname;
			String sortc;
			String sortm;
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<crossModel.getRowCount();i++){
				colname = crossModel.getItemValue(i, "colname");
				sortc = crossModel.getItemValue(i, "sortcolname");
				// An empty sort column falls back to the column itself.
				if (sortc.length() == 0){
					sortc = colname;
				}
				sortm = crossModel.getItemValue(i, "sortmethod");
				if (sb.length() > 0)sb.append(":");
				sb.append(sortc);
				if ("1".equals(sortm)){
					sb.append(":asc");
				}else
					sb.append(":desc");
			}

			for(int i=0;i<rowModel.getRowCount();i++){
				colname = rowModel.getItemValue(i, "colname");
				sortc = rowModel.getItemValue(i, "sortcolname");
				if (sortc.length() == 0)sortc = colname;
				if (sb.length() > 0)sb.append(":");
				sb.append(sortc);
				if ("1".equals(rowModel.getItemValue(i, "sortmethod"))){
					sb.append(":asc");
				}else
					sb.append(":desc");
			}
			if (sb.length()>0){
				try {
					sourceModel.sort(sb.toString());
				} catch (Exception e) {
					logger.error("Error", e);
				}
			}
		}
		/**
		 * Joins values with ":", e.g. ["East","Tea"] gives "East:Tea". An empty vector gives "".
		 */
		String join(Vector<String> colvalues){
			StringBuffer sb = new StringBuffer();
			for(String s: colvalues){
				if (sb.length() > 0)sb.append(":");
				sb.append(s);
			}
			return sb.toString();
		}
		/**
		 * Marks the generated cross columns so they can be collected apart from the other result
		 * columns; it adds no behaviour.
		 */
		class CrossColumnInfo extends DBColumnDisplayInfo{
			public CrossColumnInfo(String colname, String coltype, String title) {
				super(colname, coltype, title);
			}
		}
		/**
		 * Builds the result columns in a fixed order: line number, row columns, cross columns,
		 * then line totals, or the sum columns when there is no cross area. It then merges source
		 * rows that share a row key into one result row, adds per-line totals, and wraps the
		 * model. It throws when there is no row column or no sum column, or when a sum column is
		 * not numeric.
		 */
		public DBTableModel buildResultModel() throws Exception{
			// Commits any cell being edited, so the area models hold the values on screen.
			listTable.stopEdit();
			rowTable.stopEdit();
			crossTable.stopEdit();
			sumTable.stopEdit();

			// Sorting comes before generating cross columns, because cross columns are created in
			// the order their combinations first appear.
			buildSortString();
			// Both are reused across builds, so leftovers from the previous build must go.
			levelMerger.clear();
			crossColumnInfos.clear();

			Vector<DBColumnDisplayInfo> ncols = new Vector<DBColumnDisplayInfo>();
			ncols.add(new CLinenoDisplayinfo());

			Vector<DBColumnDisplayInfo> rowcols = new Vector<DBColumnDisplayInfo>();
			Vector<DBColumnDisplayInfo> lmcols = new Vector<DBColumnDisplayInfo>();
			for(int i=0;i<rowModel.getRowCount();i++){
				String colname = rowModel.getItemValue(i, "colname");
				// A column that is also in the cross area is not used as a row or sum column.
				if (crossModel.searchColumnvalue("colname", colname) >= 0)
					continue;

				DBColumnDisplayInfo dinfo = sourceModel.getDBColumnDisplayInfo(colname);
				rowcols.add(dinfo);

				ncols.add(dinfo);
			}
			for(int i=0;i<sumModel.getRowCount();i++){
				String colname = sumModel.getItemValue(i, "colname");
				if (crossModel.searchColumnvalue("colname", colname) >= 0)
					continue;

				DBColumnDisplayInfo dinfo = sourceModel.getDBColumnDisplayInfo(colname);
				if (!dinfo.getColtype().equals("number"))
					throw new Exception("合计列必须是数字类型:"+dinfo.getTitle());
				lmcols.add(dinfo);
			}
			if (rowcols.size()==0)
				throw new Exception("至少定义一个行区列");
			if (lmcols.size()==0)
				throw new Exception("至少定义一个合计列");

			//以交叉列的顺次作为关键字，记录交叉列名
			HashMap<String,String> crossmap = new HashMap<String,String>();
			for(int i=0;i<crossModel.getRowCount();i++){
				String colname = crossModel.getItemValue(i, "colname");
				crossmap.put(i+1+"", colname);
			}

			//以original的行号作为关键字，得到该行从属的交叉列值。
			HashMap<Integer, String> shortvalues = new HashMap<Integer, String>();
			if (crossmap.size()>0){
				logger.debug("开始生成交叉列");
				ncols.addAll(generateCrossColumns(crossmap, shortvalues, lmcols));
				// The header gets one level per cross column, plus one more for sum titles when
				// there are several sum columns. For example, 2 cross columns and 2 sum columns
				// give 3 levels.
				if (lmcols.size() <= 1)
					levelMerger.setLevelcount(crossModel.getRowCount());
				else
					levelMerger.setLevelcount(crossModel.getRowCount()+1);

			}else{
				levelMerger.setLevelcount(0);
			}

			//生成合计列部分
			Vector<String> linesumcolnames = new Vector<String>();
			// Without cross columns, the sum columns go into the result under their own names and
			// totals build up there.
			if (crossmap.size()==0){
				ncols.addAll(lmcols);
			}else{
				// Creates one line-total column per sum column. A header node spans
				// lmcol_start..lmcol_end, with one child per total column.
				String lmcol_start = null, lmcol_end = null;
				for(DBColumnDisplayInfo dinfo: lmcols){
					String lmcolname = LINE_SUM_PREFIX+":"+dinfo.getColname();
					linesumcolnames.add(lmcolname);
					DBColumnDisplayInfo lmdinfo = new DBColumnDisplayInfo(lmcolname,"number",dinfo.getTitle());
					lmdinfo.setNumberDisplayformat(dinfo.getNumberDisplayformat());
					ncols.add(lmdinfo);
					if (lmcol_start == null)lmcol_start = lmcolname;
					lmcol_end = lmcolname;
				}
				ColumnTreeMergeInfo mi = new ColumnTreeMergeInfo("行合计", lmcol_start, lmcol_end);
				levelMerger.addMergerinfo(mi);
				for(DBColumnDisplayInfo dinfo: lmcols){
					String lmcolname = LINE_SUM_PREFIX+":"+dinfo.getColname();
					ColumnTreeMergeInfo mi1 = new ColumnTreeMergeInfo(dinfo.getTitle(), lmcolname, lmcolname);
					mi1.setParent(mi);
					mi.addChild(mi1);
				}
			}

			logger.debug("开始生成结果数据");
			DBTableModel ndm = new DBTableModel(ncols);
			String[] rowcolnames = new String[rowcols.size()];
			for(int i=0;i<rowcols.size();i++)
				rowcolnames[i] = rowcols.get(i).getColname() ;
			// Indexes the result by the row-area columns, so source rows with equal row values
			// find the same result row.
			ndm.createIndex(rowcolnames);

			//已行区关键字作键值，在生成的table中记录行号。将每一个对应原始model的行记录归并到该生成表中
			int ndmrow;
			// Example with row "region", cross "product" and sum "amount": source rows
			// (East,Tea,5), (East,Coffee,2) and (East,Tea,3) become one East row with
			// "Tea:amount"=8 and "Coffee:amount"=2.
			for(int i=0;i<sourceModel.getRowCount();i++){
				// A null result means no result row has this key yet.
				int[] linenos = ndm.searchByindex(sourceModel.createKeyvalue(i, rowcolnames));
				if (linenos==null){
					ndmrow = ndm.getRowCount();
					ndm.appendRow();
					for(int r=0;r<rowcolnames.length;r++){
						String colname = rowcolnames[r];
						ndm.setItemValue(ndmrow, colname, sourceModel.getItemValue(i, colname));
					}
					// Adds the new row to the index so later source rows with the same key merge
					// into it.
					ndm.createIndex(rowcolnames, ndmrow);
				}else
					ndmrow = linenos[0];
				String shortvalue = shortvalues.get(i);
				for(DBColumnDisplayInfo dinfo: lmcols){
					String cv = null;
					if (shortvalue!=null){
						cv = shortvalue+":"+dinfo.getColname();
					}else
						cv = dinfo.getColname();
					// Adds the source value into the target cell at scale 10, then trims trailing
					// zeros.
					ndm.setItemValue(ndmrow, cv,
						DecimalHelper.trimZero(
								DecimalHelper.add(sourceModel.getItemValue(i, dinfo.getColname()),
												   ndm.getItemValue(ndmrow, cv), 10)
						));
				}
			}

			logger.debug("开始计算行合行。");
			//计算行合行的值
			for(DBColumnDisplayInfo dinfo: lmcols){
				String dinfocolname = dinfo.getColname();
				Vector<Integer> lmcolumns = new Vector<Integer>();
				for(int i=0;i<ndm.getColumnCount();i++){
					String colname = ndm.getColumnDBName(i);
					if (colname.equals(dinfocolname) || colname.endsWith(":"+dinfocolname)){
						lmcolumns.add(i);
					}
				}

				String targetcolumn = LINE_SUM_PREFIX+":"+dinfocolname;
				// Without cross columns no total column exists, so this step is skipped.
				if (ndm.getColumnindex(targetcolumn) < 0)continue;
				for(int i=0;i<ndm.getRowCount();i++){
					String sumvalue = "";
					for(Integer columnindex: lmcolumns){
						String value = ndm.getItemValue(i, columnindex);
						if (value.length()>0){
							sumvalue = DecimalHelper.add(sumvalue, value, 10);
						}
					}
					ndm.setItemValue(i, targetcolumn, DecimalHelper.trimZero(sumvalue));
				}
			}


			//创建最终的汇总表：
			Vector<String> lastsumcolums = new Vector<String>();
			// Totals cover every cross column plus the line totals; without a cross area they
			// cover the sum columns themselves.
			if (crossmap.size()>0){
				for(CrossColumnInfo cc: crossColumnInfos){
					lastsumcolums.add(cc.getColname());
				}
				for(DBColumnDisplayInfo dinfo: lmcols){
					lastsumcolums.add(LINE_SUM_PREFIX+":"+dinfo.getColname());
				}
			}else{
				for(DBColumnDisplayInfo dinfo: lmcols){
					lastsumcolums.add(dinfo.getColname());
				}
			}

			// Each row-area column with groupsum checked gets its own SplitGroupInfo. It groups on
			// that column and sums the same data columns the totals use.
			Vector<SplitGroupInfo> groupinfos = new Vector<SplitGroupInfo>();
			for(int i=0;i<rowModel.getRowCount();i++){
				if ("1".equals(rowModel.getItemValue(i, "groupsum"))){
					SplitGroupInfo sgi = new SplitGroupInfo();
					groupinfos.add(sgi);
					sgi.addGroupColumn(rowModel.getItemValue(i, "colname"));
					if (crossmap.size()==0){
						for(DBColumnDisplayInfo dinfo: lmcols)
							sgi.addDataColumn(dinfo.getColname(), SplitGroupInfo.DATACOLUMN_SUM);
					}else{
						//走到这里时，crosscolumninfos已经填充。
						for(CrossColumnInfo cinfo: crossColumnInfos){
							sgi.addDataColumn(cinfo.getColname(), SplitGroupInfo.DATACOLUMN_SUM);
						}
						for(String cn: linesumcolnames){
							sgi.addDataColumn(cn, SplitGroupInfo.DATACOLUMN_SUM);
						}
					}
				}
			}
			for(int i=0;i<ndm.getRowCount();i++)ndm.setdbStatus(i, 0);
			DBTableModel lastm;

			logger.debug("开始分组求和，计算合计");
			// Any group subtotal makes the result a GroupDBTableModel, and lastsumcolums is then
			// not used.
			if (groupinfos.size() > 0){
				GroupDBTableModel gm = new GroupDBTableModel(ndm, groupinfos);
				lastm = gm;
				logger.debug("结束");
				return lastm;
			}else{
				// A total column missing from the result is only logged; the Sumdbmodel is still
				// built.
				for(String sumcol: lastsumcolums){
					if (ndm.getColumnindex(sumcol)<0)
						logger.error("找不到合计列名:"+sumcol);
				}
				Sumdbmodel sm = new Sumdbmodel(ndm, lastsumcolums);
				sm.fireDatachanged();
				lastm = sm;
				logger.debug("结束");
				return lastm;
			}
		}
		/**
		 * Builds the model, then the table around it. The multi-level header is added only when
		 * the cross area has rows, which is the case where levelMerger got levels.
		 */
		public CEditableTable buildResultTable() throws Exception {
			DBTableModel dm = buildResultModel();
			resultTable = new CEditableTable(dm);
			if (crossModel.getRowCount()>0){
				CMultilevelTableheader mth= new CMultilevelTableheader
						(resultTable.getColumnModel());
				mth.setLevelmerger(levelMerger);
				resultTable.setTableHeader(mth);
			}
			resultTable.setReadonly(true);
			// Sets automatic widths first, so widths saved in currentPlan override them for the
			// columns the plan names.
			autoTablecolumnwidth(resultTable);
			resultTable.getColumn("行号").setCellRenderer(new CTableLinenoRender(dm));

			if (currentPlan!=null){//设定列宽
				DBTableModel dm1 = (DBTableModel)resultTable.getModel();

				TableColumnModel cm = resultTable.getColumnModel();
				for(int i=0;i<resultTable.getColumnCount();i++){
					// Converts the view index to a model index, because widths are keyed by the
					// model's db column name and columns may have been reordered.
					int cidx_model = resultTable.convertColumnIndexToModel(i);
					String colname = dm1.getDBColumnName(cidx_model);
					Integer w = currentPlan.columnwidthmap.get(colname);
					if (w != null){
						TableColumn tc = cm.getColumn(i);
						tc.setWidth(w);
						tc.setPreferredWidth(w);
					}
				}
			}
			return resultTable;
		}
		/**
		 * Lets columns be dragged from the list into any area and between areas, all through one
		 * shared TransferHandler.
		 */
		class DragHandler extends DragdropBase{
			public DragHandler(){
				DragTransferHandler dth = new DragTransferHandler();
				// listTable is only a source. The row and sum tables get the handler directly and
				// drop in INSERT mode, so a drop lands between rows.
				setSrccomp(listTable, dth);
				setTargetcomp(crossTable, dth);
				// an empty area's table has no height: it fills its scroll pane to take the drop
				crossTable.setFillsViewportHeight(true);
				rowTable.setFillsViewportHeight(true);
				sumTable.setFillsViewportHeight(true);
				crossTable.setDragEnabled(true);
				rowTable.setDragEnabled(true);
				rowTable.setDropMode(DropMode.INSERT);
				rowTable.setTransferHandler(dth);
				sumTable.setDragEnabled(true);
				sumTable.setDropMode(DropMode.INSERT);
				sumTable.setTransferHandler(dth);
			}
			class DragTransferHandler extends TransferHandler {
				@Override
				public int getSourceActions(JComponent c) {
					return MOVE;
				}
				@Override
				public boolean importData(TransferHandler.TransferSupport info) {
				    String ts = getTranstring(info.getTransferable());
				    if (ts.length()==0)return false;
				    Point dropPoint =info.getDropLocation().getDropPoint();
				    TransColinfos tcs = TransColinfos.create(ts);
				    CEditableTable target = (CEditableTable)info.getComponent();
				    // exportDone reads this to learn that the drop landed in one of these tables.
				    lastDragSource = target;
				    // rowAtPoint gives -1 below the last row, and the column is then appended.
				    int insertrow = target.rowAtPoint(dropPoint);
				    DBTableModel dm = ((Sumdbmodel)target.getModel()).getDbmodel();

				    if ((tcs.comefrom.equals("cross") && target == crossTable)
				    	|| (tcs.comefrom.equals("rowcol") && target == rowTable)
				    	|| (tcs.comefrom.equals("sumcol") && target == sumTable)){
				    	moveRowsTo(tcs, insertrow, dm, target);
				    }else if (target == crossTable
				    		|| target == rowTable
				    		|| target == sumTable){
					    int targetrow = -1;
				    	for(TransColinfo tc: tcs.cols){
				    		// Each column resets to the same drop row, so several columns dropped
				    		// together end up there in reverse order.
				    		targetrow = insertrow;
				    		String colname = tc.colname;
				    		int currow = dm.searchColumnvalue("colname", colname);
				    		// A column already in the target area is skipped.
				    		if (currow >= 0)continue;

				    		if (targetrow >= 0){
				    			dm.getDataVector().insertElementAt(new RecordTrunk(dm.getColumnCount()),targetrow);
				    		}else{
				    			targetrow = dm.getRowCount();
				    			dm.appendRow();
				    		}
				    		int srcrow = columnCopyModel.searchColumnvalue("colname", colname);
				    		dm.bindDbmodel(targetrow, columnCopyModel, srcrow);
				    		if (target == rowTable || target == crossTable){
				    			// "1" means ascending in buildSortString, so new row and cross
				    			// columns sort ascending by themselves.
				    			dm.setItemValue(targetrow, "sortmethod", "1");
				    			dm.setItemValue(targetrow, "sortcolname", colname);
				    		}
						}

				   		// After adding, each area enforces its rule against the other two.
				   		if (target == crossTable){
				   			removeFromOthersForCross();
				   		}else if (target == rowTable){
				   			removeFromCrossAndSum();
				   		}else if (target == sumTable){
				   			cleanSumTargets();
				   		}
				    	target.tableChanged(new TableModelEvent(dm));
				    }
				    return true;
				}
				@Override
				public boolean canImport(TransferSupport support) {
					return true;
				}
				@Override
			    public boolean canImport(JComponent comp, DataFlavor flavors[]) {
					return true;
				}
				@Override
				protected Transferable createTransferable(JComponent c) {
					CEditableTable t = (CEditableTable) c;
					DBTableModel dm = ((Sumdbmodel)t.getModel()).getDbmodel();
					int[] ints = t.getSelectedRows();
					TransColinfos tcs = new TransColinfos();
					if (t == listTable){
						tcs.comefrom = "list";
					}else if (t == crossTable){
						tcs.comefrom = "cross";
					}else if (t == rowTable){
						tcs.comefrom = "rowcol";
					}else if (t == sumTable){
						tcs.comefrom = "sumcol";
					}
					for(int i=0;i<ints.length;i++){
						TransColinfo tc = new TransColinfo();
						tcs.cols.add(tc);
						tc.colname = dm.getItemValue(ints[i], "colname");
					}
			        lastDragSource = null;
			        return new StringSelection(tcs.toJsonString());
				}
				@Override
				protected void exportDone(JComponent c, Transferable data, int action) {
					TransColinfos tcs = TransColinfos.create(getTranstring(data));
					CEditableTable target = (CEditableTable)c;
					if (action != MOVE || lastDragSource == null)return;
					if ((lastDragSource != crossTable && tcs.comefrom.equals("cross"))
					    	|| (tcs.comefrom.equals("sumcol") && lastDragSource != sumTable)
					    	|| (tcs.comefrom.equals("rowcol") && lastDragSource != rowTable)){
					    DBTableModel dm = ((Sumdbmodel)target.getModel()).getDbmodel();
					    // The rows to remove are taken from the origin table's current selection.
					    int[] ints = target.getSelectedRows();
					    for(int i=0;i<ints.length;i++){
					    	RecordTrunk rt = dm.getRecordThunk(ints[i]);
					    	rt.setDbdeleted(1);
					    }
					    // Rows are flagged first and cleared together, so the selected indexes
					    // stay valid while flagging.
					    dm.clearDeleted();
					    target.tableChanged(new TableModelEvent(dm));
					}
				}
			}
		}
		/**
		 * Joins each source row's cross values into a short value and stores it in shortvalues.
		 * The first time a combination appears, it creates one column per sum column named
		 * shortvalue+":"+sumcol and registers header paths. For example, cross region and product
		 * with sums amount and qty, on row (East,Tea), give "East:Tea:amount" and "East:Tea:qty",
		 * and a path [East, Tea, amount title].
		 */
		Vector<CrossColumnInfo> generateCrossColumns(HashMap<String,String> crossmap,
				HashMap<Integer, String> shortvalues,
				   Vector<DBColumnDisplayInfo> lmcols){
			Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
			// Reads keys "1" to "9" in order, so only the first nine cross columns are used, in
			// table order.
			for(int i=1;i<10;i++){
				String crossname = crossmap.get(i+"");
				if (crossname != null){
					cols.add(sourceModel.getDBColumnDisplayInfo(crossname));
				}
			}

			Vector<String> shortcolvalues = new Vector<String>();
			String shortvalue;
			// Replaces the field, which buildResultModel reads after this returns.
			crossColumnInfos = new Vector<CrossColumnInfo>();
			CrossColumnInfo cdinfo;
			HashMap<String, String> shortvaluemap = new HashMap<String,String>();

			for(int i=0;i<sourceModel.getRowCount();i++){
				shortcolvalues.clear();
				for(DBColumnDisplayInfo dinfo: cols){
					String value = sourceModel.getItemValue(i, dinfo.getColname());
					if(value.equals("张三")){
						int p=3;
					}
					shortcolvalues.add(value);
				}
				shortvalue = join(shortcolvalues);

				shortvalues.put(i, shortvalue);
				// shortvaluemap is used as a seen-set, so each combination creates its columns
				// only once.
				if (shortvaluemap.get(shortvalue) == null){
					shortvaluemap.put(shortvalue, shortvalue);
					//记录第一个短值码对应的列名，以备作为分栏列名。
					String _cstart = null, _cend = null;

					// lmcols is not empty here, because buildResultModel throws before calling
					// when there is no sum column.
					DBColumnDisplayInfo _sumcol = lmcols.get(0);
					String _colname_sumcol = shortvalue+":"+_sumcol.getColname();

					_cend = _colname_sumcol;
					_cstart = _colname_sumcol;
					levelMerger.insertColumnmerge(shortcolvalues, _cend, _cstart);
					for(DBColumnDisplayInfo dinfo: lmcols){
						String columnname = shortvalue+":"+dinfo.getColname();
						String columntitle = dinfo.getTitle();
						if (_cstart == null)_cstart = columnname;
						cdinfo = new CrossColumnInfo(columnname,"number",columntitle);
						crossColumnInfos.add(cdinfo);
						cdinfo.setNumberDisplayformat(dinfo.getNumberDisplayformat());

						_cend = columnname;
						Vector<String> path = new Vector<String>();
						path.addAll(shortcolvalues);
						path.add(dinfo.getTitle());
						levelMerger.insertColumnmerge(path, _cend, columnname);
					}
				}
			}
			return crossColumnInfos;
		}
		/**
		 * Reorders rows within one area. For example, [a,b,c] with a dropped at row 2: a is
		 * removed, leaving [b,c], insertrow becomes 1, and a is inserted there, giving [b,a,c]. A
		 * drop below the rows (insertrow -1) moves nothing and only refreshes the table.
		 */
		void moveRowsTo(TransColinfos tcs, int insertrow, DBTableModel dm, CTable t){
			if (insertrow >= 0){
				for(TransColinfo tc: tcs.cols){
		    		int currow = dm.searchColumnvalue("colname", tc.colname);
		    		RecordTrunk rt = dm.getRecordThunk(currow);
		    		if (currow < insertrow){
		    			dm.removeRow(currow);
		    			insertrow --;
		    			dm.getDataVector().insertElementAt(rt, insertrow);
		    			insertrow ++;
		    		}else if (currow > insertrow){
		    			dm.removeRow(currow);
		    			dm.getDataVector().insertElementAt(rt, insertrow);
		    			insertrow ++;
		    		}
				}
			}
	    	t.tableChanged(new TableModelEvent(dm));
	    }
		//交叉展开的列与行区、合计的列不可相同，否则去除行区、合计区的相同列
		void removeFromOthersForCross(){
			// Runs after each drop into the cross area and checks every cross row, not only the
			// ones just dropped.
			for(int i=0;i<crossModel.getRowCount();i++){
	    		String colname = crossModel.getItemValue(i, "colname");
	    		int currow = rowModel.searchColumnvalue("colname", colname);
	    		if (currow>=0){
	    			rowModel.removeRow(currow);
	    			rowTable.tableChanged(new TableModelEvent(rowModel));
	    		}
	    		currow = sumModel.searchColumnvalue("colname", colname);
	    		if (currow>=0){
	    			sumModel.removeRow(currow);
	    			sumTable.tableChanged(new TableModelEvent(sumModel));
	    		}
			}
		}
		//行区的列如果已在交叉展开和合计区，将它们去除
		void removeFromCrossAndSum(){
			// Runs after each drop into the row area and checks every row-area column against the
			// cross and sum areas.
			for(int i=0;i<rowModel.getRowCount();i++){
	    		String colname = rowModel.getItemValue(i, "colname");
	    		int currow = crossModel.searchColumnvalue("colname", colname);
	    		if (currow>=0){
	    			crossModel.removeRow(currow);
	    			crossTable.tableChanged(new TableModelEvent(crossModel));
	    		}
	    		currow = sumModel.searchColumnvalue("colname", colname);
	    		if (currow>=0){
	    			sumModel.removeRow(currow);
	    			sumTable.tableChanged(new TableModelEvent(sumModel));
	    		}
			}
		}
		//合计列必须是数字类型
		void cleanSumTargets(){
			// Non-numeric columns are removed, and i is stepped back so the row that shifts into i
			// is checked. Numeric ones are instead removed from the cross and row areas.
			for(int i=0;i<sumModel.getRowCount();i++){
	    		String colname = sumModel.getItemValue(i, "colname");
	    		DBColumnDisplayInfo scolinfo = sourceModel.getDBColumnDisplayInfo(colname);
	    		if (!scolinfo.getColtype().equals("number")){
	    			sumModel.removeRow(i);
	    			i--;
	    		}else{
	    			int currow = crossModel.searchColumnvalue("colname", colname);
	    			if(currow>=0){
	    				crossModel.removeRow(currow);
	    				crossTable.tableChanged(new TableModelEvent(crossModel));
	    			}
	    			currow = rowModel.searchColumnvalue("colname", colname);
	    			if(currow>=0){
	    				rowModel.removeRow(currow);
	    				rowTable.tableChanged(new TableModelEvent(rowModel));
	    			}
	    		}
			}
		}
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(600,800);
		}
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		/**
		 * Called after applyPlan refills the area models directly.
		 */
		public void refreshTables(){
			rowTable.tableChanged(new TableModelEvent(rowModel));
			crossTable.tableChanged(new TableModelEvent(crossModel));
			sumTable.tableChanged(new TableModelEvent(sumModel));
		}
	}
	/**
	 * One dragged column, identified by its stored colname.
	 */
	public static class TransColinfo{
		protected String colname;
	}
	/**
	 * The drag payload, carried as Gson JSON in a StringSelection. comefrom is "list", "cross",
	 * "rowcol" or "sumcol", set by createTransferable.
	 */
	public static class TransColinfos{
		protected Vector<TransColinfo> cols = new Vector<PerspectiveParse.TransColinfo>();
		protected String comefrom = "";
		String toJsonString(){
			return new Gson().toJson(this);
		}
		public static TransColinfos create(String source){
			return new Gson().fromJson(source, TransColinfos.class);
		}
	}

	//获取该计划的json内容
	String toPlanJson(String planname){
		// Wraps the three area models and the result table's current widths (keyed by db column
		// name) into one JSON string. Gson writes it without line breaks, which lets readPlan read
		// it back with a single readLine.
		Gson g = new Gson();

		PerspectplanWrap wrap = new PerspectplanWrap(rowModel, crossModel, sumModel);
		wrap.planname = planname;
		if (resultTable != null){
			DBTableModel dm = (DBTableModel)resultTable.getModel();

			TableColumnModel cm = resultTable.getColumnModel();
			for(int i=0;i<resultTable.getColumnCount();i++){
				int cidx_model = resultTable.convertColumnIndexToModel(i);
				String colname = dm.getDBColumnName(cidx_model);
				wrap.columnwidthmap.put(colname, cm.getColumn(i).getWidth());
			}
		}
		return g.toJson(wrap);
	}

	/**
	 * Clears all three areas and refills each from the plan through Colwrap.saveTo, with
	 * columnCopyModel filled by setData as the lookup. The plan name becomes parsename.
	 */
	void applyPlan(PerspectplanWrap wrap) throws Exception{
		this.parsename = wrap.planname;
		rowModel.clearAll();
		sumModel.clearAll();
		crossModel.clearAll();
		for(PerspectplanWrap.Colwrap cwrap: wrap.rowcols){
			int row = rowModel.getRowCount();
			rowModel.appendRow();
			cwrap.saveTo(columnCopyModel, rowModel, row);
		}
		for(PerspectplanWrap.Colwrap cwrap: wrap.crosscols){
			int row = crossModel.getRowCount();
			crossModel.appendRow();
			cwrap.saveTo(columnCopyModel, crossModel, row);
		}
		for(PerspectplanWrap.Colwrap cwrap: wrap.sumcols){
			int row = sumModel.getRowCount();
			sumModel.appendRow();
			cwrap.saveTo(columnCopyModel, sumModel, row);
		}
		setupPane.refreshTables();
	}
	@Override
	public void delPlan(String planname) throws Exception {
		// The return value of delete is not checked. The loop stops at the first match so the
		// cache is not walked after removal.
		File f = new File(getSavedir(), planname+FILE_EXTENSION);
		f.delete();
		for(PerspectplanWrap wrap: plans){
			if (wrap.planname.equals(planname)){
				plans.remove(wrap);
				break;
			}
		}
	}

	@Override
	public void savePlan(String planname) throws Exception {
		// Writes the plan, reads the file back so the cached entry matches what loadPlans would
		// read, drops null entries and the old entry of that name, then appends it as currentPlan.
		File f = new File(getSavedir(), planname+FILE_EXTENSION);
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(f));
			pw.println(toPlanJson(planname));
			// Closed before readPlan so the file content is written out; the finally block closes
			// it again on the failure path.
			pw.close();

			PerspectplanWrap wrap = readPlan(f);
			if (wrap == null)
				wrap = wrap;
			for(int i=0;i<plans.size();i++){
				PerspectplanWrap wrap2 = plans.get(i);
				if (wrap2 == null){
					plans.remove(i);
					// Stepping i back keeps the element that shifted into i from being skipped.
					i--;
					continue;
				}
				if (wrap2.planname.equals(planname)){
					plans.remove(i);
					break;
				}
			}
			plans.add(wrap);
			currentPlan = wrap;
		} finally{
			if (pw != null)pw.close();
		}
	}
	@Override
	public Vector<String> loadPlans() {
		// Returns the cached names once plans is loaded; otherwise it scans the save directory a
		// single time. Empty or unreadable files are skipped.
		Vector<String> results = new Vector<String>();
		if (plans!=null){
			for(PerspectplanWrap wrap: plans){
				results.add(wrap.planname);
			}
			return results;
		}

		File[] fs = getSavedir().listFiles();
		plans = new Vector<PerspectplanWrap>();
		for(int i=0;i<fs.length;i++){
			File f = fs[i];
			if (!f.isFile())continue;
			if (!f.getName().toLowerCase().endsWith(FILE_EXTENSION))continue;
			PerspectplanWrap wrap = readPlan(f);
			if (wrap == null)continue;
			plans.add(wrap);
		}
		for(PerspectplanWrap wrap: plans){
			results.add(wrap.planname);
		}
		return results;
	}
	/**
	 * Parses only the first line. Returns null when that line is empty or missing, or on any
	 * error, which is logged.
	 */
	PerspectplanWrap readPlan(File f){
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String s = br.readLine();
			if (s==null || s.length()==0)
				return null;
			Gson g = new Gson();
			return g.fromJson(s, PerspectplanWrap.class);
		} catch (Exception e) {
			logger.error("Error", e);
		}finally{
			if (br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				br = null;
			}
		}
		return null;
	}

	@Override
	public boolean usePlan(String planname) {
		for(PerspectplanWrap wrap: plans){
			if (wrap == null)continue;
			if (wrap.planname.equals(planname)){
				try {
					applyPlan(wrap);
					currentPlan = wrap;
					return true;
				} catch (Exception e) {
					logger.error("Error", e);
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * For each column, keeps the longest string by character count among the header and all cells,
	 * then sets the width from that string's pixel width in the table font. For example, header
	 * "amount" with cells "12.5" and "1234567.25" is measured as "1234567.25".
	 */
	protected void autoTablecolumnwidth(CTable t){
		int columncount = t.getColumnCount();
		String[] rv = new String[columncount];
		for(int i=0;i<columncount;i++){
			rv[i] = (String)t.getColumnModel().getColumn(i).getHeaderValue();
		}
		for(int i=0;i<t.getRowCount();i++){
			for(int j=0;j<columncount;j++){
				String value = (String) t.getValueAt(i, j);
				if (value.length() > rv[j].length())
					rv[j] = value;
			}
		}
		for(int i=0;i<columncount;i++){
			int lenw = SwingUtilities2.stringWidth(t,
					Toolkit.getDefaultToolkit().getFontMetrics(t.getFont()),
					rv[i]);
			t.getColumnModel().getColumn(i).setWidth(lenw);
		}
	}

	@Override
	public void exportExcel(File f, CTable t, String exportexcelheadfile)
			throws Exception {
		// Export goes through Mheadtable2Excel, which takes the table itself along with the head
		// file name.
		Mheadtable2Excel mt = new Mheadtable2Excel();
		mt.exportExcel(f, t, exportexcelheadfile);
	}
}
