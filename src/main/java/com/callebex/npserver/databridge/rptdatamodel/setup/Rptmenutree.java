/*
 * Builds and drives the tree that edits one report data model. bind fills a fresh root with fixed
 * nodes for result columns, query conditions, condition layout, the query list, sorting and
 * filtering. A selection listener first asks the node being left to confirm, and only if it
 * accepts does it put the new node's setup pane on the right of the split pane. Nodes call back
 * through RptsetupIF to add, move or delete query nodes. Each of these changes the model's selects
 * vector and the query node's children in step, so a query's list index equals its child index.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import com.callebex.np.gui.control.CMessageDialog;
import com.callebex.np.gui.control.YesnoDialog;
import com.callebex.npserver.databridge.rptdatamodel.wrap.DatabridgerptdatamodelWrap;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 报表数据模型定义树：报表名、结果列、查询条件、查询条件布局、查询定义(每个查询一个节点)、排序、过滤。
 * 选中节点时把它的设置界面放到分割面板的右边；离开节点前调用它的onconfirm。
 */
public class Rptmenutree extends JTree implements RptsetupIF {
	JSplitPane centersplitpane = null;
	/**
	 * The node whose pane is on the right; its onconfirm guards every change of selection, and
	 * confirm and onSaved act on it.
	 */
	Menunodebase selectedNode = null;
	/**
	 * The model bound last; the query callbacks edit its selects vector, so bind must have run
	 * before any of them.
	 */
	DatabridgerptdatamodelWrap rptdatamodel = null;

	public Rptmenutree() {
		// Starts with no root; bind sets one.
		super(new DefaultTreeModel(null));
		getSelectionModel().addTreeSelectionListener(new SelectionHandler());
	}

	public void setCentersplitpane(JSplitPane centersplitpane) {
		this.centersplitpane = centersplitpane;
	}

	public JTree getTree() {
		return this;
	}

	public void bind(DatabridgerptdatamodelWrap rptdatamodel) {
		this.rptdatamodel = rptdatamodel;
		// Cleared so the listener does not ask a node of the previous model to confirm.
		selectedNode = null;
		DefaultTreeModel treemodel = (DefaultTreeModel) getModel();
		Rptmenunode root = new Rptmenunode(this);
		root.bind(rptdatamodel);
		treemodel.setRoot(root);

		final RptresultcolSetuppane colpane = new RptresultcolSetuppane();
		colpane.bind(rptdatamodel);
		// Each pane is made once per bind and captured here, so selecting the node again returns
		// the same pane instance; onconfirm and onSaved are forwarded to that pane.
		addNode(root, new Menunodebase(this) {
			public String toString() {
				return "报表结果列";
			}

			public JComponent getSetuppane() {
				return colpane;
			}

			public int onconfirm() {
				return colpane.onconfirm();
			}

			public void onSaved() {
				colpane.onSaved();
			}
		});
		final Paramsetuppane parampane = new Paramsetuppane();
		parampane.bind(rptdatamodel);
		addNode(root, new Menunodebase(this) {
			public String toString() {
				return "查询条件";
			}

			public JComponent getSetuppane() {
				return parampane;
			}

			public int onconfirm() {
				return parampane.onconfirm();
			}

			public void onSaved() {
				parampane.onSaved();
			}
		});
		RptparamlayoutNode layoutnode = new RptparamlayoutNode(this);
		layoutnode.bind(rptdatamodel);
		addNode(root, layoutnode);
		Selectmenunode selectmenunode = new Selectmenunode(this);
		addNode(root, selectmenunode);
		selectmenunode.bind(rptdatamodel);
		final RptsortsetupPane sortpane = new RptsortsetupPane(rptdatamodel);
		addNode(root, new Menunodebase(this) {
			public String toString() {
				return "排序";
			}

			public JComponent getSetuppane() {
				// The sort pane is rebound every time it is shown. With no onSaved override here,
				// the empty default applies.
				sortpane.bind();
				return sortpane;
			}

			public int onconfirm() {
				return sortpane.onconfirm();
			}
		});
		Rptfiltermenunode filternode = new Rptfiltermenunode(this);
		filternode.bind(rptdatamodel);
		addNode(root, filternode);
	}

	/**
	 * Inserts through the tree model rather than the node, so the JTree is notified and redraws;
	 * the node goes after the parent's existing children.
	 */
	void addNode(Menunodebase parent, Menunodebase node) {
		((DefaultTreeModel) getModel()).insertNodeInto(node, parent, parent.getChildCount());
	}

	/**
	 * 确认当前节点的输入，-1表示节点不接受
	 */
	public int confirm() {
		// Returns -1 when the shown node refuses its input, and 0 when it accepts or no node is
		// selected.
		if (selectedNode != null && selectedNode.onconfirm() != 0)
			return -1;
		return 0;
	}

	public void onSaved() {
		if (selectedNode != null)
			selectedNode.onSaved();
	}

	class SelectionHandler implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
			// A refusing node keeps its pane on the right and stays selectedNode.
			if (selectedNode != null && selectedNode.onconfirm() != 0)
				return;
			TreePath selpath = getSelectionPath();
			// Null when the selection was cleared, for example while a node is being removed.
			if (selpath == null)
				return;
			selectedNode = (Menunodebase) selpath.getLastPathComponent();
			JComponent pane = selectedNode.getSetuppane();
			if (pane != null && centersplitpane != null) {
				// The divider position is saved and restored because replacing the right component
				// can move it.
				int loc = centersplitpane.getDividerLocation();
				centersplitpane.setRightComponent(pane);
				centersplitpane.setDividerLocation(loc);
			}
		}
	}

	void selectNode(Menunodebase node) {
		// Setting the path fires the selection listener, which confirms the old node and shows
		// this node's pane.
		setSelectionPath(new TreePath(node.getPath()));
	}

	public void newRptSelect(Selectmenunode parentnode, Selectnode selectnode) {
		// The query is appended to the model and the node becomes the last child, keeping both
		// orders aligned.
		rptdatamodel.selects.add(selectnode.rptselect);
		addNode(parentnode, selectnode);
		selectNode(selectnode);
	}

	public void moveUpRptSelect(Selectmenunode parentnode, Selectnode selectnode) {
		moveSelect(parentnode, selectnode, -1);
	}

	public void moveDownRptSelect(Selectmenunode parentnode, Selectnode selectnode) {
		moveSelect(parentnode, selectnode, 1);
	}

	void moveSelect(Selectmenunode parentnode, Selectnode selectnode, int step) {
		int index = parentnode.getIndex(selectnode);
		int newindex = index + step;
		// Example: with three queries, moving index 2 down gives 3, which is not below the child
		// count of 3, so a warning is shown and nothing changes.
		if (newindex < 0 || newindex >= parentnode.getChildCount()) {
			CMessageDialog.warnMessage((Frame) null, "错误", "查询已是" + (step < 0 ? "第一个不能上移" : "最后一个不能下移"));
			return;
		}
		// Pending input of the moved node is confirmed first; the result is not checked.
		selectnode.onconfirm();
		rptdatamodel.selects.remove(selectnode.rptselect);
		// Removing and then inserting at the new index works in both directions: moving index 1
		// down removes it, so old index 2 shifts to 1, and the query lands at 2 after it.
		rptdatamodel.selects.insertElementAt(selectnode.rptselect, newindex);
		DefaultTreeModel treemodel = (DefaultTreeModel) getModel();
		// The same remove-then-insert on the tree keeps child order equal to the selects order.
		treemodel.removeNodeFromParent(selectnode);
		treemodel.insertNodeInto(selectnode, parentnode, newindex);
		selectNode(selectnode);
	}

	public void deleteRptSelect(Selectmenunode parentnode, Selectnode selectnode) {
		if (!YesnoDialog.yesno("警告", "删除查询" + selectnode.rptselect.selectname + "?"))
			return;
		rptdatamodel.selects.remove(selectnode.rptselect);
		// Cleared before the node leaves the tree, so the listener, fired by the removal and by
		// selecting the parent, does not ask the deleted node to confirm.
		selectedNode = null;
		((DefaultTreeModel) getModel()).removeNodeFromParent(selectnode);
		// Selecting the parent makes the listener show the query list's pane.
		selectNode(parentnode);
	}
}
