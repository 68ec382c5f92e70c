/*
 * Base of every node in the report model tree: each keeps the RptsetupIF tree it calls back and
 * supplies its setup pane. By default a node accepts being left and ignores saves.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 报表数据模型定义树的节点
 */
public abstract class Menunodebase extends DefaultMutableTreeNode {
	protected RptsetupIF setupif;

	public Menunodebase(RptsetupIF setupif) {
		this.setupif = setupif;
	}

	/**
	 * 节点的设置界面
	 */
	public abstract JComponent getSetuppane();

	/**
	 * 离开节点时确认输入, 0 接受, 否则不能离开
	 */
	public int onconfirm() {
		return 0;
	}

	/**
	 * 保存提交后,调用此方法
	 */
	public void onSaved() {
	}
}
