/*
 * Shows a report-center folder hierarchy as a Swing tree whose nodes carry RptcentdirWrap user
 * objects. The constructor installs a placeholder root. bind replaces that root with a given
 * folder, builds one child node for each entry in every folder's subdirs, and expands the rows.
 * Callers then read the selection with getCurrentdir or getCurrentdirnode, append folders with
 * newDir, select one with activeByobject, or resolve a list of folder names with localdirBypath.
 * searchNode is the shared lookup and matches a node by identity or by equal dirid.
 */
package com.callebex.npserver.rptcenter.setup;

import com.callebex.npserver.rptcenter.wrap.RptcentdirWrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class Rptdirtree extends JTree{
	Category logger =Category.getInstance(Rptdirtree.class);

	/**
	 * Folder at the root of the tree; bind replaces it.
	 */
	RptcentdirWrap rootdir=null;
	RptcentdirWrap selecteddir=null;

	public Rptdirtree() {
		super();

		this.setCellRenderer(new DirCellRenderer());

		setRootVisible(true);
		// Placeholder root labelled 报表中心, so the tree has a visible node before bind supplies real
		// data.
		rootdir = new RptcentdirWrap();
		rootdir.dirname="报表中心";
		((DefaultTreeModel)this.getModel()).setRoot(
				new DefaultMutableTreeNode(rootdir));

		getSelectionModel().addTreeSelectionListener(new SelectionListener());

	}

	/**
	 * Swaps in a new root node for the given folder and builds its whole subtree in one pass, so
	 * the earlier nodes are discarded.
	 */
	public void bind(RptcentdirWrap rootdir){
		this.rootdir = rootdir;
		DefaultTreeModel model =(DefaultTreeModel)this.getModel();
		DefaultMutableTreeNode rootnode =new DefaultMutableTreeNode(rootdir);
		model.setRoot(rootnode);
		addChildNodes(model, rootnode);

		//展开树节点
		for (int i=0;i<this.getRowCount();i++){
			// getRowCount is re-read on each pass and grows as rows expand, so nested levels are
			// reached too: expanding row 0 exposes its children as rows 1..n, and the loop visits
			// them next.
			this.expandRow(i);
		}
	}

	/**
	 * Depth-first build: each child is appended at the end of its parent in subdirs order, and its
	 * own subdirs are added before the next sibling. Inserting through the model fires
	 * node-inserted events to the view. Assumes subdirs is non-null on every folder.
	 */
	private void addChildNodes(DefaultTreeModel model,DefaultMutableTreeNode parentnode){
		RptcentdirWrap parentdir = (RptcentdirWrap)parentnode.getUserObject();

		for (RptcentdirWrap dir:parentdir.subdirs){
			DefaultMutableTreeNode childnode = new DefaultMutableTreeNode(dir);
			model.insertNodeInto(childnode,
					parentnode, parentnode.getChildCount());
			addChildNodes(model, childnode);
		}
	}

	class SelectionListener implements TreeSelectionListener{

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			TreePath path =Rptdirtree.this.getSelectionPath();
			if (path==null||path.getLastPathComponent()==null)
				return;
		}
	}

	/**
	 * Draws every node with the same folder icon in a fixed 400x20 cell; the label text comes from
	 * the default renderer, which uses the node's user object.
	 */
	class DirCellRenderer extends DefaultTreeCellRenderer {

		public DirCellRenderer (){

		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Component comp =super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus);
			if (!(value instanceof DefaultMutableTreeNode)){
				return comp;
			}

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			Object obj =node.getUserObject();

			// The icon is read from the classpath again on every cell render; if the load fails,
			// setIcon receives null and the cell shows no icon.
			this.setIcon(loadIcon("catalog16.png"));
			return this;
		}

		@Override
		public Dimension getPreferredSize(){
			return new Dimension(400,20);
		}
	}

	/**
	 * Reads an image resource relative to this class's package; any read or decode failure is
	 * logged and null is returned, and the stream is closed in finally either way.
	 */
	ImageIcon loadIcon(String filename){
		ImageIcon icon = null;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(""+filename);
			BufferedImage image = ImageIO.read(is);
			icon = new ImageIcon(image);
		} catch (Exception e) {
			logger.error("error load " +filename,e);
		}finally{
			if (is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return icon;
	}

	/**
	 * 取当前文件夹节点
	 */
	public DefaultMutableTreeNode getCurrentdirnode(){
		TreePath path =this.getSelectionPath();
		if (path==null)
		return null;
		Object obj = path.getLastPathComponent();
		if (obj==null){
			return null;
		}
		DefaultMutableTreeNode curdirnode = (DefaultMutableTreeNode)obj;
		return curdirnode;
	}

	/**
	 * 取当前文件夹
	 */
	public RptcentdirWrap getCurrentdir(){
		TreePath path =this.getSelectionPath();
		if (path==null)
		return null;
		Object obj = path.getLastPathComponent();
		if (obj==null){
			return null;
		}
		DefaultMutableTreeNode curdirnode = (DefaultMutableTreeNode)obj;
		// The cast assumes the node holds a RptcentdirWrap, as every node built by the
		// constructor, bind and newDir does.
		RptcentdirWrap curdir = (RptcentdirWrap)curdirnode.getUserObject();
		return curdir;
	}


	//	采用递归的方法查找对象对应的节点

	public DefaultMutableTreeNode searchNode(DefaultMutableTreeNode parentnode,Object targetuo){
		// Identity is tried first, so any user object can be found. Two folders also match when
		// their dirid values are equal, so a different wrapper for the same folder still finds its
		// node. Children are searched depth-first and the first hit wins.
		if (parentnode.getUserObject()==targetuo)
			return parentnode;
		if ((parentnode.getUserObject()instanceof RptcentdirWrap)&&(targetuo instanceof RptcentdirWrap)){
			RptcentdirWrap parentdir =(RptcentdirWrap)parentnode.getUserObject();
			RptcentdirWrap targetdir = (RptcentdirWrap)targetuo;
			if (parentdir.dirid.equals(targetdir.dirid)) return parentnode;
		}
		for (int i=0;i<parentnode.getChildCount();i++){
			DefaultMutableTreeNode node =(DefaultMutableTreeNode)parentnode.getChildAt(i);
			DefaultMutableTreeNode node2 = searchNode(node,targetuo);
			if (node2!=null)return node2;
		}
		return null;
	}

	//	创建一个文件夹
	public void newDir(RptcentdirWrap parentdir,RptcentdirWrap newdir){
		// Appends the new folder as the last child of the node found for parentdir, then selects
		// it. parentdir must already be in the tree.
		DefaultTreeModel model =(DefaultTreeModel)this.getModel();
		DefaultMutableTreeNode parentnode = searchNode((DefaultMutableTreeNode) model.getRoot(),parentdir);

		final DefaultTreeModel mymodel=model;
		final DefaultMutableTreeNode newnode1=new DefaultMutableTreeNode(newdir);
		final DefaultMutableTreeNode p=parentnode;

		mymodel.insertNodeInto(newnode1, p, p.getChildCount());
		activeByobject(newdir);

	}

	/**
	 * 激活当前节点
	 */
	public void activeByobject(RptcentdirWrap dir){
		DefaultTreeModel model =(DefaultTreeModel)this.getModel();


		DefaultMutableTreeNode node = searchNode((DefaultMutableTreeNode) model.getRoot(),dir);
		if (node==null)return;
		// Builds the root-to-node path by walking getParent upward and prepending each ancestor:
		// for root > A > B the vector ends as [root, A, B], the order TreePath needs. Selecting
		// the path also expands its ancestors so the node is visible.
		Vector<DefaultMutableTreeNode> nodes=new Vector();
		nodes.insertElementAt(node,0);
		DefaultMutableTreeNode parentnode = (DefaultMutableTreeNode)node.getParent();
		while (parentnode!=null){
			nodes.insertElementAt(parentnode,0);
			parentnode = (DefaultMutableTreeNode)parentnode.getParent();
		}

		Object[] oa = new Object[nodes.size()];
		for (int i=0;i<oa.length;i++){
			oa[i]=nodes.elementAt(i);
		}
		this.setSelectionPath(new TreePath(oa));
	}

	/**
	 * Resolves names level by level, starting with the root's own name, e.g. [root, Sales,
	 * Monthly]; returns null as soon as a level has no child with the next name.
	 */
	public DefaultMutableTreeNode localdirBypath(Vector<String> dirnames){
		DefaultTreeModel model =(DefaultTreeModel)this.getModel();
		DefaultMutableTreeNode parentnode =(DefaultMutableTreeNode) model.getRoot();
		return findNodeByPath(parentnode,dirnames);
	}

	private DefaultMutableTreeNode findNodeByPath(
			DefaultMutableTreeNode parentnode, Vector<String> dirnames) {

		RptcentdirWrap parentdir=(RptcentdirWrap)parentnode.getUserObject();
		// dirnames must be non-empty.
		String dirpathname = dirnames.get(0);
		if(!parentdir.dirname.equals(dirpathname))return null;
		if (parentdir.dirname.equals(dirpathname)&&(dirnames.size()==1)){
			return parentnode;
		}else {
			// Each child gets its own copy of the list minus the head, so trying one branch never
			// uses up names a sibling still needs. Names are compared by dirname and the first
			// matching subtree wins, so a duplicate name resolves to the earliest child.
			for (int i=0;i<parentnode.getChildCount();i++){
				DefaultMutableTreeNode childnode = (DefaultMutableTreeNode)parentnode.getChildAt(i);
				Vector<String> vec1=new Vector<String>();
				vec1.addAll(dirnames);
				vec1.remove(0);
				DefaultMutableTreeNode findnode = findNodeByPath(childnode, vec1);
				if (findnode!=null){
					return findnode;
				}
			}
		}
		return null;

	}

}
