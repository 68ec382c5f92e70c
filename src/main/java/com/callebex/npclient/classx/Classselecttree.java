/*
 * Turns the class tree into a single-choice checkbox picker. Leaf nodes draw a checkbox ahead of
 * the normal cell, and a click inside a leaf's cell within 12 pixels of its left edge toggles it.
 * The selection model ignores JTree's own selection calls, so only toggleSelection changes what is
 * chosen. Each toggle notifies the registered ChangeListeners, with the tree as the event source.
 * selectNode is overridden because the inherited version uses setSelectionPath, which this model
 * ignores.
 */
package com.callebex.npclient.classx;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class Classselecttree extends Classsetuptree {
    //selection处理
    CheckSelectionModel selectionModel;
    Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    public Classselecttree() {
        Classsetuptree.ClasstreecellRender btr = new ClasstreecellRender();
        setCellRenderer(new CheckboxCellRenderer(btr));
        addMouseListener(new TreeClickListener());

        selectionModel = new CheckSelectionModel();
        setSelectionModel(selectionModel);
    }

    //*************************************************************
    class CheckboxCellRenderer extends JPanel implements TreeCellRenderer {
        JCheckBox checkBox;
        {
            checkBox = new JCheckBox();
        }

        TreeCellRenderer innerRenderer = null;

        public CheckboxCellRenderer(TreeCellRenderer b1) {
            innerRenderer = b1;

            checkBox = new JCheckBox();
            setOpaque(false);

            setLayout(new BorderLayout(0, 0));

        }

        /**
         * One panel instance is reused for every cell. The checkbox is added for leaves and
         * removed otherwise, and the inner renderer's component goes in the center. The checkbox
         * mirrors JTree's selected flag, which here only toggleSelection sets.
         */
        public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof Classtreenode) {

                //只有叶子节点显示复选框
                if (((Classtreenode) value).isLeaf()) {

                    add(checkBox, "Before");
                } else {
                    remove(checkBox);
                }
            }


            java.awt.Component c = innerRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            add(c, BorderLayout.CENTER);
            checkBox.setSelected(selected);


            return this;
        }
    }

    //**************************************************************
    class TreeClickListener extends MouseAdapter {

        /**
         * Ignores clicks outside any row, outside the row's bounds, or more than 12 pixels right
         * of the cell's left edge; only leaf nodes toggle.
         */
        public void mouseClicked(MouseEvent me) {
            TreePath tp = getPathForLocation(me.getPoint().x, me.getPoint().y);
            if (tp == null)
                return;
            Rectangle bounds = getPathBounds(tp);
            JCheckBox checkBox = new JCheckBox();
            int width = checkBox.getPreferredSize().height;
            if (bounds.contains(me.getPoint())) {
                //只响应复选框区域的点击
                if (me.getPoint().x - bounds.x > 12) {
                    return;
                }
                Object lastNode = tp.getLastPathComponent();
                if (lastNode instanceof Classtreenode) {

                    if (((Classtreenode)lastNode).isLeaf()) {
                        selectionModel.toggleSelection(new javax.swing.tree.TreePath[] {tp});

                    }
                }
            }
        }
    }

    //**************************************************************
    class CheckSelectionModel extends javax.swing.tree.DefaultTreeSelectionModel {
        public CheckSelectionModel()
        {

        }

        // should not be able to select a node, only checkbox
        public void setSelectionPath(TreePath path) {

        }

        // should not be able to select a node, only checkbox
        public void setSelectionPaths(TreePath[] pPaths) {
        }

        /**
         * Acts as a single-choice toggle. If the given path ends at the node already selected, the
         * selection is cleared. Otherwise any selection is cleared and the given paths become the
         * selection. Listeners are fired in both cases.
         */
        public void toggleSelection(TreePath[] pPaths) {
            TreePath currentPath = super.getSelectionPath();
            if (currentPath != null && pPaths[0].getLastPathComponent() == currentPath.getLastPathComponent()) {
                super.clearSelection();
                fireChanged();
                return;
            }
            Classselecttree.this.selectionModel.clearSelection();
            // Calls super because this class's own setSelectionPaths does nothing.
            super.setSelectionPaths(pPaths);

            currentPath = super.getSelectionPath();
            fireChanged();
        }
    }

    public void addChangelistener(ChangeListener cl) {
        changeListeners.add(cl);
    }

    public void removeChangelistener(ChangeListener cl) {
        changeListeners.remove(cl);
    }

    /**
     * Builds a fresh ChangeEvent for each listener, each with the tree as source; the selection
     * model calls this after every toggle.
     */
    public void fireChanged()

    {
        for (ChangeListener cl : this.changeListeners) {
            cl.stateChanged(new ChangeEvent(this));
        }

    }

    /**
     * 选择节点并滚动到可视区
     *
     * @param newtreenode
     */
    @Override
    public void selectNode(Classtreenode newtreenode) {
        // Builds the root-to-node path by walking parents and inserting each at the front, then
        // toggles it. Calling this on the node already selected therefore clears the selection.
        Vector<DefaultMutableTreeNode> pathNodes = new Vector<DefaultMutableTreeNode>();
        DefaultMutableTreeNode n = newtreenode;
        for (; n != null; n = (DefaultMutableTreeNode) n.getParent()) {

            pathNodes.insertElementAt(n, 0);
        }

        DefaultMutableTreeNode[] pathnodesarray = new DefaultMutableTreeNode[pathNodes.size()];
        for (int i = 0; i < pathNodes.size(); i++) {
            pathnodesarray[i] = pathNodes.get(i);
        }
        TreePath tp = new TreePath(pathnodesarray);
        selectionModel.toggleSelection(new javax.swing.tree.TreePath[] {tp});
        scrollPathToVisible(tp);
    }
}
