/*
 * Represents a logic table in the setup tree. bind stores the context and rebuilds the subtree.
 * One Dbtablenode per db table is chained so that each is inserted under the previous one,
 * starting at parentNode. A transcode menu node goes under this node, with one TrancodeNode for
 * each transcode. The setup pane is recreated each time it is requested. Confirming, or a "表变化"
 * action, writes pane edits back through revbind and refreshes the node.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Databridgewrap;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Dbtablewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;
import com.callebex.npserver.databridge.wrapper.TrancodeWrap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class LogictableNode extends Menutreenode implements ActionListener {
    String prefix = "未命名逻辑表";

    Logictablewrap logicTable = null;
    private LogictablesetupPane setupPane;

    Datasourcewrap datasource;
    DefaultTreeModel treeModel;
    Menutreenode parentNode;
    Databridgewrap databridge;
    Ltranwrap ltran;

    public LogictableNode(NodeactionListener actionListener) {
        super(actionListener);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String toString() {
        if (logicTable != null) {
            return prefix + ":" + logicTable.logictablename;
        } else {
            return prefix + ":";
        }
    }

    public void bind(final DefaultTreeModel treeModel, Menutreenode parentNode, Databridgewrap databridge,
            Logictablewrap logicTable, Datasourcewrap datasource, Ltranwrap ltran) {
        this.databridge = databridge;
        this.logicTable = logicTable;
        this.treeModel = treeModel;
        this.datasource = datasource;
        this.ltran = ltran;
        this.parentNode = parentNode;

        // Children are rebuilt before the change notice, so listeners see the new subtree.
        rebuildChildren();
        fireNodechanged();
    }

    void rebuildChildren() {
        // Removal goes through treeModel so tree listeners get removal events. Index 0 is used
        // every time because the child list shrinks after each removal.
        while (getChildCount() > 0) {
            treeModel.removeNodeFromParent((MutableTreeNode) getChildAt(0));
        }

        Menutreenode parent = parentNode;
        // dbtables
        for (Dbtablewrap dbtable : logicTable.dbtables) {
            Dbtablenode node = new Dbtablenode(actionListener);
            node.bind(treeModel, dbtable, datasource, logicTable.schemawrap.schema);
            treeModel.insertNodeInto(node, parent, parent.getChildCount());
            parent = node;
        }

        // trancodes
        TrancodemenuNode trancodeMenu = new TrancodemenuNode(actionListener);
        trancodeMenu.bind(databridge, ltran, datasource, logicTable);
        // The transcode menu is appended as the last child of this node, not of the db table
        // chain.
        treeModel.insertNodeInto(trancodeMenu, this, getChildCount());

        // 此处在加载原子码定义
        for (TrancodeWrap trancodeWrap : logicTable.trancodes) {
            TrancodeNode trancodeNode = new TrancodeNode(actionListener);
            trancodeNode.bind(databridge, ltran, treeModel, trancodeMenu, trancodeWrap, logicTable);
            treeModel.insertNodeInto(trancodeNode, trancodeMenu, trancodeMenu.getChildCount());
        }
    }

    public JComponent getSetuppane() {
        // Each call creates a new pane, so edits in an earlier pane that were not written back are
        // dropped. onconfirm and actionPerformed act on the latest pane.
        setupPane = new LogictablesetupPane(databridge, datasource, logicTable, this, actionListener);
        return setupPane;
    }

    public int onconfirm() {
        if (setupPane != null)
            setupPane.revbind();
        fireNodechanged();
        // The result is always 0, whether or not a pane exists.
        return 0;
    }

    public void actionPerformed(ActionEvent e) {
        // Only the "表变化" command is handled. setupPane is used without a null check here, so
        // getSetuppane must have been called first.
        if (e.getActionCommand().equals("表变化")) {
            // revbind runs before rebuildChildren, so the rebuilt nodes reflect the edited table
            // list.
            setupPane.revbind();
            rebuildChildren();
            fireNodechanged();
        }
    }
}
