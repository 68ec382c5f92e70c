/*
 * Builds a Swing window for browsing a server-side electronic file archive: a directory tree on
 * the left, a file table at the top right and an optional preview panel below it. Selecting a tree
 * node fetches its subdirectories into the tree model on demand and refills the flat file model,
 * which lists subdirectories first and then files. Selecting a table row drives the preview, and a
 * double click opens a file or moves the tree to a subdirectory. Every server action builds a
 * ClientRequest carrying a ParamCommand, sends it, and treats a reply command starting with +OK as
 * success. Before each action, permissions are checked through the shared dirauth and fileauth
 * objects. Downloads report progress into a table that a daemon thread repaints, and a completion
 * callback either previews the image or opens the file through a shell command.
 */
package com.callebex.efiles.browser;

import com.callebex.efiles.dirauth.DirauthDlg;
import com.callebex.efiles.fileauth.FileauthDlg;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.callebex.ide.dialog.StandardDialog;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.swing.JideButton;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFormatTextField;
import com.callebex.np.gui.control.CFormatTextFieldListener;
import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.CPlainTextField;
import com.callebex.np.gui.control.CTablerowcolselectionListener;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Sumdbmodel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.Object2Dbmodel;
import com.callebex.np.util.SendHelper;
import com.callebex.p2p.gui.P2pDownloadNotifyIF;
import com.callebex.p2p.task.FileURI;
import com.callebex.p2p.task.FileuriManagerClient;
import com.callebex.sns.gui.IMeFilesInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 
 * 文件浏览器页面
 *
 */
public class BrowserFrame extends COpframe {
	Category log = Category.getInstance(BrowserFrame.class);
	private DirTree tree;
	private DBTableModel fileModel;
	private Sumdbmodel summaryModel;
	private FilelistTable fileTable;
	private PreviewPanel previewPanel;
	private JSplitPane rightSplit;
	/**
	 * Created once in initComponents and passed into every Dirinfo built here, so all permission
	 * checks in menus and actions go through these two objects.
	 */
	private DirauthIF dirauth=null;
	private FileauthIF fileauth;	
	/**
	 * Directory node marked by the cut menu item. It stays set until a successful paste in moveDir
	 * clears it, and while it is set the tree menu offers paste on directories that lie outside
	 * it.
	 */
	private DefaultMutableTreeNode cutNode=null;
	/**
	 * Built once in initComponents but placed in the right split only while the preview checkbox
	 * is ticked.
	 */
	private JScrollPane previewScroll;
	/**
	 * 构造方法
	 * @throws HeadlessException
	 */
	public BrowserFrame() throws HeadlessException {
		super();
		// Every constructor ends by building the whole UI, so the superclass frame is fully set up
		// before initComponents runs.
		initComponents();
	}
	
	public BrowserFrame(GraphicsConfiguration gc) {
		super(gc);	
		initComponents();
	}
	
	public BrowserFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		initComponents();
	
	}
	public BrowserFrame(String title) throws HeadlessException {
		super(title);
		initComponents();
	
	}

	/**
	 * 初始化组件
	 */
	void initComponents(){
		Container c=this.getContentPane();		
		this.setLayout(new BorderLayout());	
		
		// fileauth is built on top of dirauth, so dirauth has to exist first. Both must exist
		// before any Dirinfo or popup menu consults them.
		dirauth = new DirauthImpl();
		fileauth = new FileauthImpl(dirauth);
		
		JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		c.add(mainSplit,BorderLayout.CENTER);
		//左侧的目录树
		DefaultMutableTreeNode node = buildRootNode();
		// When there is no root, buildRootNode has already shown an error and construction stops
		// here. In that case tree, fileTable and previewPanel stay null, and the search panel and
		// listeners are never added.
		if (node!=null){
			DirTreeModel model = new DirTreeModel(node);
			tree= new DirTree(model);
			mainSplit.setLeftComponent(new JScrollPane(tree));
			
			// The root is selected before addListeners runs, so no DirSelectionListener fires for
			// it. The root's file list is filled explicitly at the end of this method instead.
			TreePath path = new TreePath(new MutableTreeNode[]{node});
			tree.getSelectionModel().setSelectionPath(path);						
		}else{
			return;
		}
		c.add(createSearchPanel(),BorderLayout.NORTH);
		// The tree column starts 240 pixels wide.
		mainSplit.setDividerLocation(240);					
		//初始化文件列表
		initFileTable();
		//右侧的文件列表
		rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplit.setRightComponent(rightSplit);
		//上部是文件列表
		JScrollPane fileScroll = new JScrollPane(fileTable);
		rightSplit.setLeftComponent(fileScroll);
		//下部分是预览：图像+文件信息+进度跟踪
		previewPanel= new PreviewPanel();
		previewScroll=new JScrollPane(previewPanel);
		// The preview scroll pane is not put into rightSplit here; only CheckBoxListener adds it.
		// The file table then fills the split until the checkbox is ticked. After this step the
		// root's rows are loaded and only then are the listeners attached.
		rightSplit.setDividerLocation(500);		
		//填充文件列表
		refreshFileList((Dirinfo) node.getUserObject());
		//增加事件监听
		addListeners();
	}
	/**
	 * 创建根节点
	 * @return
	 */
	private DefaultMutableTreeNode buildRootNode() {
		// A null root leads to an error that says to set the archive root directory in the
		// parameter settings first, or that the user has no access to the root.
		Dirinfo dirinfo = Dirinfo.retrieveRoot();
		if (dirinfo==null){
			errorMessage("错误", "先进行参数设置，设置电子档案根目录。或者你没有根目录访问授权");
			return null;
		}
		// The root's subdirectories are fetched eagerly so buildNode can attach the first level of
		// child nodes.
		dirinfo.retrieveSubs();
		DefaultMutableTreeNode root = buildNode(dirinfo);		
		return root;
	}
	/**
	 * 创建目录节点及其下一级子目录节点
	 * @param dirinfo 目录信息
	 * @return
	 */
	private DefaultMutableTreeNode buildNode(Dirinfo dirinfo){
		// Only one level is built: child nodes hold their Dirinfo but get no grandchildren. Deeper
		// levels are added by loadDirectory when a node is selected. Plain node.add is enough here
		// because no tree model exists yet.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(dirinfo);
		for (Iterator iterator = dirinfo.getSubdirs().iterator(); iterator.hasNext();) {
			Dirinfo subinfo = (Dirinfo) iterator.next();			
			node.add(new DefaultMutableTreeNode(subinfo));					
		}	
		return node;				
	}
	/**
	 * 创建搜索面板
	 * @return
	 */
	JPanel createSearchPanel(){
		JPanel panel = new JPanel();
		// Declared final so the anonymous search action below can read the field.
		final CPlainTextField textSearch = new CPlainTextField();
		panel.add(textSearch);
		textSearch.setPreferredSize(new Dimension(200,30));
		// The change listener runs doSearch whenever the field content changes, so both typing and
		// the button end in the same search.
		textSearch.setChangelistener(new SearchFieldListener());
		panel.add(new JideButton(new AbstractAction("搜索"){
			public void actionPerformed(ActionEvent e) {
				//搜索
				doSearch(textSearch);												
			}
		})
		);
		panel.add(new JideButton(new AbstractAction("帮助"){
			public void actionPerformed(ActionEvent e) {
				StringBuffer sb = new StringBuffer();
				sb.append("输入中文词语搜索文件名和文件摘要，如搜索文档\"标准接口.doc\"，可输入\"标准\"、\"接口\"等词搜索。也支持汉语拼音搜索，如\"bzjk\"。汉语拼音检索时如果不是从首个汉字开始，前面加星号，如\"*jk\"");
				infoMessage("帮助", sb.toString());
			}
		})
		);
		panel.add(Box.createHorizontalStrut(20));
		// Starts unticked, which matches initComponents leaving the preview pane out of the split.
		JCheckBox box = new JCheckBox("显示预览");
		box.setSelected(false);
		panel.add(box);
		box.addChangeListener(new CheckBoxListener());		
		return panel;
	}
	
	/**
	 * 目录树控件
	 *
	 */
	class DirTree extends JTree{
		public DirTree(TreeModel newModel) {
			super(newModel);
			IconRenderer renderer=new IconRenderer();
			setCellRenderer(renderer);
			
			// The font is set by family name. If that family is not installed, AWT substitutes
			// another font.
			Font font = new Font("宋体",Font.PLAIN,16);
			setFont(font);
			
			// The tree has INSERT drop mode, but DirTransferHandler answers true to every
			// canImport and importData call without touching the model, and DragListener only
			// prints the gesture. No data moves through drag and drop.
			setTransferHandler(new DirTransferHandler());
			setDropMode(DropMode.INSERT);
			DragSource ds = DragSource.getDefaultDragSource();
			ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, new DragListener());
		}
		/**
		 * 目录树节点的图标渲染器
		 *
		 */
		class IconRenderer extends DefaultTreeCellRenderer{
			Icon icon;
			public IconRenderer(){
				super();
				//设置文件夹图标
				FileSystemView view = FileSystemView.getFileSystemView();
				// The system icon of the working directory is used for both closed and leaf nodes.
				// Every directory therefore looks like a folder even when it has no children; the
				// open icon keeps the renderer default.
				icon= view.getSystemIcon(new File("."));
				
				this.setClosedIcon(icon);
				this.setLeafIcon(icon);
			}
		}
	}
	
	class DragListener implements DragGestureListener{

		public void dragGestureRecognized(DragGestureEvent dge) {
			// Prints the gesture event to standard output; no drag is started.
			System.out.println(dge);
		}		
	}
	
	/**
	 * All four overloads report success for any component and any flavor, so drops are accepted
	 * but nothing is imported.
	 */
	class DirTransferHandler extends TransferHandler{

		@Override
		public boolean canImport(TransferSupport support) {			
			return true;
		}

		@Override
		public boolean canImport(JComponent c, DataFlavor[] transferFlavors) {			
			return true;
		}

		@Override
		public boolean importData(TransferSupport support) {			
			return true;
		}

		@Override
		public boolean importData(JComponent c, Transferable t) {
			return true;
		}
	}
	/**
	 * 目录树节点的数据模型
	 */
	class DirTreeModel extends DefaultTreeModel{				
		public DirTreeModel(TreeNode root) {
			super(root);
		}		
	}
	
	/**
	 * 增加事件监听器
	 */
	void addListeners(){
		// Called last in initComponents, after the first selection and file list fill, so none of
		// these handlers fire during construction.
		tree.addMouseListener(new DirRightClickListener());
		tree.getSelectionModel().addTreeSelectionListener(new DirSelectionListener());
		// fileTable also carries a right-click listener, which initFileTable adds.
		fileTable.addMouseListener(new FileDoubleClickListener());		
		fileTable.addSelectionlistener(new FileSelectListener());
		
	}
	/**
	 * 目录树选择监听器
	 *
	 */
	class DirSelectionListener implements TreeSelectionListener{

		public void valueChanged(TreeSelectionEvent e) {
			// Every selection change loads the directory and expands it. That includes
			// programmatic setSelectionPath calls from localDirintree, createDirOnServer,
			// deleteDir and moveDir, which all refresh the file list through here.
			TreePath path = e.getPath();			
			Object node=path.getLastPathComponent();
			if (node==null) return;
			if (node instanceof DefaultMutableTreeNode){
				DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) node;
				loadDirectory(treenode);
				//展开选中的节点
				tree.expandPath(path);							
			}
		}				
	}
	
	void loadDirectory(DefaultMutableTreeNode treenode){
		Dirinfo dirinfo=(Dirinfo) treenode.getUserObject();
		// A directory's children are fetched from the server only while its Dirinfo is not marked
		// as fetched, so selecting the node again adds no duplicate nodes. Callers that need a
		// reload either remove the child nodes or reset the flag first.
		if (!dirinfo.isChildfetched()) {
			dirinfo.retrieveSubs();
			DirTreeModel model=(DirTreeModel) tree.getModel();
			for (Iterator iterator = dirinfo.getSubdirs().iterator(); iterator.hasNext();) {
				Dirinfo subinfo = (Dirinfo) iterator.next();
				DefaultMutableTreeNode subnode = new DefaultMutableTreeNode(subinfo);
				// insertNodeInto appends at the end and notifies the tree so the new children are
				// painted.
				model.insertNodeInto(subnode,treenode,treenode.getChildCount());								
			}
		}
		// The file list is rebuilt on every call, even when the children were already cached.
		refreshFileList(dirinfo);
	}
	
	/**
	 * 文件列表双击监听器
	 *
	 */
	class FileDoubleClickListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {			
			// A click count above one counts as a double click. The row comes from the table's
			// current row, and a negative value means none is selected.
			if (e.getClickCount()>1){
				//双击打开文件/目录
				int row = fileTable.getRow();
				if (row>=0){
					openItem(row);
				}
			}
		}				
	}
	/**
	 * 目录树右键监听器
	 *
	 */
	class DirRightClickListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only right-button clicks open a menu. The menu works on the current tree selection,
			// not on the node under the pointer, because showTreePopup reads
			// tree.getSelectionPath().
			if (e.getButton()==MouseEvent.BUTTON3){
				showTreePopup((JComponent)e.getSource(),e.getPoint());
			}
		}						
	}
	
	/**
	 * 文件列表的右键监听器
	 *
	 */
	class FileRightClickListener extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton()==MouseEvent.BUTTON3){
				showListPopup((JComponent)e.getSource(),e.getPoint());
			}
		}						
	}

	/**
	 * 目录树的弹出菜单
	 */
	void showTreePopup(JComponent comp,Point p){
		JPopupMenu menu = new JPopupMenu();
		// Declared final so the anonymous menu actions can capture the selected path and node.
		final TreePath path = tree.getSelectionPath();
		if (path== null) return;
		final DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) path.getLastPathComponent();
		final String dirid = ((Dirinfo)treenode.getUserObject()).getDirid();
		
		// Each item appears only when dirauth grants the matching right on the selected dirid.
		// createDir, uploadFiles and setDirAuth check the same right again when run.
		Userruninfo currentUser = ClientUserManager.getCurrentUser();
		if (dirauth.canCreatedir(currentUser, dirid)){
			menu.add(new JMenuItem(new AbstractAction("建子目录") {

				public void actionPerformed(ActionEvent e) {
					createDir();					
				}
				
			}));	
		}						
		if (dirauth.canCreatefile(currentUser, dirid)){
			menu.add(new JMenuItem(new AbstractAction("上传目录、文件") {

				public void actionPerformed(ActionEvent e) {
					uploadFiles();					
				}				
			}));
		}								
		if (dirauth.canModifyauth(currentUser, dirid)){
			menu.add(new JMenuItem(new AbstractAction("设置授权") {

				public void actionPerformed(ActionEvent e) {
					setDirAuth();					
				}				
			}));
		}		
		//订阅新建目录和文件更新
		menu.add(new JMenuItem(new AbstractAction("订阅更新") {

			public void actionPerformed(ActionEvent e) {
				subscribeDir();				
			}				
		}));		
		// Paste needs a cut node and a target that is neither the cut node nor inside it, since
		// isDescendant also returns true for the node itself. Moving a directory into its own
		// subtree would make the tree cyclic.
		if (dirauth.canCreatedir(currentUser, dirid)  &&  cutNode!=null){
			if (!this.isDescendant(cutNode,treenode)){
				menu.addSeparator();
				menu.add(new JMenuItem(new AbstractAction("移动粘贴") {

					public void actionPerformed(ActionEvent e) {
						final BrowserFrame browserFrame = BrowserFrame.this;
						try {
							// The finally block restores the default cursor even when moveDir
							// throws.
							browserFrame.setWaitcursor();
							browserFrame.moveDir();							
						} finally{
							browserFrame.setDefaultcursor();
						} 						
					}				
				}));
			}							
		}
		// Index rebuilding is offered only when the current user id equals the string "0".
		if (currentUser.getUserid().equals("0")){
			menu.addSeparator();
			menu.add(new JMenuItem(new AbstractAction("重建索引") {

				public void actionPerformed(ActionEvent e) {
					rebuildIndex();					
				}
				
			}));	
		}
		if (dirauth.canDeldir(currentUser, dirid)){
			menu.addSeparator();
			menu.add(new JMenuItem(new AbstractAction("移动剪切") {

				public void actionPerformed(ActionEvent e) {
					// Cut only records the selected node. Nothing goes to the server until paste
					// calls moveDir.
					TreePath path=tree.getSelectionPath();
					if (path==null) return;
					cutNode=(DefaultMutableTreeNode) path.getLastPathComponent();
				}				
			}));
			menu.addSeparator();
			menu.add(new JMenuItem(new AbstractAction("删除目录") {

				public void actionPerformed(ActionEvent e) {
					deleteDir();					
				}				
			}));
		}
		menu.show(comp, p.x, p.y);
	}	
	
	protected void rebuildIndex() {
		// Works on the selected tree directory and does nothing without a selection.
		if (tree.getSelectionPath()==null) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
		if (node==null) return;
		Dirinfo dirinfo = (Dirinfo) node.getUserObject();		
		try {
			setWaitcursor();
			ClientRequest request = new ClientRequest("npserver.efiles.重建索引");
			ParamCommand param = new ParamCommand();
			request.addCommand(param);
			param.addParam("dirid",dirinfo.getDirid());
			ServerResponse response = SendHelper.sendRequest(request);
			// A +OK reply needs no further handling. Any other reply text becomes the exception
			// message, which is logged and shown to the user.
			if (response.getCommand().startsWith("+OK")){				
			}else{
				throw new Exception(response.getCommand());
			}			
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}finally{
			this.setDefaultcursor();
		}		
		
	}
	/**
	 * 使目录树定位并选定到指定dirid的目录上
	 * @param dirid
	 */
	public void localDirintree(String dirid) {
		// Single quotes in dirid are doubled before the value goes into the SQL string literal.
		String sql = "select * from np_efiles_dir where dirid='"+dirid.replace("'", "''")+"'";
		RemotesqlHelper helper = new RemotesqlHelper();
		DBTableModel dbmodel=null;
		try {
			dbmodel = helper.doSelect(sql, 0, 1);
		} catch (Exception e) {
			log.error("", e);
			return;
		}
		// An unknown dirid leaves the tree selection unchanged. A failed query is logged but shows
		// no message.
		if (dbmodel.getRowCount()==0){
			return;
		}
		String diruri = dbmodel.getItemValue(0, "diruri");
		// The stored diruri starts with the fixed archive-root URI prefix. Removing it and then a
		// leading slash leaves the directory names relative to the root, so prefix plus "/a/b"
		// becomes "a/b".
		diruri = diruri.substring("fileuri://com/callebex/npserver/efiles".length());
		if (diruri.startsWith("/")) diruri=diruri.substring(1);
		
		Vector<DefaultMutableTreeNode> nodelist = new Vector<DefaultMutableTreeNode>();
		
		//定位
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// The list starts with the root because a TreePath must hold the full chain from the root
		// down.
		nodelist.add(root);
		selectPath(diruri, root, nodelist);
	}
	private void selectPath(String diruri, DefaultMutableTreeNode node,Vector<DefaultMutableTreeNode> nodelist) {
		//选择下一级目录分量
		int pos =  diruri.indexOf("/");
		String name="";
		String rest="";
		if (pos>=0){
			name = diruri.substring(0, pos);
			if (pos+1<=diruri.length()-1){
				rest=diruri.substring(pos+1);
			}else{
				rest="";
			}										
		}else{
			//最后一个目录分量了
			name = diruri;
			rest="";
		}		
		
		Dirinfo nodeinfo = (Dirinfo)node.getUserObject();
		//如果节点的子目录没有获取，就要从数据库获取						
		if (!nodeinfo.isChildfetched()){
			this.loadDirectory(node);						
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode childnode = (DefaultMutableTreeNode) node.getChildAt(i);
			Dirinfo childinfo = (Dirinfo) childnode.getUserObject();
			// Matching uses the exact directory name. When rest is empty the matched node is the
			// last component, and selection happens after the loop.
			if (childinfo.getDirname().equals(name)){
				//找到目录分量对应的节点了
				nodelist.addElement(childnode);
				if (rest.length()>0){
					//继续选择下一个目录分量	
					selectPath(rest, childnode, nodelist);
					return;
				}
			}										
		}
		//选定	
		DefaultMutableTreeNode[] node_=new DefaultMutableTreeNode[nodelist.size()];
		for (int i = 0; i < node_.length; i++) {
			node_[i]=nodelist.get(i);
		}
		TreePath treepath = new TreePath(node_);
		tree.setSelectionPath(treepath);				
	}
	/**
	 * 新建目录
	 */
	void createDir(){
		TreePath path = tree.getSelectionModel().getSelectionPath();
		// With no selection, the new directory is created under the root.
		if (path==null){
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			path = new TreePath(new DefaultMutableTreeNode[]{root});
		}
		DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (treenode==null){
			warnMessage("提示", "先选择一个目录");
		}
		Dirinfo dirinfo = (Dirinfo) treenode.getUserObject();	
		// The right is checked here as well as when the menu is built, because the user could
		// reach this method after rights or selection have changed.
		boolean canCreateDir = dirauth.canCreatedir(ClientUserManager.getCurrentUser(),dirinfo.getDirid());
		if (!canCreateDir){
			warnMessage("提示", "你无权在\""+dirinfo.getDirname()+"\"下建子目录");
			return;
		}
		//在后台新建目录
		this.createDirOnServer(path,treenode,dirinfo);
	}
	
	void createDirOnServer(TreePath path,DefaultMutableTreeNode pnode,Dirinfo pdirinfo){
		NewdirDlg dlg = new NewdirDlg(this,"新建目录");
		dlg.pack();
		dlg.setVisible(true);
		
		// A dialog result of 0 is taken as confirmation; any other result cancels without
		// contacting the server.
		if (dlg.getDialogResult()!=0){
			return;
		}
		// The name is trimmed before it is sent, so leading and trailing blanks never reach the
		// server.
		String dirname=dlg.getDbmodel().getItemValue(0, "dirname").trim();		
		ParamCommand param = new ParamCommand();
		param.addParam("dirname",dirname);
		param.addParam("parentdirid", pdirinfo.getDirid());
		ClientRequest request = new ClientRequest("npserver.efiles.新建目录");
		request.addCommand(param);
		try {
			ServerResponse response = SendHelper.sendRequest(request);
			if (!response.getCommand().startsWith("+OK")){
				throw new Exception(response.getCommand());
			}
			// The new directory id is read from the second command of the response (index 1),
			// which follows the status command.
			ParamCommand p = (ParamCommand) response.commandAt(1);
			final String dirid = p.getValue("dirid");
			
			//modify tree model																
			final DirTreeModel model=(DirTreeModel) tree.getModel();
			// The new Dirinfo is built locally instead of being fetched again. It is added both to
			// the parent Dirinfo and to the tree model so the two stay in step.
			Dirinfo newinfo = new Dirinfo(dirauth,fileauth);
			newinfo.setDirid(dirid);
			newinfo.setDirname(dirname);
			newinfo.setParentdirid(pdirinfo.getDirid());
			(pdirinfo).addSubdir(newinfo);
			DefaultMutableTreeNode newnode = new DefaultMutableTreeNode(newinfo);
			model.insertNodeInto(newnode,pnode,pnode.getChildCount());	
						
			// The new selection path is the parent's path plus the new node. Selecting it fires
			// DirSelectionListener, which loads and lists the new, still empty directory.
			final DefaultMutableTreeNode[] fullpath = new DefaultMutableTreeNode[path.getPathCount()+1];
			System.arraycopy(path.getPath(), 0, fullpath, 0, path.getPathCount());
			fullpath[path.getPathCount()]=newnode;
			TreePath newpath = new TreePath(fullpath);
			tree.setSelectionPath(newpath);
		} catch (Exception e) {			
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}					
	}
	
	void deleteDir(){
		TreePath path = tree.getSelectionPath();
		if (path==null) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
		if (node==null)return;
		Dirinfo dirinfo = (Dirinfo) node.getUserObject();		
		final String dirname = dirinfo.getDirname();		
		
		// The delete right is checked again here, independently of the menu that offered the item.
		boolean canDeling = dirauth.canDeldir(ClientUserManager.getCurrentUser(),dirinfo.getDirid());
		if (!canDeling){
			warnMessage("提示", "你无权删除"+dirname);
			return;
		}
		
		DeleteDirDialog dlg = new DeleteDirDialog(this,"删除目录",dirname);
		dlg.pack();
		dlg.setVisible(true);	
		// Result 1 removes the directory only from the listing, result 2 deletes the directory
		// with its files, and -1 or any other value up to 0 cancels.
		int ret = dlg.getDialogResult();
		if (ret<=0){
			return;
		}
		
		ClientRequest request = new ClientRequest("npserver.efiles.删除目录");
		ParamCommand param = new ParamCommand();
		request.addCommand(param);
		param.addParam("dirid",dirinfo.getDirid());
		// delfiles is "false" for result 1 and "true" for result 2, so the server learns which of
		// the two deletions was chosen.
		param.addParam("delfiles",ret==1?"false":"true");
		try {
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				//delete from tree
				((DirTreeModel)tree.getModel()).removeNodeFromParent(node);
				
				//move to it's parent directory
				path = path.getParentPath();
				DefaultMutableTreeNode pnode = (DefaultMutableTreeNode) path.getLastPathComponent();
				Dirinfo pdirinfo = (Dirinfo) pnode.getUserObject();
				// Resetting the flag and calling retrieveSubs refetches the parent's subdirectory
				// list, so the deleted directory no longer appears in the parent's file rows.
				pdirinfo.setChildfetched(false);
				pdirinfo.retrieveSubs();
				// Selecting the parent rebuilds the file list through DirSelectionListener.
				tree.setSelectionPath(path);
			}else{
				throw new Exception(response.getCommand());
			}						
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}							
	}
	
	class DeleteDirDialog extends StandardDialog{
		String dirname;
		public DeleteDirDialog(Frame parent, String title,String dirname_) throws HeadlessException {
			// Modal, so setVisible in deleteDir blocks until a button sets the result and the
			// dialog is disposed.
			super(parent, title, true);
			this.dirname=dirname_;
		}
		@Override
		public JComponent createBannerPanel() {
			// The banner says that the list-only option removes just the directory entry, while
			// the full option removes the directory with its subdirectories and files.
			BannerPanel banner = new BannerPanel("删除目录"+dirname,"删除目录只在列表中删除目录。删除目录和文件全部删目录子目上录和文件");
			banner.setFont(new Font("Tahoma",0,11));
	        banner.setBackground(Color.WHITE);
	        banner.setBorder(BorderFactory.createBevelBorder(1));		        
			return banner;
		}

		@Override
		public JComponent createContentPanel() {
			JPanel panel = new JPanel();
			panel.setPreferredSize(new Dimension(400, 2));
			return panel;
		}

		@Override
		public ButtonPanel createButtonPanel() {			
			// The three buttons map to dialog results 1, 2 and -1, which deleteDir reads after the
			// modal dialog returns.
			ButtonPanel buttonPanel = new ButtonPanel();

	        JButton okButton = new JButton();
	        JButton deloneButton = new JButton();
	        JButton cancelButton = new JButton();	        

	        okButton.setName("OK");     
	        deloneButton.setName("delall");
	        cancelButton.setName("CANCEL");	      

	        // add buttons
	        buttonPanel.addButton(okButton, "AFFIRMATIVE");	     
	        buttonPanel.addButton(deloneButton);
	        buttonPanel.addButton(cancelButton, "CANCEL");		       
	               
	        okButton.setAction(new AbstractAction("在列表中删除") {            
	            public void actionPerformed(ActionEvent e) {
	                setDialogResult(1);
	                setVisible(false);
	                dispose();
	            }
	        });
	        
	        deloneButton.setAction(new AbstractAction("彻底删除目录和文件") {            
	            public void actionPerformed(ActionEvent e) {
	                setDialogResult(2);
	                setVisible(false);
	                dispose();
	            }
	        });
	        
	        cancelButton.setAction(new AbstractAction(UIDefaultsLookup.getString(
	                "OptionPane.cancelButtonText")) {
	            public void actionPerformed(ActionEvent e) {
	                setDialogResult(-1);
	                setVisible(false);
	                dispose();
	            }
	        });       
	        setDefaultCancelAction(cancelButton.getAction());
	        setDefaultAction(okButton.getAction());       
	        // Enter triggers the list-only deletion and the cancel key triggers cancel, so neither
	        // key picks the full deletion.
	        this.getRootPane().setDefaultButton(okButton);       
	        // add extra space to button
	        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

	        return buttonPanel;			
		}
		public void pack() {
			// The dialog is centered after packing, so callers only need to call pack.
			super.pack();
			this.localCenter();
		}
	}
	
	/**
	 * 初始化文件列表
	 */
	void initFileTable(){
		// fileModel holds the rows, while summaryModel wraps it and is what the table displays.
		// After editing fileModel directly, the code therefore calls summaryModel.fireDatachanged.
		fileModel = Filedbmodel.createDbmodel();
		
		summaryModel = new Sumdbmodel(fileModel);
		
		fileTable = new FilelistTable(summaryModel);
		
		fileTable.setReadonly(true);
		// Multiple selection feeds deleteFiles, setFileAuth and shareFilesByIm, which all read
		// getSelectedRows.
		fileTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fileTable.addMouseListener(new FileRightClickListener());
	}
	
	/**
	 * 文件列表选择监听器
	 *
	 */
	class FileSelectListener implements CTablerowcolselectionListener{

		public void select(int row, int col) {
			// Every change of the selected cell reruns the preview for that row.
			showPreview(row);
		}
		
	}
	
	void showPreview(int row){
		// Returns early when the preview panel has not been created.
		if (this.previewPanel==null) return;
		
		//display info 
		previewPanel.showInfo(row);
		
		TreePath path = tree.getSelectionPath();
		if (path==null)return;
		DefaultMutableTreeNode node=(DefaultMutableTreeNode) path.getLastPathComponent();
		Dirinfo dirinfo=(Dirinfo) node.getUserObject();
		// A non-empty fileid marks a file row. Directory rows carry an empty fileid and a dirid
		// instead.
		String fileid=fileModel.getItemValue(row,"fileid");
		if (fileid.length()>0){
			//是文件
			String filename = fileModel.getItemValue(row,"filename");
			if (isImageFile(filename)){
				//是图像文件
				if (!fileauth.canPreviewfile(ClientUserManager.getCurrentUser(), fileid)){
					previewPanel.showMessage("你没有预览的授权");
					return;
				}
				String fileuri = fileModel.getItemValue(row, "fileuri");
				previewPanel.showMessage("正在生成预览....");
				// The file is downloaded to the local path returned by uriToFile and shown when
				// the download closes with result 0. A null path means uriToFile has already
				// reported the error, so the download is skipped.
				File tmpfile=uriToFile(fileuri);
				if (tmpfile!=null){
					downloadFile(fileuri, tmpfile,new PreviewAfterDownload(fileuri,tmpfile));	
				}
			}else{
				//不是图像文件,不预览
				previewPanel.showMessage("没有预览");
			}						
		}else{
			//是目录
			previewPanel.showMessage("没有预览");
		}
		
	}
	
	/**
	 * 打开文件，或者打开文件夹
	 * @param row
	 */
	void openItem(int row){
		TreePath path = tree.getSelectionPath();
		if (path==null)return;
		DefaultMutableTreeNode node=(DefaultMutableTreeNode) path.getLastPathComponent();
		Dirinfo dirinfo=(Dirinfo) node.getUserObject();
		String dirid=dirinfo.getDirid();
		Userruninfo currentUser = ClientUserManager.getCurrentUser();
		String fileid=fileModel.getItemValue(row,"fileid");
		String filename=fileModel.getItemValue(row,"filename");
		if (fileid.length()>0){
			//是文件
			if (!fileauth.canDownloadfile(currentUser, fileid)){
				errorMessage("错误", "你无权打开文件"+filename);				
				return;
			}
			String fileuri = fileModel.getItemValue(row, "fileuri");
			File tmpfile=uriToFile(fileuri);
			if (tmpfile!=null){
				downloadFile(fileuri, tmpfile,new OpenAfterDownload(fileuri,tmpfile));	
			}
		}else{
			// A directory row moves the tree to that directory, which refills the file list and
			// replaces the row that was just opened.
			String dirid_=fileModel.getItemValue(row,"dirid");
			if (dirauth.canListfiles(currentUser, dirid_)){
				localDirintree(dirid_);
			}
		}

	}
	private File uriToFile(String fileuri) {
		// Parses the URI and asks FileuriManagerClient for the matching local file. Any parse or
		// mapping error is logged, shown to the user and turned into null.
		File tmpfile=null;
		try {
			FileURI uri = FileURI.parse(fileuri);
			tmpfile=FileuriManagerClient.getInstance().fileuri2file(uri);
		} catch (Exception e) {
			log.error("err",e);
			errorMessage("错误", e.getMessage());
			return null;
		}
		return tmpfile;
	}
	
	/**
	 * 下载文件
	 * @param fileuri 文件的uri
	 * @param tmpfile 下载暂存文件
	 * @param afterDownload 下载后执行的动作
	 */
	void downloadFile(String fileuri,File tmpfile,AfterdownloadAction afterDownload){
		try {
			// A progress row is added before the download is submitted. If download returns false
			// the row is removed here; otherwise DownloadNotifier.close removes it when the
			// download ends.
			RecordTrunk record = previewPanel.addProgress(tmpfile.getName());
			FileURI fileuriOBJ = FileURI.parse(fileuri);
			boolean succ=DownloadService.getInstance().download(fileuriOBJ,new DownloadNotifier(fileuri,tmpfile,record,afterDownload));
			if (!succ){
				//没有提交下载业务
				previewPanel.removeProgress(record);
			}
		} catch (Exception e) {
			log.error("Error",e);
			errorMessage("错误", e.getMessage());
		} 		
	}
	
	void refreshFileList(Dirinfo dirinfo){
		// Rebuilds the flat model with subdirectory rows first and file rows after, each filled by
		// copying matching fields from the object. Directory rows also get their name written into
		// filename, so a single column shows both kinds of entry.
		fileModel.clearAll();
				
		for (Iterator iterator = dirinfo.getSubdirs().iterator(); iterator.hasNext();) {
			Dirinfo subinfo = (Dirinfo) iterator.next();
			int row=fileModel.getRowCount();
			fileModel.appendRow();
			Object2Dbmodel.objectField2Dbmodel(subinfo,fileModel,row);
			fileModel.setItemValue(row, "filename", subinfo.getDirname());
		}
		for (Iterator iterator = dirinfo.getFiles().iterator(); iterator.hasNext();) {
			Fileinfo finfo = (Fileinfo) iterator.next();
			int row=fileModel.getRowCount();
			fileModel.appendRow();
			Object2Dbmodel.objectField2Dbmodel(finfo,fileModel,row);
		}
		// Both the summary model and the table are told about the change, because fileModel was
		// edited directly.
		summaryModel.fireDatachanged();
		fileTable.tableChanged(new TableModelEvent(summaryModel));
		//预览
		if (fileModel.getRowCount()>0){
			// The first row is selected and previewed. When there are no rows the preview shows
			// its no-preview message instead.
			fileTable.getSelectionModel().setSelectionInterval(0, 0);
			showPreview(0);
		}else{
			previewPanel.showMessage("没有预览");
		}						
	}
	
	void uploadFiles(){
		TreePath path = tree.getSelectionPath();
		DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (treenode==null){
			CMessageDialog.warnMessage(this,"提示", "先选择要上传的目录");
			return;
		}
		Dirinfo dirinfo = (Dirinfo) treenode.getUserObject();	
		boolean canCreateDir = dirauth.canCreatefile(ClientUserManager.getCurrentUser(),dirinfo.getDirid());
		if (!canCreateDir){
			warnMessage("提示", "你无权在目录"+dirinfo.getDirname()+"上传文件");
			return;
		}
		
		//到系统剪贴板去找文件列表对象
		Clipboard sysclip=Toolkit.getDefaultToolkit().getSystemClipboard();
		
		final DataFlavor[] flavors = sysclip.getAvailableDataFlavors();
		boolean gotit=false;
		for (int i = 0; i < flavors.length; i++) {
			final DataFlavor flavor=flavors[i];
			if (flavor.equals(DataFlavor.javaFileListFlavor)){
				gotit=true;
				// After the upload dialog returns, the node's children are removed and loaded
				// again from the server so that uploaded directories appear. Removing from the
				// last index down keeps the remaining indices valid.
				uploadClipboardFiles(sysclip,flavor,treenode);
				//delete old children node in tree
				DirTreeModel model=(DirTreeModel) tree.getModel();
				for (int j = treenode.getChildCount()-1; j >= 0; j--) {
					model.removeNodeFromParent((MutableTreeNode) treenode.getChildAt(j));
				}
				//reload children node of the tree node
				dirinfo.setChildfetched(false);
				loadDirectory(treenode);
				tree.expandPath(path);
				break;
			}			
		}
		// When no file list is on the clipboard, a help dialog explains how to upload instead.
		if (!gotit){
			//剪贴板中没有文件列表，显示上传帮助
			UploadhelpDlg dlg = new UploadhelpDlg(this);
			dlg.pack();
			dlg.setVisible(true);			
		}
	}

	private void uploadClipboardFiles(Clipboard sysclip, DataFlavor flavor,DefaultMutableTreeNode node) {
		final Dirinfo dinfo = (Dirinfo) node.getUserObject();
		String parentdirid=dinfo.getDirid();
		Transferable contents = sysclip.getContents(flavor);
		try {
			List filelist = (List) contents.getTransferData(flavor);
			//judge create subdirectory authorization for directory was dragged
			for (int i = 0; i < filelist.size(); i++) {
				File file=(File) filelist.get(i);
				if (file.isDirectory()){
					boolean canCreateDir = dirauth.canCreatedir(ClientUserManager.getCurrentUser(),parentdirid);
					if (!canCreateDir){
						this.warnMessage("提示", "你无权在\""+dinfo.getDirname()+"\"下建子目录，不能上传目录");
						return;
					}
				}
			}
			//create upload dialog for upload
			UploadefilesDialog dlg = new UploadefilesDialog(this,"上传文件",parentdirid,filelist,dirauth);
			dlg.pack();
			dlg.setVisible(true);	
		} catch (UnsupportedFlavorException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * 预览面板：图像+文件信息+下载进度
	 *
	 */
	class PreviewPanel extends JPanel{
		ImageviewPane imageView=null;
		JTextArea infoArea;
		DownloadprogTable progTable=null;
		JScrollPane progScroll=null;
		RefreshThread refreshThread=null;
		/**
		 * Serializes adding and removing progress rows. Rows are added from showPreview and
		 * openItem, and removed from download notifications.
		 */
		ReentrantLock lock = new ReentrantLock();
		PreviewPanel(){			
			this.setLayout(new PreviewLayout());			
			imageView = new ImageviewPane();
			this.add(imageView);
			imageView.setBorder(BorderFactory.createEtchedBorder());
			
			infoArea = new JTextArea();
			infoArea.setEditable(false);
			this.add(infoArea);
			
			progTable=DownloadprogTable.createTable();
			progScroll = new JScrollPane(progTable);
			this.add(progScroll);
			
			// A daemon thread never keeps the JVM alive. It repaints the progress table once a
			// second, or sooner when notifyRefresh wakes it.
			refreshThread=new RefreshThread();
			refreshThread.setDaemon(true);
			refreshThread.start();
		}
		
		public RecordTrunk addProgress(String filename){
			lock.lock();
			try {
				DBTableModel model = (DBTableModel) progTable.getModel();
				int row = model.getRowCount();
				model.appendRow();
				model.setItemValue(row,"filename", filename);
				
				//刷新
				notifyRefresh();
				// Returns the record handle of the new row. DownloadNotifier writes the percentage
				// into its column 1, and removeProgress deletes the row through it.
				return model.getRecordThunk(row);
			} finally{
				lock.unlock();
			} 						
		}
		
		public void removeProgress(RecordTrunk record){
			lock.lock();
			log.debug("del download prog,uri="+record.get(0));
			try {
				// A row is removed by marking its record deleted and then purging all deleted rows
				// from the model.
				record.setDbdeleted(1);
				DBTableModel dbmodel=(DBTableModel) progTable.getModel();				
				dbmodel.clearDeleted();
			} finally{
				lock.unlock();
			}	
		}
		
		public void showMessage(String msg){
			// Clears any image so the message is painted alone.
			imageView.clearImage();
			imageView.setPaintmessage(msg);
			imageView.invalidate();
			imageView.repaint();
		}
		public void showFile(File file){
			imageView.setFile(file);
			imageView.invalidate();
			imageView.repaint();
		}
		
		/**
		 * Reads the row from fileModel, not from the displayed summary model. File rows show size,
		 * both editors and an id line, while directory rows show fewer fields. Lines end with
		 * CRLF.
		 */
		public void showInfo(int row){
			StringBuffer sb = new StringBuffer();
			String fileid=fileModel.getItemValue(row, "fileid");
			String dirid=fileModel.getItemValue(row, "dirid");
			String filename=fileModel.getItemValue(row, "filename");
			String explain=fileModel.getItemValue(row, "explain");
			String filesize=fileModel.getItemValue(row, "filesize");
			String creemployeename=fileModel.getItemValue(row, "creemployeename");
			String modifyemployeename=fileModel.getItemValue(row, "modifyemployeename");
			String credate=fileModel.getItemValue(row, "credate");
			String modifydate=fileModel.getItemValue(row, "modifydate");
			if (fileid.length()>0){
				//文件
							
				sb.append("文件:").append(filename).append("\r\n");
				sb.append("摘要:").append(explain).append("\r\n");	
				sb.append("大小:").append(filesize).append("\r\n");
				sb.append("创建人:").append(creemployeename).append("\r\n");
				sb.append("创建日期:").append(credate).append("\r\n");
				sb.append("修改人:").append(modifyemployeename).append("\r\n");
				sb.append("修改日期:").append(modifydate).append("\r\n");
				
				sb.append("文件ID:").append(fileid).append("\r\n");
			}else{
				//目录
				sb.append("目录:").append(filename).append("\r\n");
				sb.append("摘要:").append(explain).append("\r\n");			
				sb.append("创建人:").append(creemployeename).append("\r\n");
				sb.append("创建日期:").append(credate).append("\r\n");
				
				sb.append("目录ID:").append(dirid).append("\r\n");
			}
			
			infoArea.setText(sb.toString());			
		}
		
		class PreviewLayout implements LayoutManager{
			/**
			 * Preferred size is 100 by 100. layoutContainer computes real sizes from the parent.
			 */
			int size=100;
			public void addLayoutComponent(String name, Component comp) {				
			}

			public void removeLayoutComponent(Component comp) {				
			}

			public Dimension preferredLayoutSize(Container parent) {				
				return new Dimension(size,size);
			}

			public Dimension minimumLayoutSize(Container parent) {
				return new Dimension(100,100);
			}

			public void layoutContainer(Container parent) {
				// The image pane is a square as wide as the panel is high, on the left. The
				// progress table takes a fixed 400-pixel strip on the right with the same height.
				// The info area fills the middle but is never narrower than 200. For a 1200x300
				// panel: image at x 0 with width 300, info at x 300 with width 1200-300-400=500,
				// progress at x 800. For an 800x300 panel the info width 100 is raised to 200, so
				// info spans 300 to 500 while progress spans 400 to 800.
				int height=parent.getHeight();
				int x=0;
				int width=400;
				int imgwidth=height;
				imageView.setBounds(x, 0, imgwidth, height);
				//摆放中间文本区
				x+=imgwidth;
				int infowidth = parent.getWidth()-imgwidth-width;
				if (infowidth<=200) infowidth=200;
				int size=0;
				infoArea.setBounds(x, 0, infowidth, height-size);
				//摆放进度条
				int progheight=height-size;
				x=parent.getWidth()-width;
				int y=0;
				progScroll.setBounds(x,y,width,imgwidth);
			}			
		}
		/**
		 * 通知刷新线程立即刷新进度表格
		 */
		public void notifyRefresh(){
			// Notifies on the thread object itself, the same monitor that RefreshThread waits on.
			synchronized(refreshThread){
				refreshThread.notifyAll();
			}
		}
		/**
		 * 自动刷新表格线程类
		 *
		 */
		class RefreshThread extends Thread{
			public void run(){
				// Each pass waits up to 1000 ms or until notified, then queues a table repaint on
				// the Swing thread. It then sleeps 300 ms while still holding the monitor, so
				// notifyRefresh callers wait until the sleep ends and repaints come at most about
				// every 300 ms. An interrupt during either wait ends the loop.
				long routineSecond=1000;
				while(true){
					synchronized(this){
						try{
							this.wait(routineSecond);		//一旦被通知，就会刷新表格。
						}catch(InterruptedException ee){
							break;	//	到此退出。
						}
						//到此是激活运行，在swing线程中更新表格
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								progTable.tableChanged(new TableModelEvent(progTable.getModel()));												
							}
						});
						try {
							Thread.sleep(300);		//让出Swing线程更新表格的机会
						} catch (InterruptedException e) {
							break;	//到此退出
						}	
					}					
				}
			}
		}
	}
	
	private boolean isImageFile(String filename){
		// Case-insensitive suffix match: "Photo.JPG" becomes "photo.jpg", which ends with ".jpg",
		// so the result is true.
		String[] filetypes=new String[]{".jpg",".jpeg",".png",".gif","*.bmp"};
		filename=filename.toLowerCase();
		for (int i = 0; i < filetypes.length; i++) {
			if (filename.endsWith(filetypes[i])){
				return true;
			}
		}	
		return false;
	}
	private boolean isExecutableFile(String filename){
		// The same suffix test against program and script extensions. OpenAfterDownload uses it to
		// choose between revealing a file and launching it.
		String[] filetypes=new String[]{".exe",".cmd",".bat",".jar",".com",".msi",".msp",".msc",".vbs",".vbe",".js",".jse",".wsf",".wsh",".ws",".wsc",".sct",".ps1",".psm1",".scr",".pif",".hta",".cpl",".lnk",".url",".scf",".reg",".inf",".chm",".application",".appref-ms",".gadget",".jnlp"};
		filename=filename.toLowerCase();
		for (int i = 0; i < filetypes.length; i++) {
			if (filename.endsWith(filetypes[i])){
				return true;
			}
		}	
		return false;
	}
	
	class DownloadNotifier implements P2pDownloadNotifyIF{
		String fileuri;
		File file;
		RecordTrunk record;
		AfterdownloadAction afterAction;
		public DownloadNotifier(String fileuri,File file,RecordTrunk record,AfterdownloadAction after){
			this.fileuri=fileuri;
			this.file=file;
			this.record=record;
			this.afterAction=after;
		}
		public boolean isStoped() {			
			// Always false, so this notifier never asks the download to stop.
			return false;
		}
		public void log(String text) {			
		}
		public void notify(int totalsize, int downloadedsize, long usetime_ms) {			
			// Rounds the percentage to the nearest integer: 512 of 2048 gives 25.0, plus 0.5,
			// truncated to 25; 1 of 3 gives 33.3 and then 33. With totalsize 0, the Java cast
			// turns NaN into 0 and infinity into Integer.MAX_VALUE.
			double rate_ = 100.0*downloadedsize/totalsize;
			int rate=(int) (rate_+0.5);
			log.debug("recv notify,totalsize="+totalsize+",downloadedsize="+downloadedsize+",rate="+rate);
			if (downloadedsize>totalsize){
				int i=3;
			}
			// Column 1 of the progress record holds the percentage text.
			this.record.setValueAt(1, String.valueOf(rate));
			//刷新
			previewPanel.notifyRefresh();
		}
		public void close(int result) {
			// The progress row is removed for every result, but the after-action runs only for
			// result 0.
			if (result!=0){
				int i=3;
			}
			log.debug("close,result="+result+","+fileuri);
			previewPanel.removeProgress(this.record);
			if (result==0){
				if (afterAction!=null){
					afterAction.run();
				}
			}
		}					
	}
	class PreviewAfterDownload extends AfterdownloadAction{
		String fileuri;
		File file;
		public PreviewAfterDownload(String fileuri,File file){
			this.fileuri=fileuri;
			this.file=file;
		}
		public void run() {
			super.run();
			// The preview is shown only when the table's current row still holds the same fileuri.
			// A download that finishes after the user has moved to another row therefore does not
			// replace that row's preview.
			int row = fileTable.getRow();
			if (fileModel.getItemValue(row,"fileuri").equals(fileuri.toString())){
				//judge as image file ?
				if (isImageFile(file.getName())){
					//图像文件
					previewPanel.showFile(file);	
				}												
			}
			
		}
		
	}
	
	class OpenAfterDownload extends AfterdownloadAction{
		String fileuri;
		File file;
		public OpenAfterDownload(String fileuri,File file){
			this.fileuri=fileuri;
			this.file=file;
		}
		public void run() {
			super.run();
			//judge as image file ?
			if (isImageFile(file.getName())){
				//图像文件
			}
			if (Thread.currentThread().getName().startsWith("Thread")){
				int i=3;
			}
			// Both commands go through Windows shell programs. Executables are only selected in
			// Explorer, not run, and other files are started with their associated program. The
			// empty quoted argument of start is the window title, so the quoted path is taken as
			// the file to open.
			String cmd="";
			if (isExecutableFile(file.getName())){
				//可执行文件不直接运行，在资源管理器中选中它
				cmd="explorer /e,/select, \""+file.getAbsolutePath()+"\"";
			}else{
				//调用系统默认程序打开文件
				cmd="cmd /c start \"\"   \""+file.getAbsolutePath()+"\"";
			}			
			try {
				Runtime.getRuntime().exec(cmd);
			} catch (IOException e1) {								
				log.error("err",e1);
			}
		}
		
	}
	
	/**
	 * 删除文件，可以是多个文件
	 */
	private void deleteFiles() {
		int[] rows = fileTable.getSelectedRows();
		if (rows==null || rows.length==0) return;
		
		// Nothing happens unless the user confirms the deletion.
		if (!YesnoDialog.yesno("警告", "确定删除文件?"))return;
		
		int minrow=-1;
		StringBuffer sb = new StringBuffer();
		// Rights are checked for each selected row, and the first refusal aborts the deletion
		// before any request is sent. Directory rows have an empty fileid and are left out. The
		// remaining ids are joined with colons, so ids 12 and 15 give "12:15". minrow records the
		// first file row.
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			final String fileid = fileModel.getItemValue(row,"fileid");
			final String filename= fileModel.getItemValue(row,"filename");
			boolean canDeleting = fileauth.canDelfile(ClientUserManager.getCurrentUser(), fileid);
			if (!canDeleting){
				errorMessage("警告", "你无权删除文件"+filename);
				return;
			}
			if (fileid.length()!=0){
				if (sb.length()>0)sb.append(":");
				sb.append(fileid);
				if (minrow<0)minrow=row;
			}						
		}
		ParamCommand param = new ParamCommand();
		param.addParam("fileids",sb.toString());
		ClientRequest request = new ClientRequest("npserver.efiles.删除文件");
		request.addCommand(param);
		try {
			this.setWaitcursor();
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				TreePath path = tree.getSelectionPath();
				if (path!=null){
					DefaultMutableTreeNode node=(DefaultMutableTreeNode) path.getLastPathComponent();
					Dirinfo dinfo = (Dirinfo) node.getUserObject();
					dinfo.setChildfetched(false);
					// The current directory is refetched and listed again, so deleted files vanish
					// from the table.
					dinfo.retrieveSubs();
					refreshFileList(dinfo);	
					//设置选定行
					if (fileModel.getRowCount()>0){
						// minrow is clamped to the last row so the selection stays valid after
						// rows vanish: with 5 rows left and minrow 7, it becomes 4.
						if (minrow>fileModel.getRowCount()-1){
							minrow=fileModel.getRowCount()-1;
						}	
						fileTable.getSelectionModel().setSelectionInterval(minrow, minrow);
					}					
				}
			}else{
				throw new Exception(response.getCommand());
			}
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}finally{
			this.setDefaultcursor();
		}
	}
	
	void setDirAuth(){
		TreePath path = tree.getSelectionPath();
		if (path==null)return;
		DefaultMutableTreeNode node=(DefaultMutableTreeNode) path.getLastPathComponent();
		Dirinfo dinfo = (Dirinfo) node.getUserObject();
		String dirid=dinfo.getDirid();
		// The right is checked again before the dialog opens, independently of the menu that
		// offered the item.
		boolean can = dirauth.canModifyauth(ClientUserManager.getCurrentUser(), dirid);
		if (!can){
			warnMessage("没有授权", "你无权设置目录\""+dinfo.getDirname()+"\"授权。");
			return;
		}		
		
		DirauthDlg dlg = new DirauthDlg(this,dinfo.getDirid());
		dlg.pack();
		dlg.setVisible(true);					
	}
	/**
	 * 设置文件授权
	 */
	void setFileAuth(){
		TreePath path = tree.getSelectionPath();
		if (path==null)return;
		DefaultMutableTreeNode node=(DefaultMutableTreeNode) path.getLastPathComponent();
		Dirinfo dinfo = (Dirinfo) node.getUserObject();
		String dirid=dinfo.getDirid();
		// Editing file permissions requires the modify-permissions right on the tree directory
		// that holds the files.
		boolean can = dirauth.canModifyauth(ClientUserManager.getCurrentUser(), dirid);
		if (!can){
			warnMessage("没有授权", "你无权设置目录\""+dinfo.getDirname()+"\"授权，也不能进行文件授权");
			return;
		}
		
		int[] rows = fileTable.getSelectedRows();
		if (rows==null || rows.length==0) return;
		Vector fileids=new Vector();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			final String fileid = fileModel.getItemValue(row,"fileid");
			// Only file rows are passed to the dialog, and with no file rows selected the dialog
			// is skipped.
			if (fileid.length()>0){
				fileids.add(fileid);
			}
		}
		if (fileids.size()>0){
			FileauthDlg dlg = new FileauthDlg(this,fileids);
			dlg.pack();
			dlg.setVisible(true);	
		}					
	}
	

	/**
	 * 目录内容列表的右键菜单
	 * @param comp
	 * @param p
	 */
	void showListPopup(JComponent comp,Point p){
		JPopupMenu menu = new JPopupMenu();
		TreePath path = tree.getSelectionPath();
		if (path== null) return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		final String dirid = ((Dirinfo)node.getUserObject()).getDirid();
		final Userruninfo currentUser = ClientUserManager.getCurrentUser();
		
		final int row = fileTable.getRow();
		if (row<0) return;
		final String fileid=fileModel.getItemValue(row,"fileid");
		final String dirid_=fileModel.getItemValue(row,"dirid");
		final String filename=fileModel.getItemValue(row,"filename");
		// A row with no fileid but a dirid is a subdirectory. It gets only the directory items,
		// and the menu is shown before returning, so none of the file items below are added.
		if (fileid.length()==0 && dirid_.length()>0){
			//是目录
			if (dirauth.canListfiles(currentUser, dirid_)){
				menu.add(new JMenuItem(new AbstractAction("打开目录") {

					public void actionPerformed(ActionEvent e) {
						openItem(fileTable.getRow());																		
					}
				}));
			}
			if (dirauth.canModifyauth(currentUser, dirid_)){
				menu.add(new JMenuItem(new AbstractAction("目录授权") {

					public void actionPerformed(ActionEvent e) {
						// The row is read again at click time, because the selection may have
						// changed since the menu opened.
						int row = fileTable.getRow();
						if (row<0) return;
						final String fileid=fileModel.getItemValue(row,"fileid");
						final String dirid_=fileModel.getItemValue(row,"dirid");
						final String filename=fileModel.getItemValue(row,"filename");
						boolean can = dirauth.canModifyauth(ClientUserManager.getCurrentUser(), dirid_);
						if (!can){
							warnMessage("没有授权", "你无权设置目录\""+filename+"\"授权。");
							return;
						}
						DirauthDlg dlg = new DirauthDlg(BrowserFrame.this,dirid_);
						dlg.pack();
						dlg.setVisible(true);																			
					}
				}));
			}								
			
			menu.show(comp, p.x, p.y);	
			return;
		}
		
		//是文件  
		
		if (fileauth.canDownloadfile(currentUser, fileid)){
			//打开文件
			menu.add(new JMenuItem(new AbstractAction("打开文件") {

				public void actionPerformed(ActionEvent e) {
					int row = fileTable.getRow();
					if (row<0)return;
					if (row>=0){
						openItem(row);
					}									
				}
			}));
		}
		// Printing is offered only for image files the user is allowed to print.
		if (fileauth.canPrintfile(currentUser, fileid) && isImageFile(filename)){
			menu.add(new JMenuItem(new AbstractAction("打印文件") {

				public void actionPerformed(ActionEvent e) {
					int row = fileTable.getRow();
					if (row<0)return;
					
				}
			}));
		}
		
		// Permission editing here depends on the tree directory's right, not on the clicked file.
		if (dirauth.canModifyauth(currentUser, dirid)){
			//文件授权
			menu.add(new JMenuItem(new AbstractAction("文件授权") {

				public void actionPerformed(ActionEvent e) {
					setFileAuth();
				}
			}));
		}
		
		menu.addSeparator();
		if (fileauth.canDownloadfile(currentUser, fileid)){
			//socialim send file
			menu.add(new JMenuItem(new AbstractAction("社区消息发送文件") {

				public void actionPerformed(ActionEvent e) {
					// Sends every selected row, not only the one that was right-clicked.
					shareFilesByIm();				
				}
			}));
		}
		menu.addSeparator();
		if (fileauth.canDelfile(currentUser, fileid)){
			//删除文件
			menu.add(new JMenuItem(new AbstractAction("删除文件") {

				public void actionPerformed(ActionEvent e) {
					deleteFiles();					
				}
			}));
		}		
		menu.show(comp, p.x, p.y);	
	}

	/**
	 * 把剪切的目录移动到选中的目录下
	 */
	private void moveDir() {
		TreePath path = tree.getSelectionPath(); 


		if (path==null)return;
		DefaultMutableTreeNode treenode = (DefaultMutableTreeNode) path.getLastPathComponent();
		//to server
		Dirinfo sourceDir=(Dirinfo) cutNode.getUserObject();		
		Dirinfo targetDir=(Dirinfo) treenode.getUserObject();

		ParamCommand param = new ParamCommand();
		param.addParam("dirid",sourceDir.getDirid());
		param.addParam("toparentdirid",targetDir.getDirid());
		
		ClientRequest request = new ClientRequest("npserver.efiles.移动目录");
		request.addCommand(param);
		try {			
			// The server move happens first. On failure nothing changes locally and cutNode stays
			// set, so paste can be tried again.
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				
			}else{
				throw new Exception(response.getCommand());
			}
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
			return;
		}
		
		//local
		DirTreeModel model=(DirTreeModel) tree.getModel();
		
		//add to sourceDir's parent: set flag and renew children
		Dirinfo ownerDir = (Dirinfo) ((DefaultMutableTreeNode)cutNode.getParent()).getUserObject();
		ownerDir.setChildfetched(false);
		ownerDir.retrieveSubs();
		//delete from tree
		model.removeNodeFromParent(cutNode);
		// Clearing cutNode hides the paste item until another cut.
		cutNode=null;
		//add to targetDir		
		String sql = "select * from np_efiles_dir where dirid='"+sourceDir.getDirid().replace("'", "''")+"'";
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			DBTableModel dbmodel = helper.doSelect(sql, 0, 1);
			if (dbmodel.getRowCount()==0){
				throw new Exception("找不到目录"+sourceDir.getDirid());
			}
			
			final Dirinfo dinfo = new Dirinfo(dirauth,fileauth);
			Object2Dbmodel.dbmodel2ObjectField(dbmodel,0,dinfo);
			final DefaultMutableTreeNode newnode = buildNode(dinfo);
			model.insertNodeInto(newnode,treenode,treenode.getChildCount());
			targetDir.addSubdir(dinfo);
			//focus newnode;
			Object[] paths = path.getPath();
			Object[] newpath = new Object[paths.length+1];
			System.arraycopy(paths, 0, newpath, 0, paths.length);
			newpath[newpath.length-1]=newnode;
			tree.setSelectionPath(new TreePath(newpath));
		} catch (Exception e) {
			CMessageDialog.errorMessage((Frame) null,"错误", e.getMessage());
		}
	}
	
	/**
	 * 判断w是否为rawnode本身或它的子孙节点
	 */
	boolean isDescendant(DefaultMutableTreeNode rawnode,DefaultMutableTreeNode w){
		// A depth-first search over nodes already in the tree, so levels not yet fetched are never
		// visited. A node counts as its own descendant: for a chain A to B to C, isDescendant(A,
		// C) and isDescendant(A, A) are true and isDescendant(B, A) is false.
		if (w==rawnode) return true;
		for (int i = 0; i < rawnode.getChildCount(); i++) {
			DefaultMutableTreeNode x = (DefaultMutableTreeNode) rawnode.getChildAt(i);
			if (x==w) return true;
			if (isDescendant(x,w)){
				return true;
			}
		}
		return false;
	}
	/**
	 * 执行搜索
	 */
	protected void doSearch(final CPlainTextField textSearch) {
		try {
			this.setWaitcursor();
			final String text = textSearch.getText().trim();
			// Empty text returns before any request is sent, and the finally block still restores
			// the cursor.
			if (text.length()==0)return;
			
			ClientRequest request = new ClientRequest("npserver.efiles.搜索文件");
			ParamCommand param = new ParamCommand();
			param.addParam("searchtext", text);
			request.addCommand(param);
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				//显示搜索列表
				DBTableModel model = ((DataCommand)response.commandAt(1)).getDbmodel();				
				//获取编辑框架的屏幕坐标
				final Point point = new Point(-50,30);
				SwingUtilities.convertPointToScreen(point, textSearch);
				
				SearchlistWindow winsel = new SearchlistWindow();
				winsel.packPopup();
				winsel.bindDbmodel(model);	
				// The popup receives both the field and this frame.
				winsel.showPopup(point.x,point.y,textSearch,BrowserFrame.this);
			}else{
				throw new Exception(response.getCommand());
			}
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}finally{
			this.setDefaultcursor();
		}								
	}

	class SearchFieldListener implements CFormatTextFieldListener{
		/**
		 * All lookup (hov) hooks decline or do nothing, so only onchanged is used, and it runs a
		 * search on every change.
		 */
		public boolean confirmHov(String fieldname, String value, String oldvalue) {			
			return false;
		}
		public void invokeHov(String fieldname, String value, String oldvalue) {			
		
		}
		public boolean isHov(String fieldname) {		
			return false;
		}
		public void onchanged(CFormatTextField field, String fieldname, String oldvalue) {
			final CPlainTextField textSearch = (CPlainTextField) field;
			doSearch(textSearch);
		}
		@Override
		public void cancelHov(String fieldname, String value, String oldvalue) {
		}			
	}	
	
	/**
	 * 本地文件列表定位并选定到指定fileid上
	 * @param fileid
	 */
	public void localByfileid(String fileid){
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			this.setWaitcursor();
			// Quotes in fileid are doubled for the SQL literal. An unknown fileid returns without
			// a message.
			DBTableModel dbmodel=helper.doSelect("select dirid from np_efiles_file where fileid='"+fileid.replace("'", "''")+"'", 0, 1);
			if (dbmodel.getRowCount()<=0){
				return;
			}
			// localDirintree selects the directory, and the selection listener refills fileModel
			// synchronously on this thread, so the fileid can be searched straight afterwards.
			localDirintree(dbmodel.getItemValue(0, "dirid"));
			// A negative result means the file is not listed in the directory, and then nothing is
			// selected.
			int row=this.fileModel.searchColumnvalue("fileid",fileid);
			if (row>=0){
				this.fileTable.getSelectionModel().setSelectionInterval(row,row);
				// Scrolls column 1 of the row into view and then shows its preview.
				this.fileTable.scrollToCell(row, 1);
				showPreview(row);
			}						
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}finally{
			this.setDefaultcursor();
		}		
	}
	/**
	 * 共享文件
	 */
	void shareFilesByIm(){
		int[] rows = fileTable.getSelectedRows();
		if (rows==null || rows.length==0) return;				
		// Every selected row, including directory rows, is copied into a Fileinfo, and all of them
		// are sent together. Nothing is sent while DefaultNPParam.imsend is null.
		IMeFilesInfo fs = new IMeFilesInfo();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			final Fileinfo fileinfo = new Fileinfo();
			Object2Dbmodel.dbmodel2ObjectField(fileModel,row,fileinfo);
			fs.getFileinfos().add(fileinfo);
		}
		if (DefaultNPParam.imsend!=null){
			DefaultNPParam.imsend.sendEfiles(fs);
		}	
	}
	
	/**
	 * 本地文件列表定位并选定到指定fileuri上
	 * @param fileuri
	 */
	public void localFileuri(String fileuri){
		//检查当前用户是否有查看此文件的授权
		Userruninfo currentUser = ClientUserManager.getCurrentUser();
		String sql = "select fileid from np_efiles_file where fileuri='"+fileuri.replace("'", "''")+"'";
		RemotesqlHelper helper = new RemotesqlHelper();
		try {			
			DBTableModel model = helper.doSelect(sql, 0, 1);
			// Access requires either the download or the preview right. localByfileid then moves
			// the tree and table to the file.
			String fileid=model.getItemValue(0, "fileid");
			if (!fileauth.canDownloadfile(currentUser, fileid) && !fileauth.canPreviewfile(currentUser, fileid)){
				errorMessage("没有授权", "你没有查看这个文件的授权。");
				return;
			}
			localByfileid(fileid);
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}	
	}		
	
	class CheckBoxListener implements ChangeListener{
		/**
		 * Runs on every change of the button model, not only on toggling. It sets the right split
		 * from the current ticked state each time, so repeated events leave the same layout.
		 */
		public void stateChanged(ChangeEvent e) {
			JCheckBox checkBox = (JCheckBox) e.getSource();			
			if (checkBox.isSelected()){
				rightSplit.setRightComponent(previewScroll);			
			}else{
				rightSplit.setRightComponent(null);
			}
		}		
	}	
	
	void subscribeDir(){		
		if (tree.getSelectionPath()==null)return;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
		if (node==null)return;
		Dirinfo dirinfo = (Dirinfo) node.getUserObject();
		
		Userruninfo ui = ClientUserManager.getCurrentUser();
		
		try {
			setWaitcursor();
			ClientRequest request = new ClientRequest("npserver.efiles.订阅目录");
			ParamCommand param = new ParamCommand();		
			request.addCommand(param);
			param.addParam("employeeid", ui.getUserid());
			param.addParam("dirid",dirinfo.getDirid());
			// Two event kinds joined by a colon, new directories and file updates, are requested
			// for the current user on the selected directory.
			param.addParam("orderflag","新建目录:文件更新");
			ServerResponse response = SendHelper.sendRequest(request);
			if (response.getCommand().startsWith("+OK")){
				// On success the user is told that updates to this directory will arrive as
				// community messages.
				this.infoMessage("订阅成功", "该目录有文件更新会通过企业社区消息通知你。");
			}else{
				throw new Exception(response.getCommand());
			}
		} catch (Exception e) {
			log.error("", e);
			errorMessage("错误", e.getMessage());
		}finally{
			setDefaultcursor();
		}			
	}

	@Override
	public void setClosed(boolean c) {	
		// Only delegates to the superclass.
		super.setClosed(c);
	}
}
