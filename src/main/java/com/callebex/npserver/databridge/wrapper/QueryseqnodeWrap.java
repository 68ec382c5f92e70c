/*
 * Tree of logical tables in query order. Each node names a logical table, lists the relation
 * columns used to query it from its parent, and holds its child nodes. Every lookup recurses
 * depth-first through children in list order, compares names exactly and case-sensitively, and
 * stops at the first match.
 */
package com.callebex.npserver.databridge.wrapper;

import java.util.Vector;

/** 查询逻辑表树
 */
public class QueryseqnodeWrap{

    public String logictablename ="";

    /** 当前逻辑表的查询关联列
     * */
    public Vector<Columnassignwrap> relatecols = new Vector<Columnassignwrap>();

    /** 子节点
     */
    public Vector<QueryseqnodeWrap> children = new Vector<QueryseqnodeWrap>();

    public String toString(){
        return "查询逻辑表:"+logictablename;
    }

    /**
     * Checks this node before its children, so the root's own name is found first. Returns null
     * when no node in the subtree matches.
     */
    public QueryseqnodeWrap searchQuerynode(String logictablename){
        if (this.logictablename.equals(logictablename)){
            return this;
        }
        //遍历子节点
        for (QueryseqnodeWrap n:children){
            QueryseqnodeWrap nn = n.searchQuerynode(logictablename);
            if (nn!=null){
               return nn;
            }
        }

        return null;
    }

    /** 删除下级*/
    public QueryseqnodeWrap removeChild(String logictablename){
        // Removes the first matching descendant together with its whole subtree and returns it.
        // The node it is called on is never removed, and null means there was no match.
        for (int i=0;i<children.size();i++){
            QueryseqnodeWrap n = children.get(i);
            if (n.logictablename.equals(logictablename)){
                //删除该节点
               return children.remove(i);
            }

            QueryseqnodeWrap nn = n.removeChild(logictablename);
            if (nn!=null){
                return nn;
            }
        }
        return null;
    }

    //查找该逻辑表的父逻辑表名称
    public String searchParentlogictablename(String logictablename){
        // Returns the name of the node whose child matches. The root itself is never reported, so
        // asking with the root's name, or a name not in the tree, yields null.
        for (int i=0;i<children.size();i++){
            QueryseqnodeWrap n = children.get(i);
            if (n.logictablename.equals(logictablename)){
                return this.logictablename;
            }
            String parentlogictablename = n.searchParentlogictablename(logictablename);
            if (parentlogictablename!=null)return parentlogictablename;
        }
        return null;
    }

    /**同步改名引用
     * @param oldlogictablename
     * @param newlogictablename
     */
    public void onLogictablenamechanged(String oldlogictablename,String newlogictablename){
        // Unlike the search methods, this keeps going after a match and renames every node with
        // the old name throughout the subtree.
        if (logictablename.equals(oldlogictablename)){
            logictablename = newlogictablename;
        }
        for (QueryseqnodeWrap n:children){
            n.onLogictablenamechanged(oldlogictablename,newlogictablename);
        }
    }


    /** 是否是直接子节点
     * @return
     */
    public boolean isDirectchild(String logictablename){
        // Looks one level down only. A grandchild with the name returns false.
        for (int i=0;i<children.size();i++){
            QueryseqnodeWrap n = children.get(i);
            if (n.logictablename.equals(logictablename)){
                return true;
            }
        }
        return false;
    }
}
