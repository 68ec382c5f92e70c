/*
 * Provides a check-box tree picker on top of a flat row set: buildTree turns the rows in
 * tablemodel (subclasses name the id, name and parent-id columns) into a tree whose first row
 * becomes the root. Nodes are checked with space or a click near the start of the row;
 * switchSelected cascades the flag to descendants and rebuilds resultdm from every checked node.
 * Highlighting a node fills datadm with that node's direct child rows. The flags updatingTree and
 * settingtreevalue stop tree-to-table and table-to-tree selection syncs from echoing back.
 * createDlgDatapanel must run before on_retrieved, and getQuerycond before buildQuerypanel,
 * because later steps use the tree, tables and text field created there.
 */
package com.callebex.np.gui.control;

import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.Localdbcache;
import com.callebex.npclient.system.Clientframe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * Subclasses supply the row data (createTablemodel), the three tree column names and the leaf
 * rules; everything else here works off the shared tablemodel from CHovBase.
 */
public abstract class CHovtreeBase extends CHovBase{
	Category logger=Category.getInstance(CHovtreeBase.class);
	protected JTree hovtree;
	/**
	 * Replaced by each buildTree; until then it is not the model hovtree shows, because createTree
	 * hands the root node straight to the JTree.
	 */
	protected Treemodel treemodel;
	/**
	 * Set by buildCache to the class name and used by doSearch to reach the same local cache.
	 */
	protected String cachename;
	protected HashMap<String,String> searchablecols;
	protected HashMap<String,String> chinesecols;
	protected CFormatTextField textsearch;
	/**
	 * True while table selection is being written into the tree; switchSelected then skips the
	 * reverse sync and TreeselectHandler ignores selection events.
	 */
	protected boolean settingtreevalue=false;	
	protected CEditableTable tabledata;
	/**
	 * Holds the direct child rows of the highlighted tree node, bound to rows of tablemodel.
	 */
	protected DBTableModel datadm;

	/**
	 * Holds one row per checked node, rebuilt by syncResult after each check change.
	 */
	protected DBTableModel resultdm;
	protected CEditableTable tableresult;

	/**
	 * Builds a single free-text condition and, as a side effect, stores its editor in textsearch
	 * and makes every edit of it run doSearch; the cast assumes the line's editor is a
	 * CFormatTextField.
	 */
	public Querycond getQuerycond(){
		Querycond qc= new HovQuerycond();
		DBColumnDisplayInfo colinfo= new DBColumnDisplayInfo("searchtext", "varchar","搜索");
		Querycondline cl= new Querycondline(qc,colinfo);
		qc.add(cl);
		textsearch=(CFormatTextField)cl.getCondEditcomp();
		textsearch.getDocument().addDocumentListener(new SearchDocListener());
		return qc;
	}
	protected abstract TableModel createTablemodel();
	
	public abstract String getDefaultsql();
	public abstract String getDesc();
	
	protected CHovBase.HovDialog createHovdialog(java.awt.Frame frame,String pmenuid){
		return new Treedlg(frame,pmenuid);
	}
	protected CHovBase.HovDialog createHovdialog(java.awt.Dialog dialog,String pmenuid){
		return new Treedlg(dialog,pmenuid);
	}
	
	/**
	 * addEnterkeyTraver reads textsearch, so getQuerycond must already have produced it.
	 */
	protected JPanel buildQuerypanel(Querycond qc){
		JPanel querypanel=super.buildQuerypanel(qc);
		addEnterkeyTraver(textsearch);
		return querypanel;
	}
	/**
	 * 回车键不再切换焦点，而是使焦点转到树
	 */
	@Override
	protected void addEnterkeyTraver(JComponent td){
		KeyStroke trvk=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,false);
		Set trvks=td.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);

		// The set returned by getFocusTraversalKeys cannot be modified, so a copy is edited and
		// installed.
		HashSet newtrvks = new HashSet(trvks);
		newtrvks.remove(trvk);		
		td.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newtrvks);	
		
		int authfacmap= JComponent.WHEN_FOCUSED;
		InputMap inputmap=td.getInputMap(authfacmap);
		inputmap.put(trvk, "query");
		AbstractAction queryaction= new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				// Needs hovtree, which createTree creates when the data panel is built.
				hovtree.requestFocus();
			}
		};
		td.getActionMap().put("query", queryaction);
	}	
	protected class Treedlg extends HovDialog{
		public Treedlg(java.awt.Dialog frame,String pmenuid)throws HeadlessException{
			super(frame,pmenuid);
		}
		public Treedlg(java.awt.Frame frame,String pmenuid)throws HeadlessException{
			super(frame,pmenuid);
		}
		/**
		 * Lays out OK, save-layout, extra buttons and cancel in one row, with a status label under
		 * them.
		 */
		protected JPanel createBottompanelDlg(){
			JPanel buttonpanel_r=new JPanel();
				JButton okbtn=new JButton("确定(F10)");
				okbtn.setActionCommand("ok");
				okbtn.addActionListener(new HovAction("ok"));
			buttonpanel_r.add(okbtn);

			Action action=new AbstractAction("保存界面"){
				public void actionPerformed(ActionEvent e){
					// Saves the layout of the child-row table only, not the result table.
					saveTableUI(tabledata);
				}
			};
			buttonpanel_r.add(new JButton(action));	

			addOtherbutton(buttonpanel_r);

			JButton cancelbtn=new JButton("取消(ESC)");
			cancelbtn.setActionCommand(ACTION_CANCEL);
			cancelbtn.addActionListener(new HovAction(ACTION_CANCEL));
			buttonpanel_r.add(cancelbtn);
			

			// The design button appears in develop mode or when showdesignbtn is set.
			if(DefaultNPParam.develop==1||showdesignbtn){
				JButton designbtn=new JButton("调整");
				designbtn.setActionCommand(ACTION_DESIGN);
				designbtn.addActionListener(new HovAction(ACTION_DESIGN));
				buttonpanel_r.add(designbtn);				
			}
			JPanel buttonpanel=new JPanel();
			lbstatus=new JLabel("请输入条件按回车,按F12重新输入条件");
			lbstatus.setPreferredSize(new Dimension(600,20));
			buttonpanel.add(lbstatus);

			JPanel bottompanel=new JPanel();
			bottompanel.setLayout(new BorderLayout());
			bottompanel.add(buttonpanel_r,BorderLayout.NORTH);
			bottompanel.add(buttonpanel,BorderLayout.SOUTH);
			return bottompanel;
		}		
	}
	/**
	 * Tree on the left, then a second split with the child-row table and the result table;
	 * createTree runs first so hovtree exists, and createResultPanel assigns tableresult before
	 * modifyTableUI uses it.
	 */
	protected void createDlgDatapanel(Container parent){//in dlg
		createTree();
		JSplitPane mainsplitpane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		parent.add(mainsplitpane,BorderLayout.CENTER);
		mainsplitpane.setDividerLocation(getDividerLocationleft());
		mainsplitpane.setLeftComponent(new JScrollPane(hovtree));

		JSplitPane splittable=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splittable.setDividerLocation(getDividerLocationright());	
		mainsplitpane.setRightComponent(splittable);
				
		// copyStruct gives datadm the columns of tablemodel with no rows; TreeselectHandler fills
		// it.
		datadm=tablemodel.copyStruct();
		tabledata=new SelectionSyncTable(new Sumdbmodel(datadm));
		tabledata.setReadonly(true);

		// In unique-leaf mode the child table allows one selected row, matching the one-leaf rule
		// in switchSelected.
		if(isUniqueleaf()){
			tabledata.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}else{
			tabledata.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		// In leaf-only mode the child table is still created and filled but not placed in the
		// layout.
		if(!isSelectleafonly()){
			splittable.setLeftComponent(new JScrollPane(tabledata));
		}
		splittable.setRightComponent(createResultPanel());
		modifyTableUI(tabledata);
		modifyTableUI(tableresult);
	}
	protected void bindInit(){
		
	}
	/**
	 * The result table is read-only; its rows leave only through the remove button, which calls
	 * removefromResult.
	 */
	JPanel createResultPanel(){
		JPanel resultpanel=new JPanel();
		resultpanel.setLayout(new BorderLayout());
		JPanel buttonpanel=new JPanel();
		resultpanel.add(buttonpanel,BorderLayout.NORTH);
		buttonpanel.setLayout(new BoxLayout(buttonpanel,BoxLayout.X_AXIS));
		buttonpanel.add(new JLabel("已选择的记录"));
		buttonpanel.add(Box.createHorizontalStrut(60));
		Action removeaction=new AbstractAction("删除已选择的"){
			public void actionPerformed(ActionEvent e) {
				removefromResult();
			}
		};
		buttonpanel.add(new JButton(removeaction));

		resultdm=tablemodel.copyStruct();
		tableresult=new CEditableTable(new Sumdbmodel(resultdm));
		tableresult.setReadonly(true);
		tableresult.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		resultpanel.add(new JScrollPane(tableresult),BorderLayout.CENTER);
		return resultpanel;
	}
	protected int getDividerLocationleft(){
		return 400;
	}
	protected int getDividerLocationright(){
		return 400;
	}
	/**
	 * The root placeholder has dbrow -1 and empty id; buildTree replaces the whole model after
	 * retrieval.
	 */
	protected void createTree(){
		// Create the JTree with an empty root node
	    DefaultMutableTreeNode node= new DefaultMutableTreeNode();
	    Usertreeobj uo= new Usertreeobj("","","",-1);
	    node.setUserObject(uo);
	    
		treemodel=new Treemodel(node);
		hovtree = new JTree(node);
		hovtree.setRootVisible(true);
		hovtree.addKeyListener(new TreeKeyListener());
		hovtree.setCellRenderer(new HovtreeCellRender());
		hovtree.addMouseListener(new TreeClickListener());
		hovtree.addTreeSelectionListener(new TreeselectHandler());
	}
	class TreeKeyListener implements KeyListener{
		public void keyTyped(KeyEvent event) {
		}
		/**
		 * Space toggles the check flag of the highlighted node, not of every node in a multi-path
		 * selection.
		 */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_SPACE) {
				TreePath path = hovtree.getSelectionPath();
				if(path != null) {//选中节点
					// Get the last user object in the selected path
					DefaultMutableTreeNode lastNode= (DefaultMutableTreeNode)path.getLastPathComponent();
					Usertreeobj lastDat = (Usertreeobj) lastNode.getUserObject();
					switchSelected(path,!lastDat.isSelected());
				}
			}
		}
		public void keyReleased(KeyEvent event) {
		}
	}
	protected class Treemodel extends DefaultTreeModel{
		public Treemodel(TreeNode node){
			super(node);
		}		
	}
	/**
	 * Selecting the root path fires TreeselectHandler, which fills the child table with the root's
	 * children; the checks under the root are then cleared before the first level is expanded.
	 */
	protected void on_retrieved() {
		// 检索恢复后的事件
		buildCache();
		buildTree();
		TreePath rootpath=new TreePath(new Object[]{hovtree.getModel().getRoot()});
		hovtree.setSelectionPath(rootpath);
		setChildrenSelected(getRootnode(),false);
		bindInit();
		hovtree.treeDidChange();
		expandFirstlevel();
	}
	/**
	 * Rows must come in depth-first order, each after its parent. Example: A, B(pid A), C(pid B),
	 * D(pid A): after C the stack is A,B,C; for D, C and B are popped, A matches, D goes under A
	 * and the stack becomes A,D.
	 */
	protected void buildTree(){
		DefaultMutableTreeNode node= new DefaultMutableTreeNode();
		node.setUserObject(new Usertreeobj("","","",-1));
		treemodel=new Treemodel(node);

		Stack<DefaultMutableTreeNode> stk= new Stack<DefaultMutableTreeNode>();
		for(int i=0;i<tablemodel.getRowCount();i++){
			String id=tablemodel.getItemValue(i,getTreenodeidcolname());
			String name=tablemodel.getItemValue(i,getTreenodecolname());
			String pid=tablemodel.getItemValue(i,getTreenodepidcolname());
			
			Usertreeobj uo= new Usertreeobj(id,name,pid,i);
			DefaultMutableTreeNode thisone=new DefaultMutableTreeNode();
			thisone.setUserObject(uo);

			// The first row takes over the root node's user object and its own new node is
			// dropped, so only the first row can be the root.
			if(stk.size()==0){
				node.setUserObject(uo);
				stk.push(node);
			}else{
				DefaultMutableTreeNode stknode=null;
				// Pops until the parent is on top. If no stacked node matches, the loop empties
				// the stack and stknode is left as the bottom node, so the row is attached there
				// and the bottom node goes back on the stack.
				while(!stk.isEmpty()){
					stknode=stk.peek();
					Usertreeobj stknodeuo=(Usertreeobj)stknode.getUserObject();
					if(stknodeuo.id.equals(pid)){
						break;
					}
					stk.pop();
				}
				if(stk.isEmpty()){
					stk.push(stknode);
				}
				// insertNodeInto adds the node and raises model events; the model is only attached
				// to hovtree at the end.
				treemodel.insertNodeInto(thisone,stknode,stknode.getChildCount());
				stk.push(thisone);
			}
		}
		
		// With zero rows the new root keeps the placeholder user object.
		hovtree.setModel(treemodel);
	}
	protected  abstract String getTreenodeidcolname();
	protected  abstract String getTreenodecolname();
	protected  abstract String getTreenodepidcolname();

	/**
	 * dbrow is the row index in tablemodel when buildTree ran, -1 for the placeholder root and 0
	 * when the three-argument constructor is used; toString gives the name the tree shows.
	 */
	protected class Usertreeobj{
		public String id,name,pid;
		public boolean selected;
		public int dbrow;
		
		public Usertreeobj(String id,String name,String pid){
			this.id=id;
			this.name=name;
			this.pid=pid;
		}
		public Usertreeobj(String id,String name,String pid,int dbrow){
			this.id=id;
			this.name=name;
			this.pid=pid;
			this.dbrow=dbrow;
		}
		public String toString(){
			return name;
		}
		public boolean isSelected(){
			return selected;
		}

	}
	/**
	 * Draws each row as a check box followed by a DefaultTreeCellRenderer label; both are shared
	 * by all rows and reset on every call.
	 */
	protected class HovtreeCellRender extends JPanel implements TreeCellRenderer{
		private static final long serialVersionUID = 1L;
		CCheckBox checkBox = new CCheckBox();
		DefaultTreeCellRenderer	treeRenderer = new DefaultTreeCellRenderer();
	    public HovtreeCellRender(){
	    	this.add(checkBox);
	    }	
		public Component getTreeCellRendererComponent(JTree tree, Object value,boolean selected, boolean expanded,boolean leaf, int row,boolean hasFocus) {
			this.setBackground(Color.WHITE);
			this.add(checkBox);
			// Find out which node we are rendering and get its text
			if (value instanceof DefaultMutableTreeNode){
				DefaultMutableTreeNode  node = (DefaultMutableTreeNode)value;
				Usertreeobj uo = (Usertreeobj)((DefaultMutableTreeNode)value).getUserObject();
				checkBox.setSelected(uo.isSelected());
				if(isSelectleafonly()&&node.getChildCount()!=0){//非叶子节点
					checkBox.setVisible(false);
				}else{
					checkBox.setVisible(true);
				}
				// DefaultTreeCellRenderer returns itself, so re-adding it each call keeps a single
				// label child.
				this.add(treeRenderer.getTreeCellRendererComponent(tree, uo.name, selected, expanded, leaf, row, hasFocus));
				// Clears the icon after configuring so no folder or leaf icon is drawn.
				treeRenderer.setIcon(null);				
				return this;
			}
			return null;
		}
		/**
		 * Width is the sum plus 25, height the taller of the two. Example: check box 20x20 and
		 * label 50x16 give 95x20.
		 */
		public Dimension getPreferredSize() {
			Dimension d_check = checkBox.getPreferredSize();
			Dimension d_tree  = treeRenderer.getPreferredSize();
			return new Dimension(d_check.width+ d_tree.width+25, (d_check.height<d_tree.height ?d_tree.height : d_check.height));
		}
		/**
		 * Centres the shorter part vertically. Example: check box 20 high, label 16 high gives
		 * y_tree=(20-16)/2=2; with the check box hidden the label starts at x=3 instead of after
		 * the box.
		 */
		public void doLayout() {
			Dimension d_check = checkBox.getPreferredSize();
			Dimension d_tree = treeRenderer.getPreferredSize();
			int y_check = 0;
			int y_tree = 0;//treeRenderer
			if (d_check.height < d_tree.height) {
				y_check = (d_tree.height - d_check.height) / 2;
			} else {
				y_tree = (d_check.height - d_tree.height) / 2;
			}
			if(checkBox.isVisible()){
				checkBox.setLocation(0, y_check);
				checkBox.setBounds(0, y_check, d_check.width, d_check.height);
	
				treeRenderer.setLocation(d_check.width, y_tree);
				treeRenderer.setBounds(d_check.width, y_tree, d_tree.width, d_tree.height);
			}else{
				checkBox.setLocation(0, y_check);
				checkBox.setBounds(0, y_check, d_check.width, d_check.height);
	
				treeRenderer.setLocation(d_check.width, y_tree);
				treeRenderer.setBounds(3, y_tree, d_tree.width, d_tree.height);
			}
		}
	}
	class TreeClickListener extends MouseAdapter{
		/**
		 * Toggles the check only when the click falls within 10 pixels of the row's left edge,
		 * where the check box is drawn. Example: row bounds x=40 toggles on clicks at x up to 50;
		 * clicks off any row give null bounds and are ignored.
		 */
		public void mouseClicked(MouseEvent me) {
			 TreePath tp = hovtree.getPathForLocation(me.getX(), me.getY());
			 BasicTreeUI ui=(BasicTreeUI)hovtree.getUI();
			Rectangle bounds=ui.getPathBounds(hovtree,tp);
			if(bounds==null){
				return;
			}

			if((me.getPoint().x)<=(bounds.x+10)){
				Usertreeobj uo = (Usertreeobj)((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject();
				switchSelected(tp,!uo.isSelected());
			}
		}
	}
	/**
	 * Writes the flag into every descendant, not pnode itself, and does not repaint; callers call
	 * treeDidChange. When selecting, if all direct children are leaves and isUniqueleaf is true,
	 * it stops after the first child, so of leaves L1, L2, L3 only L1 becomes checked.
	 */
	void setChildrenSelected(DefaultMutableTreeNode pnode,boolean selected){
		boolean pchildnodesonlyleaf=true;
		for(int i=0;i<pnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)pnode.getChildAt(i);
			if(childi.getChildCount()>0){
				pchildnodesonlyleaf=false;
			}
		}
		for(int i=0;i<pnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)pnode.getChildAt(i);
			Usertreeobj uoi=(Usertreeobj)childi.getUserObject();
			uoi.selected=selected;
			setChildrenSelected(childi,selected);		
			if(selected&&pchildnodesonlyleaf){
				if(isUniqueleaf()){
					return;
				}
			}		
		}
	}
	/**
	 * 增加select为true的记录至结果集
	 */
	protected void addResult(DefaultMutableTreeNode pnode,DBTableModel dst){
		for(int i=0;i<pnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)pnode.getChildAt(i);
			Usertreeobj uo=(Usertreeobj)childi.getUserObject();
			if(!isSelectleafonly()||childi.getChildCount()==0){
				if(uo.isSelected()) dst.getDataVector().add(tablemodel.getRecordThunk(uo.dbrow));
			}
			addResult(childi,dst);
		}
	}

	/**
	 * Keeps the dialog open when getResult gives null; otherwise it remembers the last focused
	 * column and closes with ok set.
	 */
	protected void onOk(){
		if(this.getResult()==null) return;
		this.savelastFocusCol(getClassname(), this.lastFocusCol);

		hovdialog.ok=true;
		hovdialog.dispose();
	}
	
	protected boolean autoSelect(){
		return true;
	}
	/**
	 * Suppresses a repeat search for unchanged text; empty text returns before this is updated, so
	 * retyping the previous text after clearing the box does not search again.
	 */
	private String lastSearchText="";
	protected void doSearch(){
		try{
			String searchText=textsearch.getText();
			if(searchText==null||searchText.length()==0){
				return;
			}
			if(lastSearchText.equals(searchText)){ //避免重复检索
				return;
			}	
			lastSearchText=searchText;
			DBTableModel searchdm=tablemodel.copyStruct();
			// Searches the cache built by buildCache over the id and name columns and fills
			// searchdm; no rows means no popup.
			Localdbcache.doSearch(cachename,searchdm,searchText,searchablecols,chinesecols,10,null);
			if(searchdm.getRowCount()==0) return;
			showSearchresult(searchdm);
		}finally{
			// Runs on every exit, including the early returns.
			hovdialog.setDefaultcursor();
		}
	}
	/**
	 * Uses treemodel's root, which matches hovtree only after buildTree; an unknown id gives a
	 * null path, and JTree clears the selection on null.
	 */
	public void localNodebyID(String id) {
		TreePath path=searchTreenodebyID((DefaultMutableTreeNode)treemodel.getRoot(),id);
		hovtree.setSelectionPath(path);
	}
	/**
	 * Depth-first pre-order search from topnode; the first node whose id matches wins, and null
	 * means no match.
	 */
	protected TreePath searchTreenodebyID(DefaultMutableTreeNode topnode,String findnodeid){
		DefaultMutableTreeNode currentnode=topnode;
		Usertreeobj uo=(Usertreeobj)currentnode.getUserObject();
		if(uo.id.equals(findnodeid)){
			return buildTreePath(currentnode);
		}
		for(int i=0;i<topnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)topnode.getChildAt(i);
			TreePath foundNode=searchTreenodebyID(childi,findnodeid);
			if(foundNode!=null){
				return foundNode;
			}
		}
		return null;
	}
	/**
	 * Walks the parent chain to the top, inserting at the front, so the path runs from the root
	 * down to node.
	 */
	private TreePath buildTreePath(DefaultMutableTreeNode node){
		Vector path=new Vector();
		DefaultMutableTreeNode current=node;
		while(true){
			path.insertElementAt(current,0);
			current=(DefaultMutableTreeNode)current.getParent();	
			if(current==null) break;
		}
		
		DefaultMutableTreeNode nodes[]= new DefaultMutableTreeNode[path.size()];
		for(int i=0;i<nodes.length;i++){
			nodes[i]=(DefaultMutableTreeNode)path.get(i);
		}
		return new TreePath(nodes);
	}
	/**
	 * Both the id and name columns are searchable, and the name column is also listed in
	 * chinesecols; a failure is logged and not rethrown, so retrieval still goes on.
	 */
	protected void buildCache(){
		cachename=getClassname();
		searchablecols=new HashMap<String,String>();
		searchablecols.put(getTreenodeidcolname(),getTreenodeidcolname());
		searchablecols.put(getTreenodecolname(),getTreenodecolname());

		chinesecols=new HashMap<String,String>();
		chinesecols.put(getTreenodecolname(),getTreenodecolname());

		try{
			Localdbcache.buildCache(cachename,tablemodel,searchablecols,chinesecols);
		}catch(Exception ex){
			logger.error("Error",ex);
		}		
	}
	public abstract String[] getColumns();
	

	/**
	 * Every insert or removal in the search box runs doSearch, including deletions.
	 */
	class SearchDocListener implements DocumentListener{
		public void insertUpdate(DocumentEvent e){
			doSearch();			
		}
		public void removeUpdate(DocumentEvent e) {
			doSearch();			
		}
		public void changedUpdate(DocumentEvent e) {
			doSearch();			
		}
	}
	public DBTableModel getMultiResult(){
		return getResult();
	}
	class HovQuerycond extends Querycond{
		public String getHovWheres(){
			return "";
		}
	}
	/**
	 *  选中指定节点,可自动选中连带的下级节点
	 * @param path
	 * @param newSelected
	 */
	protected void switchSelected(TreePath path,boolean newSelected){
		if(path ==null) return;
		DefaultMutableTreeNode lastNode= (DefaultMutableTreeNode)path.getLastPathComponent();
		if(isSelectleafonly()&&lastNode.getChildCount()>0){//非叶子不选
			return;
		}
		DefaultMutableTreeNode parentnode=(DefaultMutableTreeNode)lastNode.getParent();
		boolean sibilingnodesonlyleaf=true;
		for(int i=0;parentnode!=null&&i<parentnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)parentnode.getChildAt(i);
			if(childi.getChildCount()>0){
				sibilingnodesonlyleaf=false;
			}
		}
		Usertreeobj lastuo = (Usertreeobj)lastNode.getUserObject();
		lastuo.selected=newSelected;
		((DefaultTreeModel)hovtree.getModel()).nodeChanged(lastNode);
		setChildrenSelected(lastNode,newSelected);		
		if(newSelected&&sibilingnodesonlyleaf){//兄弟都为叶子则选中只能选一个
			if(isUniqueleaf()){
				for(int i=0;parentnode!=null&&i<parentnode.getChildCount();i++){
					DefaultMutableTreeNode childi=(DefaultMutableTreeNode)parentnode.getChildAt(i);
					if(childi==lastNode){ 
						continue;
					}
					Usertreeobj uoi=(Usertreeobj)childi.getUserObject();
					uoi.selected=false;
					setChildrenSelected(childi,false);
				}
			}
		}
		hovtree.treeDidChange();
		syncResult();

		// When settingtreevalue is set, the table selection is already the source of this change.
		if(settingtreevalue) return;//字表格为设置

		try{
			// updatingTree makes SelectionSyncTable.changeSelection skip pushing back into the
			// tree during this sync.
			updatingTree=true;
			syncSelectionToTable((DefaultMutableTreeNode)hovtree.getModel().getRoot());
		}finally{
			updatingTree=false;
		}

	}
	/**
	 * 树点选择后，左侧单击字表格加入该节点字节点
	 *
	 */
	protected class TreeselectHandler implements TreeSelectionListener{
		public void valueChanged(TreeSelectionEvent e) {
			if(settingtreevalue) return;
			TreePath path=hovtree.getSelectionPath();
			if(path==null) return;
			DefaultMutableTreeNode lastNode= (DefaultMutableTreeNode)path.getLastPathComponent();
			if(lastNode==null) return;
			String id=((Usertreeobj)lastNode.getUserObject()).id;
			// Cleared first so rows of the previous node do not remain.
			datadm.clearAll();
			for(int i=0;i<tablemodel.getRowCount();i++){
				String pid=tablemodel.getItemValue(i,getTreenodepidcolname());
				if(pid.equals(id)){
					int newrow=datadm.getRowCount();
					datadm.appendRow();
					datadm.bindDbmodel(newrow,tablemodel,i);
				}
			}
			tabledata.tableChanged(new TableModelEvent(datadm));
			try{
				updatingTree=true;
				syncSelectionToTable((DefaultMutableTreeNode)hovtree.getModel().getRoot());
			}finally{
				updatingTree=false;
			}
			hovtree.expandPath(path);			
		}
	}
	/**
	 * True while the tree writes the child-table selection; SelectionSyncTable then skips the
	 * table-to-tree push.
	 */
	boolean updatingTree=false;
	/**
	 * 递归同步树和表格选中状态
	 * @param pnode
	 */
	void syncSelectionToTable(DefaultMutableTreeNode pnode){
		Usertreeobj uo=(Usertreeobj)pnode.getUserObject();
		ListSelectionModel lsm=tabledata.getSelectionModel();
		int currow=this.datadm.searchColumnvalue(getTreenodeidcolname(),uo.id);
		if(currow>=0){
			if(uo.isSelected()){
				lsm.addSelectionInterval(currow,currow);
			}else{
				lsm.removeSelectionInterval(currow,currow);
			}
		}			
		for(int i=0;i<pnode.getChildCount();i++){
			syncSelectionToTable((DefaultMutableTreeNode)pnode.getChildAt(i));			
		}
	}
	/**
	 * After the normal selection change, copies the selection of every row into the tree, with
	 * settingtreevalue set so switchSelected does not copy it back.
	 */
	class SelectionSyncTable extends CEditableTable{
		public SelectionSyncTable(TableModel tabledata) {
			super(tabledata);
		}
		public void changeSelection(int rowIndex, int columnIndex,boolean toggle, boolean extend) {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
			if(updatingTree) return;
			try{
				settingtreevalue=true;
				syncTableToTree();
			}finally{
				settingtreevalue=false;
			}
		}		
	}
	/**
	 * 字表格选中后，自动选中树 相应节点
	 *
	 */
	void syncTableToTree(){
		for(int i=0;i<datadm.getRowCount();i++){
			boolean selected=tabledata.getSelectionModel().isSelectedIndex(i);
			String nodeid=datadm.getItemValue(i,getTreenodeidcolname());
			TreePath nodepath=searchTreenodebyID((DefaultMutableTreeNode)treemodel.getRoot(),nodeid);
			switchSelected(nodepath,selected);
		}
	}
	/**
	 * 将所有选中记录从树 生成表格
	 *
	 */
	protected void syncResult(){
		resultdm.clearAll();
		syncResult((DefaultMutableTreeNode)hovtree.getModel().getRoot());
		tableresult.tableChanged(new TableModelEvent(resultdm));
	}
	/**
	 * 将所有选中记录从树 生成表格
	 *
	 */
	protected void syncResult(DefaultMutableTreeNode pnode){
		Usertreeobj uo=(Usertreeobj)pnode.getUserObject();
		if(!isSelectleafonly()||pnode.getChildCount()==0){
			if(uo.isSelected()){
				int dbrow=tablemodel.searchColumnvalue(getTreenodeidcolname(),uo.id);
				if(dbrow>=0){
					int newrow=resultdm.getRowCount();
					resultdm.appendRow();
					resultdm.bindDbmodel(newrow,tablemodel,dbrow);
				}
			}
		}
		for(int i=0;i<pnode.getChildCount();i++){
			syncResult((DefaultMutableTreeNode)pnode.getChildAt(i));			
		}
	}
	/**
	 * 返回树跟节点
	 */
	protected DefaultMutableTreeNode getRootnode(){
		return (DefaultMutableTreeNode)hovtree.getModel().getRoot();
	}
	/**
	 * 从结果表格去除已选择记录
	 *
	 */
	protected void removefromResult(){
		try{
			updatingTree=true;
			this.settingtreevalue=true;
			int[] selectedrows=this.tableresult.getSelectedRows();
			if(selectedrows==null||selectedrows.length==0){
	        	CMessageDialog.warnMessage(hovdialog,"提示","先点击选中记录再删除");
	        	return;
			}
			DefaultTreeModel gtm =(DefaultTreeModel) hovtree.getModel();
			for(int i=0;i<selectedrows.length;i++){
				int selectedi=selectedrows[i];
				resultdm.getRecordThunk(selectedi).setDbdeleted(1);
				String id=resultdm.getItemValue(selectedi,getTreenodeidcolname());
				TreePath nodepath=this.searchTreenodebyID(getRootnode(),id);
				DefaultMutableTreeNode node=(DefaultMutableTreeNode)nodepath.getLastPathComponent();
				Usertreeobj uo = (Usertreeobj)node.getUserObject();
				uo.selected=false;
				gtm.nodeChanged(node);
				int dbrow=this.datadm.searchColumnvalue(getTreenodeidcolname(),id);
				if(dbrow>=0){
					tabledata.getSelectionModel().removeSelectionInterval(dbrow,dbrow);
				}
			}
			resultdm.clearDeleted();
			tableresult.tableChanged(new TableModelEvent(resultdm));
			
		}finally{
			updatingTree=false;
			this.settingtreevalue=false;
		}
	}
	
    /**
	 * 返回已选择的结果集
	 * @return 结果表格
	 */
    public DBTableModel getResult(){	
		return this.resultdm;
	}
    /**
     * 该数只能选中一个
     */
    protected boolean isUniqueleaf(){
    	return false;
    }
    /**
     * 只能选中叶子节点
     */
    protected boolean isSelectleafonly(){
    	return false;
    }
    /**
     * Leaves come in pre-order; a root with no children counts as a leaf.
     */
    protected Vector<DefaultMutableTreeNode> getAllLeafnode(){
    	Vector<DefaultMutableTreeNode> v=new Vector<DefaultMutableTreeNode>();
    	collectLeafNodes(getRootnode(),v);
    	return v;
    }
    /**
     * 收集所有的叶子
     * @param pnode
     * @param available
     */
    private void collectLeafNodes(DefaultMutableTreeNode pnode,Vector<DefaultMutableTreeNode> available){
    	if(pnode.getChildCount()==0){
    		available.add(pnode);
    	}
    	for(int i=0;i<pnode.getChildCount();i++){
    		DefaultMutableTreeNode childi=(DefaultMutableTreeNode)pnode.getChildAt(i);
    		collectLeafNodes(childi,available);
    	}
    }
	/**
	 * 判断有无已经被选择的节点
	 * @param pnode
	 */
    protected boolean existsSelect(DefaultMutableTreeNode pnode){
    	Usertreeobj uo=(Usertreeobj)pnode.getUserObject();
    	if(uo.selected) return true;
		for(int i=0;i<pnode.getChildCount();i++){
			DefaultMutableTreeNode childi=(DefaultMutableTreeNode)pnode.getChildAt(i);
			if(existsSelect(childi)){
				return true;
			}
		}
		return false;
    }
    private HovtreesearchPopup searchPopup;

    /**
     * The popup is created once and reused; it opens at 100,30 from the search box's top-left in
     * screen coordinates and lists each hit's id with its full path name.
     */
    protected void showSearchresult(DBTableModel searchdm){
    	Point p=new Point(100,30);
    	SwingUtilities.convertPointToScreen(p,textsearch);
    	if(searchPopup==null){
    		searchPopup=new HovtreesearchPopup(this);
    		searchPopup.packPopup();
    	}
    	DBTableModel mydm=searchPopup.getDbmodel();
    	mydm.clearAll();
    	for(int i=0;i<searchdm.getRowCount();i++){
    		String id=searchdm.getItemValue(i,this.getTreenodeidcolname());
    		String fullname=getFullname(id);
    		int rowi=mydm.getRowCount();
    		mydm.appendRow();
    		mydm.setItemValue(rowi,"id",id);
    		mydm.setItemValue(rowi,"fullname",fullname);
    	}
    	searchPopup.dataChanged();
    	searchPopup.showPopup(p.x, p.y ,textsearch, Clientframe.getClientframe()) ;
    	int popupcloseinfo=3;
    }
    /**
     * Follows parent ids upward until an id is not found in tablemodel, then joins the names root
     * first with "-". Example: C(pid B), B(pid A), A(pid not present) gives "A-B-C"; an unknown id
     * gives "". The pid chain must reach a missing id for the loop to end.
     */
    protected String getFullname(String id){
    	Stack stk=new Stack();
    	
    	while(true){
    		int dbrow=tablemodel.searchColumnvalue(getTreenodeidcolname(),id);
    		if(dbrow<0){
    			break;
    		}
    		String fullname=tablemodel.getItemValue(dbrow,getTreenodecolname());
    		stk.push(fullname);
    		id=tablemodel.getItemValue(dbrow,getTreenodepidcolname());
    	}
		StringBuffer fullname=new StringBuffer();
    	while(!stk.isEmpty()){
    		if(fullname.length()>0){
    			fullname.append("-");
    		}
    		fullname.append((String)stk.pop());
    	}
    	return fullname.toString();    	
    }
    /**
     * Expands each direct child of the root so the second level below the root is shown.
     */
    protected void expandFirstlevel(){
	    DefaultMutableTreeNode rootnode=getRootnode();
	    DefaultMutableTreeNode[] path=new DefaultMutableTreeNode[2];
	    path[0]=rootnode;
	    for(int i=0;i<rootnode.getChildCount();i++){
	    	DefaultMutableTreeNode sub=(DefaultMutableTreeNode)rootnode.getChildAt(i);
	    	path[1]=sub;
	    	TreePath pathi=new TreePath(path);
	    	hovtree.expandPath(pathi);
	    }
	    
    }
}
