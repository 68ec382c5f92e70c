/*
 * Tree node for matching the related columns between the source and target logic tables. Its setup
 * pane is rebuilt from the stored source table and wrap each time it is fetched. Confirming writes
 * the pane back into the model through revbind.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

/**
 * 源、目标表关联列匹配
 */
public class Relatecolnode extends Menutreenode{
    Logictablewrap srcLogictable;
    Ltranwrap ltranWrap;
    private Relatecolsetuppane setupPane;
    public Relatecolnode(NodeactionListener actionlistener) {
        super(actionlistener);
    }

    /**
     * Every bind creates a fresh pane, so edits not yet written back by revbind are dropped on the
     * next fetch.
     */
    public void bind(Logictablewrap srclogictable, Ltranwrap ltranwrap) {
        this.srcLogictable = srclogictable;
        this.ltranWrap = ltranwrap;
        setupPane = new Relatecolsetuppane(srcLogictable,ltranWrap);
    }

    public JComponent getSetuppane() {
        //每次必须重新绑定私有属性，因为源字段列表可能会发生变化！！！
        bind(srcLogictable,ltranWrap);
        return setupPane;
    }

    /**
     * Returns the status of revbind as this node's confirm result.
     */
    public int onconfirm() {
        return setupPane.revbind();
    }
    public String toString(){
        return "关联列设置";
    }
}
