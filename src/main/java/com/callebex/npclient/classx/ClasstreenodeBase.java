/*
 * Common base for the class tree nodes: a DefaultMutableTreeNode holding an optional
 * ClasstreenodeIF callback, plus a getSetuppane hook that returns null unless a subclass supplies
 * an edit panel, as Classtypetreenode does.
 */
package com.callebex.npclient.classx;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class ClasstreenodeBase extends  DefaultMutableTreeNode{
    protected ClasstreenodeIF callback=null;
    public ClasstreenodeBase() {
    }

    
    public ClasstreenodeIF getCallback(){
        return callback;
    }
    
    public void setCallback(ClasstreenodeIF c){
        this.callback=c;
    }

    public JPanel getSetuppane() {
        return null;
    }
}
