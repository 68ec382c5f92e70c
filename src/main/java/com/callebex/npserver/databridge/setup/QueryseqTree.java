/*
 * Shows the query-sequence hierarchy of an Ltranwrap as a Swing tree. The root holds
 * ltran.queryseqnode, and the nodes below mirror each QueryseqnodeWrap's children recursively.
 * loadTree replaces the model's root and fills it; bindTree reloads without a logic table. The
 * lookup methods map a mouse point or the selection back to the wrapped object, and activeByobject
 * selects by identity.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class QueryseqTree extends JTree {
	/**
	 * The source logic table from construction; bindTree resets it to null.
	 */
	Logictablewrap logicTable;
	Ltranwrap ltran;
	Category logger = Category.getInstance(QueryseqTree.class);

	/**
	 * The renderer is installed before loading, so the first paint already uses it.
	 */
	public QueryseqTree(Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		this.setCellRenderer(new QueryseqTreeCellRenderer());
		this.setRootVisible(true);
		loadTree(srclogictable, ltranbackward);

	}
	public void bindTree(Ltranwrap ltranbackward) {
		loadTree(null, ltranbackward);
	}

	/**
	 * ltranbackward and its queryseqnode must be non-null, because both are dereferenced. The root
	 * is installed first, then the children are inserted through the model so that each insertion
	 * is announced to the view.
	 */
	void loadTree(Logictablewrap srclogictable, Ltranwrap ltranbackward) {
		this.logicTable = srclogictable;
		this.ltran = ltranbackward;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(ltranbackward.queryseqnode);
		DefaultTreeModel treemodel = (DefaultTreeModel) this.getModel();
		treemodel.setRoot(root);
		for (QueryseqnodeWrap node : ltranbackward.queryseqnode.children) {
			addChildNodes(treemodel, root, node);

		}

	}

	/**
	 * Recursive pre-order copy that appends each child at the end, so sibling order matches the
	 * wrapper's children list.
	 */
	private void addChildNodes(DefaultTreeModel treemodel, DefaultMutableTreeNode plnode,
			QueryseqnodeWrap node) {
		DefaultMutableTreeNode newplnode = new DefaultMutableTreeNode(node);
		treemodel.insertNodeInto(newplnode, plnode, plnode.getChildCount());
		for (QueryseqnodeWrap n2 : node.children) {
			addChildNodes(treemodel, newplnode, n2);
		}
	}

	/**
	 * Uses the row under the given point in tree coordinates. An empty area gives a null path, and
	 * so a null result.
	 */
	public QueryseqnodeWrap getCurrentquerynode(Point mousep) {
		TreePath tp = this.getPathForLocation(mousep.x, mousep.y);
		return queryNodeFromPath(tp);

	}

	public QueryseqnodeWrap getCurrentquerynode() {

		TreePath tp = this.getSelectionPath();
		return queryNodeFromPath(tp);

	}

	/**
	 * Returns null for a null path, or when the last node's user object is not a QueryseqnodeWrap.
	 * The cast relies on every node being a DefaultMutableTreeNode, as loadTree creates them.
	 */
	private QueryseqnodeWrap queryNodeFromPath(TreePath tp) {
		if (tp == null) {
			return null;
		}
		if (tp.getLastPathComponent() != null) {
			DefaultMutableTreeNode pathnode = (DefaultMutableTreeNode) tp.getLastPathComponent();
			Object uo = pathnode.getUserObject();
			if (uo instanceof QueryseqnodeWrap) {
				return (QueryseqnodeWrap) uo;
			}
			return null;

		} else {
			return null;
		}

	}
	/**
	 * Selects the node holding the same instance as targetuo, building the path root first by
	 * inserting each ancestor at index 0. Nothing changes when no node matches.
	 */
	public void activeByobject(Object targetuo) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel) this.getModel())
				.getRoot();
		DefaultMutableTreeNode newnode = findNode(root, targetuo);
		if (newnode == null) {
			return;
		}

		Vector parentsvector = new Vector();
		// add the active node first
		parentsvector.insertElementAt(newnode, 0);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) newnode.getParent();
		while (parent != null) {
			parentsvector.insertElementAt(parent, 0);
			parent = (DefaultMutableTreeNode) parent.getParent();
		}

		Object[] parentpath = new Object[parentsvector.size()];
		for (int i = 0; i < parentpath.length; i++) {
			parentpath[i] = parentsvector.elementAt(i);
		}
		TreePath tp = new TreePath(parentpath);
		this.setSelectionPath(tp);

	}

	/**
	 * Depth-first pre-order search using ==; returns the first identical user object, or null.
	 */
	DefaultMutableTreeNode findNode(DefaultMutableTreeNode root, Object target) {
		if (root.getUserObject() == target) {
			return root;
		}
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode thisnode = findNode((DefaultMutableTreeNode) root.getChildAt(i),
					target);
			if (thisnode != null) {
				return thisnode;
			}
		}
		return null;
	}

	/**
	 * The row count is refreshed after each expansion, because newly shown children add rows
	 * below.
	 */
	public void expandAll() {
		int j = this.getRowCount();
		int i = 0;
		while (i < j) {
			this.expandRow(i);
			i += 1;
			j = this.getRowCount();
		}
	}

	class QueryseqTreeCellRenderer extends DefaultTreeCellRenderer {
		public QueryseqTreeCellRenderer() {
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Component ret = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			if (!(value instanceof DefaultMutableTreeNode)) {
				return ret;
			}

			Object uo = ((DefaultMutableTreeNode) value).getUserObject();
			if (uo instanceof QueryseqnodeWrap) {
				// The root gets this icon too, since its user object is a QueryseqnodeWrap. The
				// image is loaded again on every paint.
				setIcon(loadIcon("logictable.png"));
			}

			return this;

		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(400, 20);

		}
	}

	/**
	 * Loads images/<pic> next to this class. Any read failure is logged and yields null, leaving
	 * the cell without an icon; the stream is closed in every case.
	 */
	ImageIcon loadIcon(String pic) {
		InputStream fim = null;
		BufferedImage bim = null;
		try {
			fim = this.getClass().getResourceAsStream("images/" + pic);
			bim = ImageIO.read(fim);
			return new ImageIcon(bim);
		} catch (Exception e) {
			logger.error("error " + pic, e);
			return null;
		} finally {
			if (fim != null)
				try {
					fim.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}
	/**
	 * Unlike getCurrentquerynode, returns the selected node's user object whatever its type, or
	 * null when nothing is selected.
	 */
	public Object getSelectobject() {
		TreePath tp = this.getSelectionPath();
		if (tp == null) {
			return null;
		}
		if (tp.getLastPathComponent() != null) {
			DefaultMutableTreeNode pathnode = (DefaultMutableTreeNode) tp.getLastPathComponent();
			return pathnode.getUserObject();
		} else {
			return null;
		}
	}
}
