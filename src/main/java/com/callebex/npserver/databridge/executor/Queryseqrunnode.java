/*
 * One node of the query sequence tree, tied to one logic table, with links to its parent and
 * children and a slot for its row set. search walks the subtree depth-first, parent before
 * children, and matches on logic table name. copyFrom takes another node's wrap, table, parent and
 * child list and resets the row set.
 */
package com.callebex.npserver.databridge.executor;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.QueryseqnodeWrap;

import java.util.HashMap;
import java.util.Vector;

/**
 * 要提供给查询序列执行的树节点，一个节点就是一个逻辑表了
 *
 */
public class Queryseqrunnode {
    QueryseqnodeWrap wrap;
    Logictablewrap logictable;
    Queryseqrunnode parent;
    HashMap<Integer, Vector<Integer>> groupIndexes = new HashMap<Integer, Vector<Integer>>();
    HashMap<Integer,Integer> positionMap = new HashMap<Integer,Integer>();
    DBTableModel dbmodel;
    Vector<Queryseqrunnode> children = new Vector<Queryseqrunnode>();

    public Queryseqrunnode(QueryseqnodeWrap wrap){
        this.wrap = wrap;
    }

//    搜索本节点及其子节点
    public Queryseqrunnode search(String lineId){
        // logictable must be set before search is called, because the constructor sets only wrap.
        if(logictable.logictablename.equals(lineId)){
            return this;
        }
        // Children are searched in list order and the first match anywhere in a child's subtree is
        // returned. Null comes back only when no node in this subtree has the name.
        for(Queryseqrunnode node:children){
            Queryseqrunnode qr = node.search(lineId);
            if(qr != null){
                return qr;
            }
        }
        return null;
    }

    public DBTableModel getDbmodel() {
        return dbmodel;
    }

    /**
     * The child vector is refilled with the same child nodes rather than copies. dbmodel is reset
     * to null, so rows must be loaded again after copying. The two index maps keep their current
     * contents.
     */
    public void copyFrom(Queryseqrunnode queryseqrunnode) {
        this.wrap = queryseqrunnode.wrap;
        this.logictable = queryseqrunnode.logictable;
        this.parent = queryseqrunnode.parent;
        children.clear();
        children.addAll(queryseqrunnode.children);
        dbmodel = null;
    }
}
