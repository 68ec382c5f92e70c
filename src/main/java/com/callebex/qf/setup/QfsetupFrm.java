/*
 * Hosts the Swing internal frame for designing the approval flows of one function. A tree on the
 * left lists each flow with its child entries: custom data items, nodes with their actions and
 * authorizations, and disabled commands. Selecting an entry swaps a matching setup pane into the
 * scroll pane on the right. setQfinstance must run first, because it sets opid and builds
 * treeModel, which most methods here dereference. currentQf and currentPane are the shared state;
 * tree selection, the toolbar and the F9 key all go through confirmLeave, showPane and saveQf,
 * while the setup panes call back through the QfsetupIF methods to add, refresh or remove tree
 * entries.
 */
package com.callebex.qf.setup;

import com.google.gson.Gson;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.np.gui.ste.COpframe;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.MdeGeneralTool;
import com.callebex.np.util.SendHelper;
import com.callebex.qf.common.Opqfs;
import com.callebex.qf.common.Qf;
import com.callebex.qf.common.QfEngineer;
import com.callebex.qf.common.Qfdata;
import com.callebex.qf.common.Qfdisablecommand;
import com.callebex.qf.common.QfexprHelper;
import com.callebex.qf.common.Qfinstance;
import com.callebex.qf.common.Qfnode;
import com.callebex.qf.common.QfnodeAction;
import com.callebex.qf.common.QfnodeAuth;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * 流程设计
 */
public class QfsetupFrm extends COpframe implements QfsetupIF {
	private JSplitPane splitPane;
	/**
	 * Default function id, overwritten by setQfinstance before any flow is downloaded.
	 */
	String opid = "3";
	String flowTitle = "功能的流程。";
	/**
	 * Only newQf appends here; currentIndex points at the last appended flow and is set to -1
	 * after a deletion.
	 */
	Vector<Qf> qfs = new Vector<Qf>(); //流程列表
	JTree tree = new JTree();
	/**
	 * The flow whose pane is showing; null until a selection or newQf, and reset to null after a
	 * deletion.
	 */
	Qf currentQf = null;
	int currentIndex = 0;
	private JScrollPane contentScroll;
	private DefaultTreeModel treeModel;
	/**
	 * Last pane passed through showPane; it is asked to confirm before being replaced or before a
	 * save.
	 */
	SetuppaneBase currentPane;
	/**
	 * Supplies the function id and the master and detail data models that testFlow and
	 * getDataitemdefdm read.
	 */
	Qfinstance qfinst = null;
	Category logger = Category.getInstance(QfsetupFrm.class);
	
	
	
	/**
	 * Builds the frame, the tree listener and the F9 binding; the tree gets its flow model only
	 * later, in setQfinstance.
	 */
	public QfsetupFrm()
	{
		super("流程设置");
		
		this.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		
		initLayout();
		
		addTreeListener();
		
		bindSaveKey();
	}
	
	public Qfinstance getQfinstance()
	{
		return qfinst;
	}
	
	/**
	 * Each call downloads the flows again and replaces the whole tree model.
	 */
	public void setQfinstance(Qfinstance sc)
	{
		this.qfinst = sc;
		this.opid = sc.getOpid();
		loadTree();
	}
	
	/**
	 *  监听树选择事件
	 */
	
	void addTreeListener()
	{
		tree.addTreeSelectionListener(new TreeSelectionHandler());
	}
	
	/**
	 * The updating flag stops re-entry: each branch calls tree.setSelectionPath, which can fire
	 * valueChanged again, and while updating is true that nested event returns at once instead of
	 * building another pane.
	 */
	class TreeSelectionHandler implements TreeSelectionListener
	{
		boolean updating = false;
		
	public void valueChanged(TreeSelectionEvent e)
	{
		TreePath path = e.getPath();
		
		DefaultMutableTreeNode treenode = (DefaultMutableTreeNode)path.getLastPathComponent();
		
		// The root only carries the title text, so selecting it does nothing.
		if (treenode.getParent() == null)
		{
			return; //不需要处理
		}
		
		if (updating)
		{
			return;
		}
		
		
		Object userObj = treenode.getUserObject();
		
		// Each branch walks up from the selected entry to the owning Qf, because confirmLeave
		// needs it: flows sit directly under the root, nodes, data items and disabled commands one
		// level below, actions and authorizations two levels below.
		if (userObj instanceof Qf) //如果是流程，显示流程信息
		{
			Qf qf = (Qf)userObj;
			// If leaving means saving the previously edited flow and that save fails, the event
			// ends here and the old pane stays.
			if (!confirmLeave(qf))
				return;
			currentQf = qf;
			Qfsetuppane qfpaenl = new Qfsetuppane(currentQf,qfinst,QfsetupFrm.this);
			this.updating = true;
			showPane(qfpaenl);
			tree.setSelectionPath(path);
			this.updating = false;
		}else if (userObj instanceof Qfnode) //如果是结点，显示结点信息
		{
			DefaultMutableTreeNode parentTreenode = (DefaultMutableTreeNode)treenode.getParent();
			Qf qf = (Qf)parentTreenode.getUserObject();
			if (!confirmLeave(qf))
				return;			
			Qfnode qfnode = (Qfnode)userObj;
			currentQf = qf;			
			QfnodesetupPane nodepanel = new QfnodesetupPane(currentQf,qfnode,QfsetupFrm.this);
			this.updating = true;
			showPane(nodepanel);
			tree.setSelectionPath(path);
			this.updating = false;
		}else if (userObj instanceof QfnodeAction) //如果是结点，显示结点信息
		{
			// An action entry shows the pane of its parent node, not a pane of its own.
			DefaultMutableTreeNode pNode = (DefaultMutableTreeNode)treenode.getParent();
			Qfnode qfnode = (Qfnode)pNode.getUserObject();
			DefaultMutableTreeNode ppNode = (DefaultMutableTreeNode)pNode.getParent();
			Qf qf = (Qf)ppNode.getUserObject();
			if (!confirmLeave(qf))
				return;			
			
			currentQf = qf;			
			QfnodesetupPane nodepanel = new QfnodesetupPane(currentQf,qfnode,QfsetupFrm.this);
			this.updating = true;
			showPane(nodepanel);
			tree.setSelectionPath(path);
			this.updating = false;
		}else if (userObj instanceof QfnodeAuth) //结点授权
		{
			QfnodeAuth qfauth = (QfnodeAuth)userObj;
			DefaultMutableTreeNode nodetreenode = (DefaultMutableTreeNode)treenode.getParent();
			if (nodetreenode == null)
				return;
			Qfnode node = (Qfnode)nodetreenode.getUserObject();
			DefaultMutableTreeNode pNode = (DefaultMutableTreeNode)nodetreenode.getParent();
			if (pNode == null)
				return;
			Qf qf = (Qf)pNode.getUserObject();
			
			if (!confirmLeave(qf))
				return;						
			currentQf = qf;			
			// This branch sets the viewport directly instead of calling showPane, so currentPane
			// is neither asked to confirm nor replaced.
			this.updating = true;
			QfAuthsetuppane panel = new QfAuthsetuppane(qf,node,QfsetupFrm.this);
			contentScroll.setViewportView(panel);
			tree.setSelectionPath(path);
			this.updating = false;
		}else if (userObj instanceof Qfdata.QfdataNode) //自定义数据项
		{
			DefaultMutableTreeNode ppNode = (DefaultMutableTreeNode)treenode.getParent();
			Qf qf = (Qf)ppNode.getUserObject();
			if (!confirmLeave(qf))
				return;						
			currentQf = qf;			
			this.updating = true;
			QfdatasetupPane panel = new QfdatasetupPane(currentQf,QfsetupFrm.this);
			
			showPane(panel);
			// Here the guard is cleared before the path is selected again, and the path is found
			// by looking up the data node's user object.
			this.updating = false;
			selectTreePath(userObj); //自定义数据项
		}
		else if (userObj instanceof Qfdisablecommand.QfDisablecommandNode) 
		{
			DefaultMutableTreeNode ppNode = (DefaultMutableTreeNode)treenode.getParent();
			Qf qf = (Qf)ppNode.getUserObject();
			if (!confirmLeave(qf))
				return;						
			currentQf = qf;			
			this.updating = true;
			QfdisablecommandPane panel = new QfdisablecommandPane(currentQf,QfsetupFrm.this);
			
			showPane(panel);
			this.updating = false;
			selectTreePath(userObj);
		}		
	}
	}
	/**
	 * Returns true without saving when there is no current flow, when theQf is the same object, or
	 * when the current flow is unmodified; otherwise the result of saving it. For example, editing
	 * flow A and then clicking a node of flow B saves A first.
	 */
	boolean confirmLeave(Qf theQf)
	{
		if (currentQf == null)
			return true;
		if (currentQf == theQf)
			return true;
		if (currentQf.isModified() == false)
			return true;
		if (saveQf(currentQf) == false)
			return false;
		return true;		
	}
	
	
	/**
	 * 初始化view
	 */
	void initLayout()
	{
		Container cp = this.getContentPane();
		this.setLayout(new BorderLayout());
		
		// The button bar goes north and the split pane fills the centre.
		Box bbpanel = new ButtonBar();
		this.add(bbpanel,BorderLayout.NORTH);
		
		Component splitPane = this.createSplitPane();
		this.add(splitPane,BorderLayout.CENTER);

	}
	
	
	/**
	 * 加载流程树
	 */
	void loadTree()
	{
		// On a download error only a message is shown and the previous tree model stays in place;
		// otherwise each flow builds its own subtree.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		this.flowTitle = "功能"+qfinst.getOpid()+"的审批流程";
		root.setUserObject(flowTitle);
		
		ClientRequest req = new ClientRequest("qf:下载功能所有的流程");
		Opqfs opqfs;
		try
		{
			opqfs = QfEngineer.downloadOpqfsDesignmode(this.opid);
		}catch (Exception e)
		{
			errorMessage("错误",e.getMessage());
			return;
		}
		for(Qf qf : opqfs.getQfs())
		{
			DefaultMutableTreeNode qfnode = qf.createTreenode();
			root.add(qfnode);
		}
		
		treeModel = new DefaultTreeModel(root);
		
		tree.setModel(treeModel);		
	}
	
	
	Component createSplitPane()
	{
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(200,600));
		splitPane.setLeftComponent(scrollPane);
		// This scroll pane is the single viewport that every setup pane replaces.
		contentScroll = new JScrollPane();
		contentScroll.setPreferredSize(new Dimension(600,600));
		splitPane.setRightComponent(contentScroll);
		
		
		return splitPane;
	}
	
	
	/**
	 * 上方的按钮条
	 *
	 */
	
	class ButtonBar extends Box
	{
		public ButtonBar()
		{
			super(BoxLayout.X_AXIS);
			
			this.add(new JButton(new AbstractAction("新增流程"){
				public void actionPerformed(ActionEvent e) {
					newQf();
				}
			}));
			
			this.add(new JButton(new AbstractAction("保存流程F9"){
				public void actionPerformed(ActionEvent e) {
					// Saving needs a selected flow; with none the button does nothing.
					if (currentQf == null)
						return;					
					saveQf(currentQf);
				}
				
			}));
			this.add(Box.createHorizontalStrut(30));	
			this.add(new JButton(new AbstractAction("检查流程"){
				public void actionPerformed(ActionEvent e) {
					testFlow();
				}
			}));	
			this.add(Box.createHorizontalStrut(330));	
			
			this.add(new JButton(new AbstractAction("删除流程"){
				public void actionPerformed(ActionEvent e) {
					if (currentQf == null)
					{
						return;
					}
					{						
						// The confirmation names the flow by name and pid before the delete
						// request is sent.
						StringBuffer sb = new StringBuffer();
						sb.append("确定要不可恢复地删除流程\"");
						sb.append(currentQf.getPname()).append("\"(").append(currentQf.getPid()).append(")");
						sb.append("吗?");
						if (!YesnoDialog.yesno("删除警告", sb.toString()))
							return;
					}
					if (deleteQf(currentQf) == false)
						return;
				}
				
			}));	
			
	
		}
	}
	
	/**
	 * 新增流程
	 *
	 */
	
	public void newQf()
	{
		// The new flow exists only on the client until saved; it gets default handling types and
		// use status "1", is appended as the last child of the root, and its pane is shown before
		// its tree entry is selected.
		currentQf = new Qf();
		currentQf.setOpid(this.opid);
		currentQf.setPname("输入新流程名称");
		currentQf.setFailtreatetype("事件");
		currentQf.setSuccesstreatetype("事件");
		currentQf.setUsestatus("1");
		qfs.add(currentQf);
		currentIndex = qfs.size()-1;
		
		//加树
		DefaultMutableTreeNode node = currentQf.createTreenode();
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
		int count = root.getChildCount();		
		treeModel.insertNodeInto(node, root, count);		
		
		Qfsetuppane setuppane = new Qfsetuppane(currentQf, qfinst,this);
		showPane(setuppane);
		selectTreePath(currentQf);
	}
	
	/**
	 * 检查流程
	 */
	void testFlow()
	{
		// Checks run in order and stop at the first failure with a message: a flow is chosen, the
		// function has rows loaded, the message column exists when sndmsgflag is "1", custom data
		// items calculate, node expressions evaluate, each node has an authorization, and the
		// server check passes.
		if (currentQf == null)
		{
			warnMessage("提示","选择一个流程。");
			return;
		}
		
		// The expressions are evaluated against the function's loaded data, so at least one row is
		// required.
		if (this.qfinst.getOpdm().getRowCount() == 0)
		{
			warnMessage("提示","请用功能查询数据再打开流程测试。没有数据无法测试。");
			return;
		}
				
		// Binds the flow under test to the instance, so calcDataitem and the expression helper
		// read it.
		qfinst.setQf(currentQf);
		
		if (currentQf.getSndmsgflag().equals("1"))
		{
			String sndmsgcolname = currentQf.getSndmsgcolname();
			if (qfinst.getOpdm().getDBColumnDisplayInfo(sndmsgcolname) == null)
			{
				warnMessage("提示","原功能没有定义列\"" + sndmsgcolname+"\"，审批结果无法用社区消息通知。");
				return;
			}
		}
		
		try{
			com.callebex.qf.common.QfEngineer.calcDataitem(qfinst);		
		}catch (Exception e)
		{
			logger.error("Error",e);
			this.errorMessage("错误","自定义数据项sql错误:"+e.getMessage());
			return;
		}
		QfexprHelper helper = new QfexprHelper();
		helper.setQfinst(qfinst);
		for(Qfnode node : currentQf.getNodes())
		{
			String exp = node.getEntrycond().trim();
			if (exp.length() > 0)
			{
				try{
					// Each expression is evaluated with the fixed arguments 0 and {0}; any
					// exception is reported against that node, which is then selected in the tree.
					helper.calcExpr(0,new int[]{0},exp);
				}catch (Exception e)
				{
					logger.error("error",e);
					
					this.errorMessage("结点入口表达式错误", "结点"+node.toString()+"表达式错误" + e.getMessage());
					selectTreePath(node);
				
					return;
				}
			
				// The description expression is only checked when the entry condition is
				// non-empty, since it sits inside that branch.
				exp = node.getEntrydesc().trim();
				if (exp.length() > 0)
				try{
					helper.calcExpr(0,new int[]{0},exp);
				}catch (Exception e)
				{
					this.errorMessage("结点摘要表达式错误", "结点"+node.toString()+"摘要表达式错误" + e.getMessage());
					selectTreePath(node);
					return;
				}
			}
			
			// The authorization check runs for every node, whether or not it has expressions.
			if (node.getAuths().size() == 0)
			{
				this.errorMessage("没有定义授权","结点"+node.toString()+"没有授权，必须进行人员或角色授权");
				selectTreePath(node);
				return;
			}
		}
		
		// The server check receives the flow as JSON plus the function's table name; a reply not
		// starting with "+OK" becomes an exception whose message is shown to the user.
		ClientRequest req = new ClientRequest("qf:testrollbackapprovewheres");
		Gson gson = new Gson();
		String json = gson.toJson(currentQf);
		req.addCommand(new StringCommand(json));	
		ParamCommand pmd = new ParamCommand();
		req.addCommand(pmd);
		pmd.addParam("optablename", this.qfinst.getOptablename());
		
		ServerResponse resp;
		try{
			resp = SendHelper.sendRequest(req);
			if (!resp.getCommand().startsWith("+OK"))
			{
				throw new Exception(resp.getCommand());
			}
		}catch (Exception e)
		{
			Category.getInstance(QfsetupFrm.class).error("error",e);
			this.errorMessage("撤消无需审批条件错误",e.getMessage());
			return;
		}
		
		this.infoMessage("检查完毕", "检查完毕");
		
	}
	
	/**
	 * 流程修改后，刷新树中该流程的结点
	 */
	public void Qfupdated(Qf qf)
	{
		//找到树的结点
		DefaultMutableTreeNode treenode = this.findNode(qf);
		// nodeChanged only refreshes the flow's own label; its children are left as they are.
		treeModel.nodeChanged(treenode);
	}
	
	DefaultMutableTreeNode findNode(Object obj)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
		return findNode(root,obj);
	}
	
	/**
	 * 查找树结点
	 * @param root
	 * @param obj
	 * @return
	 */
	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode root,Object obj)
	{
		// Depth-first search comparing user objects with ==, not equals, so a deserialized copy of
		// a flow does not match; returns the first match or null.
		if (root.getUserObject() == obj)
			return root;
		for(int i = 0; i < root.getChildCount(); i++)
		{
			DefaultMutableTreeNode ctn = (DefaultMutableTreeNode)root.getChildAt(i);
			ctn = this.findNode(ctn, obj);
			if (ctn != null)
				return ctn;
		}
		return null;
	}
	
	
	/**
	 * 新增结点
	 */
	
	public void newNode(Qf qf)
	{
		Qfnode newNode = new Qfnode();
		// The level is the node count plus one, so with three nodes the new one gets level 4.
		newNode.setLevelid(qf.getNodes().size()+1);
		newNode.setUseflag("1");
		qf.addNode(newNode);
		
		//在树中增加
		DefaultMutableTreeNode ctn = findNode(currentQf);
		// 自定义数据项在第0位，新结点排在最后一个结点之后、禁用命令之前
		int insertIndex = this.currentQf.getNodes().size();
		// Worked case: with two nodes at tree indices 1 and 2, addNode makes the count 3, so the
		// entry is inserted at index 3, after the last node and before the disabled-command entry.
		MutableTreeNode nodetreenode = newNode.createTreenode();
		treeModel.insertNodeInto(nodetreenode, ctn, insertIndex);
						
		QfnodesetupPane setuppane = new QfnodesetupPane(qf,newNode,this);
		showPane(setuppane);
		
		selectTreePath(newNode);
	}
	
	
	public void nodeUpdated(Qf qf,Qfnode thenode,boolean levelchanged)
	{
		DefaultMutableTreeNode treenode = this.findNode(qf);
		if (treenode == null)
			return;
		

		// Every node child is taken out, sorted by level and put back from index 1; i-- is needed
		// because each removal shifts later children left. Example: [data, level 2, level 1,
		// command] becomes [data, level 1, level 2, command]; nodes with equal levels keep their
		// order because the sort is stable.
		if (levelchanged)
		{
			//结点的级别改变了，树要重新排序，结点在自定义数据项之后、禁用命令之前
			Vector<DefaultMutableTreeNode> nodes = new Vector<DefaultMutableTreeNode>();
			for(int i = 0; i < treenode.getChildCount(); i++)
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)treenode.getChildAt(i);
				if (child.getUserObject() instanceof Qfnode)
				{
					nodes.add(child);
					treeModel.removeNodeFromParent(child);
					i--;
				}
			}
			
			//重新排序
			Collections.sort(nodes,new LevelComparator());
			int index=1;
			for(DefaultMutableTreeNode child : nodes)
			{
				treeModel.insertNodeInto(child, treenode, index++);
			}
		}

		this.selectTreePath(thenode);
	}
	
	/**
	 * Orders node tree entries by ascending levelid; both arguments must hold a Qfnode user object
	 * or the casts fail.
	 */
	class LevelComparator implements Comparator
	{

		public int compareLevel(DefaultMutableTreeNode t1, DefaultMutableTreeNode t2)
		{
			Qfnode n1 = (Qfnode)t1.getUserObject();
			Qfnode n2 = (Qfnode)t2.getUserObject();
			if (n1.getLevelid() < n2.getLevelid())
				return -1;
			if (n1.getLevelid() > n2.getLevelid())
				return 1;
			return 0;
		}

		public int compare(Object o1, Object o2) {
			return compareLevel((DefaultMutableTreeNode)o1,(DefaultMutableTreeNode)o2);
		}
		
	}
	
	
	/**
	 * Pushes the entry and its ancestors, then pops them so the path runs from the root down;
	 * nothing happens if the object is not in the tree.
	 */
	void selectTreePath(Object obj)
	{
		System.out.println("selectTreepath "+obj);
		DefaultMutableTreeNode treenode = this.findNode(obj);
		if (treenode == null)
			return;
		Stack stack = new Stack();
		DefaultMutableTreeNode t = treenode;
		do{
			stack.push(t);
			t = (DefaultMutableTreeNode)t.getParent();
		}while(t != null);
		DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[stack.size()];
		for(int i = 0; i < nodes.length; i++)
		{
			nodes[i] = (DefaultMutableTreeNode)stack.pop();
		}
		TreePath path = new TreePath(nodes);
		this.tree.setSelectionPath(path);
		
	}
	
	/**
	 * The outgoing pane can veto the switch through doConfirm, in which case the new pane is
	 * dropped and the old one stays.
	 */
	void showPane(SetuppaneBase pane)
	{
		if (this.currentPane != null)
		{
			if (!this.currentPane.doConfirm())
				return;
		}
		this.currentPane = pane;
		contentScroll.setViewportView(pane);
	}
	
	
	
	/**
	 * Used by the F9 binding and deleteNode; returns false when no flow is selected.
	 */
	public boolean doSave()
	{
		if (currentQf == null)
		{
			return false;
		}
		return saveQf(currentQf);
	}
	
	
	
	/**
	 * The current pane confirms first, then the flow is sent as JSON; the reply's second command
	 * holds the saved flow's JSON. The old branch is removed and a fresh one built from the reply
	 * is inserted at root index 0, so a saved flow moves to the top and currentQf becomes the
	 * deserialized object.
	 */
	private boolean saveQf(Qf theQf)
	{
		if (this.currentPane != null)
		{
			if (!currentPane.doConfirm())
				return false;
		}
		ClientRequest request = new ClientRequest("qf:保存流程");
		Gson gson = new Gson();
		String json = gson.toJson(theQf);		
		request.addCommand(new StringCommand(json));		
				
		try
		{
			ServerResponse resp = SendHelper.sendRequest(request);
			if (!resp.getCommand().startsWith("+OK"))
				throw new Exception(resp.getCommand());
			
			json = ((StringCommand)resp.commandAt(1)).getString();
			Qf newQf = gson.fromJson(json, Qf.class);
			DefaultMutableTreeNode node = this.findNode(currentQf);
			if (node != null)
			{
				treeModel.removeNodeFromParent(node);
			}
			currentQf = newQf;
			//加结点
			node = currentQf.createTreenode();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
			treeModel.insertNodeInto(node, root, 0);
			selectTreePath(currentQf);
		}catch (Exception e)
		{
			Category.getInstance(QfsetupFrm.class).error("error",e);
			this.errorMessage("错误",e.getMessage());
			return false;
		}
		this.infoMessage("保存成功", "流程保存成功，必须关闭功能重新运行功能，新流程才生效。" +
				"同一个功能如果有一个流程定义了核算单元，该功能所有的流程都必须定义核算单元，" +
				"否则不定义核算单元的流程不生效。");
		return true;
	}
	
	/**
	 * The tree entry is removed only after the server answers "+OK"; afterwards no flow is
	 * current, so the toolbar actions need a new selection.
	 */
	boolean deleteQf(Qf theQf)
	{
		ClientRequest request = new ClientRequest("qf:删除流程");		
		
		ParamCommand paramCmd = new ParamCommand();
		paramCmd.addParam("pid", theQf.getPid());
		request.addCommand(paramCmd);
		try
		{
			ServerResponse resp = SendHelper.sendRequest(request);
			if (!resp.getCommand().startsWith("+OK"))
				throw new Exception(resp.getCommand());
		}catch (Exception e)
		{
			this.errorMessage("错误",e.getMessage());
			return false;
		}
		DefaultMutableTreeNode node = findNode(theQf);		
		treeModel.removeNodeFromParent(node);
		currentIndex = -1;
		currentQf = null;
		return true;
	}
	
	
	/**
	 * 绑定保存键F9
	 *
	 */
	
	void bindSaveKey()
	{
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F9 work while focus is anywhere inside the
		// frame, such as in the tree or in a pane's fields; the stroke fires on key press.
		JComponent comp = (JComponent) this.getContentPane();
		
		// 窗格与组件层次的范围
		int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
		InputMap im = comp.getInputMap(condition);
		ActionMap am = comp.getActionMap();

		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, false);

		im.put(enterKey, "save");

		am.put("save", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {				
				doSave();				
			}
		});
		
	}	
	
	/**
	 * Sets debug and database connection parameters in DefaultNPParam and opens MdeGeneralTool;
	 * this frame is not created here.
	 */
	public static void main(String[] args) {
		com.callebex.np.util.DefaultNPParam.debug = 1;
		com.callebex.np.util.DefaultNPParam.develop=1;
		com.callebex.np.util.DefaultNPParam.debugdbsid="data";
		com.callebex.np.util.DefaultNPParam.debugdbip = "203.0.113.1";
		com.callebex.np.util.DefaultNPParam.debugdbusrname = "dbuser";
		com.callebex.np.util.DefaultNPParam.debugdbpasswd = "changeme";
		
		com.callebex.np.util.DefaultNPParam.prodcontext = "npserver";	
		MdeGeneralTool mde = new MdeGeneralTool();
		
		mde.pack();
		mde.setVisible(true);
	}

	public void setupAuth(Qf theQf, Qfnode thenode) {
		// Goes through showPane, so the current pane can veto the switch, unlike the authorization
		// branch of the tree listener.
		QfAuthsetuppane ap = new QfAuthsetuppane(theQf,thenode,this);
		showPane(ap);
	}

	public void authUpdated(Qf theQf, Qfnode thenode) {
		// Selects the node, then sets its pane directly, bypassing showPane, so currentPane is not
		// changed.
		this.selectTreePath(thenode);
		QfnodesetupPane panel = new QfnodesetupPane(theQf,thenode,this);
		this.contentScroll.setViewportView(panel);
	}

	public void deleteNode(Qf qf, Qfnode qfnode) {
		//从树中删除该结点
		DefaultMutableTreeNode ctn = this.findNode(qfnode);
		if (ctn == null)
			return;
		
		// The node is marked with status 3 rather than removed from the flow; the save that
		// follows sends the whole flow and rebuilds its branch from the reply.
		qfnode.setDbstatus(3);
		
		this.treeModel.removeNodeFromParent(ctn);
		this.doSave();
	}

	public void addAuth(Qfnode node, QfnodeAuth newAuth) {
		DefaultMutableTreeNode ctn = this.findNode(node);
		// The new authorization becomes the last child of its node's tree entry.
		this.treeModel.insertNodeInto(newAuth.createTreenode(), ctn, ctn.getChildCount());
	}

	public void delAuth(Qfnode node, QfnodeAuth auth) {
		DefaultMutableTreeNode ctn = this.findNode(auth);
		this.treeModel.removeNodeFromParent(ctn);
	}

	/**
	 * Intentionally empty; adding a data item, adding a command and the two update callbacks below
	 * do not change the tree.
	 */
	public void addData(Qf theQf, Qfdata newdata) {
		
	}

	public void addCommand(Qf theQf, Qfdisablecommand newCommand) {
		
	}

	public void dataUpdated(Qf theQf) {
		
	}

	public void commandUpdated(Qf theQf) {
		
	}

	/**
	 * Builds a one-column model of placeholder titles: master columns, then detail columns, then
	 * the current flow's custom data items, each in braces with a prefix; a master column titled X
	 * yields "{总单.X}". Without an instance only the empty column model is returned.
	 */
	public DBTableModel getDataitemdefdm() {
		Vector vDisplay = new Vector();
		vDisplay.add(new DBColumnDisplayInfo("dataitemtitle","varchar","标题"));
		DBTableModel dtm = new DBTableModel(vDisplay);
		if (qfinst == null)
			return dtm;
		if (qfinst.getOpdm() != null)
		{
			Vector vi = qfinst.getOpdm().getDisplaycolumninfos();
			for(Iterator i = vi.iterator(); i.hasNext();)
			{
				DBColumnDisplayInfo dci = (DBColumnDisplayInfo)i.next();
				int row = dtm.getRowCount();
				dtm.appendRow();
				dtm.setItemValue(row, "dataitemtitle","{总单."+dci.getTitle()+"}");
			}
		}
		
		if (qfinst.getOpdtldm() != null)
		{
			Vector vi = qfinst.getOpdtldm().getDisplaycolumninfos();
			for(Iterator i = vi.iterator(); i.hasNext();)
			{
				DBColumnDisplayInfo dci = (DBColumnDisplayInfo)i.next();
				int row = dtm.getRowCount();
				dtm.appendRow();
				dtm.setItemValue(row, "dataitemtitle","{细单."+dci.getTitle()+"}");
			}
		}		
		
		// This loop reads currentQf, so a flow must be selected when this is called.
		for(Qfdata qfdata : currentQf.getDatas())
		{
			int row = dtm.getRowCount();
			dtm.appendRow();
			dtm.setItemValue(row, "dataitemtitle","{自定义."+qfdata.getDataitemname()+"}");
		}
		
		
		return dtm;
		
	}
	
}
