/*
 * Manages a report center inside an internal frame. The left side holds a folder tree, the right
 * side a table of the selected folder's reports, and a permission grid can be shown under the
 * table. The folder hierarchy is downloaded from the server as JSON and bound to the tree.
 * Selecting a folder refills the report table from memory, and selecting a report row loads its
 * permission rows by SQL. Folder and report actions check the current user's folder-master flag or
 * report flags first, then send a named ClientRequest through SendHelper. A response whose command
 * starts with "+OK" counts as success, after which the tree is usually reloaded. Design and run
 * open separate internal frames keyed by report id, and saved designs come back through onSaved,
 * which uploads the file in chunks. Drag and drop moves folders, or the selected reports, into
 * another folder.
 */
package com.callebex.npserver.rptcenter.setup;

import com.google.gson.Gson;
import com.callebex.npserver.rptcenter.pivottable.PivottablemodelWrap;
import com.callebex.efiles.dirauth.Employee_hov;
import com.callebex.efiles.dirauth.Multi_role_hov;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.BinfileCommand;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ResultCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CEditableTable;
import com.callebex.np.gui.control.CLinenoDisplayinfo;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTableLinenoRender;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.Localdbcache;
import com.callebex.np.util.SendHelper;
import com.callebex.npclient.system.OpRunHepler;
import com.callebex.npserver.rptcenter.wrap.RptcentWrap;
import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * Implements RptdesignCbIF so that a design frame opened here can report saves back through
 * onSaved. The fields dirTree, reportTableModel, reportTable and rootDir are shared by the toolbar
 * actions and by every listener and handler class below.
 */
public class RptcentFrame extends COpframe implements RptdesignCbIF {

	Category logger = Category.getInstance(RptcentFrame.class);
	private JSplitPane mainSplit;
	Rptdirtree dirTree;
	/**
	 * Replaced on each successful reload and kept unchanged when a reload fails. The search code
	 * reads it, so the search needs at least one successful download.
	 */
	RptcentdirWrap rootDir = null;
	private DBTableModel reportTableModel;
	private  CEditableTable reportTable;
	private  CPlainTextField searchField;
	private  SearchPopup searchPopup;
	private  DBTableModel authTableModel;
	private  CEditableTable authTable;
	private JSplitPane rightSplit;
	/**
	 * Built once in createMainSplit. It is only attached to the lower half of rightSplit while
	 * showRptauth has it toggled on.
	 */
	private  JComponent authPanel;  //授权表格面板
	/**
	 * Created lazily and then reused, so each chooser keeps the directory it was last showing
	 * between calls.
	 */
	JFileChooser uploadChooser=null; 
	JFileChooser localChooser=null; 

	/**
	 * The order matters. initLayout creates dirTree and reportTable, reloadDirs needs dirTree to
	 * bind the downloaded hierarchy, and initDragDrop installs its handler on reportTable, which
	 * exists only after initLayout.
	 */
	public RptcentFrame(){
		initLayout();
		reloadDirs();
		initDragDrop();
	}

	void initLayout(){
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createToolbar(),BorderLayout.NORTH);

		mainSplit = new JSplitPane();
		contentPane.add(mainSplit, BorderLayout.CENTER);
		dirTree = new Rptdirtree();
		// This listener refills the report table whenever the tree selection changes. It is the
		// only place where folder contents reach the table, apart from newReport appending a row.
		dirTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());
		mainSplit.setLeftComponent(new JScrollPane(dirTree));
		// createMainSplit builds both the report table and the permission panel. The 400-pixel
		// divider sets the tree's initial width.
		mainSplit.setRightComponent(createMainSplit());
		mainSplit.setDividerLocation(400);
	}
	/**
	 * 创建工具栏
	 * @return 工具栏对象
	 */
	JPanel createToolbar(){
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		// 新建目录
		JideSplitButton newdirButton = new JideSplitButton( new AbstractAction("新建报表夹"){
			public void actionPerformed(ActionEvent e){
				newDir();
			}
		});
		panel.add(newdirButton);
		newdirButton.add( new AbstractAction("报表夹改名"){
			public void actionPerformed(ActionEvent e){
				renameDir();
			}
		}
		);
		newdirButton.add( new AbstractAction("删除报表夹"){
			public void actionPerformed(ActionEvent e){
				deleteDir();
			}
		}
		);
		// Opens the folder permission dialog through authDir. Report-level permissions use the
		// separate button further on.
		panel.add(new JideButton(new AbstractAction("报表夹授权"){
			public void actionPerformed(ActionEvent e){
				authDir();
			}
		}));

		// 设计报表
		JideSplitButton designButton = new   JideSplitButton(new AbstractAction("设计报表"){
			public void actionPerformed(ActionEvent e){
				designReport();
			}
		});
		panel.add(designButton);
		designButton.add( new AbstractAction("新建报表"){
			public void actionPerformed(ActionEvent e){
				newReport();
			}
		}
		);
		designButton.add( new AbstractAction("报表改名"){
			public void actionPerformed(ActionEvent e){
				renameReport();
			}
		}
		);
		designButton.add( new AbstractAction("报表另存为"){
			public void actionPerformed(ActionEvent e){
				copyReport();
			}
		}
		);
		designButton.add( new AbstractAction("报表本地另存为"){
			public void actionPerformed(ActionEvent e){
				saveasLocalReport();
			}
		}
		);
		designButton.add( new AbstractAction("上传报表文件"){
			public void actionPerformed(ActionEvent e){
				uploadReportFiles();
			}
		}
		);
		designButton.addSeparator();
		
		designButton.add( new AbstractAction("删除报表"){
			public void actionPerformed(ActionEvent e){
				delReport();
			}
		}
		);
		// Requires the master flag on the selected folder, the same check the folder actions use.
		// It then toggles the permission panel, which edits rows for whichever report is selected
		// in the table.
		panel.add(new JideButton(new AbstractAction("报表授权"){
			public void actionPerformed(ActionEvent e){
				DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
				if (currentnode == null){
					warnMessage("提示", "选中一个报表夹后再授权");
					return;
				}
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentnode.getParent();
				RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
				Userruninfo user = ClientUserManager.getCurrentUser();
				DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
				if (!auth.masterflag){
					errorMessage("没有授权", "你不是报表夹管理员，无权授权:" + currentDir.dirname);
					return;
				}
				// 显示报表授权面板
				showRptauth();
			}
		}));

		panel.add(Box.createHorizontalStrut(30));
		panel.add(new JLabel("搜索"));
		searchField = new CPlainTextField();
		searchField.setPreferredSize(new Dimension(150, 27));
		panel.add(searchField);
		
		// Every document change rebuilds the search results, including a removal that leaves the
		// field empty. For an empty field, showSearchPopup loads all reports into the popup and
		// returns without showing it.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				showSearchPopup();

			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				showSearchPopup();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				showSearchPopup();
			}
		});

		panel.add(new	JideButton(
				new AbstractAction("运行报表"){
					public void actionPerformed(ActionEvent e){
						runReport();
					}
				})
		);

		return panel;
	}
	/**
	 * 删除目录
	 */
	protected void deleteDir(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再删");
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentnode.getParent();
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是报表夹管理员，无权删除:" + currentDir.dirname);
			return;
		}
		RptcentdirWrap parentDir = null;
		if (parent != null)
			parentDir = (RptcentdirWrap)parent.getUserObject();
		// The root either has no parent node or has a parent node without a RptcentdirWrap. Both
		// cases leave parentDir null, and the action stops here.
		if (parentDir == null){
			errorMessage("提示", "报表中心不能删");
			return;
		}
		// 确定删除
		if (! YesnoDialog.yesno("删除警告!!!!!!!!!", "删除报表夹将不可恢复地删除报表夹中所有的报表和下级报表夹，确定吗？")) 
			return;
		// 在服务器进行删除
		ClientRequest request = new ClientRequest("rptcent:删除目录");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("dirpath", currentDir.getPath());
		paramcmd.addParam("dirid", currentDir.dirid);
		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树
				reloadDirs();
			}else{
				// 重新加载目录树
				reloadDirs();
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			errorMessage("错误", ex.getMessage());
		}
	}
	/**
	 * 目录改名
	 */
	protected void renameDir(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再改名");
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentnode.getParent();
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是报表夹管理员，无权改名:" + currentDir.dirname);
			return;
		}
		RptcentdirWrap parentDir = null;
		if (parent != null)
			parentDir = (RptcentdirWrap)parent.getUserObject();
		if (parentDir == null){
			errorMessage("提示", "报表中心不能改名");
			return;
		}

		String nname = JOptionPane.showInputDialog(this, "输入新的报表夹名" , currentDir.dirname + "1");
		if (nname == null) return;
		nname = nname.trim();
		if (nname.length() == 0) return;
		// 同级目录不能重名
		RptcentdirWrap ndirWrap = parentDir.getSubdir(nname);
		if (ndirWrap != null){
			errorMessage("错误", "报表夹不能重名" + nname);
			return;
		}
		// The "parentdirpath" parameter here is the full path of the folder being renamed: the
		// ancestor names joined by "/", then the folder's own name. For ancestors [root, Sales]
		// and name Q1 this gives "root/Sales/Q1", and with no ancestors just "Q1".
		StringBuffer dirpath = new StringBuffer();
		for(int i = 0 ; i < currentDir.parentdirnames.size();i++){
			if (i >0 ) dirpath.append("/");
			dirpath.append(currentDir.parentdirnames.get(i));
		}
		if (dirpath.length() > 0)
			dirpath.append("/");
		dirpath.append(currentDir.dirname);
		ClientRequest request = new ClientRequest("rptcent:目录改名");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("parentdirpath" , dirpath.toString());
		paramcmd.addParam("newdirname", nname);
		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树，并选中改名后的报表夹
				reloadDirs();
				
				Vector<String> newpathselectDirnames = new Vector<String>();
				newpathselectDirnames.addAll(currentDir.parentdirnames);
				newpathselectDirnames.add(nname);
				RptcentdirWrap selectdir = (RptcentdirWrap)dirTree.localdirBypath(newpathselectDirnames).getUserObject();
				dirTree.activeByobject(selectdir);
				
			}else{
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			errorMessage("错误", ex.getMessage());
		}
	}
	/**
	 * 重新加载目录树
	 */
	@SuppressWarnings("unchecked")
	void reloadDirs(){
		RptcentdirWrap currtentDirWrap = dirTree.getCurrentdir();

		ClientRequest request = new ClientRequest("rptcent:下载报表清单");
		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// The first command carries the status line tested above. The second carries the
				// JSON text of the whole folder hierarchy.
				StringCommand strcmd = (StringCommand) response.commandAt(1);
				Gson gson = PivottablemodelWrap.gson();
				rootDir = gson.fromJson(strcmd.getString(),RptcentdirWrap.class);
				dirTree.bind(rootDir);
				if (currtentDirWrap != null)
					dirTree.activeByobject(currtentDirWrap);
			}else{
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			errorMessage("错误", ex.getMessage());
		}
	}
	/**
	 * 新建目录
	 */
	void newDir(){
		RptcentdirWrap currentDir = dirTree.getCurrentdir();
		if (currentDir == null){
			warnMessage("提示", "选中一个报表夹后再增加下级报表夹");
			return;
		}
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是报表夹管理员，无权建下级报表夹:" + currentDir.dirname);
			return;
		}
		String newdirName = JOptionPane.showInputDialog(this, "输入新的报表夹名" , "");
		if (newdirName == null) return;
		newdirName = newdirName.trim();
		if (newdirName.length() == 0) return;
		// 同级目录不能重名
		RptcentdirWrap ndirWrap = currentDir.getSubdir(newdirName);
		if (ndirWrap != null){
			errorMessage("错误", "下级报表夹已存在" + newdirName);
			return;
		}
		// Builds the full path of the folder that will become the parent, joined exactly as in
		// renameDir.
		StringBuffer dirpath = new StringBuffer();
		for(int i = 0 ; i < currentDir.parentdirnames.size();i++){
			if (i >0 ) dirpath.append("/");
			dirpath.append(currentDir.parentdirnames.get(i));
		}
		if (dirpath.length() > 0)
			dirpath.append("/");
		dirpath.append(currentDir.dirname);
		ClientRequest request = new ClientRequest("rptcent:新建目录");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("parentdirpath" , dirpath.toString());
		Vector<String> parentnames = new Vector<String>();
		parentnames.addAll(currentDir.parentdirnames);
		parentnames.add(currentDir.dirname);
		RptcentdirWrap ndirwrap = new RptcentdirWrap();
		ndirwrap.dirname = newdirName;
		ndirwrap.parentdirnames = parentnames;
		ndirwrap.createUUID();
		paramcmd.addParam("gstring", ndirwrap.toGson());

		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 直接在树中增加新目录
				dirTree.newDir(currentDir,ndirwrap);
			}else{
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			errorMessage("错误", ex.getMessage());
		}
	}
	/**
	 * 安装拖动处理 
	 */
	void initDragDrop(){
		dirTree.setDragEnabled(true);
		dirTree.setDropMode(DropMode.INSERT);
		DirTransferHandler handler = new DirTransferHandler();
		dirTree.setTransferHandler(handler);
		reportTable.setDragEnabled(true);
		reportTable.setTransferHandler(handler);
	}
	/**
	 * 目录拖动时，这里是拖动的源
	 *
	 */
	public class Dirtransferable implements Transferable{
		String kind="tree";
		RptcentdirWrap dirWrap = null;
		RptcentdirWrap parentWrap;
		Vector<String> rptnames = new Vector<String>();  //如果从报表表格拖动，这里是这些报表名字
		
		/**
		 * The table form of the transferable. It replaces the default name list with the names
		 * collected from the selected rows.
		 */
		public Dirtransferable(RptcentdirWrap dirwrap,RptcentdirWrap _parentWrap,Vector<String> _rptnames){
			kind = "table";
			dirWrap = dirwrap;
			parentWrap = _parentWrap;
			rptnames = _rptnames;
		}
		
		/**
		 * The tree form of the transferable. rptnames stays as the empty vector set in its
		 * declaration.
		 */
		public Dirtransferable(RptcentdirWrap dirwrap,RptcentdirWrap _parentWrap){
			kind = "tree";
			dirWrap = dirwrap;
			parentWrap = _parentWrap;
		}
		/**
		 * 不限制类型
		 */
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			// Offers a single flavor whose representation class is Dirtransferable. The name given
			// to it is only a label.
			DataFlavor df = new DataFlavor(Dirtransferable.class,"目录");
			DataFlavor[] liflavorArray = new DataFlavor[1];
			liflavorArray[0] = df;
			return liflavorArray;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Accepts every flavor. getTransferData below returns this same object whatever flavor
			// is asked for.
			return true;
		}

		@Override
		public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException, IOException {
			return this;
		}

	}

	/**
	 * 移动目录，通知到远程服务器
	 * @param sourDir 源目录
	 * @param currentDir 目标目录
	 */
	public void moveDir(RptcentdirWrap sourDir,RptcentdirWrap currentDir){
		String fromdir = sourDir.getPath();
		String todir = currentDir.getPath();
		ClientRequest request = new ClientRequest("rptcent:移动目录");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("fromdirpath" , fromdir);
		paramcmd.addParam("todirpath", todir);

		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树，并选中移动后的报表夹
				reloadDirs();
				
				Vector<String> newpathselectDirnames = new Vector<String>();
				newpathselectDirnames.addAll(currentDir.parentdirnames);
				newpathselectDirnames.add(currentDir.dirname);
				newpathselectDirnames.add(sourDir.dirname);
				RptcentdirWrap selectdir = (RptcentdirWrap)dirTree.localdirBypath(newpathselectDirnames).getUserObject();
				dirTree.activeByobject(selectdir);
				
			}else{
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			errorMessage("错误", ex.getMessage());
		}
	}
	/**
	 * 创建表格
	 * @return 包含表格的滚动pane
	 */
	JScrollPane createReportTable(){
		Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo>();
		collist.add(new   CLinenoDisplayinfo());
		DBColumnDisplayInfo colinfo = new DBColumnDisplayInfo("rptname", "varchar", "报表名称");
		colinfo.setTablecolumnwidth(200);
		collist.add(colinfo);
		collist.add(new DBColumnDisplayInfo("inputmanname", "varchar", "制作人"));
		colinfo = new DBColumnDisplayInfo("credate", "date", "制作时间");
		colinfo.setWithtime(true);
		colinfo.setTablecolumnwidth(120);
		collist.add(colinfo);
		
		collist.add(new DBColumnDisplayInfo("modifymanname", "date", "修改人"));
		colinfo = new DBColumnDisplayInfo("modifydate", "date", "修改时间");
		colinfo.setWithtime(true);
		colinfo.setTablecolumnwidth(120);
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("id", "varchar", "ID");
		colinfo.setTablecolumnwidth(120);
		collist.add(colinfo);



		// reportTableModel holds the rows. The table shows them through the Sumdbmodel wrapper,
		// and the line-number renderer on column 0 reads from that wrapper.
		reportTableModel = new DBTableModel(collist);
		Sumdbmodel sumdbmodel = new Sumdbmodel(reportTableModel);
		reportTable = new CEditableTable(sumdbmodel);
		reportTable.addMouseListener(new ReportDoubleClickListener());
		reportTable.setReadonly(true);
		reportTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		//表格选取监听器
		reportTable.addSelectionlistener(new AuthRowSelectListener());

		JScrollPane scrollPane = new JScrollPane(reportTable);

		return scrollPane;
	}
	/**
	 * 新建报表
	 */
	@SuppressWarnings("unchecked")
	void newReport(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再新增报表");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是目录管理员，无权建报表:" + currentDir.dirname);
			return;
		}
		String newReportName = JOptionPane.showInputDialog(this, "输入新的报表名" , "");
		if (newReportName == null) return;
		newReportName = newReportName.trim();
		if (newReportName.length() == 0) return;
		// 同目录下不能用同名报表
		RptcentWrap currentrptwrap = currentDir.getReport(newReportName);
		if (currentrptwrap != null){
			errorMessage("错误", "同名报表已存在:" + newReportName);
			return;
		}
		RptcentWrap rptcentWrap = new RptcentWrap();
		rptcentWrap.rptname = newReportName;
		rptcentWrap.createUUID();
		// The local target file lives under a "conf" directory that mirrors the folder path. If
		// getPath gives "root/Sales" and the name is Q1, the file is conf/root/Sales/Q1.rptcent.
		File conffile = new File("conf",currentDir.getPath());
		File rptFile = new File(conffile,newReportName + ".rptcent");
		
		// 增加到表格中
		currentDir.reports.add(rptcentWrap);
		int row = reportTableModel.getRowCount();
		reportTableModel.appendRow();
		fillReportRow(row, rptcentWrap);
		// The report id plus ":design" is the key passed to closeOp first and then to
		// runInternalOp. The frame title is the report name.
		String forkname = rptcentWrap.id + ":" + "design";
		String framename = rptcentWrap.rptname + ":报表";
		OpRunHepler oprunner = new OpRunHepler();
		oprunner.closeOp(forkname);
		RptcentDesignFrame designFrame = new RptcentDesignFrame();
		oprunner.runInternalOp(forkname, framename, designFrame);
		// The callback is set after the frame is opened and before doDesignRpt starts the design.
		// Saves made in the designer then reach onSaved on this frame.
		designFrame.setDesigncbif(this);
		designFrame.doDesignRpt(currentDir,rptcentWrap,rptFile);
	}
	
	/**
	 * 填充表格的一行
	 * @param rowno
	 * @param rptcentWrap
	 */
	private void fillReportRow(int rowno,RptcentWrap rptcentWrap) {
		reportTableModel.setItemValue(rowno, "id", rptcentWrap.id);
		reportTableModel.setItemValue(rowno, "rptname", rptcentWrap.rptname);
		reportTableModel.setItemValue(rowno, "inputmanname", rptcentWrap.inputmanname);
		reportTableModel.setItemValue(rowno, "credate", rptcentWrap.credate);
		reportTableModel.setItemValue(rowno, "modifymanname", rptcentWrap.modifymanname);
		reportTableModel.setItemValue(rowno, "modifydate", rptcentWrap.modifydate);
		reportTableModel.setdbStatus(rowno, 0);
		reportTable.tableChanged( new TableModelEvent(reportTableModel));
	}
	/**
	 * 设计器调用，当设计器中保存时被调
	 * @param currentDir 当前报表夹
	 * @param rptwrap 报表对象
	 * @param rptfile 报表文件
	 */
	@Override
	public void onSaved(RptcentdirWrap currentDir, RptcentWrap rptwrap,File rptfile) {
		doUpload(currentDir,rptwrap,rptfile);
		int row = reportTableModel.searchColumnvalue("rptname", rptwrap.rptname);
		if (row >= 0){
			rptwrap.modifymanname = ClientUserManager.getCurrentUser().getUsername();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rptwrap.modifydate = sdf.format(new Date());
			fillReportRow(row,rptwrap);
		}
	
	}
	/**
	 * 分块上传报表文件到服务器
	 * @param currentDir  报表夹对象
	 * @param rptwrap   报表对象
	 * @param rptfile   本地的报表文件
	 */
	public static void doUpload(RptcentdirWrap currentDir, RptcentWrap rptwrap,File rptfile) {
		Category logger =  Category.getInstance("RptcentFrame");
		String rptdirpath = currentDir.getPath();
		int chunkSize = 100 * 1024;
		int fileLen = (int) rptfile.length();
		int restLen = fileLen;
		int startPos = 0;
		byte[] buffer = new byte[chunkSize];
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(rptfile);
			while(restLen > 0){
				// read can return fewer bytes than the buffer holds. restLen and startPos move by
				// the count actually read, so the finished flag comes when the total read equals
				// the length taken at the start.
				int rlen = fin.read(buffer);
				restLen -= rlen;
				uploadChunk(rptfile,startPos,rlen,buffer,rptdirpath,rptwrap.rptname,(restLen == 0));
				startPos += rlen;
			}
			
		}catch(Exception ex){
			logger.error("error",ex);
			CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
			return ;
		}finally{
			if (fin != null){
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * 上传文件的一块
	 * @param rptfile  报表文件
	 * @param startpos  文件开始位置
	 * @param clen  一块的长度
	 * @param buffer  一块的内容
	 * @param rptdirpath  报表夹路径
	 * @param rptname  报表名
	 * @param finished  是否最后一块
	 * @throws Exception
	 */
	static void uploadChunk(File rptfile,int startpos,int clen,byte[] buffer,String rptdirpath,String rptname,boolean finished) throws Exception{
		ClientRequest request = new ClientRequest("rptcent:上传报表文件");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("withfile", "true");
		paramcmd.addParam("length", String.valueOf(clen));
		paramcmd.addParam("startpos", String.valueOf(startpos));
		paramcmd.addParam("finished", finished ? "true" : "false");
		paramcmd.addParam("rptdirpath", rptdirpath);
		paramcmd.addParam("rptname", rptname);
		BinfileCommand filecmd = new BinfileCommand(buffer,0,clen);
		request.addCommand(filecmd);
		ServerResponse response = SendHelper.sendRequest(request);
		StringCommand resultcmd = (StringCommand)response.commandAt(0);
		String wholestr = resultcmd.getString();
		if (!wholestr.startsWith("+OK")){
			throw new Exception(wholestr);
		}
	}
	/**
	 * 报表夹切换监听器，目录被选取后，显示这个目录下的报表
	 *
	 */
	class TreeSelectionHandler implements TreeSelectionListener{
		/**
		 * Does nothing when no folder is current, leaving the table as it was. Otherwise the table
		 * is rebuilt from the folder's in-memory report list with no server call, and row 0 is
		 * selected when any rows exist.
		 */
		public void valueChanged(TreeSelectionEvent event){
			RptcentdirWrap currentDir = dirTree.getCurrentdir();
			if (currentDir == null) return;
			reportTableModel.clearAll();
			for(RptcentWrap rptwrap : currentDir.reports){
				int newrow = reportTableModel.getRowCount();
				reportTableModel.appendRow();
				reportTableModel.setItemValue(newrow, "id", rptwrap.id);
				reportTableModel.setItemValue(newrow, "rptname", rptwrap.rptname);
				reportTableModel.setItemValue(newrow, "inputmanname", rptwrap.inputmanname);
				reportTableModel.setItemValue(newrow, "credate", rptwrap.credate);
				reportTableModel.setItemValue(newrow, "modifymanname", rptwrap.modifymanname);
				reportTableModel.setItemValue(newrow, "modifydate", rptwrap.modifydate);
				reportTableModel.setdbStatus(newrow, 0);
			}
			reportTable.tableChanged(new TableModelEvent(reportTableModel));
			if(reportTableModel.getRowCount() > 0){
				reportTable.changeSelection(0, 0, false, false);
			}
		}
	}
	/**
	 * 设计报表
	 */
	@SuppressWarnings("unchecked")
	void designReport(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹和一个报表后再设计");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();

		int row = reportTable.getRow() ;
		if (row < 0){
			warnMessage("提示", "选中一个报表夹和一个报表后再设计");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");
		RptcentWrap rptcentWrap = currentDir.getReport(rptname);

		Userruninfo user = ClientUserManager.getCurrentUser();
		RptauthInfo authinfo = RptauthInfo.getAuth(currentDir.parentdirids, currentDir.dirid, rptcentWrap.id, user.getUserid(), user.getRoleid());

		if (!authinfo.editflag){
			errorMessage("无权编辑", "你无权修改报表的设计:" + rptname);
			return;
		}
		File conffile = new File("conf/" + currentDir.getPath(),rptname + ".rptcent");
		// Creates the mirrored conf directory when missing, so the designer has a directory to
		// work with.
		if (! conffile.getParentFile().exists())
			conffile.getParentFile().mkdirs();
		try{
			// Rewrites the selected row from the in-memory wrap before the designer opens. Any
			// failure here is logged and stops the action.
			fillReportRow(row,rptcentWrap);
		}catch(Exception ex){
			logger.error("error",ex);
			CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
			return;
		}
		String forkname = rptcentWrap.id + ":" + "design";
		String framename = rptcentWrap.rptname + ":报表";
		OpRunHepler oprunner = new OpRunHepler();
		oprunner.closeOp(forkname);
		RptcentDesignFrame designFrame = new RptcentDesignFrame();
		oprunner.runInternalOp(forkname, framename, designFrame);
		designFrame.setDesigncbif(this);
		designFrame.doDesignRpt(currentDir,rptcentWrap,conffile);
	}
	/**
	 * 查询报表
	 */
	@SuppressWarnings("unchecked")
	void runReport(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹和一个报表后再运行");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();

		int row = reportTable.getRow() ;
		if (row < 0 || row >= reportTableModel.getRowCount()){
			warnMessage("提示", "选中一个报表夹和一个报表后再运行");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");
		RptcentWrap rptcentWrap = currentDir.getReport(rptname);

		Userruninfo user = ClientUserManager.getCurrentUser();
		RptauthInfo authinfo = RptauthInfo.getAuth(currentDir.parentdirids, currentDir.dirid, rptcentWrap.id, user.getUserid(), user.getRoleid());

		if (!authinfo.queryflag){
			errorMessage("无权编辑", "你查询报表:" + rptname);
			return;
		}
		File conffile = new File("conf/" + currentDir.getPath(),rptname + ".rptcent");
		if (! conffile.getParentFile().exists())
			conffile.getParentFile().mkdirs();
		try{
			fillReportRow(row,rptcentWrap);
		}catch(Exception ex){
			logger.error("error",ex);
			CMessageDialog.errorMessage((Frame)null, "错误", ex.getMessage());
			return;
		}

		String forkname = rptcentWrap.id + ":" + "query";
		String framename = rptcentWrap.rptname + ":报表";
		OpRunHepler oprunner = new OpRunHepler();
		oprunner.closeOp(forkname);
		RptcentRunFrame runFrame = new RptcentRunFrame();
		oprunner.runInternalOp(forkname,framename,runFrame);
		runFrame.doRunRpt(currentDir,rptcentWrap,conffile);
	}

	/**
	 * 定义表格双击监听器
	 *
	 */
	class ReportDoubleClickListener extends MouseAdapter{
		public void mouseClicked(MouseEvent e){
			int clickcount = e.getClickCount();
			// Only multi-clicks on a selected row act. The wait cursor is restored in finally even
			// if running the report throws.
			if (clickcount > 1){
				int currrow = reportTable.getRow();
				if (currrow < 0) return;
				try{
					setWaitcursor();    
					runReport();
				}finally{
					setDefaultcursor();
				}
			}
		}
	}
	/**
	 * 报表搜索框后的响应弹出框
	 *
	 */
	class SearchPopup extends  JidePopup{
		private  DBTableModel popupModel; // 弹出框表格的模型
		private  CEditableTable popupTable;
		PopupKeyListener keyListener = null;
		private JComponent owner;
		public  SearchPopup(){
			initPopup();
		}
		void initPopup(){
			Container ct = getContentPane();
			ct.setLayout(new BorderLayout());
			createPopupTable();
			JScrollPane scrollPane = new JScrollPane(popupTable);
			scrollPane.setPreferredSize(new Dimension(600,400));
			ct.add(scrollPane,BorderLayout.CENTER);
		}
		void createPopupTable(){
			Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo>();
			DBColumnDisplayInfo colinfo = null;
			colinfo = new DBColumnDisplayInfo("rptname", "varchar", "报表名");
			colinfo.setTablecolumnwidth(240);
			collist.add(colinfo);
			colinfo = new DBColumnDisplayInfo("dirname", "varchar", "报表夹");
			colinfo.setTablecolumnwidth(200);
			collist.add(colinfo);
			
			popupModel = new DBTableModel(collist);
			Sumdbmodel sumdbmodel = new Sumdbmodel(popupModel);
			popupTable = new CEditableTable(sumdbmodel);
			popupTable.setReadonly(true);
			popupTable.addSelectionlistener(new PopupRowSelectListener());
			popupTable.addMouseListener(new PopupMouseListener());
		}
		/**
		 * 装载表格
		 * @param dbmodel 要显示的数据
		 */
		public void loadPopupModel(DBTableModel dbmodel){
			popupModel.clearAll();
			popupModel.bindMemds(dbmodel);
			popupTable.tableChanged(new TableModelEvent(popupTable.getModel()));
			if (popupModel.getRowCount() > 0)
				popupTable.getSelectionModel().setSelectionInterval(0, 0);
		}
		/**
		 * 定义鼠标监听器
		 *
		 */
		class PopupMouseListener extends MouseAdapter{
			public void mouseClicked(MouseEvent e){
				int clickcount = e.getClickCount();
				if (clickcount > 1){
					hidePopupImmediately(true);
				}
			}
		}
		/**
		 * 行选取监听器
		 *
		 */
		class  PopupRowSelectListener implements CTablerowcolselectionListener{
			/**
			 * 表示根据选择的报表夹名和报表名执行定位
			 */
			@Override
			public void select(int row, int col) {
				selectReport();
			}
		}
		/**
		 * Keeps the owner so hidePopupImmediately can later detach the key listener from that same
		 * component.
		 */
		public void showPopup(int x, int y, Component owner) {
			super.showPopup(x, y, owner);
			this.owner = (JComponent)owner;
			addKeyListenerTo(this.owner);
		}
		/**
		 * 为owner增加键盘监听器
		 */
		private void addKeyListenerTo(JComponent comp){
			// The same listener instance is reused. Removing it before adding it keeps repeated
			// showPopup calls on one owner from registering it twice.
			if (keyListener == null)
				keyListener = new PopupKeyListener();
			comp.removeKeyListener(keyListener);
			comp.addKeyListener(keyListener);
		}
		
		class PopupKeyListener implements KeyListener{
			@Override
			public void keyTyped(KeyEvent e) {
				
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN){
					nextRow();
				}else if (e.getKeyCode() == KeyEvent.VK_UP) {
					priorRow();
				}else if(e.getKeyCode() == KeyEvent.VK_ENTER){
					hidePopupImmediately(true);
					selectReport();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				
			}
			
		}
		/**
		 * 当前条下移
		 */
		public void nextRow(){ popupTable.nextRow();}
		/**
		 * 当前上移
		 */
		public void priorRow(){ popupTable.priorRow(); }
		/**
		 * 根据选中的报表，定位到相应的报表夹和报表
		 */
		@SuppressWarnings("unchecked")
		void selectReport(){
			int row = popupTable.getRow();
			if (row >= 0){
				String selectrptname = popupModel.getItemValue(row, "rptname");
				String selectdirname = popupModel.getItemValue(row, "dirname");
				RptcentdirWrap selectdir = rootDir.search(selectdirname);
				if (selectdir != null){
					dirTree.activeByobject(selectdir);
					// 定位到行
					int selectrow = reportTableModel.searchColumnvalue("rptname", selectrptname);
					if (selectrow >= 0)
						reportTable.changeSelection(selectrow, 0, false, false);
				}
			}
		}
		/**
		 * 关闭弹出，不管是从那一个对象关闭
		 */
		public void hidePopupImmediately(boolean canceled){
			if (owner != null){
				owner.removeKeyListener(keyListener);
			}
			super.hidePopupImmediately(canceled);
		}
	}
	/**
	 * 根据输入框显示相应的报表
	 */
	void showSearchPopup(){
		String searchstr = searchField.getText();
		Point point = new Point(-50,30);
		SwingUtilities.convertPointToScreen(point, searchField);
		if (searchPopup == null ){
			searchPopup = new SearchPopup();
			searchPopup.packPopup();
		}
		// 加载全部的报表到cache中，然后再执行搜索
		//用于装载cache
		Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo colinfo = null;
		colinfo = new DBColumnDisplayInfo("rptname", "varchar", "报表名");
		colinfo.setTablecolumnwidth(240);
		collist.add(colinfo);
		colinfo = new DBColumnDisplayInfo("dirname", "varchar", "报表夹");
		colinfo.setTablecolumnwidth(200);
		collist.add(colinfo);
		
		DBTableModel cache = new DBTableModel(collist);
		rootDir.traverseReports(cache);
		if (searchstr.trim().length() == 0){
			searchPopup.loadPopupModel(cache);
			return;
		}
		HashMap<String,String> searchcolumns = new HashMap<String,String>();
		searchcolumns.put("rptname", "rptname");
		searchcolumns.put("dirname", "dirname");
		try{
			Localdbcache.buildCache("rptname", cache, searchcolumns, searchcolumns);
		}catch(Exception ex){
			ex.printStackTrace();
			// When the cache cannot be built, the popup keeps its earlier contents and is not
			// shown.
			return;
		}
		DBTableModel resultModel = new DBTableModel(collist);
		Localdbcache.doSearch("rptname", resultModel, searchstr, searchcolumns, searchcolumns, 200, null);
		// 给弹出框装载搜索结果
		searchPopup.loadPopupModel(resultModel);
		searchPopup.showPopup(point.x, point.y, searchField);
	}

	/**
	 * 创建右侧的分隔面板，上为报表表格，下为授权面板
	 * @return 垂直分隔面板
	 */
	JSplitPane  createMainSplit(){
        rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        rightSplit.setLeftComponent(createReportTable());
        //授权面板，显示报表授权时才放到下方
        authPanel = createAuthPanel();  
		rightSplit.setDividerLocation(500);
		return rightSplit;
	}
	/** 
	 * 创建授权面板 
	 * @return 授权面板
	 */
	JComponent  createAuthPanel(){
		JPanel panel = new  JPanel();
		panel.setLayout(new BorderLayout());
		JPanel toolpanel = new JPanel();
		panel.add(toolpanel,BorderLayout.NORTH);
		toolpanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		JButton button;
		button = null;
		toolpanel.add(new JButton(new AbstractAction("增加角色授权"){
			public void actionPerformed(ActionEvent e){
				addRoleauth();
			}
		}));
		toolpanel.add(new JButton(new AbstractAction("增加人员授权"){
			public void actionPerformed(ActionEvent e){
				addEmployeeauth();
			}
		}));
		toolpanel.add(new JButton(new AbstractAction("删除授权"){
			public void actionPerformed(ActionEvent e){
				delAuth();
			}
		}));
		toolpanel.add(new JButton(new AbstractAction("保存授权"){
			public void actionPerformed(ActionEvent e){
				saveAuth();
			}
		}));

		panel.add(createAuthTable(),BorderLayout.CENTER);

		return panel;
	}
	/**
	 * 创建授权表
	 * @return 返回包含授权表的滚动面板
	 */
	private Component createAuthTable() {
		
		Vector<DBColumnDisplayInfo> collist = new Vector<DBColumnDisplayInfo>();
		CLinenoDisplayinfo clineinfo = new CLinenoDisplayinfo();
		collist.add(clineinfo);
		DBColumnDisplayInfo colinfo;
		colinfo = new DBColumnDisplayInfo("employeename", "varchar", "人员");
		colinfo.setTablecolumnwidth(100);
		colinfo.setUpdateable(false);
		colinfo.setDbcolumn(false);
		colinfo.setReadonly(true);
		collist.add(colinfo);
		colinfo = new DBColumnDisplayInfo("rolename", "varchar", "角色");
		colinfo.setUpdateable(false);
		colinfo.setDbcolumn(false);
		colinfo.setTablecolumnwidth(150);
		colinfo.setReadonly(true);
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("queryflag", "varchar", "查询");
		colinfo.setEditcomptype("checkbox");
		collist.add(colinfo);

		colinfo = new DBColumnDisplayInfo("editflag", "varchar", "编辑");
		colinfo.setEditcomptype("checkbox");
		collist.add(colinfo);

		colinfo = new DBColumnDisplayInfo("delflag", "varchar", "删除");
		colinfo.setEditcomptype("checkbox");
		collist.add(colinfo);

		colinfo = new DBColumnDisplayInfo("exportflag", "varchar", "导出");
		colinfo.setEditcomptype("checkbox");
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("employeeid", "number", "人员ID");
		colinfo.setReadonly(true);
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("roleid", "number", "角色ID");
		colinfo.setReadonly(true);
		collist.add(colinfo);

		colinfo = new DBColumnDisplayInfo("authtype", "number", "授权方式");
		colinfo.setEditcomptype("combobox");
		colinfo.addComboxBoxItem("1", "按角色");
		colinfo.addComboxBoxItem("2", "按人员");
		colinfo.setReadonly(true);
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("seqid", "number", "序号ID");
		colinfo.setReadonly(true);
		colinfo.setIspk(true);
		colinfo.setSeqname("np_rptcent_auth_seq");
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("dirid", "varchar", "目录ID");
		colinfo.setReadonly(true);
		collist.add(colinfo);
		
		colinfo = new DBColumnDisplayInfo("id", "varchar", "报表ID");
		colinfo.setReadonly(true);
		collist.add(colinfo);
		
		authTableModel = new DBTableModel(collist);
		Sumdbmodel sumdbmodel = new  Sumdbmodel(authTableModel);
		authTable = new CEditableTable(sumdbmodel);
		authTable.getColumnModel().getColumn(0).setCellRenderer(new CTableLinenoRender(sumdbmodel));
		authTable.getSelectionModel().setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		
		
		JScrollPane scrollPane = new JScrollPane(authTable);
		return scrollPane;
	}
	/**
	 * SQL字符串常量中的单引号转义
	 */
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * 报表选取监听器
	 *表格选择事件处理
	 */
	class AuthRowSelectListener implements CTablerowcolselectionListener{
		/**
		 * row 为当前选择行
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void select(int row, int col) {
			RptcentdirWrap rptdir = dirTree.getCurrentdir();
			if (rptdir == null) return;
			String selectid = reportTableModel.getItemValue(row, "id");
			String tipcount_sql = "select * from np_rptcent_auth_v where id='"+ escapeSql(selectid)  + "' and dirid='" + escapeSql(rptdir.dirid) + "'";
			RemotesqlHelper sqlHelper = new RemotesqlHelper();
			try {
				authTableModel.clearAll();
				DBTableModel authData = sqlHelper.doSelect(tipcount_sql, 0,1000);
				authTableModel.bindMemds(authData);
				authTable.tableChanged(new TableModelEvent(authTableModel));
			} catch (Exception e) {
				errorMessage("error", e.getMessage());
				return;
			}
		}

	}

	/**
	 * 当前删除权限
	 */
	protected void delAuth() {
		int[] rowsnos = authTable.getSelectedRows();
		if (rowsnos == null || rowsnos.length == 0){
			return;
		}
		if (!YesnoDialog.yesno("警告", "确定删除授权?")){
			return;
		}
		for(int i = 0 ; i < rowsnos.length;i++){
			int rowno = rowsnos[i];
			authTableModel.getRecordThunk(rowno).setDbstatus(3);
		}
		authTable.tableChanged(new TableModelEvent(authTableModel));
	}
	/**
	 * 增加人员授权
	 */
	protected void addEmployeeauth() {
		// 首先取得当前报表夹
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹再授权");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();

		int row = reportTable.getRow() ;
		if (row < 0){
			errorMessage("错误", "上部选中一个报表再授权");
			return;
		}
		String rptid = reportTableModel.getItemValue(row, "id");
		//弹出人员选择框
		Employee_hov roleHov = new Employee_hov();
		DBTableModel modelList = roleHov.showDialog((Frame)null,"选人员", "employeename", "","");
		if (modelList == null || modelList.getRowCount() == 0) return;
		// Reads the rows selected in the picker's own table after the dialog returns. Despite the
		// variable name, it holds row indices, not column indices.
		int[] columns = roleHov.getDlgtable().getSelectedRows();
		DBTableModel hovData = (DBTableModel)roleHov.getDlgtable().getModel();

		for(int i = 0 ; columns != null && i < columns.length;i++){
			int selectrow = columns[i];
			String employeeid = hovData.getItemValue(selectrow, "employeeid");
			String employeename = hovData.getItemValue(selectrow, "employeename");
			int currentRow = authTableModel.searchColumnvalue("employeeid", employeeid);
			if (currentRow < 0){
				int addRow = authTableModel.getRowCount();
				authTableModel.appendRow();
				authTableModel.setItemValue(addRow, "authtype", "2");
				authTableModel.setItemValue(addRow, "employeeid", employeeid);
				authTableModel.setItemValue(addRow, "employeename", employeename);
				authTableModel.setItemValue(addRow, "queryflag", "1");   //默认有查询权限

				authTableModel.setItemValue(addRow, "id", rptid);
				authTableModel.setItemValue(addRow, "dirid", currentDir.dirid);

				RemotesqlHelper sqlHlper = new RemotesqlHelper();
				DBTableModel seqModel;
				try {
					seqModel = sqlHlper.doSelect("Select np_rptcent_auth_seq.nextval seqid from dual", 0, 1);
				} catch (Exception e) {
					errorMessage("error", e.getMessage());
					return;
				}
				String seqid = seqModel.getItemValue(0, "seqid");
				authTableModel.setItemValue(addRow, "seqid", seqid);

			}
		}
		authTable.tableChanged(new TableModelEvent(authTableModel));
	}

	/**
	 * 增加角色授权
	 */
	protected void addRoleauth() {
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹再授权");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();

		int row = reportTable.getRow() ;
		if (row < 0){
			errorMessage("错误", "上部选中一个报表再授权");
			return;
		}
		String rptid = reportTableModel.getItemValue(row, "id");
		//弹出角色选择框
		Multi_role_hov roleHov = new Multi_role_hov();
		DBTableModel modelList = roleHov.showDialog((Frame)null,"选角色", "rolename", "","");
		if (modelList == null || modelList.getRowCount() == 0) return;
		int[] columns = roleHov.getDlgtable().getSelectedRows();
		DBTableModel hovData = (DBTableModel)roleHov.getDlgtable().getModel();

		for(int i = 0 ; columns != null && i < columns.length;i++){
			int selectrow = columns[i];
			String roleid = hovData.getItemValue(selectrow, "roleid");
			String rolename = hovData.getItemValue(selectrow, "rolename");
			int currentRow = authTableModel.searchColumnvalue("roleid", roleid);
			if (currentRow < 0){
				int addRow = authTableModel.getRowCount();
				authTableModel.appendRow();
				authTableModel.setItemValue(addRow, "authtype", "1");
				authTableModel.setItemValue(addRow, "dirid", currentDir.dirid);
				authTableModel.setItemValue(addRow, "id", rptid);
				authTableModel.setItemValue(addRow, "roleid", roleid);
				authTableModel.setItemValue(addRow, "rolename", rolename);
				authTableModel.setItemValue(addRow, "queryflag", "1");  //默认具有查询权限

				RemotesqlHelper sqlHlper = new RemotesqlHelper();
				DBTableModel seqModel;
				try {
					seqModel = sqlHlper.doSelect("Select np_rptcent_auth_seq.nextval seqid from dual", 0, 1);
				} catch (Exception e) {
					errorMessage("error", e.getMessage());
					return;
				}
				String seqid = seqModel.getItemValue(0, "seqid");
				authTableModel.setItemValue(addRow, "seqid", seqid);
			}
		}
		authTable.tableChanged(new TableModelEvent(authTableModel));
	}

	/**
	 * 保存报表授权
	 * @param rptid 报表ID
	 */
	void saveReportAuth(String rptid){
		//为序号列赋值
		for(int i = 0;i < authTableModel.getRowCount();i++){
			authTableModel.setValueAt(String.valueOf(i), i, 0);
		}

		DBTableModel modifyTable = authTableModel.getModifiedData();
		if (modifyTable.getRowCount() == 0) return;
		ClientRequest request = new ClientRequest("rptcent:保存报表授权");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("id",rptid );
		DataCommand dataCmd = new DataCommand();
		dataCmd.setDbmodel(modifyTable);
		request.addCommand(dataCmd);
		try {
			ServerResponse response = SendHelper.sendRequest(request);
			if (!response.getCommand().startsWith("+OK")) {
				throw new Exception(response.getCommand());
			}
			ResultCommand resultCmd = (ResultCommand) response.commandAt(1);
			authTableModel.setLineresults(resultCmd.getLineresults());
			authTableModel.clearDeleted();
			authTable.tableChanged(new TableModelEvent(authTableModel));
		} catch (Exception e) {
			logger.error("Error", e);
			errorMessage("error", e.getMessage());
			return;
		}
	}
	/**
	 * 保存授权
	 */
	void saveAuth() {
		// Ends any open cell edit first, so a checkbox being edited is in the model before the
		// modified rows are collected. Without a selected report nothing is saved.
		authTable.stopEdit();
		int row = reportTable.getRow();
		if (row < 0) return;
		String rptid = reportTableModel.getItemValue(row, "id");
		saveReportAuth(rptid);
	}
	/**
	 * 显示授权面板
	 */
	protected void showRptauth() {
		//  调整分隔条的位置
		int totalheight = mainSplit.getSize().height;
		int keepHeight = 300;  // 下方面板高度的保留高度
		int newDivoffpos = totalheight - keepHeight;
		if (newDivoffpos <= 100){
			newDivoffpos = 100;
		}
		if (rightSplit.getRightComponent() == null){
			rightSplit.setRightComponent(authPanel);
			final int finalDivoffpos = newDivoffpos;
			// The divider is set on a later event-queue turn, after the newly attached panel has
			// been laid out.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					rightSplit.setDividerLocation(finalDivoffpos);
				}
			});
		}else{
			rightSplit.setRightComponent(null);
		}
	}
	/**
	 *报表夹授权 
	 */
	protected void authDir() {
		// 当前目录授权
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再授权");
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentnode.getParent();
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();

		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是目录管理员，无权授权:" + currentDir.dirname);
			return;
		}
		RptcentdirWrap parentDir = null;
		if (parent != null)
			parentDir = (RptcentdirWrap)parent.getUserObject();
		//显示授权对话框
		DirauthDlg dlg = new DirauthDlg(currentDir.dirname + "授权" ,currentDir);
		dlg.pack();
		dlg.setVisible(true);

	}
	/**
	 * 报表夹树和报表表格的拖放处理
	 *
	 */
	class DirTransferHandler extends TransferHandler {
		/**
		 * 如果是从目录拖动，这里是移动目录
		 * 如果从报表表格拖动，这里是拖动报表
		 */
		@Override
		public boolean importData(TransferSupport support) {
			Transferable transferable = support.getTransferable();
			// 检测转移的数据类型
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			Dirtransferable transferobj = null;
			try {
				transferobj = (Dirtransferable)transferable.getTransferData(flavors[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (transferobj.kind.equals("tree")){
				final RptcentdirWrap sourDir = transferobj.dirWrap;
				DropLocation dragLoc = support.getDropLocation();
				Point dropPoint = dragLoc.getDropPoint();
				int nx = dropPoint.x;
				int ny = dropPoint.y;

				TreePath path = dirTree.getPathForLocation(nx, ny);
				if (path != null && path.getLastPathComponent() != null){
					final DefaultMutableTreeNode targNode =(DefaultMutableTreeNode) path.getLastPathComponent(); 
					RptcentdirWrap targDir = (RptcentdirWrap)targNode.getUserObject();
					// Compares by identity, which works because the transferable holds the same
					// wrap objects that back the tree's nodes.
					if (targDir == sourDir || targDir == transferobj.parentWrap ){
						return false;
					}
					final RptcentdirWrap currentDir = targDir;
					// 只有管理员才能移动
					Userruninfo user = ClientUserManager.getCurrentUser();
					DirauthInfo auth = DirauthInfo.getAuth(targDir.parentdirnames, targDir.dirid, user.getUserid(), user.getRoleid());
					if (!auth.masterflag){
						errorMessage("没有授权", "你不是报表夹管理员，无权移动到报表夹:" + targDir.dirname);
						return false;
					}
					if (! YesnoDialog.yesno("警告", "你确定将" + sourDir.dirname + "移动到" + currentDir.dirname + "中?")) 
						return false;
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							moveDir(sourDir,currentDir);
						}
					});

					return true;
				}else{
					return false;
				}
				
			}else if (transferobj.kind.equals("table")){
				// 从报表表格拖动到报表夹，移动报表
				final RptcentdirWrap sourDir = transferobj.dirWrap;
				DropLocation dragLoc = support.getDropLocation();
				Point dropPoint = dragLoc.getDropPoint();
				int nx = dropPoint.x;
				int ny = dropPoint.y;
				TreePath path = dirTree.getPathForLocation(nx, ny);
				if (path != null && path.getLastPathComponent() != null){
					DefaultMutableTreeNode targNode =(DefaultMutableTreeNode) path.getLastPathComponent(); 
					final RptcentdirWrap targDir = (RptcentdirWrap)targNode.getUserObject();
					if (targDir == sourDir ){
						return false;
					}
					// 只有管理员才能移动
					Userruninfo user = ClientUserManager.getCurrentUser();
					DirauthInfo auth = DirauthInfo.getAuth(targDir.parentdirnames, targDir.dirid, user.getUserid(), user.getRoleid());
					if (!auth.masterflag){
						errorMessage("没有授权", "你不是报表夹管理员，无权移动到报表夹:" + targDir.dirname);
						return false;
					}
					// 检查报表名，目标目录中不能有相同的报表
					Vector<String>movenames = transferobj.rptnames;
					for(String rptname : movenames){
						RptcentWrap currentrptwrap = targDir.getReport(rptname);
						if (currentrptwrap != null){
							errorMessage("不能移动", "报表夹" + targDir.dirname + "中已有报表:" + rptname);
							return false;
						}
					}
					if (! YesnoDialog.yesno("警告", "你确定将" + sourDir.dirname + "中的报表移动到"+ targDir.dirname + "中?")) 
						return false;
					final Vector<String> names = transferobj.rptnames;
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							moveDirfile(sourDir,targDir,names);
						}
					});

					return true;
				}else{
					return false;
				}
				
			}
			return false;
			
		}
		@Override
		public boolean canImport(TransferSupport support) {
			//获取转移的数据的对象
			Transferable transferable = support.getTransferable();
			// 检测转移的数据类型
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			boolean canimport = true;
			try {
				Dirtransferable transferobj = (Dirtransferable)transferable.getTransferData(flavors[0]);
			} catch (Exception e) {
				e.printStackTrace();
				canimport = false;
			}
			return canimport;
		}
		/**
		 * 移动方式,这里只支持移动
		 */
		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
			if (currentnode == null){
				return null;
			}
			// 当前目录
			RptcentdirWrap dirwrap = (RptcentdirWrap)currentnode.getUserObject();
			Userruninfo user = ClientUserManager.getCurrentUser();
			DirauthInfo auth = DirauthInfo.getAuth(dirwrap.parentdirnames, dirwrap.dirid, user.getUserid(), user.getRoleid());
			if (!auth.masterflag){
				errorMessage("没有授权", "你不是报表夹管理员，无权移动报表夹:" + dirwrap.dirname);
				return null;
			}
			//父目录
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)currentnode.getParent();
			RptcentdirWrap parentDir = null;
			if (parent != null)
				parentDir = (RptcentdirWrap)parent.getUserObject();
			if (c == dirTree){
				return new Dirtransferable(dirwrap,parentDir);
			}else if (c == reportTable){
				int[] selectrows = reportTable.getSelectedRows();
				if (selectrows == null || selectrows.length == 0)
					return null;
				Vector<String> selectNames = new Vector<String>();
				for(int i = 0 ; i < selectrows.length;i++){
					int row = selectrows[i];
					String itemname = reportTableModel.getItemValue(row, "rptname");
					selectNames.add(itemname);
				}
				//支持移动到目录
				return new Dirtransferable(dirwrap,parentDir,selectNames);
			}else{
				return null;
			}
		}

	}
	/**
	 * 移动目录中的报表
	 * @param sourDir 源目录
	 * @param currentDir 目标目录
	 * @param names 报表名
	 */
	protected void moveDirfile(RptcentdirWrap sourDir,
			RptcentdirWrap currentDir,Vector<String> names) {
		String fromdir = sourDir.getPath();
		String todir = currentDir.getPath();
		StringBuffer sb = new StringBuffer();
		for(String itemname : names){
			if (sb.length() > 0)
				sb.append(":");
			sb.append(itemname);
		}
		ClientRequest request = new ClientRequest("rptcent:移动目录中的报表");
		ParamCommand paramcmd = new ParamCommand();
		request.addCommand(paramcmd);
		paramcmd.addParam("fromdirpath" , fromdir);
		paramcmd.addParam("todirpath", todir);
		paramcmd.addParam("rptnames", sb.toString());     //以:号分隔

		try{
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树，并选中源报表夹
				reloadDirs();
				
				Vector<String> newpathselectDirnames = new Vector<String>();
				newpathselectDirnames.addAll(sourDir.parentdirnames);
				newpathselectDirnames.add(sourDir.dirname);
				RptcentdirWrap selectdir = (RptcentdirWrap)dirTree.localdirBypath(newpathselectDirnames).getUserObject();
				dirTree.activeByobject(selectdir);
				
			}else{
				throw new Exception(response.getCommand());
			}
		}catch(Exception ex){
			logger.error("Error",ex);
			errorMessage("错误", ex.getMessage());
		}
	}

	/**
	 * 本服务器另存为
	 */
	private void copyReport(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再复制");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是目录管理员，无权建报表:" + currentDir.dirname);
			return;
		}
		int row = reportTable.getRow() ;
		if (row < 0 || row >= reportTableModel.getRowCount()){
			errorMessage("error", "选中一个报表再另存为");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");
		RptcentWrap rptcentWrap = currentDir.getReport(rptname);

		String saveasName = JOptionPane.showInputDialog(this, "输入另存为报表名" , rptname + "1");
		if (saveasName == null) return;
		saveasName = saveasName.trim();
		if (saveasName.length() == 0) return;
		// 同目录下不能用同名报表
		RptcentWrap currentrptwrap = currentDir.getReport(saveasName);
		if (currentrptwrap != null){
			errorMessage("错误", "同名报表已存在:" + saveasName);
			return;
		}
		// 创建新报表
		RptcentWrap newWrap = RptcentWrap.create(rptcentWrap.toGson());
		newWrap.createUUID();
		newWrap.rptname = saveasName;
		File conffile = new File("conf",currentDir.getPath());
		File rptFile = new File(conffile,saveasName + ".rptcent");
		try {
			newWrap.save(rptFile);
			onSaved(currentDir, newWrap, rptFile);
			reloadDirs();	
		}catch (Exception ex) {
			logger.error("Error", ex);
			errorMessage("error", ex.getMessage());
		}
	}
	/** 
	 *  本地另存为
	 */
	protected void saveasLocalReport() {
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再进行本地另存为操作");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		int row = reportTable.getRow() ;
		if (row < 0 || row >= reportTableModel.getRowCount()){
			errorMessage("error", "选中一个报表再进行本地另存为操作");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");
		RptcentWrap rptcentWrap = currentDir.getReport(rptname);
		
		if ( localChooser == null){
			localChooser = new JFileChooser(new File("."));
			localChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		localChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		if ( localChooser.showOpenDialog(this.getParent()) != JFileChooser.APPROVE_OPTION)
			return ;
		File targeDir = localChooser.getSelectedFile();
		if (targeDir == null || !targeDir.exists())
			return ;
		// 创建新报表
		RptcentWrap newWrap = RptcentWrap.create(rptcentWrap.toGson());
		newWrap.createUUID();
		File conffile = targeDir;
		File rptFile = new File(conffile,rptname + ".rptcent");
		try {
			newWrap.save(rptFile);
		}catch (Exception ex) {
			logger.error("Error", ex);
			errorMessage("error", ex.getMessage());
		}
	}
	/**
	 * 当前报表改名
	 */
	protected void renameReport() {
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再改名");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是目录管理员，无权改名报表:" + currentDir.dirname);
			return;
		}
		int row = reportTable.getRow() ;
		if (row < 0 || row >= reportTableModel.getRowCount()){
			errorMessage("error", "选中一个报表再改名");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");

		String nname = JOptionPane.showInputDialog(this, "输入另存为报表名" , rptname + "1");
		if (nname == null) return;
		nname = nname.trim();
		if (nname.length() == 0) return;
		// 同目录下不能用同名报表
		RptcentWrap currentrptwrap = currentDir.getReport(nname);
		if (currentrptwrap != null){
			errorMessage("错误", "同名报表已存在:" + nname);
			return;
		}
		try {
			ClientRequest request = new ClientRequest("rptcent:报表改名");
			ParamCommand paramcmd = new ParamCommand();
			request.addCommand(paramcmd);
			paramcmd.addParam("dirpath" , currentDir.getPath());
			paramcmd.addParam("fromname", rptname);
			paramcmd.addParam("toname", nname);
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树
				reloadDirs();
			}else{
				reloadDirs();
				throw new Exception(response.getCommand());
			}
			
		}catch (Exception ex) {
			logger.error("Error", ex);
			errorMessage("错误", ex.getMessage());
			return;
		}
	}
	/**
	 * Allowed when the user has the report's delflag, or failing that the folder's master flag.
	 * After confirmation the server deletes by folder path and report name. The tree is reloaded
	 * in both outcomes, and a failure is then shown.
	 */
	protected void delReport() {
		//当前报表夹
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后再删除报表");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		int row = reportTable.getRow() ;
		if (row < 0 || row >= reportTableModel.getRowCount()){
			errorMessage("error", "选中一个报表再删除");
			return;
		}
		String rptname = reportTableModel.getItemValue(row, "rptname");
		RptcentWrap rptcentWrap = currentDir.getReport(rptname);
		String reportid = rptcentWrap.id;
		
		RptauthInfo rptauth = RptauthInfo.getAuth(currentDir.parentdirids, currentDir.dirid, reportid, user.getUserid(), user.getRoleid());
		if (!rptauth.delflag){
			DirauthInfo dirauth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
			if (!dirauth.masterflag){
				errorMessage("没有授权", "你没有删除授权，不是目录管理员，无权删除报表:" + currentDir.dirname);
				return;
			}
		}
		
		// 确定删除
		if (! YesnoDialog.yesno("删除警告!!!!!!!!!", "不可恢复地删除报表" + rptname + "，确定吗？")) 
			return;
		// 在服务器进行删除
		try {
			ClientRequest request = new ClientRequest("rptcent:删除报表");
			ParamCommand paramcmd = new ParamCommand();
			request.addCommand(paramcmd);
			paramcmd.addParam("dirpath" , currentDir.getPath());
			paramcmd.addParam("rptname", rptname);
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// 重新加载目录树
				reloadDirs();
			}else{
				reloadDirs();
				throw new Exception(response.getCommand());
			}
			
		}catch (Exception ex) {
			logger.error("Error", ex);
			errorMessage("错误", ex.getMessage());
			return;
		}
		
	}
	/** 
	 *  上传报表文件
	 */
	void uploadReportFiles(){
		DefaultMutableTreeNode currentnode = dirTree.getCurrentdirnode();
		if (currentnode == null){
			warnMessage("提示", "选中一个报表夹后上传");
			return;
		}
		RptcentdirWrap currentDir = (RptcentdirWrap)currentnode.getUserObject();
		Userruninfo user = ClientUserManager.getCurrentUser();
		DirauthInfo auth = DirauthInfo.getAuth(currentDir.parentdirnames, currentDir.dirid, user.getUserid(), user.getRoleid());
		if (!auth.masterflag){
			errorMessage("没有授权", "你不是报表夹管理员，无权上传:" + currentDir.dirname);
			return;
		}
		if ( uploadChooser == null){
			uploadChooser = new JFileChooser(new File("."));
			uploadChooser.setFileFilter(new RptcentfileFilter());
		}
		uploadChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		uploadChooser.setMultiSelectionEnabled(true);
		if ( uploadChooser.showOpenDialog(this.getParent()) != JFileChooser.APPROVE_OPTION)
			return ;
		File chooseFiles[] = uploadChooser.getSelectedFiles();
		for(int i = 0 ; i < chooseFiles.length;i++){
			File file = chooseFiles[i];
			try {
				// The server name comes from the name stored in the parsed report, because
				// doUpload sends rptwrap.rptname, not the file's own name.
				RptcentWrap rptWrap = RptcentWrap.create(file);
				if (rptWrap != null)
					onSaved(currentDir, rptWrap,file);
			}catch  (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 重新加载目录树
		reloadDirs();
	}
}
