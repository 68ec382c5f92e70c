/*
 * Adds the menu-tree node for column transform setup. Each request for its pane builds a new
 * ColumnassignsetupPane from the stored logic table and transform wrapper. On confirm it returns
 * that pane's revbind result.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class Columnassignmenunode extends   Menutreenode{

    Logictablewrap logicTable;
    Ltranwrap ltranWrap;
    private ColumnassignsetupPane setupPane;

    public Columnassignmenunode(NodeactionListener actionlistener) {
        super(actionlistener);
    }

    public String toString() {
        return "列转换设置";
    }
    public void bind(Logictablewrap logictablewrap,  Ltranwrap ltranwrap){
          logicTable=logictablewrap;
          ltranWrap=ltranwrap;
          setupPane=new ColumnassignsetupPane(logictablewrap ,ltranwrap );
        }

    /**
     * Rebuilding here means bind must have been called first, and unconfirmed edits in an earlier
     * pane are discarded.
     */
    public JComponent getSetuppane(){
        bind(logicTable,ltranWrap);
        return setupPane;
    }
    public int onconfirm() {
        return setupPane.revbind();
    }
}
