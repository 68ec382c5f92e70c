/*
 * Callbacks that tree nodes use to reach their owning tree: the JTree itself, and adding, moving
 * or deleting query nodes.
 */
package com.callebex.npserver.databridge.rptdatamodel.setup;

import javax.swing.JTree;

/**
 * 报表数据模型定义树，供树节点回调
 */
public interface RptsetupIF {
	public JTree getTree();

	public void newRptSelect(Selectmenunode parentnode, Selectnode selectnode);

	public void moveUpRptSelect(Selectmenunode parentnode, Selectnode selectnode);

	public void moveDownRptSelect(Selectmenunode parentnode, Selectnode selectnode);

	public void deleteRptSelect(Selectmenunode parentnode, Selectnode selectnode);
}
