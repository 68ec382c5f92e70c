/*
 * Base tree node for the setup menu. It holds an optional NodeactionListener and gives defaults
 * that subclasses override: an empty panel as the setup pane, 0 from onconfirm and a no-op
 * onSaved.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 树树结构节点
 */
public class Menutreenode extends DefaultMutableTreeNode{
    NodeactionListener actionListener =null;
    public JComponent getSetuppane(){
        // Returns a new empty panel on every call.
        return new JPanel();
    }
    public Menutreenode() {
    }
    public Menutreenode(NodeactionListener actionlistener) {
        this.actionListener = actionlistener;
    }

    public NodeactionListener getActionlistener() {
        return actionListener;
    }

    public void setActionlistener(NodeactionListener actionlistener) {
        this.actionListener = actionlistener;
    }

    /**
     * The no-argument constructor leaves the listener null, so the change is only reported when
     * one was set.
     */
    protected void fireNodechanged(){
        if (actionListener!=null)
            actionListener.nodeChanged(this);
    }

    public int onconfirm() {
        return 0;
    }

    /**
     * 保存提交后,调用此方法
     */
    public void onSaved(){

    }
}
