/*
 * Adds the menu-tree node for the after-save update step. On every request for its setup pane it
 * builds a fresh AftersavesetupPanel from the bound data source, logic table and transform
 * wrapper. On confirm it returns whatever that panel's revBind returns.
 */
package com.callebex.npserver.databridge.setup.menutreenodes;

import com.callebex.npserver.databridge.setup.NodeactionListener;
import com.callebex.npserver.databridge.wrapper.Datasourcewrap;
import com.callebex.npserver.databridge.wrapper.Logictablewrap;
import com.callebex.npserver.databridge.wrapper.Ltranwrap;

import javax.swing.JComponent;

public class Aftersavemenunode extends   Menutreenode {
    AftersavesetupPanel setupPanel;
    Datasourcewrap datasource;
    Logictablewrap logicTable ;
    Ltranwrap ltranWrap;
    public Aftersavemenunode(NodeactionListener actionlistener) {
        super(actionlistener);
    }

    @Override
    public JComponent getSetuppane() {
        // Binding again with the stored fields creates a new panel each time. Edits in an earlier,
        // unconfirmed panel are dropped, and bind must already have run so the fields hold the
        // objects the panel reads.
        bind(datasource,logicTable ,ltranWrap );
        return setupPanel;
    }

    public void bind(  Datasourcewrap srcds,Logictablewrap srclogictable ,Ltranwrap  ltran){
        datasource = srcds;
        logicTable =srclogictable;
        ltranWrap =ltran;
        setupPanel = new AftersavesetupPanel(srcds,srclogictable ,ltran );

    }
    public int onconfirm() {
        return setupPanel.revBind();
    }

    @Override
    public String toString() {
        return "转换保存后更新";
    }
}
