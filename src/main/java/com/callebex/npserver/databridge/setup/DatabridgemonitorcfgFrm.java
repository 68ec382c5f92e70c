/*
 * Swing frame that edits, for each monitor server, which data bridge plans it watches, and sends
 * the whole server list back to the server as JSON. The left tree lists the servers. Picking a
 * server or its monitor-list node first copies the shared monitor table back into the previously
 * selected server (saveMonitors), then refills the table from the new one (showServer), so
 * monitorModel holds only the rows of selectedServer. Plan and bridge pairs enter the monitor
 * table by dragging them from the search table, are reordered by dragging within it, and are
 * removed by dragging them back; a double click or a button opens the start-condition dialog for a
 * row. saveAll validates every server and posts one request; nothing added, removed or edited is
 * sent before it runs.
 */
package com.callebex.npserver.databridge.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.databridge.DatabridgeuploadFrame;
import com.callebex.npserver.databridge.setup.menutreenodes.DatabridgestartcondDlg;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorWrap;
import com.callebex.npserver.databridge.wrapper.Databridgenamefile;
import com.callebex.npserver.databridge.wrapper.DatabridgeplanWrapper;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class DatabridgemonitorcfgFrm extends COpframe {
	private DBTableModel monitorModel;
	private CEditableTable monitorTable;
	private DBTableModel searchModel;
	private CEditableTable searchTable;
	/**
	 * Flavor under which Rowstransable hands itself over; the constructor builds it before
	 * initDragDrop needs it.
	 */
	private DataFlavor rowsFlavor;//拖曳标识
	private MonitorsvrMenutree menuTree;
	/**
	 * Root of everything that gets saved; it starts empty so addServer works even if loadServers
	 * fails, and loadServers replaces it with the parsed JSON.
	 */
	private DatabridgeMonitorSvrsWrap servers=null;
	private JSplitPane mainSplit;
	/**
	 * Server whose monitors the monitor table currently shows; saveMonitors writes the table rows
	 * back into it, and null means no server's rows are written.
	 */
	private DatabridgeMonitorSvrWrap selectedServer;
	private StartCondPane startCondPane;
	/**
	 * Plan names that editStartCond has already downloaded, used as a set (value equals key) for
	 * the frame's lifetime, so each plan is fetched at most once on that path.
	 */
	HashMap<String,String> downloadedPlans=new HashMap<String,String>();
	Category logger=Category.getInstance(DatabridgemonitorcfgFrm.class);
	/**
	 * The order matters: the tables that initDragDrop configures exist only after initLayout, and
	 * loadServers inside initLayout may already select a server and fill the monitor table.
	 */
	public DatabridgemonitorcfgFrm() throws HeadlessException {
		super();
		servers=new DatabridgeMonitorSvrsWrap();
		rowsFlavor=new DataFlavor(Rowstransable.class,"");
		initLayout();
		this.bindSaveShortcut();
		this.initDragDrop();
	}
	/**
	 * The right side starts as an empty panel; searchSplit is built here but only appears once a
	 * tree selection creates a StartCondPane.
	 */
	void initLayout(){
		Container c=this.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(createToolbar(),BorderLayout.NORTH);
		mainSplit=new JSplitPane();
		c.add(mainSplit,BorderLayout.CENTER);
		menuTree=new MonitorsvrMenutree();
		menuTree.setShowstatusicon(false);
		menuTree.addTreeSelectionListener(new ServerSelectionListener());
		mainSplit.setLeftComponent(menuTree);
		mainSplit.setRightComponent(new JPanel());
		mainSplit.setDividerLocation(300);
		// searchSplit pairs the monitor table with the plan search pane, and the single
		// StartCondPane reuses it.
		searchSplit=new JSplitPane();
		searchSplit.setLeftComponent(this.buildMonitorPane());
		searchSplit.setRightComponent(this.buildSearchPane());
		searchSplit.setDividerLocation(650);
		// Called last because selecting the first server fills the monitor table, which must
		// already exist.
		this.loadServers();
	}
	/**
	 * Plan names already downloaded when rows are dropped from the search table; kept apart from
	 * downloadedPlans, so a plan can be fetched once through each of the two paths.
	 */
	HashMap<String,String> importedPlans=new HashMap<String,String>();
	/**
	 * Builds the read-only plan search table, filled once by a blocking request while the frame is
	 * constructed; each plan becomes one row per data bridge it contains.
	 */
	SearchablecolumnPane buildSearchPane(){
		//查询表
		Vector cols=new Vector();
		DBColumnDisplayInfo dbf=new DBColumnDisplayInfo("databridgename", "varchar","数据桥名");
		dbf.setTablecolumnwidth(200);
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("planname", "varchar","方案名");
		dbf.setTablecolumnwidth(100);
		cols.add(dbf);
		searchModel=new DBTableModel(cols);
		//填充查询数据
		Vector foundplans=new Vector();
		ClientRequest request=new ClientRequest("npdatabridge.下载数据桥方案清单");
		try {
			ServerResponse response=SendHelper.sendRequest(request);
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			foundplans.clear();
			Gson g=new Gson();
			// Command 0 carries the status, so plan JSON strings are read from index 1 onward; a
			// null parse result is skipped.
			for(int i=1;i<response.getCommandcount();i++){
				String jsonstr=((StringCommand)response.commandAt(i)).getString();
				DatabridgeplanWrapper plan=g.fromJson(jsonstr, DatabridgeplanWrapper.class);
				if(plan!=null)foundplans.add(plan);
			}
		} catch (Exception e1) {
			// On failure the error is shown, and only the plans parsed before it are listed.
			CMessageDialog.errorMessage(null, "错误", e1.getMessage());
		}
		this.searchModel.clearAll();
		// Flattens plans into rows: a plan P holding bridges X and Y gives rows (X, P) and (Y, P).
		for(int i=0;i<foundplans.size();i++){
			DatabridgeplanWrapper plan=(DatabridgeplanWrapper)foundplans.get(i);
			for(Databridgenamefile bf:plan.databridgenames){
				int k=this.searchModel.getRowCount();
				searchModel.appendRow();
				this.searchModel.setItemValue(k, "planname", plan.planname);
				this.searchModel.setItemValue(k, "databridgename", bf.databridegname);
			}
		}
		searchTable=new CEditableTable(new Sumdbmodel(searchModel));
		this.searchTable.setReadonly(true);
		// Multiple selection lets several pairs be dragged into the monitor table at once.
		searchTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		HashMap<String,String> varchars=new HashMap<String,String>();
		varchars.put("databridgename", "databridgename");
		varchars.put("planname", "planname");
		SearchablecolumnPane fp0=	new SearchablecolumnPane("", 
				searchTable, searchModel, varchars, varchars, null);
		return fp0;
	}
	/**
	 * Only maxrowcount (a choice of 1 or 1000) and the usestatus checkbox are edited in the cells;
	 * the condition and timestamp columns are filled by the start-condition dialog that a double
	 * click opens.
	 */
	JScrollPane buildMonitorPane(){
		//方案表
		Vector cols=new Vector();
		DBColumnDisplayInfo dbf=new DBColumnDisplayInfo("databridgename", "varchar","数据桥名");
		dbf.setReadonly(true);
		dbf.setTablecolumnwidth(200);
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("planname", "varchar","数据桥方案");
		dbf.setReadonly(true);
		dbf.setTablecolumnwidth(120);
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("startcond", "varchar","启动where条件");
		dbf.setTablecolumnwidth(200);
		dbf.setReadonly(true);
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("maxrowcount", "number","一次最多行数");
		dbf.setEditcomptype("combobox");
		dbf.addComboxBoxItem("1", "1条");
		dbf.addComboxBoxItem("1000", "1000条");
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("usestatus", "number","启用");
		dbf.setEditcomptype("checkbox");
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("monitorcolname", "varchar","时间戳列");
		dbf.setReadonly(true);
		cols.add(dbf);
		dbf=new DBColumnDisplayInfo("monitorcoltype", "varchar","列类型");
		dbf.setReadonly(true);
		cols.add(dbf);
		monitorModel=new DBTableModel(cols);
		monitorTable=new CEditableTable(new Sumdbmodel(this.monitorModel));
		monitorTable.addMouseListener(new DoubleClickEditor());
		return new JScrollPane(monitorTable);
	}
	/**
	 * The add and delete buttons change only the in-memory server list and tree; the save button
	 * and F9 both call saveAll.
	 */
	private Component createToolbar() {
		JPanel p=new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel("监控源数据表的变化，自动调用数据桥。"));
		p.add(new JButton(new AbstractAction("编辑数据桥"){

			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result from runOp is treated as having no right to run operation 81;
				// otherwise the result is cast to DatabridgeuploadFrame to open the selected row's
				// bridge.
				COpframe ope=new OpRunHepler().runOp("81",false);
				if(ope==null){
					CMessageDialog.errorMessage(null, "错误", "无权运行功能81");
					return;
				}
				int row=monitorTable.getRow();
				if(row<0)return;
				String planname=monitorModel.getItemValue(row, "planname");
				String databridgename=monitorModel.getItemValue(row, "databridgename");
				((DatabridgeuploadFrame)ope).editDatabridge(planname, databridgename);
			}}));
		p.add(Box.createHorizontalStrut(30));
		p.add(new JButton(new AbstractAction("新增服务器"){

			@Override
			public void actionPerformed(ActionEvent e) {
				addServer();
			}}));
		p.add(new JButton(new AbstractAction("保存"){

			@Override
			public void actionPerformed(ActionEvent e) {
				saveAll();
			}}));
		p.add(Box.createHorizontalStrut(30));
		p.add(new JButton(new AbstractAction("删除服务"){

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteServer();
			}}));
		return p;
	}
	/**
	 * One handler serves both tables and tells them apart by component, so drags in either
	 * direction share the same logic.
	 */
	void initDragDrop(){
		this.monitorTable.setDropMode(DropMode.INSERT);
		this.monitorTable.setDragEnabled(true);
		// an empty list has no height to drop on
		this.monitorTable.setFillsViewportHeight(true);
		this.searchTable.setDropMode(DropMode.INSERT);
		this.searchTable.setDragEnabled(true);
		// nor has the plan list when a search matches nothing
		this.searchTable.setFillsViewportHeight(true);
		RowsTransferHandler rowtransfer=new RowsTransferHandler();
		monitorTable.setTransferHandler(rowtransfer);
		searchTable.setTransferHandler(rowtransfer);
	}
	/**
	 * What a drop does depends on source and target: within the monitor table it reorders, from
	 * search to monitor it adds, and from monitor to search it removes; the source is read from
	 * Rowstransable.from.
	 */
	class RowsTransferHandler extends TransferHandler{

		@Override
		public boolean importData(TransferSupport support) {
			try{
				Rowstransable trans=((Rowstransable)support.getTransferable().getTransferData(rowsFlavor));;
				DropLocation loc=support.getDropLocation();
				Point dropPoint=loc.getDropPoint();
				Component target=support.getComponent();
				if(target==monitorTable){
					if(trans.from.equals("tabledatabridgelist")){
						//在表内移动
						int fromRow=trans.rows[0];
						int toRow=monitorTable.rowAtPoint(dropPoint);
						if(fromRow==toRow)return false;
						// Moving down, the copy is inserted at toRow before the removal, and
						// fromRow lies above it, so its index is unchanged: rows A,B,C,D with A
						// dragged to row 2 become A,B,A,C,D and then B,A,C,D.
						if(fromRow<toRow){
							//向下拖曳
							RecordTrunk record=monitorModel.getRecordThunk(fromRow);
							monitorModel.getDataVector().insertElementAt(record, toRow);
							monitorModel.removeRow(fromRow);
							monitorTable.tableChanged(new TableModelEvent(monitorModel));
							monitorTable.changeSelection(toRow, 0, false, false);
						}else if(fromRow>toRow){
							//向上拖曳
							RecordTrunk record=monitorModel.getRecordThunk(fromRow);
							// Moving up, inserting at toRow shifts the original one place down,
							// hence removeRow(fromRow+1): rows A,B,C,D with D dragged to row 1
							// become A,D,B,C,D and then A,D,B,C.
							monitorModel.getDataVector().insertElementAt(record, toRow);
							monitorModel.removeRow(fromRow+1);
							monitorTable.tableChanged(new TableModelEvent(monitorModel));
							monitorTable.changeSelection(toRow, 0, false, false);
						}
						return true;
					}else if(trans.from.equals("tablesearch")){//加入监控
						// A drop below the last row gives -1 from rowAtPoint, so the new rows are
						// appended.
						int row=monitorTable.rowAtPoint(dropPoint);
						if(row<0){
							row=monitorModel.getRowCount();
						}
						// Every new row is inserted at the same index, so they end up in reverse
						// order: search rows 3 and 5 dropped at row 0 leave row 5's pair at 0 and
						// row 3's pair at 1.
						for(int i=0;i<trans.rows.length;i++){
							int k=trans.rows[i];
							String db=searchModel.getItemValue(k, "databridgename");
							String planname=searchModel.getItemValue(k, "planname");
							//检查是否已经加入
							boolean found=false;
							// A plan and bridge pair already in the monitor table is skipped, so
							// each pair appears once per server.
							for(int m=0;m<monitorModel.getRowCount();m++){
								String plannamen=monitorModel.getItemValue(m, "planname");
								String dbn=monitorModel.getItemValue(m, "databridgename");
								if(planname.equals(plannamen)&&db.equals(dbn)){
									found=true;break;
								}
							}
							if(!found){
								//插入一行
								RecordTrunk trunk=new RecordTrunk(monitorModel.getColumnCount());
								monitorModel.getDataVector().insertElementAt(trunk, row);
								monitorModel.setItemValue(row, "planname", planname);
								monitorModel.setItemValue(row, "databridgename", db);
								// New rows start enabled with one row per run; startcond is filled
								// below, and the timestamp column stays empty until the dialog
								// sets it, which saveAll requires.
								monitorModel.setItemValue(row, "usestatus", "1");
								monitorModel.setItemValue(row, "maxrowcount", "1");
								try{
									// The plan zip is downloaded once per plan name on this path,
									// then the bridge's first logic transfer supplies the default
									// start condition.
									if(importedPlans.get(planname)==null){
										DatabridgeuploadFrame.downloadPlan(planname);
										importedPlans.put(planname, planname);
									}
									File f=new File("conf/数据桥方案",planname+".zip");
									DatabridgeplanWrapper plan=	DatabridgeplanWrapper.create(f);
									Databridgewrap dbwrap=plan.getDatabridge(db);
									if(dbwrap.ltrans.size()>0){
										String output=dbwrap.ltrans.get(0).entrywheres;
										monitorModel.setItemValue(row, "startcond",output);
									}
								}catch(Exception ex){
									// Any failure here is only logged; the row is kept with an
									// empty start condition.
									logger.error("error", ex);
								}
							}
						}
						monitorTable.tableChanged(new TableModelEvent(monitorModel));
						if(monitorModel.getRowCount()>0){
							monitorTable.changeSelection(row, 0, false, false);
						}
						return true;
					}
					return true;
				}else if(target==searchTable){
					if(trans.from.equals("tabledatabridgelist")){
						// All rows are marked deleted first and then removed together by
						// clearDeleted, so earlier removals cannot shift the indices of later
						// ones.
						int k=trans.rows.length;
						for(int i=0;i<k;i++){
							int row=trans.rows[i];
							RecordTrunk recordthunk=monitorModel.getRecordThunk(row);
							recordthunk.setDbdeleted(1);
						}
						monitorModel.clearDeleted();
						monitorTable.tableChanged(new TableModelEvent(monitorModel));
					}
					return true;
				}
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return false;
		}

		/**
		 * Any drop is accepted on both tables; importData decides what happens from source and
		 * target, and a drop from search onto search changes nothing.
		 */
		@Override
		public boolean canImport(TransferSupport support) {
			return true;
		}

		@Override
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			return true;
		}

		/**
		 * Stops monitor-table cell editing whenever a drag starts from either table; COPY is the
		 * only action offered.
		 */
		@Override
		public int getSourceActions(JComponent c) {
			monitorTable.stopEdit();
			return TransferHandler.COPY;
		}

		/**
		 * Tags the transfer with its source table; the rows are the selected view indices, which
		 * importData uses directly as model row indices.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			if(c==searchTable){
				Rowstransable trans=new Rowstransable();
				trans.from="tablesearch";
				trans.rows=searchTable.getSelectedRows();
				return trans;
			}else if(c==monitorTable){
				Rowstransable trans=new Rowstransable();
				trans.from="tabledatabridgelist";
				trans.rows=monitorTable.getSelectedRows();
				return trans;
			}else {
				return null;
			}
		}
		
	}
	/**
	 * Carries row indices within this frame only: it accepts any flavor and returns itself, which
	 * importData casts back.
	 */
	public class Rowstransable implements Transferable{
		public int[] rows;
		public String from="tablesearch";
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors=new DataFlavor[1];
			flavors[0]=rowsFlavor;
			return flavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return true;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
			return this;
		}
		
	}
	/**
	 * Opens the start-condition dialog on a double click, after stopEdit ends any cell edit that
	 * is open.
	 */
	class DoubleClickEditor extends MouseAdapter{

		@Override
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount()<2)return;
			monitorTable.stopEdit();
			editStartCond();
		}
		
	}
	/**
	 * Loads the row's bridge definition from the downloaded plan, shows the start-condition dialog
	 * over the bridge's source logic table, and writes the three results back into the same row.
	 */
	private void editStartCond() {
		int row=monitorTable.getRow();
		if(row<0)return;
		String planname=monitorModel.getItemValue(row, "planname");
		String databridgename=monitorModel.getItemValue(row, "databridgename");
		String startcond=monitorModel.getItemValue(row, "startcond");
		String monitorcolname=this.monitorModel.getItemValue(row, "monitorcolname");
		String monitorcoltype=monitorModel.getItemValue(row, "monitorcoltype");
		InputStream ins=null;
		Databridgewrap dbwrap=null;
		//处理文件
		try {
			setWaitcursor();
			// Each plan is downloaded once per plan name; a false result aborts with an error, and
			// the finally block still restores the cursor.
			if(downloadedPlans.get(planname)==null){
				boolean f=DatabridgeuploadFrame.downloadPlan(planname);;
				if(!f){
					errorMessage("错误", "下载方案失败:"+planname);
					return;
				}
				downloadedPlans.put(planname, planname);
			}
			// The plan is read from a folder under DatabridgeuploadFrame.rootdir, and only the
			// first line of databridgeplan.txt is parsed as the plan JSON.
			File planball=new File(DatabridgeuploadFrame.rootdir,planname);
			File plantxt=new File(planball,"databridgeplan.txt");
			ins=new FileInputStream(plantxt);
			BufferedReader reader=new BufferedReader(new InputStreamReader(ins));
			String jsonstr=reader.readLine();
			Gson gson=new Gson();
			DatabridgeplanWrapper plan=gson.fromJson(jsonstr, DatabridgeplanWrapper.class);
			for(Databridgenamefile dnf:plan.databridgenames){
				// The bridge file is found by bridge name; when no entry matches, dbwrap stays
				// null and the method returns without showing a dialog.
				if(dnf.databridegname.equals(databridgename)){
					String filename=dnf.filename;
					dbwrap=Databridgewrap.create(new File(planball,filename));
					break;
				}
			}
		} catch (Exception e1) {
			this.errorMessage("error", e1.getMessage());
			return;
		}finally{
			if(ins!=null) try {
				ins.close();
			} catch (IOException e1) {
			}
			this.setDefaultcursor();
		}
		if(dbwrap==null)return;
		Logictablewrap ltable=dbwrap.srclogictable;
		//填写
		DatabridgestartcondDlg dlg=new DatabridgestartcondDlg("设置启动条件",ltable,startcond,monitorcolname,monitorcoltype);
		dlg.pack();
		dlg.setVisible(true);
		// Cancel leaves the row untouched; the dialog's values are read as soon as setVisible
		// returns.
		if(!dlg.isOk())return;
		this.monitorModel.setItemValue(row, "startcond", dlg.getExpr());
		this.monitorModel.setItemValue(row, "monitorcolname", dlg.getMonitorcolname());
		this.monitorModel.setItemValue(row, "monitorcoltype", dlg.getMonitorcoltype());
		// The event names only the edited row.
		monitorTable.tableChanged(new TableModelEvent(monitorModel, row));
	}
	/**
	 * The new server exists only in memory and in the tree until saveAll sends it; its name is
	 * checked for duplicates only at that point.
	 */
	void addServer(){
		DatabridgeMonitorSvrWrap svr=new DatabridgeMonitorSvrWrap();
		this.servers.mservers.add(svr);
		this.menuTree.addMserver(svr);
	}
	class ServerSelectionListener implements TreeSelectionListener{

		@Override
		public void valueChanged(TreeSelectionEvent ev) {
			TreePath tp=menuTree.getSelectionPath();
			if(tp==null)return;
			Object o=tp.getLastPathComponent();
			if(o==null)return;
			// Rows shown for the previous server are written back into it before selectedServer
			// changes; otherwise showServer would clear them.
			saveMonitors();
			DefaultMutableTreeNode treenode=(DefaultMutableTreeNode)o;
			Object obj=treenode.getUserObject();
			// A server node gets a new settings pane; the divider position is read before the swap
			// and set again after it.
			if(obj instanceof DatabridgeMonitorSvrWrap){
				selectedServer=(DatabridgeMonitorSvrWrap) obj;
				showServer(selectedServer);
				setupPane=new MonitorsvrSetuppane(selectedServer);
				int divider=mainSplit.getDividerLocation();
				mainSplit.setRightComponent(setupPane);
				mainSplit.setDividerLocation(divider);
			}else if(obj instanceof DatabridgeMonitorSvrWrap.Monitorservers){
				// A monitor-list node shows the parent server's monitors in the one shared
				// StartCondPane; setupPane is dropped so the next saveMonitors calls no onConfirm
				// on a pane that is no longer shown.
				DefaultMutableTreeNode parentnode=(DefaultMutableTreeNode) treenode.getParent();
				selectedServer=(DatabridgeMonitorSvrWrap) parentnode.getUserObject();
				showServer(selectedServer);
				if(startCondPane==null){
					startCondPane=new StartCondPane();
				}
				int divider=mainSplit.getDividerLocation();
				mainSplit.setRightComponent(startCondPane);
				mainSplit.setDividerLocation(divider);
				setupPane=null;
			}else{
				// Other nodes keep the current server and table; only the settings pane is
				// dropped.
				setupPane=null;
			}
		}
		
	}
	/**
	 * Settings pane of the server node selected last, or null; saveMonitors confirms it before
	 * copying rows.
	 */
	MonitorsvrSetuppane setupPane=null;
	private JSplitPane searchSplit;
	
	/**
	 * Rebuilds the selected server's monitor list from the table in row order, so the order set by
	 * dragging is the order that gets saved.
	 */
	void saveMonitors(){
		if(this.setupPane!=null){
			this.setupPane.onConfirm();
		}
		if(selectedServer!=null){
			this.selectedServer.databridgemonitors.clear();
			monitorTable.stopEdit();
			for(int i=0;i<this.monitorModel.getRowCount();i++){
				DatabridgeMonitorWrap mon=new DatabridgeMonitorWrap();
				selectedServer.databridgemonitors.add(mon);
				mon.databridgename=this.monitorModel.getItemValue(i, "databridgename");
				mon.planname=this.monitorModel.getItemValue(i, "planname");
				mon.startcond=this.monitorModel.getItemValue(i, "startcond");
				mon.monitorcolname=this.monitorModel.getItemValue(i, "monitorcolname");
				mon.monitorcoltype=this.monitorModel.getItemValue(i, "monitorcoltype");
				// An empty or non-numeric cell falls back to 1; for example, an empty maxrowcount
				// fails to parse and becomes 1.
				try {
					mon.maxrowcount=Integer.parseInt(this.monitorModel.getItemValue(i, "maxrowcount"));
				} catch (Exception e) {
					mon.maxrowcount=1;
				}
				try {
					mon.usestatus=Integer.parseInt(this.monitorModel.getItemValue(i, "usestatus"));
				} catch (Exception e) {
					mon.usestatus=1;
				}
			}
		}
	}
	/**
	 * Refills the shared table from one server's monitors and selects the first row; the caller
	 * must save the previous server's rows first.
	 */
	void showServer(DatabridgeMonitorSvrWrap selectedServer2) {
		this.monitorModel.clearAll();
		for(DatabridgeMonitorWrap mon:selectedServer2.databridgemonitors){
			int i=this.monitorModel.getRowCount();
			monitorModel.appendRow();
			this.monitorModel.setItemValue(i, "planname", mon.planname);
			this.monitorModel.setItemValue(i, "databridgename",mon.databridgename);
			this.monitorModel.setItemValue(i, "startcond",mon.startcond);
			this.monitorModel.setItemValue(i, "monitorcoltype",mon.maxrowcount+"");
			this.monitorModel.setItemValue(i, "usestatus",mon.usestatus+"");
			this.monitorModel.setItemValue(i, "maxrowcount",mon.maxrowcount+"");
			this.monitorModel.setItemValue(i, "monitorcolname",mon.monitorcolname);
			this.monitorModel.setItemValue(i, "monitorcoltype",mon.monitorcoltype);
		}
		this.monitorTable.tableChanged(new TableModelEvent(monitorModel));
		if(this.monitorModel.getRowCount()>0)
			this.monitorTable.changeSelection(0, 0, false, false);
	}
	/**
	 * Collects the current table first, then checks every server and stops at the first problem: a
	 * repeated server name, or a monitor without a timestamp column or a start condition.
	 */
	void saveAll(){
		this.monitorTable.stopEdit();
		this.saveMonitors();
		// Used as a set of the server names seen so far.
		HashMap svrs=new HashMap();
		for(DatabridgeMonitorSvrWrap svr:servers.mservers){
			if(svrs.get(svr.servername)!=null){
				errorMessage("错误", "服务器名不能重名:"+svr.servername);
				return;
			}
			svrs.put(svr.servername, svr.servername);
			for(DatabridgeMonitorWrap mon:svr.databridgemonitors){
				if(mon.monitorcolname==null||mon.monitorcolname.length()==0){
					errorMessage("错误", "数据桥必须定义时间戳列"+svr.servername+","+mon.databridgename);
					return;
				}
				if(mon.startcond==null||mon.startcond.length()==0){
					errorMessage("错误", "数据桥必须定义启动条件"+svr.servername+","+mon.databridgename);
					return;
				}
			}
		}
		//转换成json
		ClientRequest request=new ClientRequest("npdatabridge.保存数据桥监控");
		// The whole server list travels as one JSON string in the gstring parameter, the same name
		// that loadServers reads back.
		ParamCommand paramcomm=new ParamCommand();
		request.addCommand(paramcomm);
		Gson gson=new Gson();
		String monitors=gson.toJson(this.servers);
		paramcomm.addParam("gstring", monitors);
		try {
			ServerResponse response=SendHelper.sendRequest(request);
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			CMessageDialog.infoMessage(null, "成功", "保存成功，重新运行86功能启动数据桥服务器。");
		} catch (Exception e) {
			CMessageDialog.errorMessage(null, "错误", e.getMessage());
		}
	}
	/**
	 * Replaces the server list with the stored one, rebinds the tree and activates the first
	 * server so its monitors appear.
	 */
	void loadServers(){
		ClientRequest request=new ClientRequest("npdatabridge.查询数据桥监控");
		try {
			ServerResponse response=SendHelper.sendRequest(request);
			if(!response.getCommand().startsWith("+OK"))
				throw new Exception(response.getCommand());
			// Command 0 carries the status and command 1 carries the JSON. When the status is not
			// +OK, the error is shown and the empty server list created in the constructor is kept.
			ParamCommand paramcomm=(ParamCommand) response.commandAt(1);
			String gstring=paramcomm.getValue("gstring");
			Gson gson=new Gson();
			servers=gson.fromJson(gstring, DatabridgeMonitorSvrsWrap.class);
			this.menuTree.bind(servers);
			menuTree.expandAll();
			if(this.servers.mservers.size()>0){
				menuTree.activeByobject(this.servers.mservers.get(0));
			}
		} catch (Exception e) {
			CMessageDialog.errorMessage(null, "错误", e.getMessage());
		}
	}
	/**
	 * After confirmation, removes the server from memory only; saveAll must run before the server
	 * sees the removal.
	 */
	void deleteServer(){
		if(this.selectedServer==null)return;
		if(!YesnoDialog.yesno("警告", "确定删除服务"+selectedServer.servername+"?"))return;
		this.servers.mservers.remove(this.selectedServer);
		// Cleared before the tree is rebound, so a selection event from activeByobject saves no
		// table rows into the removed server.
		selectedServer=null;
		this.menuTree.bind(servers);
		menuTree.expandAll();
		if(this.servers.mservers.size()>0){
			menuTree.activeByobject(this.servers.mservers.get(0));
		}else{
			// With no servers left, the right side goes back to an empty panel.
			this.mainSplit.setRightComponent(new JPanel());
		}
	}
	/**
	 * Holds searchSplit, which initLayout built once; a Swing component has only one parent, so
	 * the listener creates only one of these panes and reuses it.
	 */
	class StartCondPane extends JPanel{

		public StartCondPane() {
			super();
			this.setLayout(new BorderLayout());
			this.add(buildToolbar(),BorderLayout.NORTH);
			this.add(searchSplit,BorderLayout.CENTER);
		}

		JPanel buildToolbar(){
			JPanel p=new JPanel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT));
			p.add(new JButton(new AbstractAction("设置启动where条件"){

				@Override
				public void actionPerformed(ActionEvent ev) {
					monitorTable.stopEdit();
					editStartCond();
				}}));
			return p;
		}
	}
	/**
	 * F9 with no modifiers runs saveAll; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it work while
	 * focus is anywhere inside the content pane.
	 */
	void bindSaveShortcut(){
		JComponent comp=(JComponent)getContentPane();
		KeyStroke ctrlt = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0,false);
		comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlt,
		"save");
		comp.getActionMap().put("save",
		new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				saveAll();
			}
		});
	}
	/**
	 * Runs the frame on its own: the static DefaultNPParam settings are assigned first, because
	 * the constructor already sends server requests, and then the frame is built, packed and
	 * shown.
	 */
	public static void main(String[] args) {
		DefaultNPParam.debug=1;
		DefaultNPParam.develop=1;
		DefaultNPParam.debugdbsid="orcl";
		DefaultNPParam.debugdbip="203.0.113.10";
		DefaultNPParam.debugdbusrname="demo";
		DefaultNPParam.debugdbpasswd="changeme";
		DefaultNPParam.prodcontext="npserver";
		DatabridgemonitorcfgFrm f=new DatabridgemonitorcfgFrm();
		f.pack();
		f.setVisible(true);
	}

}
