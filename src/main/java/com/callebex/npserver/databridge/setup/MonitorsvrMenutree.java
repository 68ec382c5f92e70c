/*
 * Shows monitor servers as a Swing tree. The root node holds a DatabridgeMonitorSvrsWrap, each
 * server node holds a DatabridgeMonitorSvrWrap, and each server node has one child holding that
 * server's databridgemonitors. addMserver grows the list and the model together, then expands the
 * tree and selects the new server. bind builds a fresh root from a given collection.
 * activeByobject and findNode find nodes by user-object identity, and the inner renderer picks a
 * status icon per server while showstatusicon is set.
 */
package com.callebex.npserver.databridge.setup;

import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrWrap;
import com.callebex.npserver.databridge.wrapper.DatabridgeMonitorSvrsWrap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

public class MonitorsvrMenutree extends JTree {
	/**
	 * The constructor uses this collection as the root's user object, and addMserver appends every
	 * new server to its mservers list.
	 */
	DatabridgeMonitorSvrsWrap mservers = null;
	Category logger = Category.getInstance(MonitorsvrMenutree.class);
	public MonitorsvrMenutree() {
		mservers = new DatabridgeMonitorSvrsWrap();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		root.setUserObject(mservers);
		((DefaultTreeModel) this.getModel()).setRoot(root);
		this.setCellRenderer(new MserverTreeCellRenderer());

	}
	public void addMserver(final DatabridgeMonitorSvrWrap mserver) {
		mservers.mservers.add(mserver);
		DefaultMutableTreeNode mservernode = new DefaultMutableTreeNode(mserver);
		DefaultTreeModel treemodel = (DefaultTreeModel) this.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel) this.getModel())
				.getRoot();

		// Unlike DefaultMutableTreeNode.add, insertNodeInto fires an insertion event, so the
		// visible tree updates. Passing getChildCount as the index appends after the existing
		// servers.
		treemodel.insertNodeInto(mservernode, root, root.getChildCount());

		DefaultMutableTreeNode monitorsnode = new DefaultMutableTreeNode(mserver.databridgemonitors);
		treemodel.insertNodeInto(monitorsnode, mservernode, mservernode.getChildCount());
		expandAll();
		activeByobject(mserver);

	}

	/**
	 * Selects the node whose user object is the same instance as targetuo, and does nothing if no
	 * node matches. Each ancestor is inserted at index 0, so the path runs from the root down; for
	 * a monitors node it becomes [root, server node, monitors node].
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
	 * Depth-first pre-order search that compares with == rather than equals, so an equal but
	 * distinct wrapper is not found. Returns the first match, or null.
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
	 * The row count is read again after every expansion, because expanding a row adds its children
	 * as new rows below it; the loop therefore goes on to expand those rows as well.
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

	/**
	 * Builds the whole replacement hierarchy outside the model, then installs it with a single
	 * setRoot, which reports a structure change to the view. Servers keep the collection's order.
	 */
	public void bind(DatabridgeMonitorSvrsWrap mservers) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(mservers);
		for (DatabridgeMonitorSvrWrap mserver : mservers.mservers) {
			DefaultMutableTreeNode mservernode = new DefaultMutableTreeNode(mserver);
			root.add(mservernode);
			DefaultMutableTreeNode monitorsnode = new DefaultMutableTreeNode(mserver.databridgemonitors);
			mservernode.add(monitorsnode);
		}
		DefaultTreeModel treemodel = (DefaultTreeModel) this.getModel();
		treemodel.setRoot(root);

	}

	boolean showstatusicon = true;

	class MserverTreeCellRenderer extends DefaultTreeCellRenderer {
		public MserverTreeCellRenderer() {
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			Component ret = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			// Values that are not DefaultMutableTreeNode keep the default rendering.
			if (!(value instanceof DefaultMutableTreeNode)) {
				return ret;
			}
			Object uo = ((DefaultMutableTreeNode) value).getUserObject();
			Icon statusicon = null;
			if (showstatusicon) {
				if (uo instanceof DatabridgeMonitorSvrWrap) {
					DatabridgeMonitorSvrWrap mserver = (DatabridgeMonitorSvrWrap) uo;
					ImageIcon switchicon = null;
					// A runningstatus of 0 shows the off icon. Any other status shows the error
					// icon when errorcount is above zero, and the on icon otherwise. The icon is
					// read from resources again each time a server row is painted.
					if (mserver.runningstatus == 0) {
						switchicon = MonitorsvrMenutree.this.loadIcon("switchoff.png");

					} else {
						if (mserver.errorcount > 0) {
							switchicon = MonitorsvrMenutree.this.loadIcon("switcherror.png");
						} else {
							switchicon = MonitorsvrMenutree.this.loadIcon("switchon.png");
						}

					}
					setIcon(switchicon);
				}
			}

			return this;
		}

		@Override
		public Dimension getPreferredSize() {
			// Every row gets a size of 400 by 20, whatever the length of its text.
			return new Dimension(400, 20);

		}
	}

	/**
	 * Reads images/<pic> relative to this class's package. Any failure is logged and returns null,
	 * which leaves the row without an icon; this includes a missing resource, which makes
	 * ImageIO.read throw.
	 */
	ImageIcon loadIcon(String pic) {
		InputStream fim = null;
		BufferedImage bim = null;
		try {
			fim = this.getClass().getResourceAsStream("images/" + pic);
			bim = ImageIO.read(fim);
			return new ImageIcon(bim);
		} catch (Exception e) {
			logger.error("error load " + pic, e);
			return null;
		} finally {
			// The stream is closed on both success and failure; an error while closing is only
			// printed.
			if (fim != null)
				try {
					fim.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}
	public boolean isShowstatusicon() {
		return showstatusicon;
	}
	public void setShowstatusicon(boolean showstatusicon) {
		this.showstatusicon = showstatusicon;
	}

}
